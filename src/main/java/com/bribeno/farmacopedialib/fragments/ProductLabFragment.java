/*
 * Shows the laboratory behind one pharmacy product. It downloads the product XML to learn the lab
 * id, then downloads the lab XML and fills the labels and logo. handleIntent, reload and
 * getInfoFromFavorite start a chain through getProduct and getLab. The download task hands the
 * stream to onReadyToParse, which fills product_entries or lab_entries. onPostExecuteDownload then
 * routes by key to displayProduct, which takes idLab and calls getLab, or to displayLab. The ids
 * and both entry lists are shared state: a non-empty list acts as a cache that skips the download,
 * and all of them survive recreation through the saved instance state.
 */
package com.bribeno.farmacopedialib.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cceriani.appcommonlib.utils.DownloadWebPage;
import com.cceriani.appcommonlib.utils.NetworkManager;
import com.cceriani.appcommonlib.utils.Utils;
import com.bribeno.farmacopedialib.R;
import com.bribeno.farmacopedialib.dbhelpers.FavoritesHelper;
import com.bribeno.farmacopedialib.dialogs.PhoneListDialog;
import com.bribeno.farmacopedialib.entries.LabEntry;
import com.bribeno.farmacopedialib.entries.ProductEntry;
import com.bribeno.farmacopedialib.parsers.LabXmlParser;
import com.bribeno.farmacopedialib.parsers.ProductXmlParser;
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

/**
 * The hosting activity is cast both to the listener and to AppCompatActivity, and it serves as the
 * Context for every helper call, so it must be all three.
 */
public class ProductLabFragment extends FarmacopediaPagerSubfragment implements DownloadWebPage.IDownloadWebPage, PhoneListDialog.OnPhoneNumberSelectedListener {
    /**
     * Implemented by the hosting activity. onLabSelected receives the current idLab, which may be
     * null. onMapClick receives the lab name, the address text and the two halves of the lab's
     * comma-separated geo value.
     */
    public interface OnProductLabFragmentSelectedListener {
        void onLabSelected(String id);
        void onMapClick(String labName, String labAddress, String geoLat, String geoLong);
    }

    /**
     * Passed to askForPermissions and matched again in permissionOk, so a call that waited for the
     * CALL_PHONE grant can go ahead once it is granted.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_PHONE_CALL = 123;

    /**
     * Only saved and restored under "listItemIndexKey"; nothing else in this class reads it.
     */
    int mCurCheckPosition = 0;

    /**
     * Bundle keys used by both onSaveInstanceState and restoreInstanceState; the two methods must
     * agree on them.
     */
    final String SAVED_STATE_KEY_LAB_ID = "ProductLabFragmentLabIdKey";
    final String SAVED_STATE_KEY_PRODUCT_ID = "ProductLabFragmentProductIdKey";
    final String SAVED_STATE_KEY_FAVORITE_ID = "ProductLabFragmentFavoriteIdKey";
    final String SAVED_STATE_KEY_TITLE_ENTRY_PRODUCT = "ProductLabFragmentTitleEntryProductKey";
    final String SAVED_STATE_KEY_TITLE_ENTRY_LAB = "ProductLabFragmentTitleEntryLabKey";

    /**
     * Passed as the info value of each download and returned as the key in every callback, which
     * is how onReadyToParse chooses a parser and onPostExecuteDownload chooses a display step.
     */
    final String DOWNLOAD_WEB_PAGE_INFO_GET_PRODUCT = "productlab_get_product";
    final String DOWNLOAD_WEB_PAGE_INFO_GET_LAB = "productlab_get_lab";
    /**
     * Tag of the download task fragment; checkRunningDownloadUrl uses it to reconnect to a task
     * that is still running after the fragment is recreated.
     */
    final String TAG_DOWNLOAD_URL_TASK_FRAGMENT = "download_url_task_fragment_product_lab_fragment";

    String idProduct;
    String idLab;
    String favoriteId;
    /**
     * When true, onActivityCreated skips the saved state, so ids given to newInstance or reload
     * are not overwritten by older saved ones.
     */
    boolean reloaded;

    /**
     * Parsed results of the last download. Only element 0 is ever read, and a non-empty list means
     * getProduct or getLab can display it without a new request.
     */
    ArrayList<ProductEntry> product_entries = null;
    ArrayList<LabEntry> lab_entries = null;

