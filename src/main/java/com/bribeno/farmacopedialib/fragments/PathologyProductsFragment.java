/*
 * Shows the products linked to one pathology id, fetched page by page from a web service and
 * listed in a load-more list. On start, onActivityCreated either rebuilds the list from parsed
 * entries kept in the saved bundle or calls handleIntent, which empties the adapter and calls
 * getProducts(0). getProducts builds the paged URL and starts the download task; the task hands
 * the stream to onReadyToParse, which fills products_entries, and then calls
 * onPostExecuteDownload, which passes that buffer to populateListView. After each page is shown
 * the buffer is cleared. Scrolling to the end requests the next page, and a tapped row's product
 * id goes to the host activity through the listener interface.
 */
package com.bribeno.farmacopedialib.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.cceriani.appcommonlib.utils.DownloadWebPage;
import com.cceriani.appcommonlib.utils.NetworkManager;
import com.cceriani.appcommonlib.utils.Utils;
import com.cceriani.appcommonlib.utils.Views;
import com.cceriani.appcommonlib.views.LoadMoreListView;
import com.bribeno.farmacopedialib.R;
import com.bribeno.farmacopedialib.adapters.ProductsAdapter;
import com.bribeno.farmacopedialib.entries.ProductEntry;
import com.bribeno.farmacopedialib.parsers.ProductXmlParser;
import com.bribeno.farmacopedialib.utils.Alert;
import com.bribeno.farmacopedialib.utils.CLog;
import com.bribeno.farmacopedialib.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class PathologyProductsFragment extends FarmacopediaPagerSubfragment implements DownloadWebPage.IDownloadWebPage {

    LayoutInflater inflater;

    // pathology whose products are listed
    String idPathology;

    // results of download web page
    ArrayList<ProductEntry> products_entries = null;

    // Current selected list position
    int mCurCheckPosition = 0;

    // key to save the pathology id
    final String SAVED_STATE_KEY_PATHOLOGY_ID = "PathologyProductsFragmentPathologyIdKey";

    // content adapter data
    ProductsAdapter listAdapter;

    // reference to LinearLayout containing common header over listview
    LinearLayout commonHeader;

    // identifier used to retrieve data from the web
    final String DOWNLOAD_WEB_PAGE_INFO_GET_PRODUCTS = "get_products";

    // Download page with url task tag
    final String TAG_DOWNLOAD_URL_TASK_FRAGMENT = "download_url_task_fragment_pathology_products_fragment";

    // activity that hosts this subfragment
    OnPathologyProductsFragmentSelectedListener mCallback;

    /**
     * Root view inflated in onCreateView; every view lookup and empty-list message goes through
     * it, so it is only usable after onCreateView.
     */
    View me;

    // flag to know if this subfragment was reloaded
    boolean reloaded;

    // interface to pass listview item click back to parent activity
    public interface OnPathologyProductsFragmentSelectedListener {
        /**
         * Called only with a non-null id read from the tag of a tapped row's name label.
         */
        void onProductSelected(String idProduct);
    }

    /**
     * onAttach runs before onCreate, which casts mCallback to AppCompatActivity, and other methods
     * use it as a Context or Activity, so the host must be an activity of both kinds.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (PathologyProductsFragment.OnPathologyProductsFragmentSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPathologyProductsFragmentSelectedListener");
        }
    }

    /**
     * Uses reloaded false, so onActivityCreated will first try the saved bundle before
     * downloading.
     */
    public static PathologyProductsFragment newInstance(String idPathology) {
        return newInstance(idPathology, false);
    }

    /**
     * The id and flag are set straight on the instance; when the system re-creates the fragment it
     * starts with default fields, so idPathology then comes back only through
     * restoreInstanceState.
     */
    public static PathologyProductsFragment newInstance(String idPathology, boolean reloaded) {

        PathologyProductsFragment f = new PathologyProductsFragment();

        // pathology id
        f.idPathology = idPathology;

        // reloaded flag
        f.reloaded = reloaded;

        CLog.v(f.DEBUG_TAG, "fragment newInstance");
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Hands the host's support fragment manager to the superclass; mCallback is already set
        // because onAttach runs first.
        super.onCreate(savedInstanceState, ((AppCompatActivity) mCallback).getSupportFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CLog.v(DEBUG_TAG, "PathologyProductsFragment on create view");
        // inflating the layout for this fragment
        me = inflater.inflate(R.layout.fragment_pathology_products, container, false);

        this.inflater = inflater;

        return me;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // check if download url task was running before the screen rotation
        checkRunningDownloadUrl(this, TAG_DOWNLOAD_URL_TASK_FRAGMENT);

        CLog.v(DEBUG_TAG, "PathologyProductsFragment on activity created");

        // assign references to views
        getViews();

        // set listeners to events in list view
        setListViewEvents();

        // ads init
        initAds((Context)mCallback,me.findViewById(R.id.AdMobLinearLayout));

        // if we already have data on orientation change we use it and
        // don't make a web page download
        if (!reloaded) {
            // A reloaded fragment ignores the bundle entirely, including the saved pathology id,
            // and always downloads the first page again.
            restoreInstanceState(savedInstanceState);
            // No entries means a first creation or a list that was empty when saved, so a fresh
            // download starts; otherwise the saved rows are shown without any network call.
            if (products_entries == null) {
                CLog.v(DEBUG_TAG,"saved position - handle intent");
                handleIntent();
            } else {
                CLog.v(DEBUG_TAG,"saved position - populate list view");
                populateListView();
            }
        } else {
            handleIntent();
        }
    }

    /**
     * A null bundle, as on first creation, leaves every field untouched; otherwise idPathology is
     * replaced by the saved value, with null as the fallback.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mCurCheckPosition = savedInstanceState.getInt("listItemIndexKey", 0);
            if (savedInstanceState.containsKey("listEntriesKey")) {
                products_entries = savedInstanceState.getParcelableArrayList("listEntriesKey");
            }
            idPathology = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_PATHOLOGY_ID, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Rows are saved only when the adapter holds some, so an empty list leads to a new
        // download after restore; position and pathology id are always saved.
        if (listAdapter != null && listAdapter.getCount() > 0) {
            outState.putParcelableArrayList("listEntriesKey", new ArrayList<>(listAdapter.getEntries()));
        }
        outState.putInt("listItemIndexKey", mCurCheckPosition);
        outState.putString(SAVED_STATE_KEY_PATHOLOGY_ID, idPathology);

    }

    /**
     * Assigns the superclass fields loadingProgress, frameLayout and listView, so it must run
     * before setListViewEvents and before any progress or list call.
     */
    private void getViews() {
        loadingProgress = me.findViewById(R.id.lytLoading);
        frameLayout = me.findViewById(R.id.flList);
        listView = me.findViewById(R.id.lvProducts);
        listView.setEmptyView(me.findViewById(R.id.empty_view));
        commonHeader = me.findViewById(R.id.commonHeader);
        if (commonHeader != null) {
            commonHeader.setVisibility(View.GONE);
        }
    }

    private void setListViewEvents() {
        // pass the selected product id to the activity
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                CLog.v(DEBUG_TAG, "listView onItemClick position: " + position);

                // Rows without a name label are ignored: no callback, no toast and the stored
                // position stays unchanged.
                if (view.findViewById(R.id.lblName) != null) {
                    String idProduct = Views.getIdFromHashtableTag(view.findViewById(R.id.lblName), "id");
                    if (idProduct == null) {
                        CLog.v(DEBUG_TAG, "listView onItemClick idProduct null");
                    } else {
                        CLog.v(DEBUG_TAG, "listView onItemClick idProduct: " + idProduct);
                    }
                    // notify the activity, or show a toast if no id was found
                    if (idProduct != null) {
                        mCallback.onProductSelected(idProduct);
                    } else {
                        Alert.displayToast(R.string.product_not_found, (Context)mCallback);
                    }

                    // update current selection
                    mCurCheckPosition = position;
                }
            }
        });
        // list end has been reached - load more pages
        listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The number of rows already shown is the skip offset, so after a first page of 20
                // rows the next request asks the service to skip 20.
                getProducts(listAdapter.getCount());
            }
        });

        registerForContextMenu(listView);
    }

    /**
     * Starts over: shows the spinner, empties the adapter and requests the first page.
     */
    public void handleIntent() {
            CLog.v(DEBUG_TAG, "PathologyProductsFragment handle intent");
            showLoadingProgress();
            clearListAdapter();
            getProducts(0);
    }

    /**
     * Switches to another pathology; marking reloaded makes a later onActivityCreated download
     * instead of restoring, and when the fragment is not yet added only the id is stored and
     * onActivityCreated starts the download.
     */
    public void reload(String idPathology) {
        showLoadingProgress();
        clearEntries();
        CLog.v(DEBUG_TAG, "PathologyProductsFragment reload");

        this.reloaded = true;
        this.idPathology = idPathology;

        if (isAdded()) {
            clearListAdapter();
            getProducts(0);
        }
    }

    /**
     * With no network, the empty-list message is shown and no request is made; otherwise the page
     * size depends on whether the connection is wifi.
     */
    private void getProducts(int skip) {

        String connectionStatus = NetworkManager.getConnectionStatus((Context) mCallback);
        if (connectionStatus.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_NONE")) {
            displayEmptyList();
        } else {
            // default page size
            int loadLimit = Constants.LIST_PAGE_SIZE_3G;

            if (connectionStatus == "com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_WIFI") {
                // increase page size for wifi connections
                loadLimit = Constants.LIST_PAGE_SIZE_WIFI;
            }

            // prepare url to retrieve products filtered by pathology id
            String url = "";
            if (idPathology != null && !idPathology.equals("")) {
                // The host part is swapped for the service_url resource and id, skip and page size
                // are appended as path segments, so id 12, skip 40 and page size 20 give
                // base/xml/med_get_allByPatId/12/40/20.
                url = "http://www.drugindex.example/xml/med_get_allByPatId".replace("http://www.drugindex.example", getString(R.string.service_url)) + "/" + idPathology + "/" + String.valueOf(skip) + "/" + String.valueOf(loadLimit);
            }

            // call download url task
            if (!url.equals("")) {
                executeDownloadUrlTask(url, connectionStatus, DOWNLOAD_WEB_PAGE_INFO_GET_PRODUCTS, this, (Context) mCallback, TAG_DOWNLOAD_URL_TASK_FRAGMENT);
            } else {
                // if no pathology id - display empty list
                displayEmptyList();
            }
        }
    }

    /**
     * Sets the no-network text on the empty view and stops the spinner; getProducts also uses it
     * when there is no pathology id.
     */
    private void displayEmptyList() {
        setEmptyListText(me, ((Context)mCallback).getString(R.string.no_network_connection), ((Context)mCallback).getString(R.string.connect_device));
        hideLoadingProgress();
    }

    /**
     * The first page creates and attaches the adapter; later pages are appended, the adapter is
     * attached only if the list lost it, and the load-more footer is closed, which the first-page
     * branch does not do.
     */
    private void populateListView() {
        CLog.v(DEBUG_TAG, "inicializando adapter");
        if (listAdapter == null) {
            // create adapter with results from download web page
            listAdapter = new ProductsAdapter((Activity)mCallback, R.layout.adapter_product, products_entries);
            setListAdapter(listAdapter);
        } else {

            listAdapter.setResource(R.layout.adapter_product);
            listAdapter.addEntries(products_entries);

            if (listView.getAdapter() == null) {
                setListAdapter(listAdapter);
            } else {
                listAdapter.notifyDataSetChanged();
            }

            setListLoadMoreCompletion();

        }

        // The buffer is emptied after each page so the next download starts from nothing.
        clearEntries();
        hideLoadingProgress();
    }

    /**
     * Clears the buffer and releases the adapter so neither outlives the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        CLog.v(DEBUG_TAG, "pathology products fragment destroyed");
        clearEntries();
        products_entries = null;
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

    /**
     * Does nothing when the buffer is null or already empty.
     */
    private void clearEntries() {
        if (products_entries != null && products_entries.size() > 0) {
            products_entries.clear();
        }
    }

    //region IDownloadWebPage methods

    @Override
    public void onPostExecuteDownload(String result, String key) {

        // remove downloadurltask instance
        removeDownloadUrlTask();

        // The task record is removed first, so a later rotation check does not find a finished
        // download.
        CLog.v(DEBUG_TAG, "onPostExecuteDownload key:" + key);
        // A not-connected result leaves the list as it was and only closes the spinner and the
        // load-more footer.
        if (result.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.DownloadWebPage.NotConnected")) {
            Alert.displayToast(R.string.no_network_connection, (Context)mCallback);
            hideLoadingProgress();
            listView.onLoadMoreComplete(); // close load more footer
        } else {
            // populateListView reads the buffer filled by onReadyToParse, so that callback must
            // already have run for this download.
            if (key.equals(DOWNLOAD_WEB_PAGE_INFO_GET_PRODUCTS)) {
                populateListView(); // populate adapter and list view with result
            }
        }
    }

    @Override
    public void onCancelledDownload(String key) {
        // A cancelled download only closes the footer; the list and the buffer are left untouched.
        listView.onLoadMoreComplete(); // close load more footer
    }

    @Override
    public void onReadyToParse(InputStream stream, String key) {
        // The key filters out results that belong to other requests; on a parse error the previous
        // buffer is cleared, so that page adds no rows.
        if (key.equals(DOWNLOAD_WEB_PAGE_INFO_GET_PRODUCTS)) {
            // parse product entries
            ProductXmlParser productXmlParser = new ProductXmlParser();
            try {
                products_entries = productXmlParser.parse(stream);
            } catch (XmlPullParserException e) {
                clearEntries();
                e.printStackTrace();
            } catch (IOException e) {
                clearEntries();
                e.printStackTrace();
            }
        }
    }

    //endregion
}
