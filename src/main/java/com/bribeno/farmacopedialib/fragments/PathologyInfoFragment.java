/*
 * Shows one pathology fetched by id. getPathology starts a download from an XML service URL, and
 * onReadyToParse turns the stream into a list of PathologyEntry. onPostExecuteDownload then hands
 * that list to the enclosing PathologyPagerFragment and renders its first entry. AccordionParser
 * splits the entry's detail text into a header label and an expandable list of sections. The
 * loading stub, the content layout and the empty stub are switched so that exactly one is visible.
 * The id and the list are kept across recreation in the saved-state bundle, and reload points the
 * fragment at another id.
 */
package com.bribeno.farmacopedialib.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cceriani.appcommonlib.utils.DownloadWebPage;
import com.cceriani.appcommonlib.utils.NetworkManager;
import com.cceriani.appcommonlib.utils.Utils;
import com.bribeno.farmacopedialib.FarmacopediaPagerActivity;
import com.bribeno.farmacopedialib.R;
import com.bribeno.farmacopedialib.adapters.ExpandableListAdapter;
import com.bribeno.farmacopedialib.entries.PathologyEntry;
import com.bribeno.farmacopedialib.parsers.PathologyXmlParser;
import com.bribeno.farmacopedialib.utils.AccordionParser;
import com.bribeno.farmacopedialib.utils.Alert;
import com.bribeno.farmacopedialib.utils.CLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The download reports back through the two callbacks below; displayPathology in
 * onPostExecuteDownload reads the entries that onReadyToParse stored, so the code relies on the
 * parse callback running first.
 */
public class PathologyInfoFragment extends FarmacopediaPagerSubfragment implements DownloadWebPage.IDownloadWebPage {
    TextView lblExtraInfo;
    View me;
    ExpandableListView expListView;
    RelativeLayout llPathology;
    ViewStub lytLoading, empty_view;

    String pathologyId;
    /**
     * Null until a parse or a restore sets it. Only element 0 is shown, but the whole list object
     * is passed to the pager fragment, not a copy.
     */
    ArrayList<PathologyEntry> entries = null;
    final String SAVED_STATE_KEY_PATHOLOGY_ID = "PathologyInfoFragmentPathologyIdKey";
    /**
     * Sent with the download and checked in both callbacks, so results carrying another key are
     * ignored.
     */
    final String DOWNLOAD_WEB_PAGE_INFO_GET_PATHOLOGY = "pathologyinfo_get_pathology";