    TextView lblLabName;
    TextView lblLabDetail;
    TextView lblLabAddress;
    TextView lblLabEmail;
    TextView lblLabPhone;
    TextView lblLabWeb;
    ImageView imgLabLogo;

    /**
     * Root view from onCreateView; getViews and makePhoneCall look up their children in it.
     */
    View me;
    LayoutInflater inflater;

    OnProductLabFragmentSelectedListener mCallback;

    public ProductLabFragment() {}

    /**
     * Fails at attach time with a clear message if the activity lacks the listener, instead of
     * failing later at the first cast of mCallback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallback = (OnProductLabFragmentSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnProductLabFragmentSelectedListener");
        }
    }

    public static ProductLabFragment newInstance(String idProduct) {
        return newInstance(idProduct, null, false);
    }

    /**
     * The values go straight into fields. After the fragment is recreated they come back only
     * through the state written in onSaveInstanceState.
     */
    public static ProductLabFragment newInstance(String idProduct, String favoriteId, boolean reload) {
        ProductLabFragment f = new ProductLabFragment();

        f.idProduct = idProduct;
        f.favoriteId = favoriteId;
        f.reloaded = reload;

        CLog.v(f.DEBUG_TAG, "fragment newInstance");

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Relies on onAttach having set mCallback already, because the support fragment manager is
        // taken from the hosting activity.
        super.onCreate(savedInstanceState, ((AppCompatActivity) mCallback).getSupportFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CLog.v(DEBUG_TAG, "ProductLabFragment on create view");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        me = inflater.inflate(R.layout.fragment_product_lab, container, false);

        this.inflater = inflater;

        return me;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Check if there is a running task, so we can handle the download results
        checkRunningDownloadUrl(this, TAG_DOWNLOAD_URL_TASK_FRAGMENT);

        CLog.v(DEBUG_TAG, "ProductLabFragment on activity created");

        // Views are looked up before listeners are attached and before handleIntent runs, since
        // the display methods write into these fields.
        getViews();
        setButtonEvents();

        initAds((Context) mCallback, me.findViewById(R.id.AdMobLinearLayout));

        // When the fragment was not reloaded, saved ids and entries are restored first, so
        // handleIntent can redisplay cached lists without downloading. When it was reloaded, the
        // newer ids are kept.
        if (!reloaded) {
            restoreInstanceState(savedInstanceState);
            handleIntent();
        } else {
            handleIntent();
        }
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // For example, a bundle saved with index 3 restores 3, and a bundle without the key
            // gives 0.
            mCurCheckPosition = savedInstanceState.getInt("listItemIndexKey", 0);

            if (savedInstanceState.containsKey(SAVED_STATE_KEY_TITLE_ENTRY_LAB)) {
                lab_entries = savedInstanceState.getParcelableArrayList(SAVED_STATE_KEY_TITLE_ENTRY_LAB);
            }

            if (savedInstanceState.containsKey(SAVED_STATE_KEY_TITLE_ENTRY_PRODUCT)) {
                product_entries = savedInstanceState.getParcelableArrayList(SAVED_STATE_KEY_TITLE_ENTRY_PRODUCT);
            }

            idLab = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_LAB_ID, null);
            idProduct = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_PRODUCT_ID, null);
            favoriteId = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_FAVORITE_ID, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only non-empty lists are written, so an empty list comes back as null and both cases
        // download again. Each list is copied, so a later clear() of the field cannot empty what
        // was saved.
        if (lab_entries != null && lab_entries.size() > 0) {
            outState.putParcelableArrayList(SAVED_STATE_KEY_TITLE_ENTRY_LAB, new ArrayList<>(lab_entries));
        }
        if (product_entries != null && product_entries.size() > 0) {
            outState.putParcelableArrayList(SAVED_STATE_KEY_TITLE_ENTRY_PRODUCT, new ArrayList<>(product_entries));
        }

