/*
 * Shows a paged list of therapeutic classifications downloaded as XML from a web service, browsed
 * either by the letter chosen in a spinner or by a search query. onActivityCreated wires up the
 * views, listeners and ads, then either rebuilds the list from saved entries or starts a fetch
 * through handleIntent. getTherapeuticClassifications builds the request and hands it to a
 * download task. onReadyToParse then fills the shared entries field, and onPostExecuteDownload
 * calls populateListView, which moves those entries into the adapter. Row clicks and the context
 * menu pass the classification id stored in the row's tag to the hosting activity through the
 * listener interface.
 */
package com.bribeno.farmacopedialib.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cceriani.appcommonlib.utils.CString;
import com.cceriani.appcommonlib.utils.DownloadWebPage;
import com.cceriani.appcommonlib.utils.NetworkManager;
import com.cceriani.appcommonlib.utils.Utils;
import com.cceriani.appcommonlib.utils.Views;
import com.cceriani.appcommonlib.views.LoadMoreListView;
import com.bribeno.farmacopedialib.R;
import com.bribeno.farmacopedialib.adapters.TherapeuticClassificationsAdapter;
import com.bribeno.farmacopedialib.entries.TherapeuticClassificationEntry;
import com.bribeno.farmacopedialib.parsers.TherapeuticClassificationXmlParser;
import com.bribeno.farmacopedialib.utils.Alert;
import com.bribeno.farmacopedialib.utils.CLog;
import com.bribeno.farmacopedialib.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class TherapeuticClassificationsFragment extends FarmacopediaListingFragment implements DownloadWebPage.IDownloadWebPage {

    /**
     * Callbacks the hosting activity must implement; onAttach casts the activity to this type and
     * throws ClassCastException if it does not.
     */
    public interface OnTherapeuticClassificationsFragmentSelectedListener {
        public void onTherapeuticClassificationSelected(String id);

        public void onProductsByTherapeuticClassificationMenuSelected(String id);
    }

    View me;
    LinearLayout commonHeader;
    TextView lblHeaderTitle;

    TherapeuticClassificationsAdapter listAdapter;

    Spinner spLetter;

    /**
     * Position of the last clicked row; it is saved and restored across recreation, and only row
     * clicks change it.
     */
    int mCurCheckPosition = 0;

    /**
     * A non-empty query selects search mode and hides the letter spinner; a null or empty query
     * means browsing by letter.
     */
    String query;
    /**
     * Set by reload; when true, onActivityCreated skips saved state and always fetches from the
     * service again.
     */
    boolean reloaded;

    final String SAVED_STATE_KEY_QUERY = "TherapeuticClasificationsFragmentQueryKey";

    final String DOWNLOAD_WEB_PAGE_INFO_GET_THERAPEUTIC_CLASSIFICATIONS = "get_therapeutic_clasifications";
    final String TAG_DOWNLOAD_URL_TASK_FRAGMENT = "download_url_task_fragment_therapeutic_clasifications_fragment";

    /**
     * Holds the rows of the most recently parsed page until populateListView hands them to the
     * adapter; the adapter, not this field, holds the accumulated list.
     */
    ArrayList<TherapeuticClassificationEntry> entries = null;

    OnTherapeuticClassificationsFragmentSelectedListener mCallback;

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        try {
            // Every later use of mCallback as a Context or Activity depends on this cast
            // succeeding.
            mCallback = (OnTherapeuticClassificationsFragmentSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTherapeuticClassificationsFragmentSelectedListener");
        }
    }

    public TherapeuticClassificationsFragment() {
    }

    /**
     * The query is written to a field, not to an arguments bundle, so after recreation it returns
     * only through onSaveInstanceState.
     */
    public static TherapeuticClassificationsFragment newInstance(String query) {

        TherapeuticClassificationsFragment f = new TherapeuticClassificationsFragment();

        f.query = query;
        f.reloaded = false;

        CLog.v(f.DEBUG_TAG, "fragment newInstance");

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mCallback is used here, so this relies on onAttach having run first, which the fragment
        // lifecycle guarantees.
        super.onCreate(savedInstanceState, ((AppCompatActivity) mCallback).getSupportFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        CLog.v(DEBUG_TAG, "TherapeuticClasificationsFragment on create view");

        me = inflater.inflate(R.layout.fragment_therapeutic_classifications, container, false);

        return me;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Checks with the base class for a download task registered under the same tag that
        // executeDownloadUrlTask uses.
        checkRunningDownloadUrl(this, TAG_DOWNLOAD_URL_TASK_FRAGMENT);

        CLog.v(DEBUG_TAG, "TherapeuticClasificationsFragment on activity created");

        getViews();
        displayIcon();
        setListViewEvents();
        setSpinnerEvents();

        initAds(((Context) mCallback), me.findViewById(R.id.AdMobLinearLayout));

        // After reload, state saved earlier would be stale, so the saved bundle is ignored and a
        // fresh fetch starts.
        if (!reloaded) {

            restoreInstanceState(savedInstanceState);

            // Null entries means nothing was saved and the first page must be downloaded.
            // Otherwise the saved rows are shown without any network request.
            if (entries == null) {
                CLog.v(DEBUG_TAG, "saved position - handle intent");
                handleIntent();
            } else {
                CLog.v(DEBUG_TAG, "saved position - populate list view");
                populateListView();
                displayTitle();
            }
        } else {
            handleIntent();
        }
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {

            // Defaults to 0 when the key is absent.
            mCurCheckPosition = savedInstanceState.getInt("listItemIndexKey", 0);

            // This key is present only if the adapter had rows when the state was saved.
            if (savedInstanceState.containsKey("listEntriesKey")) {
                entries = savedInstanceState.getParcelableArrayList("listEntriesKey");
            }

            query = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_QUERY, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The copy comes from the adapter rather than from entries, because entries holds at most
        // the latest page.
        if (listAdapter != null && listAdapter.getCount() > 0) {
            outState.putParcelableArrayList("listEntriesKey", new ArrayList<TherapeuticClassificationEntry>(listAdapter.getEntries()));
        }
        outState.putInt("listItemIndexKey", mCurCheckPosition);
        outState.putString(SAVED_STATE_KEY_QUERY, query);
    }

    //helper methods
    private void getViews() {

        loadingProgress = me.findViewById(R.id.lytLoading);
        frameLayout = me.findViewById(R.id.flList);
        listView = me.findViewById(R.id.lvTherapeuticClassification);
        listView.setEmptyView(me.findViewById(R.id.empty_view));
        spLetter = me.findViewById(R.id.spLetter);
        commonHeader = me.findViewById(R.id.commonHeader);
        lblHeaderTitle = me.findViewById(R.id.lblHeaderTitle);
    }

    private void displayIcon() {
        if (lblHeaderTitle != null) {
            lblHeaderTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_therapeutic, 0, 0, 0);
        }
    }

    private void setListViewEvents() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                TextView lblName = v.findViewById(R.id.lblName);

				// The id is read from the hashtable tag on the row's name label under the key
				// "id"; a null id shows a toast instead of notifying the activity.
				String therapeuticClassificationId = Views.getIdFromHashtableTag(lblName,
                        "id");

                if (therapeuticClassificationId != null) {
                    mCallback.onTherapeuticClassificationSelected(therapeuticClassificationId);
                } else {
                    Alert.displayToast(R.string.therapeutic_classification_not_found,
                            (Context) mCallback);
				}

				// The position is recorded even when no id was found.
				mCurCheckPosition = position;

            }
        });

        listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The next page starts at the number of rows already loaded; for example, after
                // two pages of 20 rows the request asks for index 40.
                getTherapeuticClassifications(listAdapter.getCount());
            }
        });

        registerForContextMenu(listView);
    }

    private void setSpinnerEvents() {

        //valor inicial
        spLetter.setTag(0);

        // The spinner tag stores the last position that was handled, and it starts at 0.
        if (spLetter != null) {
            spLetter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    CLog.v(DEBUG_TAG, "spLetter pos: " + position);
                    CLog.v(DEBUG_TAG, "spLetter value: " + spLetter.getSelectedItem().toString());

                    // A reload happens only when the position differs from the tag. The first
                    // selection callback at position 0 matches the initial tag and is ignored,
                    // while choosing position 3 reloads and sets the tag to 3.
                    if (Integer.parseInt(spLetter.getTag().toString()) != position) {
                        reload(query);
                    }

                    spLetter.setTag(position);

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
        }

    }

    // EXTENSIONS (HELPER METHODS) --------------------------

    public void handleIntent() {

        CLog.v(DEBUG_TAG, "TherapeuticClasificationsFragment handle intent");

        showLoadingProgress();
        // Old rows are removed before fetching from index 0, so the new results are not appended
        // to them.
        clearListAdapter();

        if (query != null && !query.equals("")) {
            hideLetterSelector(true);
        }

        getTherapeuticClassifications(0);
    }

    /**
     * Resets the list for a new query. If the fragment is not added, only the state is updated,
     * and the reloaded flag makes onActivityCreated fetch later.
     */
    public void reload(String query) {

        showLoadingProgress();
        // Clears any page that was parsed but not yet shown, so it is not added to the new
        // results.
        clearEntries();

        CLog.v(DEBUG_TAG, "TherapeuticClasificationsFragment reload");

        reloaded = true;
        this.query = query;

        if (isAdded()) {
            clearListAdapter();

            if (this.query != null && !this.query.equals("")) {
                hideLetterSelector(true);
            }

            getTherapeuticClassifications(0);
        }

    }

    private void hideLetterSelector(boolean invisible) {
        if (spLetter != null) {
            spLetter.setVisibility(invisible ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Builds the request for one page of up to the page-size limit starting at startIndex and
     * hands it to the download task. The results come back through onReadyToParse and
     * onPostExecuteDownload.
     */
    private void getTherapeuticClassifications(int startIndex) {

        //verificar estado de la conectividad
        String connectionStatus = NetworkManager.getConnectionStatus(((Context) mCallback));

        // Without a network connection, no request is made and the empty-list message is shown
        // instead.
        if (!connectionStatus.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_NONE")) {

            // fetch therapeutic clasifications
            String letter;
            String url;
            int NEW_ITEMS_LIMIT;

            // The page size depends on the connection type: the Wi-Fi constant on Wi-Fi, the 3G
            // constant otherwise.
            if (connectionStatus == "com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_WIFI") {
                NEW_ITEMS_LIMIT = Constants.LIST_PAGE_SIZE_WIFI;
            } else {
                NEW_ITEMS_LIMIT = Constants.LIST_PAGE_SIZE_3G;
            }

            displayTitle();

            // The path base is replaced by the service_url string resource. The encoded query,
            // startIndex and page size are then appended as path segments.
            if (query != null && !query.equals("")) {
                String encodedQuery = CString.encode(query);
                url = "http://www.service.example/xml/search_ter".replace("http://www.service.example",
                        getString(R.string.service_url))
                        + "/" + encodedQuery + "/" + String.valueOf(startIndex) + "/" + String.valueOf(NEW_ITEMS_LIMIT);
            } else {
                // In letter mode the spinner's selected text is the first segment; it is empty if
                // there is no spinner.
                letter = "";

                if (spLetter != null) {
                    letter = spLetter.getSelectedItem().toString();
                }
                url = "http://www.service.example/xml/ter_get_allByLetter".replace("http://www.service.example",
                        getString(R.string.service_url))
                        + "/" + letter + "/" + String.valueOf(startIndex) + "/" + String.valueOf(NEW_ITEMS_LIMIT);
            }

            // The info string tags the result, and the callbacks compare it before parsing or
            // populating.
            executeDownloadUrlTask(url, connectionStatus, DOWNLOAD_WEB_PAGE_INFO_GET_THERAPEUTIC_CLASSIFICATIONS,
                    this, ((Context) mCallback), TAG_DOWNLOAD_URL_TASK_FRAGMENT);

        } else {
            displayEmptyList();
        }

    }

    private void displayEmptyList() {

        // Sets both the empty-view text and the header to the no-connection message, then hides
        // the spinner overlay so the message is visible.
        setEmptyListText(me, ((Context) mCallback)
                        .getString(R.string.no_network_connection),
                ((Context) mCallback)
                        .getString(R.string.connect_device));
        setHeader(me, ((Context) mCallback)
                .getString(R.string.no_network_connection));
        hideLoadingProgress();
    }

    private void populateListView() {

        CLog.v(DEBUG_TAG, "inicializando adapter");

        // The first page creates the adapter from entries; later pages are appended to the
        // existing adapter.
        if (listAdapter == null) {
            listAdapter = new TherapeuticClassificationsAdapter(
                    (Activity) mCallback, R.layout.adapter_therapeutic_classification,
                    entries);
            setListAdapter(listAdapter);
        } else {
            listAdapter.setResource(R.layout.adapter_therapeutic_classification);
            listAdapter.addEntries(entries);

            // After the view is recreated, the adapter can outlive the list view, so it is
            // attached again instead of only being notified.
            if (listView.getAdapter() == null) {
                setListAdapter(listAdapter);
            } else {
                listAdapter.notifyDataSetChanged();
            }

            // Ends the load-more state that the list entered when it asked for this page.
            setListLoadMoreCompletion();
        }

        clearEntries();
        hideLoadingProgress();
    }

    private void displayTitle() {
        if (query != null && !query.equals("")) {
            setHeader(me, query);
        } else {
            // Without a query, the header shows the generic section title.
            setHeader(me, (String) ((Context) mCallback).getText(R.string.therapeutic_classifications));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        CLog.v(DEBUG_TAG, "therapeutic clasification fragment destroyed");

        // Drops the entry lists and asks the adapter to release its resources before the adapter
        // is discarded.
        clearEntries();
        entries = null;
        destroyListAdapter();
        listAdapter = null;
    }

    private void destroyListAdapter() {
        if (listAdapter != null) {
            listAdapter.destroy();
        }
    }

    private void clearListAdapter() {
        if (listAdapter != null) {
            listAdapter.clear();
        }
    }

    private void clearEntries() {
        if (entries != null && entries.size() > 0) {
            entries.clear();
        }
    }

    // From IDownloadWebPage Interface
    public void onPostExecuteDownload(String result, String downloadWebPageInfo) {

        // Removes the finished task first, so it is no longer registered under the tag when the
        // list is updated.
        removeDownloadUrlTask();

        // Load data into the list
        if (result.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.DownloadWebPage.NotConnected")) {
            // could not connect due to network connection issues
            Alert.displayToast(R.string.no_network_connection,
                    ((Context) mCallback));
            // Both the full-screen progress indicator and the list's load-more indicator are
            // stopped, so the screen does not stay in a loading state.
            hideLoadingProgress();
            listView.onLoadMoreComplete();
        } else {// load/update therapeutic clasifications list

            // Parsing has already run in onReadyToParse, so this step only moves the parsed
            // entries into the list.
            if (downloadWebPageInfo
                    .equals(DOWNLOAD_WEB_PAGE_INFO_GET_THERAPEUTIC_CLASSIFICATIONS)) {
                // Fill the therapeutic clasifications list
                populateListView();
            }
        }
    }

    // From IDownloadWebPage Interface
    public void onCancelledDownload(String downloadWebPageInfo) {
        // A cancelled download only ends the load-more state.
        listView.onLoadMoreComplete();
    }

    // From IDownloadWebPage Interface
    public void onReadyToParse(InputStream in, String downloadWebPageInfo) {

        // Runs before onPostExecuteDownload and stores the parser's result in entries. On an XML
        // or IO error, the existing entries list is emptied instead of being replaced.
        if (downloadWebPageInfo
                .equals(DOWNLOAD_WEB_PAGE_INFO_GET_THERAPEUTIC_CLASSIFICATIONS)) {

            // parse
            TherapeuticClassificationXmlParser parser = new TherapeuticClassificationXmlParser();

            try {
                entries = parser.parse(in);
            } catch (XmlPullParserException e) {
                clearEntries();
                e.printStackTrace();
            } catch (IOException e) {
                clearEntries();
                e.printStackTrace();
            }

        }

    }

    // Context menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the classification list gets this context menu.
        if (v.getId() == listView.getId()) {
            (((Activity) mCallback)).getMenuInflater().inflate(
                    R.menu.therapeutic_classifications, menu);

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info gives the long-pressed row through targetView.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();

        if (item.getItemId() == R.id.menu_products_by_therapeutic_classification) {
            productsByTherapeuticClassification(info.targetView);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Reads the id the same way a row click does, but asks the activity for the products of that
     * classification.
     */
    private void productsByTherapeuticClassification(View targetView) {

        TextView lblName = targetView.findViewById(R.id.lblName);

        String therapeuticClassificationId = Views.getIdFromHashtableTag(lblName,
                "id");

        if (therapeuticClassificationId != null) {
            mCallback.onProductsByTherapeuticClassificationMenuSelected(therapeuticClassificationId);
        } else {
            Alert.displayToast(R.string.therapeutic_classification_not_found,
                    (Context) mCallback);
        }
    }

}