    DownloadWebPage downloadWebPage;
    /**
     * The same tag goes to checkRunningDownloadUrl and executeDownloadUrlTask, so a task started
     * under it can be found again.
     */
    final String TAG_DOWNLOAD_URL_TASK_FRAGMENT = "download_url_task_fragment_pathology_info_fragment";
    /**
     * When true, onActivityCreated skips the saved state and always fetches again; set by
     * newInstance or reload.
     */
    boolean reloaded;
    /**
     * Kept from onCreateView because getViews runs later and needs it to inflate the list header.
     */
    LayoutInflater inflater;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // mCallback is also cast to Context, AppCompatActivity and FarmacopediaPagerActivity
            // further down, so the host must be all of these.
            mCallback = (OnPathologyInfoFragmentClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPathologyInfoFragmentClickListener");
        }
    }

    public PathologyInfoFragment() {}

    public static PathologyInfoFragment newInstance(String pathologyId) {
        return newInstance(pathologyId, false);
    }

    public static PathologyInfoFragment newInstance(String pathologyId, boolean reloaded) {
        PathologyInfoFragment f = new PathologyInfoFragment();
        f.pathologyId = pathologyId;
        f.reloaded = reloaded;
        CLog.v(f.DEBUG_TAG, "fragment newInstance");
        CLog.v(f.DEBUG_TAG, "newInstance pathologyId: " + pathologyId);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onAttach has already run at this point, so mCallback is set and the cast works.
        super.onCreate(savedInstanceState, ((AppCompatActivity)mCallback).getSupportFragmentManager());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        me = inflater.inflate(R.layout.fragment_pathology_info, container, false);
        CLog.v(DEBUG_TAG, "PathologyInfoFragment on create view");
        this.inflater = inflater;
        return me;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CLog.v(DEBUG_TAG, "PathologyInfoFragment on activity created");
        // Runs before handleIntent can start a new download under the same tag.
        checkRunningDownloadUrl(this, TAG_DOWNLOAD_URL_TASK_FRAGMENT);
        buildObjects();
        // The pager header shows a loading title until displayPathology or one of the empty
        // branches replaces it.
        displayLoadingTitle(((FarmacopediaPagerActivity)mCallback).getPagerFragment());

        initAds((Context) mCallback, me.findViewById(R.id.AdMobLinearLayout));
        // After a normal recreation, saved entries are shown again with no network call, and a
        // missing or empty list falls back to a fetch. A reloaded instance ignores the bundle
        // because its id is newer.
        if (!reloaded) {
            restoreInstanceState(savedInstanceState);
            if (entries != null && entries.size() != 0) {
                CLog.v(DEBUG_TAG, "saved position - populate list view");
                displayPathology(true);
            } else {
                CLog.v(DEBUG_TAG, "saved position - handle intent");
                handleIntent();
            }
        } else {
            handleIntent();
        }
        CLog.v(DEBUG_TAG, "fragment onActivityCreated");
    }

    private void buildObjects() {
        getViews();
        setButtonEvents();
        setExpandableListViewEvents();
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("listEntriesKey")) {
                entries = savedInstanceState.getParcelableArrayList("listEntriesKey");
            }
            // The id is always overwritten when a bundle exists; with no stored id it becomes
            // null, and getPathology then shows the not-found view.
            pathologyId = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_PATHOLOGY_ID, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (entries != null && entries.size() > 0) {
            // Only a non-empty list is stored, so an empty result is fetched again after
            // recreation.
            outState.putParcelableArrayList("listEntriesKey", new ArrayList<PathologyEntry>(entries));
        }
        outState.putString(SAVED_STATE_KEY_PATHOLOGY_ID, pathologyId);
    }

    // The views are looked up again in the current view, since a recreated view holds new ones.
    private void getViews() {
        lytLoading = me.findViewById(R.id.lytLoading);
        empty_view = me.findViewById(R.id.empty_view);
        llPathology = me.findViewById(R.id.llPathology);
        expListView = me.findViewById(R.id.lvExp);
        if (expListView != null) {
            // Inflated against the list for its layout params but not attached; it is added as a
            // header here, before displayPathology sets any adapter, which older Android versions
            // require.
            View view = inflater.inflate(R.layout.fragment_pathology_header, expListView, false);
            expListView.addHeaderView(view);

            lblExtraInfo = view.findViewById(R.id.lblExtraInfo);
        }
    }

    private void setButtonEvents() {
    }

    private void setExpandableListViewEvents() {
        // Keeps at most one group open. previousGroup lives in this listener and starts at -1; for
        // example, expanding group 2 and then group 5 collapses group 2.
        expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            int previousGroup = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                if (groupPosition != previousGroup) {
                    // collapse the old expanded group, if not the same
                    // as new group to expand
                    expListView.collapseGroup(previousGroup);
                }
                previousGroup = groupPosition;
            }
        });
    }

    private void handleIntent() {
        CLog.v(DEBUG_TAG, "PathologyInfoFragment handle intent");
        // The views exist by now because getViews runs earlier in onActivityCreated.
        showLoadingProgress();
        CLog.v(DEBUG_TAG, "handleIntent productId: " + pathologyId);
        getPathology();
    }

    /**
     * This can be called before the fragment is attached. In that case only the id is stored and
     * the fetch happens later through onActivityCreated, because reloaded is true.
     * Before the views are built, the loading view is left to onActivityCreated.
     */
    public void reload(String pathologyId) {
        if (lytLoading != null) {
            showLoadingProgress();
        }
        // Empties the list in place. setPagerEntries gave the pager fragment this same object, so
        // the pager's list becomes empty as well.
        clearEntries();
        CLog.v(DEBUG_TAG, "PathologyInfoFragment reload");
        reloaded = true;
        this.pathologyId = pathologyId;
        // Before attachment mCallback and the views are not ready, so only the id is recorded.
        if (isAdded()) {
            getPathology();
        }
    }

    @Override
    protected void showLoadingProgress() {
        CLog.v(DEBUG_TAG, "showLoadingProgress");
        lytLoading.setVisibility(View.VISIBLE);
        llPathology.setVisibility(View.GONE);
        empty_view.setVisibility(View.GONE);
    }

    @Override
    protected void hideLoadingProgress() {
        CLog.v(DEBUG_TAG, "hideLoadingProgress");
        lytLoading.setVisibility(View.GONE);
        llPathology.setVisibility(View.VISIBLE);
        empty_view.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        CLog.v(DEBUG_TAG, "showEmptyView");
        lytLoading.setVisibility(View.GONE);
        llPathology.setVisibility(View.GONE);
        empty_view.setVisibility(View.VISIBLE);
    }

    private void getPathology() {
        CLog.v(DEBUG_TAG, "getPathology");
        CLog.v(DEBUG_TAG, "getPathology pathologyId: " + pathologyId);
        // A null or empty id shows the not-found view without any network call.
        if (pathologyId != null && !pathologyId.equals("")) {
            String networkStatus = NetworkManager.getConnectionStatus((Context) mCallback);
            // Any status other than this no-connection value goes ahead and is passed on to the
            // download task.
            if (!networkStatus.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_NONE")) {

                // The fixed host prefix is replaced by the service_url string and the id is
                // appended; for id 42 the URL becomes service_url + "/xml/pat_get_oneById/42".
                String url = "http://www.drugindex.example/xml/pat_get_oneById".replace("http://www.drugindex.example", getString(R.string.service_url)) + "/" + pathologyId;
                executeDownloadUrlTask(url, networkStatus, DOWNLOAD_WEB_PAGE_INFO_GET_PATHOLOGY, this, (Context) mCallback, TAG_DOWNLOAD_URL_TASK_FRAGMENT);

            } else {
                showEmptyView();
                setEmptyListText(me, ((Context) mCallback).getString(R.string.no_network_connection), ((Context) mCallback).getString(R.string.connect_device));
                displayHeaderTitleAndIcon(((FarmacopediaPagerActivity)mCallback).getPagerFragment(), getString(R.string.no_network_connection), 0);
            }
        } else {
            showEmptyView();
            setEmptyListText(me, ((Context) mCallback).getString(R.string.pathology_not_found), ((Context) mCallback).getString(R.string.connect_device));
            displayHeaderTitleAndIcon(((FarmacopediaPagerActivity)mCallback).getPagerFragment(), getString(R.string.pathology_not_found), 0);
        }
    }

    private void ClearPathology() {
    }

    /**
     * displayEmptyView controls whether a missing or empty result shows the "not found" view. When
     * it is false, the current view is left as it is.
     */
    private void displayPathology(boolean displayEmptyView) {
        CLog.v(DEBUG_TAG, "displayPathology");
        ClearPathology();
        CLog.v(DEBUG_TAG,(entries == null ? "entries null" : "entries: " + entries.size()));
        if (entries != null && entries.size() > 0) {
            // Only the first entry is displayed, even if the service returned more.
            PathologyEntry currentPathology = entries.get(0);
            displayHeaderTitleAndIcon(((FarmacopediaPagerActivity)mCallback).getPagerFragment(), currentPathology.name, R.drawable.ic_pathology);
            if (currentPathology.detail != null && !currentPathology.detail.equals("")) {
                // The text before the accordion sections is rendered as HTML in the list header.
                lblExtraInfo.setText(Html.fromHtml(AccordionParser.getExtraInfo(currentPathology.detail)));
                ExpandableListAdapter expandableListAdapter = AccordionParser.displayAccordion((Context) mCallback, expListView, currentPathology.detail);
                // With no adapter or no groups, the list is emptied so sections from an earlier
                // pathology do not stay visible.
                if (expandableListAdapter == null || expandableListAdapter.getGroupCount() == 0) {
                    expListView.setAdapter((android.widget.ExpandableListAdapter) null);
                } else
                if (expandableListAdapter.getGroupCount() > 0) {
                    // Expanding group 0 goes through the expand listener, which records 0 as the
                    // open group.
                    expListView.expandGroup(0);
                }
            } else {
                // No detail text: a placeholder in the header and an empty list.
                lblExtraInfo.setText(getString(R.string.no_info));
                expListView.setAdapter((android.widget.ExpandableListAdapter) null);
            }

            // The header label is hidden when there is no extra text, and shown again otherwise.
            if (lblExtraInfo.getText().toString().equals("")) {
                lblExtraInfo.setVisibility(View.GONE);
            } else {
                lblExtraInfo.setVisibility(View.VISIBLE);
            }
            hideLoadingProgress();
        } else if (displayEmptyView) {
            displayHeaderTitleAndIcon(((FarmacopediaPagerActivity)mCallback).getPagerFragment(), getString(R.string.pathology_not_found), 0);
            showEmptyView();
        }
    }

    private void setPagerEntries() {
        // getPagerFragment must return a PathologyPagerFragment here, or the cast throws.
        PathologyPagerFragment fragment = (PathologyPagerFragment) ((FarmacopediaPagerActivity)mCallback).getPagerFragment();
        if (fragment != null) {
            // If parsing left entries null, the pager keeps its toolbar hidden; an empty list
            // still makes it visible.
            fragment.setEntries(entries);
        }
    }

    // This interface must be implemented by the hosting activity.
    public interface OnPathologyInfoFragmentClickListener {
    }

    // We hold for the hosting activity.
    OnPathologyInfoFragmentClickListener mCallback;

    @Override
    public void onDestroy() {
        super.onDestroy();
        CLog.v(DEBUG_TAG, "pathology info fragment destroyed");
        // The list is emptied before the reference is dropped, which also empties the same object
        // held by the pager fragment.
        clearEntries();
        entries = null;
        inflater = null;
    }

    private void clearEntries() {
        if (entries != null && entries.size() > 0) {
            entries.clear();
        }
    }

    @Override
    public void onPostExecuteDownload(String result, String key) {
        // The task is removed first, whatever the result.
        removeDownloadUrlTask();

        if (result.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.DownloadWebPage.NotConnected")) {
            Alert.displayToast(R.string.no_network_connection, (Context) mCallback);
            // As with no network: the loading view gives way to the no-connection text.
            showEmptyView();
            setEmptyListText(me, ((Context) mCallback).getString(R.string.no_network_connection), ((Context) mCallback).getString(R.string.connect_device));
            displayHeaderTitleAndIcon(((FarmacopediaPagerActivity)mCallback).getPagerFragment(), getString(R.string.no_network_connection), 0);
        } else {
            if (key.equals(DOWNLOAD_WEB_PAGE_INFO_GET_PATHOLOGY)) {
                // The pager gets the list before it is shown, so its toolbar and share data match
                // what is displayed.
                setPagerEntries();
                displayPathology(true);
            }
        }
    }

    @Override
    public void onReadyToParse(InputStream result, String key) {
        // A new parser for each call; nothing is shared between downloads.
        PathologyXmlParser pathologyXmlParser = new PathologyXmlParser();
        if (key.equals(DOWNLOAD_WEB_PAGE_INFO_GET_PATHOLOGY)) {
            try {
                // Assigns a new list object; the old one, which the pager may still hold, is left
                // unchanged.
                entries = pathologyXmlParser.parse(result);
            } catch (XmlPullParserException e) {
                // If entries was null it stays null, otherwise it is emptied; either way
                // onPostExecuteDownload then shows the not-found view.
                clearEntries();
                e.printStackTrace();
            } catch (IOException e) {
                clearEntries();
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCancelledDownload(String key) {

    }
}