        outState.putInt("listItemIndexKey", mCurCheckPosition);
        outState.putString(SAVED_STATE_KEY_LAB_ID, idLab);
        outState.putString(SAVED_STATE_KEY_PRODUCT_ID, idProduct);
        outState.putString(SAVED_STATE_KEY_FAVORITE_ID, favoriteId);
    }

    /**
     * Every view, the loading stub too, is looked up again from the current layout, since a
     * recreated view holds new ones.
     */
    private void getViews() {
        loadingProgress = me.findViewById(R.id.lytLoading);
        lblLabName = me.findViewById(R.id.lblLabName);
        lblLabDetail = me.findViewById(R.id.lblLabDetail);
        lblLabAddress = me.findViewById(R.id.lblLabAddress);
        lblLabEmail = me.findViewById(R.id.lblLabEmail);
        lblLabPhone = me.findViewById(R.id.lblLabPhone);
        lblLabWeb = me.findViewById(R.id.lblLabWeb);
        imgLabLogo = me.findViewById(R.id.imgLabLogo);
    }

    private void setButtonEvents() {
        lblLabDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lblLabDetail_OnClick(v);
            }
        });

        lblLabEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lblLabEmail_OnClick(v);
            }
        });

        lblLabAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lblLabAddress_OnClick(v);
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
            public void onClick(View v) {
                lblLabWeb_OnClick(v);
            }
        });
    }

    /**
     * Picks the chain start. With no product id the ids come from the favorite. With product and
     * lab ids it goes straight to the lab. With only a product id it fetches the product first to
     * learn its lab, for example idProduct "42" and idLab null leads to getProduct.
     */
    public void handleIntent() {
        CLog.v(DEBUG_TAG, "ProductLabFragment handle intent");

        showLoadingProgress();

        if (idProduct == null) {
            getInfoFromFavorite();
        } else {
            if (idLab != null) {
                getLab();
            } else {
                getProduct();
            }
        }
    }

    /**
     * Entries are cleared first so the cache checks in getProduct() and getLab() miss and new data
     * is downloaded. The lab id is dropped so the new product's lab is looked up. If the fragment
     * is not attached yet, only the ids are stored, and onActivityCreated() later runs
     * handleIntent() because reloaded is true.
     */
    public void reload(String idProduct, String favoriteId) {
        // The loading view goes up even when the fragment is not attached yet, so it is already
        // shown when the deferred handleIntent runs.
        showLoadingProgress();

        clearLabEntries();
        clearProductEntries();

        CLog.v(DEBUG_TAG, "ProductLabFragment reload");

        reloaded = true;

        this.idProduct = idProduct;
        this.favoriteId = favoriteId;
        this.idLab = null;

        if (isAdded()) {
            if (this.idProduct == null) {
                getInfoFromFavorite();
            } else {
                getProduct();
            }
        }
    }

    /**
     * On a cache hit the stored product is displayed at once. Otherwise the host placeholder is
     * replaced by the service_url resource and the id is appended, so id "42" requests
     * <service_url>/xml/med_get_oneById/42.
     */
    public void getProduct()
    {
        CLog.v(DEBUG_TAG, "product lab fragment: getProduct");

        if (product_entries != null && product_entries.size() > 0) {
            displayProduct();
        } else {
            String connStatus = NetworkManager.getConnectionStatus((Context) mCallback);

            // Any status other than the library's no-network constant starts the download, and
            // that status is passed on to the task. With no network the loading view is simply
            // hidden.
            if (!connStatus.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_NONE")) {
                String url = "http://www.service-host.example/xml/med_get_oneById"
                        .replace("http://www.service-host.example", getString(R.string.service_url)) + "/" + idProduct;

                executeDownloadUrlTask(url, connStatus, DOWNLOAD_WEB_PAGE_INFO_GET_PRODUCT, this, (Context) mCallback, TAG_DOWNLOAD_URL_TASK_FRAGMENT);
            } else {
                displayEmptyList();
            }
        }
    }

    /**
     * Takes the product and lab ids from the first stored favorite entry and goes straight to
     * getLab, skipping the product download. A null list ends the chain by hiding the loading
     * view.
     */
    public void getInfoFromFavorite() {
        ArrayList<ProductEntry> pList = FavoritesHelper.getProductEntryList(this.favoriteId, (Context) mCallback);

        if (pList != null)
        {
            this.idProduct = pList.get(0).id;
            this.idLab = pList.get(0).laboratoryId;

            getLab();
        } else {
            hideLoadingProgress();
        }
    }

    /**
     * The lab step works like getProduct. When idLab is null the id "0" is requested. A url that
     * stays null, which happens only if building it throws, ends the chain like no network.
     */
    public void getLab() {
        CLog.v(DEBUG_TAG, "product lab fragment: getLab");

        if (lab_entries != null && lab_entries.size() > 0) {
            displayLab();
        } else {
            String connStatus = NetworkManager.getConnectionStatus((Context)mCallback);

            if (!connStatus.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_NONE")) {
                String url = null;

                try {
                    String id;

                    if (this.idLab != null) {
                        id = this.idLab;
                    } else {
                        id = "0";
                    }

                    url = "http://www.service-host.example/xml/lab_get_oneById"
                            .replace("http://www.service-host.example", getString(R.string.service_url)) + "/" + id;
                } catch (Exception ex) {
                }

                if (url != null) {
                    executeDownloadUrlTask(url, connStatus, DOWNLOAD_WEB_PAGE_INFO_GET_LAB, this, (Context) mCallback, TAG_DOWNLOAD_URL_TASK_FRAGMENT);
                } else {
                    displayEmptyList();
                }
            } else {
                displayEmptyList();
            }
        }
    }

    private void displayEmptyList() {
        hideLoadingProgress();
    }

    /**
     * Second stage of the chain. displayProductInfo copies the lab id, then getLab continues, and
     * the loading view stays up until the lab step ends it. With no product data the chain stops
     * here.
     */
    private void displayProduct() {
        displayProductInfo();

        if (product_entries != null && product_entries.size() > 0) {
            getLab();
        } else {
            hideLoadingProgress();
        }
    }

    private void displayLab() {
        displayLabInfo();
        hideLoadingProgress();
    }

    /**
     * Writes no views; it only takes the lab id from the first product entry so the following
     * getLab requests the right lab.
     */
    private void displayProductInfo() {
        if (product_entries != null && product_entries.size() > 0) {
            ProductEntry pe = product_entries.get(0);

            if (pe != null) {
                idLab = pe.laboratoryId;
            }
        }
    }

    /**
     * Html.fromHtml(...).toString() turns each field into plain text without markup. The geo value
     * is kept as the tag of the name label, where lblLabAddress_OnClick reads it. A null first
     * entry shows lab_not_found, and a missing or empty list shows product_not_found.
     */
    private void displayLabInfo() {
        CLog.v(DEBUG_TAG, "displayLabInfo");
        if (lab_entries != null && lab_entries.size() > 0) {
            LabEntry le = lab_entries.get(0);

            if (le != null) {
                lblLabName.setText(Html.fromHtml(le.name).toString());
                lblLabName.setTag(Html.fromHtml(le.geo).toString());
                lblLabDetail.setText(Html.fromHtml(le.detail).toString());
                lblLabAddress.setText(Html.fromHtml(le.address).toString());
                lblLabEmail.setText(Html.fromHtml(le.email).toString());
                lblLabPhone.setText(Html.fromHtml(le.phone).toString());
                lblLabWeb.setText(Html.fromHtml(le.web).toString());

                // Fields whose HTML text comes out empty are hidden so no blank clickable rows
                // remain; the others are shown again.
                if (lblLabDetail.getText().equals(""))
                    lblLabDetail.setVisibility(View.GONE);
                else
                    lblLabDetail.setVisibility(View.VISIBLE);
                // Fields whose text is empty are hidden, so their click handlers cannot fire on an
                // empty row.
                if (lblLabAddress.getText().equals(""))
                    lblLabAddress.setVisibility(View.GONE);
                else
                    lblLabAddress.setVisibility(View.VISIBLE);
                if (lblLabEmail.getText().equals(""))
                    lblLabEmail.setVisibility(View.GONE);
                else
                    lblLabEmail.setVisibility(View.VISIBLE);
                if (lblLabPhone.getText().equals(""))
                    lblLabPhone.setVisibility(View.GONE);
                else
                    lblLabPhone.setVisibility(View.VISIBLE);
                if (lblLabWeb.getText().equals(""))
                    lblLabWeb.setVisibility(View.GONE);
                else
                    lblLabWeb.setVisibility(View.VISIBLE);

                // The logo is loaded asynchronously. Only an image fetched from the network, not
                // one from the cache, pops in: it scales from 0 to 1 around its centre over 300 ms
                // with overshoot. The view is hidden if no drawable was set after the load.
                if (le.image != null && !le.image.equals("")) {
                    imgLabLogo.setVisibility(View.VISIBLE);
                    UrlImageViewHelper.setUrlDrawable(imgLabLogo, le.image, null, new UrlImageViewCallback() {
                        @Override
                        public void onLoaded(ImageView imageView, Bitmap loadedBitmap,
                                             String url, boolean loadedFromCache) {
                            // add a small pop in/out animation to the image view
                            if (!loadedFromCache) {
                                ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, .5f,
                                        Animation.RELATIVE_TO_SELF, .5f);
                                scale.setDuration(300);
                                scale.setInterpolator(new OvershootInterpolator());
                                imageView.startAnimation(scale);

                                if (imageView.getDrawable() == null) {
                                    imageView.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                } else {
                    // Clearing the drawable keeps a previous lab's logo from staying visible after
                    // a reload to a lab that has no image.
                    imgLabLogo.setImageDrawable(null);
                    imgLabLogo.setVisibility(View.GONE);
                }
            } else {
                lblLabName.setText(getString(R.string.lab_not_found));
            }
        } else {
            lblLabName.setText(getString(R.string.product_not_found));
        }
    }

    private void displayTitle() {
        if (this.idProduct != null && !this.idProduct.equals("")) {
            displayProductInfo();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        CLog.v(DEBUG_TAG, "product lab fragment destroyed");

        // Lists are emptied and dropped, so nothing cached outlives the fragment except what
        // onSaveInstanceState already copied.
        clearLabEntries();
        lab_entries = null;

        clearProductEntries();
        product_entries = null;
    }

    private void clearLabEntries() {
        if (lab_entries != null && lab_entries.size() > 0) {
            lab_entries.clear();
        }
    }

    private void clearProductEntries()    {
        if (product_entries != null && product_entries.size() > 0) {
            product_entries.clear();
        }
    }

    /**
     * The finished task is removed first, before anything else runs. The display methods then read
     * the lists that onReadyToParse filled for the same key.
     */
    @Override
    public void onPostExecuteDownload(String result, String key) {
        removeDownloadUrlTask();

        CLog.v(DEBUG_TAG, "onPostExecuteDownload key:" + key);

        // This is the library's not-connected result. The user gets a toast, and the chain ends as
        // if there were no network.
        if (result.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.DownloadWebPage.NotConnected")) {
            Alert.displayToast(R.string.no_network_connection, (Context) mCallback);
            // As with no network: the chain ends and the loading view is hidden.
            displayEmptyList();
        } else {
            if (key.equals(DOWNLOAD_WEB_PAGE_INFO_GET_LAB)) {
                displayLab();
            } else if (key.equals(DOWNLOAD_WEB_PAGE_INFO_GET_PRODUCT)) {
                displayProduct();
            }
        }
    }

    @Override
    public void onCancelledDownload(String key) {
        listView.onLoadMoreComplete();
    }

    /**
     * Parses the stream on the task's behalf into the list for the key. When parsing fails, the
     * existing list is cleared, so the display steps that follow treat it as having no data.
     */
    @Override
    public void onReadyToParse(InputStream stream, String key) {
        if (key.equals(DOWNLOAD_WEB_PAGE_INFO_GET_LAB)) {
            LabXmlParser labXmlParser = new LabXmlParser();

            try {
                lab_entries = labXmlParser.parse(stream);
            } catch (XmlPullParserException e) {
                clearLabEntries();
                e.printStackTrace();
            } catch (IOException e) {
                clearLabEntries();
                e.printStackTrace();
            }
        } else if (key.equals(DOWNLOAD_WEB_PAGE_INFO_GET_PRODUCT)) {
            ProductXmlParser productXmlParser = new ProductXmlParser();

            try {
                product_entries = productXmlParser.parse(stream);
            } catch (XmlPullParserException e) {
                clearProductEntries();
                e.printStackTrace();
            } catch (IOException e) {
                clearProductEntries();
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs a non-empty address. The geo tag is split on commas, and only exactly two parts count:
     * "-34.6,-58.4" gives lat "-34.6" and long "-58.4", while "abc" or "1,2,3" leads to the
     * coordinates-not-found alert.
     */
    public void lblLabAddress_OnClick(View view) {
        TextView lbl = (TextView)view;

        if (lbl.getText() != null) {
            if (!lbl.getText().toString().equals("")) {
                String labName = "";

                if (lblLabName.getText() != null) {
                    labName = lblLabName.getText().toString();
                }

                String labAddress = "";

                if (lbl.getText() != null) {
                    labAddress = lbl.getText().toString();
                }

                String geoLat = null;
                String geoLong = null;

                if (lblLabName.getTag() != null)
                {
                    String[] geo = lblLabName.getTag().toString().split(",");

                    if (geo.length == 2) {
                        geoLat = geo[0];
                        geoLong = geo[1];
                    }
                }

                if (geoLat != null && geoLong != null) {
                    if (mCallback != null) {
                        mCallback.onMapClick(labName, labAddress, geoLat, geoLong);
                    }
                } else {
                    Alert.displayAlert(R.string.map_coordinates_not_found, (Context) mCallback);
                }
            }
        }
    }

    public void lblLabPhone_OnClick(View view) {
        makePhoneCallWrapper();
    }

    /**
     * If askForPermissions returns true, the call is deferred. permissionOk with the same request
     * code later resumes at makePhoneCall.
     */
    private void makePhoneCallWrapper() {
        ArrayList<Permissions.PermissionPair> permissions = new ArrayList<>();
        permissions.add(new Permissions.PermissionPair(android.Manifest.permission.CALL_PHONE, getString(R.string.make_calls)));

        if (askForPermissions(REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_PHONE_CALL, permissions)) {
            return;
        }

        makePhoneCall();
    }

    /**
     * The label is read again from the root view. A comma-separated value with one part is dialled
     * at once, while "a,b" has two parts and opens a PhoneListDialog, whose choice arrives in
     * onPhoneNumberSelected. A non-empty result from CallManager is shown as an alert.
     */
    private void makePhoneCall() {
        TextView lbl = me.findViewById(R.id.lblLabPhone);

        if (lbl.getText() != null) {
            if (!lbl.getText().toString().equals("")) {
                String numberList = lbl.getText().toString();

                String [] phoneNumbers = numberList.split(",");

                if (phoneNumbers.length == 1) {
                    String result = CallManager.makeCall((Context) mCallback, phoneNumbers[0]);

                    if (!result.equals("")) {
                        Alert.displayAlert(result, (Context) mCallback);
                    }
                } else {
                    PhoneListDialog dlgPhoneList = new PhoneListDialog((Context) mCallback, this, lbl.getText().toString());
                    dlgPhoneList.show();
                }
            } else {
                Alert.displayAlert(R.string.phone_number_not_found, (Context) mCallback);
            }
        } else {
            Alert.displayAlert(R.string.phone_number_not_found, (Context) mCallback);
        }
    }

    /**
     * Only the phone-call code is handled here; any other request id goes to the base class.
     */
    @Override
    public void permissionOk(int requestId) {
        if (requestId == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_PHONE_CALL) {
            makePhoneCall();
        } else {
            super.permissionOk(requestId);
        }
    }

    /**
     * Dials the number picked in the dialog and reports a non-empty CallManager result the same
     * way makePhoneCall does.
     */
    @Override
    public void onPhoneNumberSelected(String number) {
        String result = CallManager.makeCall((Context) mCallback, number);

        if (!result.equals("")) {
            Alert.displayAlert(result, (Context) mCallback);
        }
    }

    /**
     * The label text is used as the recipient, and the subject comes from a string resource; an
     * empty label does nothing.
     */
    public void lblLabEmail_OnClick(View view) {
        TextView lbl = (TextView)view;

        if (lbl.getText() != null) {
            if (!lbl.getText().toString().equals("")) {
                EmailManager.sendEmail((Context) mCallback, lbl.getText().toString(), getString(R.string.email_subject));
            }
        }
    }

    /**
     * The label text is passed unchanged as the URL to open; an empty label does nothing.
     */
    public void lblLabWeb_OnClick(View view) {
        TextView lbl = (TextView)view;

        if (lbl.getText() != null) {
            if (!lbl.getText().toString().equals("")) {
                WebBrowserManager.openUrl((Context) mCallback, lbl.getText().toString());
            }
        }
    }

    /**
     * Passes the current idLab to the activity, which may be null if no lab has been resolved yet.
     */
    public void lblLabDetail_OnClick(View view) {
        CLog.v(DEBUG_TAG, "lblLabDetail_OnClick");

        if (mCallback != null) {
            mCallback.onLabSelected(this.idLab);
        }
    }
}
