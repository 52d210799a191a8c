/*
 * Shows the details of one laboratory (name, description, address, email, phone, website and logo)
 * and reacts to taps on those fields. onActivityCreated finds the views and then either restores
 * the saved entries list or calls getLab, which starts a download keyed by
 * DOWNLOAD_WEB_PAGE_INFO_GET_LAB. onReadyToParse fills entries from the XML stream, and
 * onPostExecuteDownload gives entries to the pager fragment and draws the first one with
 * displayLab. The host activity is cast to OnLabInfoFragmentClickListener, AppCompatActivity,
 * FarmacopediaPagerActivity and Context, so it must be all of these, and onAttach has to set
 * mCallback before any other callback uses it. Taps on address, phone, email and web labels lead
 * to the map callback, a permission-checked phone call, an email or a browser.
 */
package com.bribeno.farmacopedialib.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cceriani.appcommonlib.utils.DownloadWebPage;
import com.cceriani.appcommonlib.utils.NetworkManager;
import com.cceriani.appcommonlib.utils.Utils;
import com.bribeno.farmacopedialib.FarmacopediaPagerActivity;
import com.bribeno.farmacopedialib.R;
import com.bribeno.farmacopedialib.dialogs.PhoneListDialog;
import com.bribeno.farmacopedialib.entries.LabEntry;
import com.bribeno.farmacopedialib.parsers.LabXmlParser;
import com.bribeno.farmacopedialib.utils.Alert;
import com.bribeno.farmacopedialib.utils.CLog;
import com.bribeno.farmacopedialib.utils.CallManager;
import com.bribeno.farmacopedialib.utils.EmailManager;
import com.bribeno.farmacopedialib.utils.Permissions;
import com.bribeno.farmacopedialib.utils.WebBrowserManager;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class LabInfoFragment extends FarmacopediaPagerSubfragment implements DownloadWebPage.IDownloadWebPage, PhoneListDialog.OnPhoneNumberSelectedListener {

    /**
     * Three panels share the screen: lytLoading, llLab and empty_view. showLoadingProgress,
     * hideLoadingProgress and showEmptyView each set exactly one of them VISIBLE and the other two
     * GONE.
     */
    ViewStub lytLoading, empty_view;
    RelativeLayout llLab;
    TextView lblLabName, lblLabDetail, lblLabAddress, lblLabEmail, lblLabPhone, lblLabWeb;
    ImageView imgLabLogo;
    /**
     * Root view inflated in onCreateView; getViews, makePhoneCall and setEmptyListText all look
     * things up through it.
     */
    View me;
    /**
     * A null or empty labId makes getLab show the lab_not_found empty view instead of downloading.
     */
    String labId;
    LayoutInflater inflater;
    /**
     * When true, onActivityCreated skips the saved state and always downloads again through
     * handleIntent.
     */
    boolean reloaded;
    DownloadWebPage downloadWebPage;

    /**
     * permissionOk checks for this code to resume makePhoneCall after the user grants CALL_PHONE.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_PHONE_CALL = 123;

    /**
     * Stays null until a parse or a restore; displayLab only ever shows element 0.
     */
    ArrayList<LabEntry> entries = null;


    final String SAVED_STATE_KEY_LAB_ID = "LabInfoFragmentLabIdKey";
    /**
     * Passed with the download and checked in both onReadyToParse and onPostExecuteDownload, so
     * results under any other tag are ignored.
     */
    final String DOWNLOAD_WEB_PAGE_INFO_GET_LAB = "labinfo_get_lab";
    /**
     * Fragment tag used both to look for a running download task and to register a new one.
     */
    final String TAG_DOWNLOAD_URL_TASK_FRAGMENT = "download_url_task_fragment_lab_info_fragment";



    //*****************************************************************
    // callbacks
    //*****************************************************************
    OnLabInfoFragmentClickListener mCallback;

    // Container Activity must implement this interface
    public interface OnLabInfoFragmentClickListener {
        /**
         * latitude and longitude are the two halves of the lab's geo string, split on the comma in
         * lblLabAddress_OnClick.
         */
        public void onMapClick(String name, String address, String latitude, String longitude);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // Throws a ClassCastException that names the activity if it does not implement the
            // listener.
            mCallback = (OnLabInfoFragmentClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnLabInfoFragmentClickListener");
        }
    }


    //*****************************************************************
    // lifecycle methods
    //*****************************************************************
    public static LabInfoFragment newInstance(String labId) {
        // reloaded is false, so onActivityCreated first tries the saved state before downloading.
        return newInstance(labId, false);
    }
    public static LabInfoFragment newInstance(String labId, boolean reloaded) {
        LabInfoFragment fragment = new LabInfoFragment();
        // The fields are set directly and not through an arguments Bundle. After the platform
        // recreates the fragment, labId therefore comes back only through onSaveInstanceState.
        fragment.labId = labId;
        fragment.reloaded = reloaded;

        CLog.v(fragment.DEBUG_TAG, "fragment newInstance");
        CLog.v(fragment.DEBUG_TAG, "newInstance labId: " + labId);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mCallback was set in onAttach, which runs before onCreate, so casting it to
        // AppCompatActivity here is valid.
        super.onCreate(savedInstanceState, ((AppCompatActivity)mCallback).getSupportFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        me = inflater.inflate(R.layout.fragment_lab_info, container, false);

        CLog.v(DEBUG_TAG, "LabInfoFragment on create view");

        this.inflater = inflater;

        return me;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CLog.v(DEBUG_TAG, "LabInfoFragment on activity created");

        // buildObjects must run before displayLoadingTitle and handleIntent, because
        // showLoadingProgress uses lytLoading, llLab and empty_view.
        checkRunningDownloadUrl(this, TAG_DOWNLOAD_URL_TASK_FRAGMENT);
        buildObjects();
        displayLoadingTitle(((FarmacopediaPagerActivity)mCallback).getPagerFragment());
        initAds((Context) mCallback, me.findViewById(R.id.AdMobLinearLayout));

        // recupero el estado guardado si no se recreo completamente la actividad padre
        if (!reloaded) {
            // With a null bundle nothing is restored and entries stays null, so a first creation
            // goes on to handleIntent.
            restoreInstanceState(savedInstanceState);
            // si no tengo lab cargado de estado salvado tomo del intent
            if (entries == null || entries.size() == 0) {
                CLog.v(DEBUG_TAG, "saved position - handle intent");
                handleIntent();
            }
            else {
                // muestro los lab en la lista
                CLog.v(DEBUG_TAG, "saved position - populate list view");
                // The entries came from the saved Bundle, so they are drawn without any network
                // request.
                displayLab(true);
            }
        }
        else {
            // cargo con el intent
            handleIntent();
        }

        CLog.v(DEBUG_TAG, "fragment onActivityCreated");
    }


    //*****************************************************************
    // private methods
    //*****************************************************************
    private void buildObjects() {
        getViews();
        setButtonEvents();
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("listEntriesKey")) {
                // The key matches the one written in onSaveInstanceState; the key is only present
                // when the list was non-empty.
                entries = savedInstanceState.getParcelableArrayList("listEntriesKey");
            }
            // Defaults to null when the key is missing, and getLab then shows the lab_not_found
            // view.
            labId  = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_LAB_ID, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An empty or null list is not saved, so after recreation the key is absent and the lab is
        // downloaded again.
        if (entries != null && entries.size() > 0) {
            outState.putParcelableArrayList("listEntriesKey", new ArrayList<LabEntry>(entries));
        }
        outState.putString(SAVED_STATE_KEY_LAB_ID, labId);
    }

    /**
     * The views are looked up again on each call, since a recreated view holds new ones. These
     * views all come from me, so onCreateView must run before this.
     */
    private void getViews() {
        lytLoading = me.findViewById(R.id.lytLoading);
        empty_view = me.findViewById(R.id.empty_view);
        llLab = me.findViewById(R.id.llLab);
        lblLabName = me.findViewById(R.id.lblLabName);
        lblLabDetail = me.findViewById(R.id.lblLabDetail);
        lblLabAddress = me.findViewById(R.id.lblLabAddress);
        lblLabEmail = me.findViewById(R.id.lblLabEmail);
        lblLabPhone = me.findViewById(R.id.lblLabPhone);
        lblLabWeb = me.findViewById(R.id.lblLabWeb);
        imgLabLogo = me.findViewById(R.id.imgLabLogo);
    }

    private void setButtonEvents() {
        // The four labels act as buttons; each click is forwarded to the matching public *_OnClick
        // method.
        lblLabAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { lblLabAddress_OnClick(v); }
        });
        lblLabEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lblLabEmail_OnClick(v);
            }
        });
        lblLabPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lblLabPhone_OnClick(v);
            }
        });
        lblLabWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { lblLabWeb_OnClick(v); }
        });
    }

    private void handleIntent() {
        CLog.v(DEBUG_TAG, "LabInfoFragment handle intent");
        // Shows the loading panel before the download starts; the panel stays up until displayLab
        // or an empty view replaces it.
        showLoadingProgress();
        CLog.v(DEBUG_TAG, "handleIntent productId: " + labId);

        getLab();
    }

    /**
     * The request can arrive before the fragment is attached. In that case only labId and reloaded
     * are stored, and onActivityCreated then downloads the lab through handleIntent because
     * reloaded is true. If the fragment is not yet attached, the view fields can still be null, so
     * the loading view is then left to onActivityCreated.
     */
    public void reload(String labId) {
        // Before onActivityCreated the view fields are still null, so the loading panel cannot be
        // shown yet.
        if (lytLoading != null) {
            showLoadingProgress();
        }
        // Empties the current list in place, so a failed parse cannot leave the previous lab on
        // screen.
        clearEntries();
        CLog.v(DEBUG_TAG, "LabInfoFragment reload");
        reloaded = true;

        this.labId = labId;
        // Only an attached fragment can resolve mCallback and its resources, so the download waits
        // for onActivityCreated otherwise.
        if (isAdded()) {
            getLab();
        }
    }

    @Override
    protected void showLoadingProgress() {
        CLog.v(DEBUG_TAG, "showLoadingProgress");
        lytLoading.setVisibility(View.VISIBLE);
        llLab.setVisibility(View.GONE);
        empty_view.setVisibility(View.GONE);
    }

    @Override
    protected void hideLoadingProgress() {
        CLog.v(DEBUG_TAG, "hideLoadingProgress");
        lytLoading.setVisibility(View.GONE);
        llLab.setVisibility(View.VISIBLE);
        empty_view.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        CLog.v(DEBUG_TAG, "showEmptyView");
        lytLoading.setVisibility(View.GONE);
        llLab.setVisibility(View.GONE);
        empty_view.setVisibility(View.VISIBLE);
    }

    private void getLab() {
        CLog.v(DEBUG_TAG, "getLab");
        String downloadUrl;

        CLog.v(DEBUG_TAG, "getLab labId: " + labId);

        // Both cases show the lab_not_found text in the empty view and in the header, with icon 0.
        if (labId == null || labId.equals("")) {
            showEmptyView();

            setEmptyListText(me, ((Context)mCallback).getString(R.string.lab_not_found), ((Context)mCallback).getString(R.string.connect_device));
            displayHeaderTitleAndIcon(((FarmacopediaPagerActivity)mCallback).getPagerFragment(), getString(R.string.lab_not_found), 0);
        }
        else {
            String connectionStatus = NetworkManager.getConnectionStatus((Context)mCallback);
            // Any status other than this no-network constant goes ahead with the download, and the
            // status is passed on to the task.
            if (!connectionStatus.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_NONE")) {
                // reemplazo la url base por la del servicio configurado
                downloadUrl = "http://www.drugindex.example/xml/lab_get_oneById";
                downloadUrl = downloadUrl.replace("http://www.drugindex.example", getString(R.string.service_url));
                // Example: with service_url set to S and labId "17", the URL becomes S +
                // "/xml/lab_get_oneById/17".
                downloadUrl = downloadUrl + "/" + labId;

                // This fragment is the listener, so onReadyToParse and onPostExecuteDownload
                // receive the result.
                executeDownloadUrlTask(downloadUrl, connectionStatus, DOWNLOAD_WEB_PAGE_INFO_GET_LAB, this, (Context) mCallback, TAG_DOWNLOAD_URL_TASK_FRAGMENT);

            } else {
                showEmptyView();

                setEmptyListText(me, ((Context) mCallback).getString(R.string.no_network_connection), ((Context) mCallback).getString(R.string.connect_device));
                displayHeaderTitleAndIcon(((FarmacopediaPagerActivity) mCallback).getPagerFragment(), getString(R.string.no_network_connection), 0);
            }
        }
    }

    private void displayLab(boolean displayError) {
        CLog.v(DEBUG_TAG, "displayLab");
        LabEntry e;

        ClearLab();

        CLog.v(DEBUG_TAG, (entries == null ? "entries null" : "entries: " + entries.size()));

        // Only the first entry is shown. A null first entry shows lab_not_found in the name label,
        // and the loading panel is hidden in both cases.
        if (entries != null && entries.size() > 0) {
            e = entries.get(0);

            if (e != null) {
                displayHeaderTitleAndIcon(((FarmacopediaPagerActivity)mCallback).getPagerFragment(), e.name, R.drawable.ic_lab);

                // cargo el laboratorio en las etiquetas
                lblLabName.setText(Html.fromHtml(e.name).toString());
                // The geo string is stored as the name label's tag. lblLabAddress_OnClick later
                // reads it and splits it into latitude and longitude.
                lblLabName.setTag(Html.fromHtml(e.geo).toString());
                // Html.fromHtml(...).toString() turns the markup from the XML into plain text
                // before it goes on the label.
                lblLabDetail.setText(Html.fromHtml(e.detail).toString());
                lblLabAddress.setText(Html.fromHtml(e.address).toString());
                lblLabEmail.setText(Html.fromHtml(e.email).toString());
                lblLabPhone.setText(Html.fromHtml(e.phone).toString());
                lblLabWeb.setText(Html.fromHtml(e.web).toString());

                // oculto los vacios, muestro los demas / hide the empty ones, show the others
                if (lblLabDetail.getText().equals("")) lblLabDetail.setVisibility(View.GONE); else lblLabDetail.setVisibility(View.VISIBLE);
                if (lblLabAddress.getText().equals("")) lblLabAddress.setVisibility(View.GONE); else lblLabAddress.setVisibility(View.VISIBLE);
                if (lblLabEmail.getText().equals("")) lblLabEmail.setVisibility(View.GONE); else lblLabEmail.setVisibility(View.VISIBLE);
                if (lblLabPhone.getText().equals("")) lblLabPhone.setVisibility(View.GONE); else lblLabPhone.setVisibility(View.VISIBLE);
                if (lblLabWeb.getText().equals("")) lblLabWeb.setVisibility(View.GONE); else lblLabWeb.setVisibility(View.VISIBLE);

                // A null or empty image URL hides the logo view; any other value is loaded
                // asynchronously.
                if (e.image != null && !e.image.equals("")) {
                    imgLabLogo.setVisibility(View.VISIBLE);
                    UrlImageViewHelper.setUrlDrawable(imgLabLogo, e.image, null, new UrlImageViewCallback() {
                        @Override
                        public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                            // The pop-in animation plays only for images fetched from the network.
                            // It scales from 0 to 1 around the centre over 300 ms with an
                            // overshoot.
                            if (!loadedFromCache) {
                                ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                                scale.setDuration(300);
                                scale.setInterpolator(new OvershootInterpolator());
                                imageView.startAnimation(scale);

                                // If loading produced no drawable, the logo view is hidden so no
                                // blank space is left.
                                if (imageView.getDrawable() == null) {
                                    imageView.setVisibility(View.GONE);
                                }
                            }
                            // cargo la imagen como icono del header
                            displayHeaderIcon(
                                    ((FarmacopediaPagerActivity) mCallback).getPagerFragment(),
                                    loadedBitmap
                            );
                        }
                    });
                }
                else {
                    // si no tiene imagen la oculto
                    imgLabLogo.setImageDrawable(null);
                    // Clearing the drawable keeps a logo from an earlier lab from staying on
                    // screen.
                    imgLabLogo.setVisibility(View.GONE);

                }
            }
            else {
                // The header is left as it was in this case; only the name label reports the
                // missing lab.
                lblLabName.setText(getString(R.string.lab_not_found));
            }

            // oculto el panel loading
            hideLoadingProgress();
        }
        else {
            // si se permite el mostrar error me fijo si correponde
            if (displayError) {
                // muestro el titulo en el header
                displayHeaderTitleAndIcon(((FarmacopediaPagerActivity)mCallback).getPagerFragment(), getString(R.string.lab_not_found), 0);


                // cargo el panel
                showEmptyView();
            }
        }
    }

    /**
     * The pager fragment is cast to LabPagerFragment and receives the same entries reference; a
     * null pager fragment is skipped.
     */
    private void setPagerEntries() {
        LabPagerFragment pf;

        // cargo los entries en el pager
        pf = (LabPagerFragment) ((FarmacopediaPagerActivity)mCallback).getPagerFragment();
        if (pf != null) {
            pf.setEntries(entries);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        CLog.v(DEBUG_TAG, "lab info fragment destroyed");

        // The list is emptied in place before the reference is dropped.
        clearEntries();
        entries = null;

        inflater = null;
    }

    private void ClearLab() {

    }

    private void clearEntries() {
        // borro los entries de la lista
        if (entries != null && entries.size() > 0) {
            // Clearing in place leaves the field pointing at an empty list rather than null.
            entries.clear();
        }
    }


    //*****************************************************************
    // IDownloadWebPage implementation
    //*****************************************************************
    @Override
    public void onPostExecuteDownload(String result, String tag) {
        // remuevo el task
        removeDownloadUrlTask();

        // veo si hubo error
        if (result.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.DownloadWebPage.NotConnected")) {
            // When not connected, a toast is shown and, as with no network, the no-connection text.
            Alert.displayToast(R.string.no_network_connection, (Context) mCallback);
            // The same empty view and header text as getLab's no-network branch are shown here.
            showEmptyView();
            setEmptyListText(me, ((Context) mCallback).getString(R.string.no_network_connection), ((Context) mCallback).getString(R.string.connect_device));
            displayHeaderTitleAndIcon(((FarmacopediaPagerActivity) mCallback).getPagerFragment(), getString(R.string.no_network_connection), 0);
        }
        else {
            // Display text
            if (tag.equals(DOWNLOAD_WEB_PAGE_INFO_GET_LAB)) {
                // cargo entries en pagerfragment
                setPagerEntries();

                // If parsing failed or returned nothing, displayError=true makes this show the
                // lab_not_found empty view.
                displayLab(true);
            }
        }
    }

    @Override
    public void onReadyToParse(InputStream result, String tag) {
        LabXmlParser xmlParser = new LabXmlParser();

        if (tag.equals(DOWNLOAD_WEB_PAGE_INFO_GET_LAB)) {
            try {
                // On success the parsed list replaces entries. On an exception the assignment
                // never happens and the old list is cleared instead.
                entries = xmlParser.parse(result);
            } catch (XmlPullParserException e) {
                clearEntries();
                e.printStackTrace();
            } catch (IOException e) {
                clearEntries();
                e.printStackTrace();
            }
        }

    }

    //*****************************************************************
    // button actions
    //*****************************************************************
    public void lblLabAddress_OnClick(View v) {
        // The map is only opened when the address text is non-empty and the name label's tag holds
        // exactly two comma-separated parts.
        TextView lbl = (TextView) v;
        String name, address, latitude = null, longitude = null;
        String[] coords;

        if (lbl.getText() != null && !lbl.getText().toString().equals("")) {
            name = (lblLabName.getText() != null ? lblLabName.getText().toString() : "");
            address = (lbl.getText() != null ? lbl.getText().toString() : "");
            // obtengo las coordenadas del tag
            if (lblLabName.getTag() != null && (coords = lblLabName.getTag().toString().split(",")).length == 2) {
                // Example: a tag "10.5,-20.25" gives latitude "10.5" and longitude "-20.25"; a tag
                // "1,2,3" has three parts and shows the coordinates-not-found alert.
                latitude = coords[0];
                longitude = coords[1];
            }

            if (latitude != null && longitude != null) {
                if (mCallback != null) {
                    mCallback.onMapClick(name, address, latitude, longitude);
                }
            } else {
                // aviso que no se encuentran las coordenadas
                Alert.displayAlert(R.string.map_coordinates_not_found, (Context) mCallback);
            }
        }
    }

    public void lblLabPhone_OnClick(View v) {
        makePhoneCallWrapper();
    }

    private void makePhoneCallWrapper() {
        ArrayList<Permissions.PermissionPair> permsToCheck;

        // verifico el permiso
        permsToCheck = new ArrayList<Permissions.PermissionPair>();
        // The make_calls string is paired with CALL_PHONE, presumably as the text shown when
        // asking for it.
        permsToCheck.add(new Permissions.PermissionPair(Manifest.permission.CALL_PHONE, getString(R.string.make_calls)));

        // si el permiso esta denegado lo pido y salgo sin hacer nada porque esto es asincronico
        if (askForPermissions(REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_PHONE_CALL, permsToCheck)) {
            return;
        }

        makePhoneCall();
    }

    private void makePhoneCall() {
        CLog.v(DEBUG_TAG, "makePhoneCall");
        String[] phones;
        String s, errorMessage;

        // The label is looked up again through me rather than using the lblLabPhone field.
        TextView lbl = me.findViewById(R.id.lblLabPhone);
        if (lbl.getText() != null && !lbl.getText().toString().equals("")) {
            s = lbl.getText().toString();

            // Example: "111,222" splits into two numbers, so PhoneListDialog gets the full string;
            // "111" alone is called directly.
            phones = s.split(",");
            if (phones.length == 1) {
                errorMessage = CallManager.makeCall((Context) mCallback, phones[0]);
                // CallManager.makeCall signals success with an empty string; any other message is
                // shown as an alert.
                if (!errorMessage.equals("")) {
                    Alert.displayAlert(errorMessage, (Context) mCallback);
                }
            } else {
                PhoneListDialog pld = new PhoneListDialog((Context) mCallback, this, s);
                pld.show();
            }
        } else {
            Alert.displayAlert(R.string.phone_number_not_found, (Context) mCallback);
        }
    }

    @Override
    public void permissionOk(int requestCode) {
        CLog.v(DEBUG_TAG, "permissionOk");

        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_PHONE_CALL:
                makePhoneCall();
                break;
            default:
                // Request codes this fragment does not own are handed to the base class.
                super.permissionOk(requestCode);
        }
    }

    //*****************************************************************
    // interfaces implementation
    //*****************************************************************
    @Override
    public void onPhoneNumberSelected(String selectedNumber) {
        String errorMessage;

        // Same error handling as the single-number path of makePhoneCall.
        errorMessage = CallManager.makeCall((Context) mCallback, selectedNumber);
        if (!errorMessage.equals("")) {
            Alert.displayAlert(errorMessage, (Context) mCallback);
        }
    }

    /**
     * Cancellation changes nothing, so the loading panel stays visible.
     */
    @Override
    public void onCancelledDownload(String tag) {
    }

    public void lblLabEmail_OnClick(View v) {
        TextView lbl = (TextView) v;
        if (lbl.getText() != null && !lbl.getText().toString().equals("")) {
            // The label text is the recipient, and the subject comes from the email_subject
            // resource.
            EmailManager.sendEmail((Context) mCallback, lbl.getText().toString(), getString(R.string.email_subject));
        }
    }

    public void lblLabWeb_OnClick(View v) {
        TextView lbl = (TextView) v;
        if (lbl.getText() != null && !lbl.getText().toString().equals("")) {
            // The label text is opened unchanged as the URL; an empty label does nothing.
            WebBrowserManager.openUrl((Context) mCallback, lbl.getText().toString());
        }
    }
}
