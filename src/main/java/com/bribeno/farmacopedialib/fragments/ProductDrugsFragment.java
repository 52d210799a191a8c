/*
 * Lists the drugs linked to one product, loaded in pages from a web service into a load-more list.
 * The product id comes from newInstance or reload; when it is null, getInfoFromFavorite takes the
 * id of the first product stored under favoriteId. handleIntent and reload empty the adapter and
 * call getDrugs(0), which builds the paged URL and starts the download task; onReadyToParse fills
 * drugs_entries and onPostExecuteDownload passes them to populateListView, which appends them and
 * clears the buffer. After rotation the saved rows, position and product id are restored instead
 * of downloading again, and a tapped row's drug id is passed to the host activity.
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
import com.bribeno.farmacopedialib.adapters.DrugsAdapter;
import com.bribeno.farmacopedialib.dbhelpers.FavoritesHelper;
import com.bribeno.farmacopedialib.entries.DrugEntry;
import com.bribeno.farmacopedialib.entries.ProductEntry;
import com.bribeno.farmacopedialib.parsers.DrugXmlParser;
import com.bribeno.farmacopedialib.utils.Alert;
import com.bribeno.farmacopedialib.utils.CLog;
import com.bribeno.farmacopedialib.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class ProductDrugsFragment extends FarmacopediaPagerSubfragment implements DownloadWebPage.IDownloadWebPage {

    LayoutInflater inflater;

    // product whose drugs are listed, and favorite used when no product id is given
    String idProduct;
    /**
     * Read only when idProduct is null, to find a product through the favorites store.
     */
    String favoriteId;

    // results of download web page
    ArrayList<DrugEntry> drugs_entries = null;

    // Current selected list position
    int mCurCheckPosition = 0;

    // keys to save the product and favorite ids
    final String SAVED_STATE_KEY_PRODUCT_ID = "ProductDrugsFragmentProductIdKey";
    final String SAVED_STATE_KEY_FAVORITE_ID = "ProductDrugsFragmentFavoriteIdKey";

    // content adapter data
    DrugsAdapter listAdapter;

    // reference to LinearLayout containing common header over listview
    LinearLayout commonHeader;

    // identifier used to retrieve data from the web
    final String DOWNLOAD_WEB_PAGE_INFO_GET_DRUGS = "get_drugs";

    // Download page with url task tag
    final String TAG_DOWNLOAD_URL_TASK_FRAGMENT = "download_url_task_fragment_product_drugs_fragment";

    // activity that hosts this subfragment
    OnProductDrugsFragmentSelectedListener mCallback;

    /**
     * Inflated root view; all lookups and empty-list texts rely on it, so it is valid only after
     * onCreateView.
     */
    View me;

    // flag to know if this subfragment was reloaded
    boolean reloaded;

    // interface to pass listview item click back to parent activity
    public interface OnProductDrugsFragmentSelectedListener {
        /**
         * Receives the id taken from the tapped row's name label tag; it is never called with
         * null.
         */
        void onDrugSelected(String idDrug);
    }

    /**
     * The cast runs before onCreate, which needs the host to be an AppCompatActivity as well,
     * since mCallback is also used as Context and Activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (ProductDrugsFragment.OnProductDrugsFragmentSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnProductDrugsFragmentSelectedListener");
        }
    }

    /**
     * No favorite and reloaded false, so this form depends on a real product id or on saved state.
     */
    public static ProductDrugsFragment newInstance(String idProduct) {
        return newInstance(idProduct, null, false);
    }

    /**
     * Fields are set directly, so a fragment re-created by the system starts with them unset and
     * gets only the product id back from the saved bundle.
     */
    public static ProductDrugsFragment newInstance(String idProduct, String favoriteId, boolean reloaded) {

        ProductDrugsFragment f = new ProductDrugsFragment();

        f.idProduct = idProduct;

        // favorite id
        f.favoriteId = favoriteId;

        // reloaded flag
        f.reloaded = reloaded;

        CLog.v(f.DEBUG_TAG, "fragment newInstance");
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Uses the host's support fragment manager, available because onAttach has already stored
        // mCallback.
        super.onCreate(savedInstanceState, ((AppCompatActivity) mCallback).getSupportFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CLog.v(DEBUG_TAG, "ProductDrugsFragment on create view");
        // inflating the layout for this fragment
        me = inflater.inflate(R.layout.fragment_product_drugs, container, false);

        this.inflater = inflater;

        return me;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // check if download url task was running before the screen rotation
        checkRunningDownloadUrl(this, TAG_DOWNLOAD_URL_TASK_FRAGMENT);

        CLog.v(DEBUG_TAG, "ProductDrugsFragment on activity created");

        // assign references to views
        getViews();

        // set listeners to events in list view
        setListViewEvents();

        // ads init
        initAds((Context)mCallback,me.findViewById(R.id.AdMobLinearLayout));

        // if we already have data on orientation change we use it and
        // don't make a web page download
        if (!reloaded) {
            // Only a fragment that was not reloaded reads the bundle; a reloaded one always
            // downloads again.
            restoreInstanceState(savedInstanceState);
            // Without saved rows the first page is requested; with them the list is rebuilt with
            // no network call.
            if (drugs_entries == null) {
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
     * On a non-null bundle idProduct is overwritten with the saved value, with null as the
     * fallback, which then sends handleIntent to the favorite lookup.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mCurCheckPosition = savedInstanceState.getInt("listItemIndexKey", 0);
            if (savedInstanceState.containsKey("listEntriesKey")) {
                drugs_entries = savedInstanceState.getParcelableArrayList("listEntriesKey");
            }
            idProduct = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_PRODUCT_ID, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Rows are stored only when the adapter has any; position and product id are stored every
        // time.
        if (listAdapter != null && listAdapter.getCount() > 0) {
            outState.putParcelableArrayList("listEntriesKey", new ArrayList<>(listAdapter.getEntries()));
        }
        outState.putInt("listItemIndexKey", mCurCheckPosition);
        outState.putString(SAVED_STATE_KEY_PRODUCT_ID, idProduct);

    }

    /**
     * Must run before setListViewEvents, since it assigns the listView and progress fields used
     * there and by every loading step.
     */
    private void getViews() {
        loadingProgress = me.findViewById(R.id.lytLoading);
        frameLayout = me.findViewById(R.id.flList);
        listView = me.findViewById(R.id.lvDrugs);
        listView.setEmptyView(me.findViewById(R.id.empty_view));
        commonHeader = me.findViewById(R.id.commonHeader);
        if (commonHeader != null) {
            commonHeader.setVisibility(View.GONE);
        }
    }

    private void setListViewEvents() {
        // pass the selected drug id to the activity
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                CLog.v(DEBUG_TAG, "listView onItemClick position: " + position);

                // A row with no name label is skipped completely, including the position update.
                if (view.findViewById(R.id.lblName) != null) {
                    String idDrug = Views.getIdFromHashtableTag(view.findViewById(R.id.lblName), "id");
                    if (idDrug == null) {
                        CLog.v(DEBUG_TAG, "listView onItemClick idDrug null");
                    } else {
                        CLog.v(DEBUG_TAG, "listView onItemClick idDrug: " + idDrug);
                    }
                    // notify the activity, or show a toast if no id was found
                    if (idDrug != null) {
                        mCallback.onDrugSelected(idDrug);
                    } else {
                        Alert.displayToast(R.string.drug_not_found, (Context)mCallback);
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
                // The current row count is the skip offset; after 30 rows the next request skips
                // 30.
                getDrugs(listAdapter.getCount());
            }
        });

        registerForContextMenu(listView);
    }

    /**
     * Resets the list and requests the first page; a null product id is first filled from the
     * favorite.
     */
    public void handleIntent() {
            CLog.v(DEBUG_TAG, "ProductDrugsFragment handle intent");
            showLoadingProgress();
            clearListAdapter();
            // The favorite lookup may leave idProduct null, in which case getDrugs shows the
            // product-not-found text.
            if (idProduct == null) {
                getInfoFromFavorite();
            }
            getDrugs(0);
    }

    /**
     * Swaps in a new product; with the fragment not yet added, only the id and flag are stored and
     * the download waits for onActivityCreated.
     */
    public void reload(String idProduct) {
        showLoadingProgress();
        clearEntries();
        CLog.v(DEBUG_TAG, "ProductDrugsFragment reload");

        this.reloaded = true;
        this.idProduct = idProduct;

        if (isAdded()) {
            clearListAdapter();
            if (this.idProduct == null) {
                getInfoFromFavorite();
            }
            getDrugs(0);
        }
    }

    /**
     * Takes the id of the first product stored for favoriteId; a null list from the helper leaves
     * idProduct unchanged.
     */
    public void getInfoFromFavorite() {
        ArrayList<ProductEntry> productEntries = FavoritesHelper.getProductEntryList(favoriteId, (Context)mCallback);
        if (productEntries != null) {
            this.idProduct = productEntries.get(0).id;
        }
    }

    /**
     * No network shows the connect message and skips the request; otherwise the page size is the
     * wifi size or the default.
     */
    private void getDrugs(int skip) {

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

            // prepare url to retrieve drugs filtered by product id
            String url = "";
            if (idProduct != null && !idProduct.equals("")) {
                // The service_url resource replaces the host, then product id, skip and page size
                // follow as path segments, for example base/xml/act_get_allByMedId/7/0/20 for
                // product 7's first page of 20.
                url = "http://www.drugindex.example/xml/act_get_allByMedId".replace("http://www.drugindex.example", getString(R.string.service_url)) + "/" + idProduct + "/" + String.valueOf(skip) + "/" + String.valueOf(loadLimit);
            }

            // call download url task
            if (!url.equals("")) {
                executeDownloadUrlTask(url, connectionStatus, DOWNLOAD_WEB_PAGE_INFO_GET_DRUGS, this, (Context) mCallback, TAG_DOWNLOAD_URL_TASK_FRAGMENT);
            } else {
                // if no product selected nor favorite product defined - display product not found
                setEmptyListText(me, ((Context)mCallback).getString(R.string.product_not_found));
                // Unlike the no-network case, a missing product shows only the product-not-found
                // text on the empty view.
                hideLoadingProgress();
            }
        }
    }

    /**
     * Shows the no-network and connect texts on the empty view and stops the spinner.
     */
    private void displayEmptyList() {
        setEmptyListText(me, ((Context)mCallback).getString(R.string.no_network_connection), ((Context)mCallback).getString(R.string.connect_device));
        hideLoadingProgress();
    }

    /**
     * The first page creates and attaches the adapter; later pages are appended and either
     * re-attached or signalled as changed, and then the load-more footer is closed.
     */
    private void populateListView() {
        CLog.v(DEBUG_TAG, "inicializando adapter");
        if (listAdapter == null) {
            // create adapter with results from download web page
            listAdapter = new DrugsAdapter((Activity)mCallback, R.layout.adapter_drug, drugs_entries);
            setListAdapter(listAdapter);
        } else {

            listAdapter.setResource(R.layout.adapter_drug);
            listAdapter.addEntries(drugs_entries);

            if (listView.getAdapter() == null) {
                setListAdapter(listAdapter);
            } else {
                listAdapter.notifyDataSetChanged();
            }

            setListLoadMoreCompletion();

        }

        // The buffer holds a single page, so it is emptied once that page is in the adapter.
        clearEntries();
        hideLoadingProgress();
    }

    /**
     * Drops the buffer and releases the adapter when the fragment ends.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        CLog.v(DEBUG_TAG, "product drugs fragment destroyed");
        clearEntries();
        drugs_entries = null;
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
     * Safe to call with a null or empty buffer; it then does nothing.
     */
    private void clearEntries() {
        if (drugs_entries != null && drugs_entries.size() > 0) {
            drugs_entries.clear();
        }
    }

    //region IDownloadWebPage methods

    @Override
    public void onPostExecuteDownload(String result, String key) {

        // remove downloadurltask instance
        removeDownloadUrlTask();

        // The finished task record has already been removed, so the rotation check in
        // onActivityCreated will not pick it up again.
        CLog.v(DEBUG_TAG, "onPostExecuteDownload key:" + key);
        // On a not-connected result the rows already shown stay as they are, and only the spinner
        // and footer are closed.
        if (result.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.DownloadWebPage.NotConnected")) {
            Alert.displayToast(R.string.no_network_connection, (Context)mCallback);
            hideLoadingProgress();
            listView.onLoadMoreComplete(); // close load more footer
        } else {
            // The rows come from the buffer parsed in onReadyToParse, which must run before this
            // callback.
            if (key.equals(DOWNLOAD_WEB_PAGE_INFO_GET_DRUGS)) {
                populateListView(); // populate adapter and list view with result
            }
        }
    }

    @Override
    public void onCancelledDownload(String key) {
        // Only the footer is closed; the rows already shown stay in place.
        listView.onLoadMoreComplete(); // close load more footer
    }

    @Override
    public void onReadyToParse(InputStream stream, String key) {
        // Only this fragment's key is parsed; a parse or read error clears the earlier buffer, so
        // no new rows are added.
        if (key.equals(DOWNLOAD_WEB_PAGE_INFO_GET_DRUGS)) {
            // parse drug entries
            DrugXmlParser drugXmlParser = new DrugXmlParser();
            try {
                drugs_entries = drugXmlParser.parse(stream);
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
