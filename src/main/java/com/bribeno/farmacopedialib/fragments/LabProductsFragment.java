/*
 * Lists a lab's products page by page from an XML web service, in a list that loads more rows as
 * the user scrolls. onActivityCreated reconnects any download still running, wires the list, and
 * then either shows saved rows or requests the first page. getProducts builds a request URL from
 * the lab id, a start index and a page size, and starts a download task. The task calls
 * onReadyToParse, which parses one page into products_entries, and then onPostExecuteDownload,
 * which moves that page into the adapter. Item clicks pass the product id to the host through the
 * listener interface.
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

public class LabProductsFragment extends FarmacopediaPagerSubfragment implements DownloadWebPage.IDownloadWebPage {

    final String SAVED_STATE_KEY_LAB_ID = "LabProductsFragmentLabIdKey";

    /**
     * Flag passed with each download and checked in both download callbacks to recognise the
     * product-list response.
     */
    final String DOWNLOAD_WEB_PAGE_INFO_GET_PRODUCTS = "get_products";
    /**
     * Tag of the download task fragment; checkRunningDownloadUrl uses it to reconnect to a task
     * after the fragment is recreated.
     */
    final String TAG_DOWNLOAD_URL_TASK_FRAGMENT = "download_url_task_fragment_lab_products_fragment";

    LinearLayout commonHeader;

    View me;

    ProductsAdapter listAdapter;

    /**
     * Position of the last clicked row with a product id; saved and restored under
     * "listItemIndexKey".
     */
    int mCurCheckPosition = 0;

    public interface OnLabProductsFragmentSelectedListener {
        public void onProductSelected(String id);
    }
    OnLabProductsFragmentSelectedListener mCallback;

    /**
     * Holds only the latest parsed page, from onReadyToParse until populateListView hands it to
     * the adapter and clears it.
     */
    ArrayList<ProductEntry> products_entries = null;

    LayoutInflater inflater;

    boolean reloaded;
    String idLab;

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        try {
            mCallback = (OnLabProductsFragmentSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnLabProductsFragmentSelectedListener");
        }
    }

    public static LabProductsFragment newInstance(String idLab) {
        return LabProductsFragment.newInstance(idLab, false);
    }

    /**
     * Passing true makes onActivityCreated fetch fresh data instead of restoring saved rows.
     */
    public static LabProductsFragment newInstance(String idLab, boolean reloaded) {
        LabProductsFragment f = new LabProductsFragment();

        f.idLab = idLab;
        f.reloaded = reloaded;

        CLog.v(f.DEBUG_TAG, "fragment newInstance");

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Depends on onAttach having stored the host, which must be an AppCompatActivity.
        super.onCreate(savedInstanceState, ((AppCompatActivity) mCallback).getSupportFragmentManager());
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CLog.v(DEBUG_TAG, "LabProductsFragment on create view");
        me = inflater.inflate(R.layout.fragment_lab_products, container, false);

        this.inflater = inflater;

        return me;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reattaches a download still running from before recreation, so its callbacks reach this
        // instance.
        checkRunningDownloadUrl(this, TAG_DOWNLOAD_URL_TASK_FRAGMENT);

        CLog.v(DEBUG_TAG, "LabProductsFragment on activity created");

        getViews();
        setListViewEvents();
        initAds((Context) mCallback, me.findViewById(R.id.AdMobLinearLayout));

        if (!reloaded) {
            restoreInstanceState(savedInstanceState);

            if (products_entries == null) {
                CLog.v(DEBUG_TAG, "saved position - handle intent");

                handleIntent();
            } else {
                CLog.v(DEBUG_TAG, "saved position - populate list view");

                // Saved rows go into a new adapter with no network request.
                populateListView();
            }
        } else {
            handleIntent();
        }
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mCurCheckPosition = savedInstanceState.getInt("listItemIndexKey", 0);

            if (savedInstanceState.containsKey("listEntriesKey")) {
                products_entries = savedInstanceState.getParcelableArrayList("listEntriesKey");
            }

            // Overwrites the id given to newInstance, and is null when the key is missing.
            idLab = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_LAB_ID, null);
        }
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        // Rows are saved from the adapter, not from products_entries, because products_entries is
        // cleared after each page is shown.
        if (listAdapter != null && listAdapter.getCount() > 0) {
            outState.putParcelableArrayList("listEntriesKey", new ArrayList<ProductEntry>(listAdapter.getEntries()));
        }

        outState.putInt("listItemIndexKey", mCurCheckPosition);
        outState.putString(SAVED_STATE_KEY_LAB_ID, idLab);
    }

    private void getViews() {
        loadingProgress = me.findViewById(R.id.lytLoading);
        frameLayout = me.findViewById(R.id.flList);
        listView = me.findViewById(R.id.lvProducts);
        listView.setEmptyView(me.findViewById(R.id.empty_view));
        commonHeader = me.findViewById(R.id.commonHeader);

        // The layout may lack this header; when present it is hidden.
        if (commonHeader != null) {

            commonHeader.setVisibility(View.GONE);
        }
    }

    private void setListViewEvents() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CLog.v(DEBUG_TAG, "listView onItemClick position: " + position);

                // Rows without a name label are ignored and do not update mCurCheckPosition.
                if (view.findViewById(R.id.lblName) != null) {
                    String idProduct = Views.getIdFromHashtableTag(view.findViewById(R.id.lblName), "id");

                    CLog.v(DEBUG_TAG, ((idProduct == null) ? "listView onItemClick idProduct null" : "listView onItemClick idProduct: " + idProduct));

                    if (idProduct != null) {
                        mCallback.onProductSelected(idProduct);
                    } else {
                        Alert.displayToast(R.string.product_not_found, (Context) mCallback);
                    }

                    mCurCheckPosition = position;
                }
            }
        });

        listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The next page starts at the number of rows already loaded; with 20 rows shown,
                // the request starts at 20.
                getProducts(listAdapter.getCount());
            }
        });

        registerForContextMenu(listView);
    }

    public void handleIntent() {
        CLog.v(DEBUG_TAG, "LabProductsFragment handle intent");

        showLoadingProgress();
        // Old rows are removed so the first page does not append to them.
        clearListAdapter();

        getProducts(0);
    }

    public void reload(String labId) {
        showLoadingProgress();
        clearEntries();

        CLog.v(DEBUG_TAG, "LabProductsFragment reload");

        reloaded = true;
        idLab = labId;


        // When not attached, only the fields change; onActivityCreated later sees reloaded as true
        // and fetches through handleIntent.
        if (isAdded()) {
            clearListAdapter();

            getProducts(0);
        }
    }

    private void getProducts(int start) {

        String connectionStatus = NetworkManager.getConnectionStatus((Context) mCallback);


        // With no connection, no request is made and the empty list shows the no-network text.
        if (!connectionStatus.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_NONE")) {
            // More items per page on wifi
            int rpp = (connectionStatus == "com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_WIFI") ?
                    Constants.LIST_PAGE_SIZE_WIFI :
                    Constants.LIST_PAGE_SIZE_3G;

            // An empty URL marks a missing lab id and leads to the empty-list message.
            String url = "";
            if (idLab != null && !idLab.equals("")) {
                url = "http://www.service.example/xml/med_get_allByLabId";

                if (!url.equals("")) {
                    url = url.replace("http://www.service.example", getString(R.string.service_url));
                    // The host prefix is replaced by the service_url string resource; for lab "12"
                    // and start 20, the path ends with "/12/20/" followed by the page size.
                    url = url + "/" + idLab + "/" + String.valueOf(start) + "/" + String.valueOf(rpp);
                }
            }

            if (!url.equals("")) {
                executeDownloadUrlTask(url, connectionStatus, DOWNLOAD_WEB_PAGE_INFO_GET_PRODUCTS,
                        this, (Context) mCallback, TAG_DOWNLOAD_URL_TASK_FRAGMENT);
            } else {
                displayEmptyList();
            }
        } else {
            displayEmptyList();
        }
    }

    private void displayEmptyList() {
        // The same no-network and connect-device texts are shown whatever the reason for the empty
        // list.
        setEmptyListText(me, ((Context) mCallback).getString(R.string.no_network_connection),
                ((Context) mCallback).getString(R.string.connect_device));

        hideLoadingProgress();
    }

    /**
     * A fresh adapter copies the parsed list; later pages are appended and the
     * load-more footer is released.
     */
    private void populateListView() {
        CLog.v(DEBUG_TAG, "inicializando adapter");

        if (listAdapter == null) {
            listAdapter = new ProductsAdapter((Activity) mCallback, R.layout.adapter_product,
                    products_entries, true);

            setListAdapter(listAdapter);
        } else {
            // Reapplies the row layout before the new page is appended.
            listAdapter.setResource(R.layout.adapter_product);

            listAdapter.addEntries(products_entries);

            // Rebinds the adapter if the list has none; otherwise it only notifies the adapter of
            // the new rows.
            if (listView.getAdapter() == null) {
                setListAdapter(listAdapter);
            } else {
                listAdapter.notifyDataSetChanged();
            }

            setListLoadMoreCompletion();
        }

        // The adapter keeps its own copy of the rows, so clearing here leaves the list shown.
        clearEntries();
        hideLoadingProgress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        CLog.v(DEBUG_TAG, "lab products fragment destroyed");

        clearEntries();
        products_entries = null;

        // The adapter is destroyed before its reference is dropped.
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
        if (products_entries != null && products_entries.size() > 0) {
            products_entries.clear();

        }
    }


    @Override
    public void onPostExecuteDownload(String result, String pageFlag) {
        // The finished task is removed first, so a later checkRunningDownloadUrl does not
        // reconnect to it.
        removeDownloadUrlTask();

        CLog.v(DEBUG_TAG, "onPostExecuteDownload key:" + pageFlag);

        // A not-connected result shows a toast, adds nothing and ends the loading state; other
        // results fill the list from entries parsed in onReadyToParse.
        if (result.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.DownloadWebPage.NotConnected")) {
            Alert.displayToast(R.string.no_network_connection, (Context) mCallback);
            hideLoadingProgress();
            // Releases the load-more footer so scrolling can ask again.
            listView.onLoadMoreComplete();
        } else if (pageFlag.equals(DOWNLOAD_WEB_PAGE_INFO_GET_PRODUCTS)) {
            populateListView();
        }
    }

    @Override
    public void onCancelledDownload(String pageFlag) {
        // A cancelled download only releases the load-more footer; no rows are added.
        listView.onLoadMoreComplete();
    }

    @Override
    public void onReadyToParse(InputStream result, String pageFlag) {

        if (pageFlag.equals(DOWNLOAD_WEB_PAGE_INFO_GET_PRODUCTS)) {
            ProductXmlParser parser = new ProductXmlParser();

            try {
                // Replaces the reference with the newly parsed page, which onPostExecuteDownload
                // then shows.
                products_entries = parser.parse(result);
            } catch (XmlPullParserException e) {
                // On a parse failure, the list left over is emptied so no old rows are appended.
                clearEntries();

                e.printStackTrace();
            } catch (IOException e) {
                clearEntries();

                e.printStackTrace();
            }
        }
    }

}
