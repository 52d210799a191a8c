/*
 * Shows the pathologies linked to one product in a paged list that fetches more rows as the user
 * scrolls. The product id comes from newInstance or reload. When it is null, it is taken from the
 * first product of a saved favorite. getPathologies builds a request URL from an offset and a page
 * size picked by connection type, then starts the inherited download task. onReadyToParse fills
 * pathologies_entries from the XML, and onPostExecuteDownload passes them to populateListView.
 * Tapping a row sends the pathology id stored on that row to the host activity, which must
 * implement OnProductPathologiesFragmentSelectedListener.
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cceriani.appcommonlib.utils.DownloadWebPage;
import com.cceriani.appcommonlib.utils.NetworkManager;
import com.cceriani.appcommonlib.utils.Utils;
import com.cceriani.appcommonlib.utils.Views;
import com.cceriani.appcommonlib.views.LoadMoreListView;
import com.bribeno.farmacopedialib.R;
import com.bribeno.farmacopedialib.adapters.PathologiesAdapter;
import com.bribeno.farmacopedialib.dbhelpers.FavoritesHelper;
import com.bribeno.farmacopedialib.entries.PathologyEntry;
import com.bribeno.farmacopedialib.entries.ProductEntry;
import com.bribeno.farmacopedialib.parsers.PathologyXmlParser;
import com.bribeno.farmacopedialib.utils.Alert;
import com.bribeno.farmacopedialib.utils.CLog;
import com.bribeno.farmacopedialib.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class ProductPathologiesFragment extends FarmacopediaPagerSubfragment implements DownloadWebPage.IDownloadWebPage {

    final String SAVED_STATE_KEY_PRODUCT_ID = "ProductPathologiesFragmentProductIdKey";
    final String SAVED_STATE_KEY_FAVORITE_ID = "ProductPathologiesFragmentFavoriteIdKey";

    //region DOWNLOAD_WEB_PAGE_INFO_
    final String DOWNLOAD_WEB_PAGE_INFO_GET_PATHOLOGIES = "get_pathologies";
    //endregion

    final String TAG_DOWNLOAD_URL_TASK_FRAGMENT = "download_url_task_fragment_product_pathologies_fragment";

    /**
     * Product whose pathologies are listed. Null means it is looked up from favoriteId before each
     * load.
     */
    String idProduct;
    String favoriteId;
    /**
     * Holds only the page just parsed, never the whole list. It stays null until the first parse
     * and is emptied once the adapter has taken the rows.
     */
    ArrayList<PathologyEntry> pathologies_entries = null;

    LayoutInflater inflater;
    LinearLayout commonHeader;

    View me;

    /**
     * When true, onActivityCreated ignores the saved bundle and always downloads from offset zero.
     */
    boolean reloaded;

    PathologiesAdapter listAdapter;

    /**
     * Position of the last tapped row. It is saved and restored with the instance state.
     */
    int mCurCheckPosition = 0;

    /**
     * The host activity must implement this. mCallback is also cast to Context, Activity and
     * AppCompatActivity elsewhere, so the host must be an AppCompatActivity too.
     */
    public interface OnProductPathologiesFragmentSelectedListener {

        void onPathologySelected(String idPathology);

    }

    OnProductPathologiesFragmentSelectedListener mCallback;

    @Override
    public void onAttach(final Activity activity) {

        super.onAttach(activity);

        try {

            mCallback = (OnProductPathologiesFragmentSelectedListener) activity;

        }

        catch (ClassCastException e) {

            // The original cast error is replaced with one that names the required interface.
            throw new ClassCastException(activity.toString() + " must implement OnProductPathologiesFragmentSelectedListener");

        }

    }

    public static ProductPathologiesFragment newInstance(String id) {

        return newInstance(id, null, false);

    }

    /**
     * Sets plain fields rather than an arguments bundle. After the system recreates the fragment,
     * the product id is read back by restoreInstanceState.
     */
    public static ProductPathologiesFragment newInstance(String id, String favoriteId, boolean reloaded) {

        ProductPathologiesFragment f = new ProductPathologiesFragment();
        f.idProduct = id;
        f.favoriteId = favoriteId;
        f.reloaded = reloaded;

        CLog.v(f.DEBUG_TAG, "fragment newInstance");

        return f;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Depends on onAttach having set mCallback, because the fragment manager is taken from the
        // host activity.
        super.onCreate(savedInstanceState, ((AppCompatActivity) mCallback).getSupportFragmentManager());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        CLog.v(DEBUG_TAG, "ProductPathologiesFragment on create view");

        me = inflater.inflate(R.layout.fragment_product_pathologies, container, false);

        this.inflater = inflater;

        return me;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Runs before the views are looked up, passing this fragment as the listener and this
        // fragment's own task tag.
        checkRunningDownloadUrl(this, TAG_DOWNLOAD_URL_TASK_FRAGMENT);

        CLog.v(DEBUG_TAG, "ProductPathologiesFragment on activity created");

        getViews();

        setListViewEvents();

        initAds((Context) mCallback, me.findViewById(R.id.AdMobLinearLayout));

        if (!reloaded) {

            // Restored entries let the list be rebuilt without a new request.
            restoreInstanceState(savedInstanceState);

            // sin entradas restauradas se vuelve a descargar la lista
            if (pathologies_entries == null) {

                CLog.v(DEBUG_TAG, "saved position - handle intent");

                handleIntent();
            }

            else {

                CLog.v(DEBUG_TAG, "saved position - populate list view");

                populateListView();
            }

        }

        else {

            // A reloaded fragment skips any saved entries and fetches the first page again.
            handleIntent();

        }

    }

    private void restoreInstanceState(Bundle savedInstanceState) {

        if (savedInstanceState != null) {

            mCurCheckPosition = savedInstanceState.getInt("listItemIndexKey", 0);

            if (savedInstanceState.containsKey("listEntriesKey")) {

                // The entries are only present when the adapter had rows at save time, so an empty
                // list comes back as null and triggers a download.
                this.pathologies_entries = savedInstanceState.getParcelableArrayList("listEntriesKey");

            }

            // Overwrites the id given to newInstance, and becomes null when the key is absent.
            this.idProduct = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_PRODUCT_ID, null);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (listAdapter != null) {

            // Copied into a new ArrayList because putParcelableArrayList needs that type. Nothing
            // is saved when the list is empty.
            if (listAdapter.getCount() > 0) outState.putParcelableArrayList("listEntriesKey", new ArrayList<PathologyEntry>(listAdapter.getEntries()));

        }

        outState.putInt("listItemIndexKey", mCurCheckPosition);

        outState.putString(SAVED_STATE_KEY_PRODUCT_ID, idProduct);
    }

    private void getViews() {

        // loadingProgress, frameLayout and listView are inherited fields, and must be set before
        // setListViewEvents and the loading helpers run.
        loadingProgress = this.me.findViewById(R.id.lytLoading);

        frameLayout = this.me.findViewById(R.id.flList);

        listView = this.me.findViewById(R.id.lvPathologies);

        listView.setEmptyView(this.me.findViewById(R.id.empty_view));

        commonHeader = this.me.findViewById(R.id.commonHeader);

        if (commonHeader != null) {

            commonHeader.setVisibility(View.GONE);

        }

    }

    private void setListViewEvents() {

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                CLog.v(ProductPathologiesFragment.this.DEBUG_TAG, "listView onItemClick position: " + position);

                // Rows without a name label are ignored, including the case where no id can be
                // read.
                if (view.findViewById(R.id.lblName) != null) {

                    TextView lblName = view.findViewById(R.id.lblName);

                    // The id is read from the tag map on the name label under the key "id", which
                    // the adapter is expected to set.
                    String idPathology = Views.getIdFromHashtableTag(lblName,"id");

                    if (idPathology == null) CLog.v(ProductPathologiesFragment.this.DEBUG_TAG, "listView onItemClick idPathology null");
                    else CLog.v(ProductPathologiesFragment.this.DEBUG_TAG, "listView onItemClick idPathology: " + idPathology);

                    if (idPathology != null) mCallback.onPathologySelected(idPathology);

                    else Alert.displayToast(R.string.pathology_not_found, (Context) mCallback);

                    // The position is recorded even when no id was found.
                    mCurCheckPosition = position;

                }

            }

        });

        listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

            @Override
            public void onLoadMore() {

                // The current row count is used as the offset. With 20 rows shown, the next
                // request starts at 20.
                getPathologies(listAdapter.getCount());

            }

        });

        registerForContextMenu(listView);

    }

    /**
     * Starts a fresh load: the adapter is emptied and the first page, offset 0, is requested.
     */
    public void handleIntent() {

        CLog.v(ProductPathologiesFragment.this.DEBUG_TAG, "ProductPathologiesFragment handle intent");

        showLoadingProgress();
        clearListAdapter();

        if (idProduct == null) {

            // Must run before getPathologies, which needs the product id to build its URL.
            getInfoFromFavorite();

        }

        getPathologies(0);

    }

    /**
     * The fields are updated even when the fragment is detached. The download then waits until
     * onActivityCreated sees reloaded set to true and calls handleIntent.
     */
    public void reload(String idProduct) {

        this.showLoadingProgress();
        this.clearEntries();

        CLog.v(ProductPathologiesFragment.this.DEBUG_TAG, "ProductPathologiesFragment reload");

        this.reloaded = true;

        this.idProduct = idProduct;

        if (this.isAdded()) {

            this.clearListAdapter();

            if (idProduct == null) {

                getInfoFromFavorite();

            }

            getPathologies(0);

        }

    }

    public void getInfoFromFavorite() {

        ArrayList<ProductEntry> list = FavoritesHelper.getProductEntryList(favoriteId, (Context) mCallback);

        if (list != null) {

            // Only the first product of the favorite is used. A null list leaves idProduct null,
            // so getPathologies then shows the product not found text.
            idProduct = list.get(0).id;

        }

    }

    private void getPathologies(int loaded) {

        String networkStatus = NetworkManager.getConnectionStatus((Context) mCallback);

        if (networkStatus.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_NONE")) {

            // With no connection, no request is made and the empty view explains why.
            displayEmptyList();

        }

        else {

            int limit;

            // Wi-Fi uses one page size and any other connection uses another.
            if (networkStatus == "com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_WIFI") {

                limit = Constants.LIST_PAGE_SIZE_WIFI;

            }

            else limit = Constants.LIST_PAGE_SIZE_3G;

            String get_url = "http://www.pharmaservice.example/xml/pat_get_allByMedId";
            // The host part of the address is replaced by the service_url resource, so the server
            // is set in resources.
            get_url = get_url.replace("http://www.pharmaservice.example", getString(R.string.service_url));

            // With no product id there is nothing to query. An empty URL shows the product not
            // found text in the empty list.
            if (idProduct == null || idProduct.equals("")) {

                get_url = "";

            }

            else {

                // For example, product "123", 0 rows loaded and a limit of 20 give
                // ".../pat_get_allByMedId/123/0/20".
                get_url += "/" + idProduct + "/" + String.valueOf(loaded) + "/" + String.valueOf(limit);

            }

            if (!get_url.equals("")) {

                // This relies on onReadyToParse filling pathologies_entries before
                // onPostExecuteDownload calls populateListView.
                executeDownloadUrlTask(get_url, networkStatus, DOWNLOAD_WEB_PAGE_INFO_GET_PATHOLOGIES, this, ((Context) mCallback), TAG_DOWNLOAD_URL_TASK_FRAGMENT);

            }

            else {

                setEmptyListText(me, ((Context) mCallback).getString(R.string.product_not_found));

                hideLoadingProgress();

            }

        }

    }

    private void displayEmptyList() {

        // Sets two texts in the empty view: the missing connection and a prompt to connect.
        setEmptyListText(me, ((Context) mCallback).getString(R.string.no_network_connection), ((Context) mCallback).getString(R.string.connect_device));

        hideLoadingProgress();

    }

    private void populateListView() {

        CLog.v(ProductPathologiesFragment.this.DEBUG_TAG, "inicializando adapter");

        if (listAdapter == null) {

            // The first page creates the adapter from the buffer.
            listAdapter = new PathologiesAdapter((Activity) mCallback, R.layout.adapter_pathology, pathologies_entries);

            setListAdapter(listAdapter);

        }

        else {

            listAdapter.setResource(R.layout.adapter_pathology);

            listAdapter.addEntries(pathologies_entries);

            // Attaches the adapter when the list view has none yet. Otherwise it only refreshes
            // the rows.
            if (listView.getAdapter() == null) setListAdapter(listAdapter);

            else listAdapter.notifyDataSetChanged();

            // Ends the load-more state once a later page has been appended.
            setListLoadMoreCompletion();

        }

        // Entries are cleared once they are handed to the adapter, so the next page is not added
        // twice. The adapter keeps its own copy of the rows, so the list shown stays.
        clearEntries();

        hideLoadingProgress();

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        CLog.v(this.DEBUG_TAG, "product pathologies fragment destroyed");

        // Empties and drops the buffer and frees the adapter, so that nothing remains tied to the
        // destroyed host.
        clearEntries();

        pathologies_entries = null;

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

        if (pathologies_entries != null) {

            // A null or empty buffer is left as it is.
            if (pathologies_entries.size() > 0) pathologies_entries.clear();

        }

    }

    //region IMPLEMENTACION DE IDownloadWebPage
    @Override
    public void onPostExecuteDownload(String result, String webPageInfo) {

        // The finished task is removed before the result is handled.
        this.removeDownloadUrlTask();

        CLog.v(this.DEBUG_TAG, "onPostExecuteDownload key:" + webPageInfo);
        // The NotConnected marker shows a toast and ends the loading indicator and the load-more
        // state.
        if (result.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.DownloadWebPage.NotConnected")) {

            Alert.displayToast(R.string.no_network_connection, (Context) mCallback);

            hideLoadingProgress();

            // Clears the load-more footer so scrolling can trigger a new request.
            listView.onLoadMoreComplete();

        }

        else if (webPageInfo.equals(DOWNLOAD_WEB_PAGE_INFO_GET_PATHOLOGIES)) {

            // Results with any other info key are ignored.
            populateListView();

        }

    }

    @Override
    public void onCancelledDownload(String webPageInfo) {

        // Only the load-more state is reset when a download is cancelled.
        listView.onLoadMoreComplete();

    }
    //endregion

    //region implementacion download web page xml
    @Override
    public void onReadyToParse(InputStream stream, String webPageInfo) {

        if (webPageInfo.equals(DOWNLOAD_WEB_PAGE_INFO_GET_PATHOLOGIES)) {

            PathologyXmlParser parser = new PathologyXmlParser();

            try {

                // Replaces the buffer with the parsed page.
                pathologies_entries = parser.parse(stream);

            }

            catch (XmlPullParserException e) {
                // After a parse error the buffer is emptied, so no stale rows reach
                // populateListView.
                clearEntries();
                e.printStackTrace();

            }

            catch (IOException e) {
                clearEntries();
                e.printStackTrace();
            }

        }

    }
    //endregion

}
