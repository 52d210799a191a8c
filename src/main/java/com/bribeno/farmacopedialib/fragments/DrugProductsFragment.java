/*
 * Shows the products for one drug as a paged list that loads more rows on scroll, fetched as XML
 * from a web service. getProducts picks a page size from the network status and starts a download
 * for the drug id, the offset and the count. onReadyToParse parses the stream into
 * products_entries, and onPostExecuteDownload then calls populateListView, which hands that page
 * to the adapter and empties it. Scrolling to the end asks for the next page at an offset equal to
 * the rows already loaded. A row click passes the product id to the host activity. Saved state
 * keeps the adapter's rows, the last clicked position and the drug id, so a restore shows the rows
 * without downloading.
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

public class DrugProductsFragment extends FarmacopediaPagerSubfragment implements DownloadWebPage.IDownloadWebPage {

    /**
     * The info key routes the one request type in onReadyToParse and onPostExecuteDownload; the
     * tag is passed to both executeDownloadUrlTask and checkRunningDownloadUrl.
     */
    final String SAVED_STATE_KEY_DRUG_ID="DrugProductsFragmentDrugIdKey";
    final String DOWNLOAD_WEB_PAGE_INFO_GET_PRODUCTS = "get_products";
    final String TAG_DOWNLOAD_URL_TASK_FRAGMENT = "download_url_task_fragment_drug_products_fragment";

    View me;

    LayoutInflater inflater;

    LinearLayout commonHeader;

    /**
     * True after reload or newInstance(drugId, true); onActivityCreated then skips the bundle and
     * starts a fresh download.
     */
    boolean reloaded;
    String idDrug;

    /**
     * Holds the latest parsed page, or a restored list, until populateListView hands it to the
     * adapter and empties it; the adapter holds the rows shown.
     */
    ArrayList<ProductEntry> products_entries = null;

    ProductsAdapter listAdapter;

    /**
     * Position of the last clicked row, written to and read from the saved bundle.
     */
    int mCurCheckPosition = 0;

    OnDrugProductsFragmentSelectedListener mCallback;

    public interface OnDrugProductsFragmentSelectedListener{
        public void  onProductSelected(String productId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (DrugProductsFragment.OnDrugProductsFragmentSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDrugProductsFragmentSelectedListener");
        }
    }

    /**
     * A new instance is not marked as reloaded, so onActivityCreated can restore from the bundle.
     */
    public static DrugProductsFragment newInstance(String drugId){
        return newInstance(drugId, false);
    }

    public static DrugProductsFragment newInstance(String drugId, boolean reloaded){
        DrugProductsFragment fragment = new DrugProductsFragment();
        fragment.idDrug = drugId;
        fragment.reloaded = reloaded;
        CLog.v(fragment.DEBUG_TAG, "fragment newInstance");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mCallback comes from onAttach, which runs before onCreate.
        super.onCreate(savedInstanceState,((AppCompatActivity) mCallback).getSupportFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CLog.v(DEBUG_TAG, "DrugProductsFragment on create view");
        me = inflater.inflate(R.layout.fragment_drug_products, container, false);
        this.inflater = inflater;
        return me;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Uses the same tag that getProducts gives executeDownloadUrlTask, so it looks for a
        // download started under this fragment's tag.
        checkRunningDownloadUrl(this, TAG_DOWNLOAD_URL_TASK_FRAGMENT);

        CLog.v(DEBUG_TAG, "DrugProductsFragment on activity created");
        getViews();
        setListViewEvents();
        initAds((Context)mCallback,me.findViewById(R.id.AdMobLinearLayout));

        // Without reload, a restored product list is shown directly with no download; otherwise
        // the first page is fetched.
        if(!reloaded) {
            restoreInstanceState(savedInstanceState);
            if (products_entries == null) {
                CLog.v(DEBUG_TAG, "saved position - handle intent");
                handleIntent();
            } else {
                CLog.v(DEBUG_TAG, "saved position - populate list view");
                populateListView();
            }
        }else{
            handleIntent();
        }
    }

    private void restoreInstanceState(Bundle savedInstanceState){
        if(savedInstanceState != null){
            // These literal keys must match the ones written in onSaveInstanceState.
            mCurCheckPosition = savedInstanceState.getInt("listItemIndexKey", 0);

            if(savedInstanceState.containsKey("listEntriesKey")) {
                products_entries = savedInstanceState.getParcelableArrayList("listEntriesKey");
            }

            idDrug = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_DRUG_ID, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the adapter's rows rather than products_entries, which populateListView empties
        // after each page.
        if(listAdapter != null && listAdapter.getCount() > 0)
            outState.putParcelableArrayList("listEntriesKey", new ArrayList(listAdapter.getEntries()));

        outState.putInt("listItemIndexKey", mCurCheckPosition);

        outState.putString(SAVED_STATE_KEY_DRUG_ID, idDrug);
    }

    private void getViews()
    {
        loadingProgress = me.findViewById(R.id.lytLoading);

        frameLayout = me.findViewById(R.id.flList);
        listView = me.findViewById(R.id.lvProducts);
        // The empty view appears when the adapter has no rows; displayEmptyList sets its texts.
        listView.setEmptyView(me.findViewById(R.id.empty_view));

        commonHeader = me.findViewById(R.id.commonHeader);
        // The header may be absent from the layout; when present it is hidden.
        if(commonHeader != null)
            commonHeader.setVisibility(View.GONE);
    }

    private void setListViewEvents(){
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CLog.v(DEBUG_TAG, "listView onItemClick position: " + position);

                // Rows without lblName are ignored, and their position is not recorded.
                if(view.findViewById(R.id.lblName) != null){

                    // The product id is read from the name label's tag under the key "id"; if it
                    // is missing the user gets a toast.
                    String idProduct = Views.getIdFromHashtableTag(view.findViewById(R.id.lblName),"id");
                    CLog.v(DEBUG_TAG, idProduct == null ? "listView onItemClick idProduct null" : "listView onItemClick idProduct: " + idProduct);
                    if(idProduct != null)
                        mCallback.onProductSelected(idProduct);
                    else{
                        Alert.displayToast(R.string.product_not_found, (Context)mCallback);
                    }
                    mCurCheckPosition = position;
                }
            }
        });

        listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener(){
            @Override
            public void onLoadMore()
            {
                // The offset is the count of rows already loaded, e.g. 20 loaded rows request the
                // page that starts at 20.
                getProducts(listAdapter.getCount());
            }
        });
        registerForContextMenu(listView);

    }

    /**
     * Rows are cleared first so the page at offset 0 replaces the list rather than adding to it.
     */
    public void handleIntent() {
        CLog.v(DEBUG_TAG, "DrugProductsFragment handle intent");
        showLoadingProgress();
        clearListAdapter();
        getProducts(0);
    }

    /**
     * Unlike handleIntent, this also empties any page not yet shown and stores the new id; when
     * detached, onActivityCreated later sees reloaded true and calls handleIntent.
     */
    public void reload(String drugId){
        showLoadingProgress();
        clearEntries();
        CLog.v(DEBUG_TAG, "DrugProductsFragment reload");
        reloaded = true;
        this.idDrug=drugId;
        if(this.isAdded()) {
            clearListAdapter();
            getProducts(0);
        }
    }

    private void getProducts(int offset)
    {
        int loadCount;
        // The status string decides both whether a request is made and how many rows it asks for.
        String networkStatus = NetworkManager.getConnectionStatus((Context)mCallback);
        if(networkStatus.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_NONE"))
        {
            displayEmptyList();
        }else{
            // Wi-Fi asks for Constants.LIST_PAGE_SIZE_WIFI rows per page and any other connection
            // for LIST_PAGE_SIZE_3G.
            loadCount = networkStatus == "com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_WIFI" ? Constants.LIST_PAGE_SIZE_WIFI : Constants.LIST_PAGE_SIZE_3G;
            String connectionUrl;

            // The path is the service base from R.string.service_url followed by /id/offset/count,
            // e.g. id 12, offset 0 and count 20 end in /12/0/20.
            if(idDrug != null && !idDrug.equals(""))
                connectionUrl = "http://www.farmacopedia.com/xml/med_get_allByActId".replace("http://www.farmacopedia.com", getString(R.string.service_url)) + "/" + idDrug + "/"+ String.valueOf(offset) + "/" + String.valueOf(loadCount);
            else
                connectionUrl = "";

            if(!connectionUrl.equals("")) {
                executeDownloadUrlTask(connectionUrl, networkStatus, DOWNLOAD_WEB_PAGE_INFO_GET_PRODUCTS,this, (Context)mCallback, TAG_DOWNLOAD_URL_TASK_FRAGMENT);
            }else{
                displayEmptyList();
            }
        }
    }

    /**
     * Serves both the no-network case and the missing-id case; either way the texts speak of no
     * connection.
     */
    private void displayEmptyList(){

        setEmptyListText(me, ((Context)mCallback).getString(R.string.no_network_connection), ((Context)mCallback).getString(R.string.connect_device));
        hideLoadingProgress();
    }

    private void populateListView(){

        CLog.v(DEBUG_TAG, "inicializando adapter");

        // The first page creates and attaches the adapter; later pages are appended to the
        // existing adapter.
        if(listAdapter == null){
            listAdapter = new ProductsAdapter((Activity)mCallback, R.layout.adapter_product, products_entries);
            setListAdapter(listAdapter);
        }
        else {

            listAdapter.setResource(R.layout.adapter_product);
            listAdapter.addEntries(products_entries);

            // The adapter outlives a recreated view, since only onDestroy drops it, so it may need
            // to be attached again; otherwise it is only notified.
            if(listView.getAdapter() == null)
                setListAdapter(listAdapter);
            else
                listAdapter.notifyDataSetChanged();

            // Ends the load-more state only for appended pages.
            setListLoadMoreCompletion();
        }
        clearEntries();
        hideLoadingProgress();
    }

    @Override
    public void onDestroy() {
        // Drops the parsed page and destroys the adapter; a later populateListView would then
        // create a new adapter.
        super.onDestroy();
        CLog.v(DEBUG_TAG, "product drugs fragment destroyed");
        clearEntries();
        products_entries =null;
        destroyListAdapter();
        listAdapter = null;
    }

    private void destroyListAdapter() {
        if (listAdapter != null)
            listAdapter.destroy();
    }

    private void clearListAdapter(){
        if (listAdapter != null)
            listAdapter.clear();
    }

    private void clearEntries(){
        if(products_entries != null && products_entries.size()>0){
            products_entries.clear();
        }
    }

    @Override
    public void onPostExecuteDownload(String result, String webPageInfoKey) {

        // The finished task is removed first, before the result is handled.
        removeDownloadUrlTask();
        CLog.v(DEBUG_TAG, "onPostExecuteDownload key:" + webPageInfoKey);
        // A failed download gives a toast and ends the loading progress and the load-more state.
        if(result.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.DownloadWebPage.NotConnected")) {
            Alert.displayToast(R.string.no_network_connection, (Context)mCallback);
            hideLoadingProgress();
            listView.onLoadMoreComplete();
        }
        else {
            // Only the products key shows the list; products_entries was already filled by
            // onReadyToParse.
            switch (webPageInfoKey){
                case DOWNLOAD_WEB_PAGE_INFO_GET_PRODUCTS:
                    populateListView();
                    break;
            }
        }
    }

    @Override
    public void onCancelledDownload(String webPageInfoKey) {
        // A cancel only ends the load-more state and leaves the loading progress as it is.
        listView.onLoadMoreComplete();
    }

    @Override
    public void onReadyToParse(InputStream stream, String webPageInfoKey) {

        // Runs before onPostExecuteDownload; on a parse or read error the previous list is emptied
        // and the stack trace printed, and the user is not told.
        switch (webPageInfoKey){
            case DOWNLOAD_WEB_PAGE_INFO_GET_PRODUCTS:
                ProductXmlParser parser = new ProductXmlParser();
                try {
                    products_entries = parser.parse(stream);
                } catch (XmlPullParserException e) {
                    clearEntries();
                    e.printStackTrace();
                } catch (IOException e) {
                    clearEntries();
                    e.printStackTrace();
                }
                break;
            default:
        }
    }
}
