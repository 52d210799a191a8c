/*
 * Shows a paged list of therapeutic classifications for one product, fetched as XML from a web
 * service and shown in a load-more list. onActivityCreated either refills the list from saved
 * entries or calls handleIntent, which clears the adapter, finds the product id from a favorite if
 * none was given, and asks for the first page. Download results come back through the
 * IDownloadWebPage callbacks: onReadyToParse stores parsed entries in
 * therapeutic_classifications_entries, and onPostExecuteDownload passes them to populateListView,
 * which adds them to the adapter and then empties the field. Scrolling to the end asks for the
 * next page. Tapping a row sends its id to the host activity.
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
import com.bribeno.farmacopedialib.adapters.TherapeuticClassificationsAdapter;
import com.bribeno.farmacopedialib.dbhelpers.FavoritesHelper;
import com.bribeno.farmacopedialib.entries.ProductEntry;
import com.bribeno.farmacopedialib.entries.TherapeuticClassificationEntry;
import com.bribeno.farmacopedialib.parsers.TherapeuticClassificationXmlParser;
import com.bribeno.farmacopedialib.utils.Alert;
import com.bribeno.farmacopedialib.utils.CLog;
import com.bribeno.farmacopedialib.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class ProductTherapeuticClassificationsFragment extends
		FarmacopediaPagerSubfragment implements
		DownloadWebPage.IDownloadWebPage {
    /**
     * Root view inflated in onCreateView; getViews and the empty-text helpers look up children in
     * it, so it must be set before onActivityCreated runs.
     */
    View me;
    LayoutInflater inflater;
    LinearLayout commonHeader;
    /**
     * Position of the last tapped row, saved and restored with the instance state under
     * "listItemIndexKey".
     */
    int mCurCheckPosition = 0;
    /**
     * When true, onActivityCreated skips the saved-state restore and always downloads again from
     * index 0; set by newInstance or reload.
     */
    boolean reloaded;
    /**
     * Host activity, cast in onAttach; it is also cast to Context and Activity throughout, so the
     * host must be all three.
     */
    OnProductTherapeuticClassificationsFragmentSelectedListener mCallback;
    TherapeuticClassificationsAdapter listAdapter;
    /**
     * favoriteId is only read when idProduct is null, to look the product up through
     * FavoritesHelper.
     */
    String idProduct, favoriteId;
    final String SAVED_STATE_KEY_PRODUCT_ID =
            "ProductTherapeuticClassificationsFragmentProductIdKey";
    final String SAVED_STATE_KEY_FAVORITE_ID =
            "ProductTherapeuticClassificationsFragmentFavoriteIdKey";
    /**
     * Tag given to the download task and compared in onReadyToParse and onPostExecuteDownload to
     * route the result.
     */
    final String DOWNLOAD_WEB_PAGE_INFO_GET_THERAPEUTIC_CLASSIFICATIONS=
            "get_therapeutic_classifications";
    /**
     * Fragment tag under which the download task is started and later looked up by
     * checkRunningDownloadUrl.
     */
    final String TAG_DOWNLOAD_URL_TASK_FRAGMENT =
            "download_url_task_fragment_product_therapeutic_classifications_fragment";
    /**
     * Holds only the latest page between parsing and populateListView, which clears it after
     * handing it to the adapter; null means nothing was restored or parsed yet.
     */
    ArrayList<TherapeuticClassificationEntry> therapeutic_classifications_entries =
            null;

    /**
     * Activities containing this fragment must implement its callbacks.
     */
    public interface OnProductTherapeuticClassificationsFragmentSelectedListener {
        void onTherapeuticClassificationSelected(String idTherapeuticClassification);
    }

    /**
     * Throws a ClassCastException naming the activity as soon as a host without the listener
     * interface attaches.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnProductTherapeuticClassificationsFragmentSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString()
                            + " must implement OnProductTherapeuticClassificationsFragmentSelectedListener");
        }
    }

    public static ProductTherapeuticClassificationsFragment newInstance(String idProduct) {
        return ProductTherapeuticClassificationsFragment.newInstance(idProduct, null, false);
    }

    /**
     * The values are set on fields, not in an arguments Bundle; after the fragment is recreated,
     * only idProduct comes back, through restoreInstanceState.
     */
    public static ProductTherapeuticClassificationsFragment newInstance(String idProduct, String favoriteId, boolean reloaded) {
        ProductTherapeuticClassificationsFragment fragment = new ProductTherapeuticClassificationsFragment();
		fragment.idProduct = idProduct;
        fragment.favoriteId = favoriteId;
        fragment.reloaded = reloaded;
		CLog.v(fragment.DEBUG_TAG, "fragment newInstance");
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Passes the host's support fragment manager to the superclass; this needs mCallback,
		// which onAttach sets before onCreate runs.
		super.onCreate(savedInstanceState, ((AppCompatActivity)mCallback).getSupportFragmentManager());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		CLog.v(DEBUG_TAG,
				"ProductTherapeuticClassificationsFragment on create view");
		me = inflater.inflate(
				R.layout.fragment_product_therapeutic_classifications,
				container, false);
		this.inflater = inflater;
		return me;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Looks for a download task already registered under this tag before the views and
		// listeners are set up.
		this.checkRunningDownloadUrl(this, TAG_DOWNLOAD_URL_TASK_FRAGMENT);
		CLog.v(DEBUG_TAG,
				"ProductTherapeuticClassificationsFragment on activity created");
		getViews();
		setListViewEvents();
		initAds((Context) mCallback, me
				.findViewById(R.id.AdMobLinearLayout));
        // For example, a rotation with reloaded false and saved entries refills the list with no
        // network call; with no saved bundle the entries stay null and handleIntent downloads page
        // 0.
        if(!reloaded) {
            restoreInstanceState(savedInstanceState);
            if(therapeutic_classifications_entries==null) {
                CLog.v(DEBUG_TAG, "saved position - handle intent");
                handleIntent();
            }
            else {
                CLog.v(DEBUG_TAG, "saved position - populate list view");
                populateListView();
            }
        }
        else
            handleIntent();
	}

	/**
	 * The entries key is only present when onSaveInstanceState saw a non-empty adapter; a missing
	 * product id key restores null.
	 */
	private void restoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mCurCheckPosition = savedInstanceState.getInt(
					"listItemIndexKey", 0);
            if (savedInstanceState.containsKey("listEntriesKey"))
                therapeutic_classifications_entries = savedInstanceState
                        .getParcelableArrayList("listEntriesKey");
            idProduct = Utils.getSavedInstanceStateString(savedInstanceState,
                    SAVED_STATE_KEY_PRODUCT_ID, null);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Copies the adapter's entries into a new list; an empty adapter writes no key, so the
		// next restore leaves the entries null and triggers a download.
		if (listAdapter!=null && listAdapter.getCount() > 0)
			outState.putParcelableArrayList("listEntriesKey",
					new ArrayList<TherapeuticClassificationEntry>(listAdapter
							.getEntries()));
		outState.putInt("listItemIndexKey", mCurCheckPosition);
        outState.putString(SAVED_STATE_KEY_PRODUCT_ID, idProduct);
	}

	private void getViews() {
		// loadingProgress, frameLayout and listView are superclass fields; listView must be set
		// here before setListViewEvents attaches listeners to it.
		this.loadingProgress = me.findViewById(R.id.lytLoading);
		this.frameLayout = me.findViewById(R.id.flList);
		this.listView = me
				.findViewById(R.id.lvTherapeuticClassification);
		this.listView.setEmptyView(me.findViewById(R.id.empty_view));
		this.commonHeader = me.findViewById(R.id.commonHeader);
		if (commonHeader != null) {
			commonHeader.setVisibility(View.GONE);
		}
	}

	private void setListViewEvents() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CLog.v(DEBUG_TAG,
						"listView onItemClick position: " + position);
				// The id comes from a hashtable tag stored on the row's lblName view under "id"; a
				// row without lblName is ignored, and a null id shows a toast instead of notifying
				// the host.
				TextView lblName = view.findViewById(R.id.lblName);
				if (lblName != null) {
					String idTherapeuticClassification = Views
							.getIdFromHashtableTag(lblName, "id");
					if(idTherapeuticClassification==null)
						CLog.v(DEBUG_TAG,
								"listView onItemClick idTherapeuticClassification null");
					else
						CLog.v(DEBUG_TAG,
								"listView onItemClick idTherapeuticClassification: "
										+ idTherapeuticClassification);

					// Notify the parent activity of selected item
					if(idTherapeuticClassification!=null)
						mCallback
								.onTherapeuticClassificationSelected(idTherapeuticClassification);
					else
						Alert
							.displayToast(
									R.string.therapeutic_classification_not_found,
									(Context) mCallback);
					mCurCheckPosition = position;
				}
			}
		});
		// The next page starts at the adapter's row count: after one WiFi page of 60 rows, the
		// request uses index 60.
		listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				getTherapeuticClassifications(listAdapter
						.getCount());
			}
		});
		registerForContextMenu(this.listView);
	}

	public void handleIntent() {
		CLog.v(DEBUG_TAG,
				"ProductTherapeuticClassificationsFragment handle intent");
		this.showLoadingProgress();
        // Clearing the old rows first makes the first page replace them instead of appending.
        clearListAdapter();
        if(idProduct == null)
            this.getInfoFromFavorite();
        getTherapeuticClassifications(0);
	}

	/**
	 * The entries are always cleared and the product id replaced; the download only starts when
	 * the fragment is added, otherwise onActivityCreated later sees reloaded as true and calls
	 * handleIntent.
	 */
	public void reload(String idProduct) {
        this.showLoadingProgress();
        clearEntries();
        CLog.v(DEBUG_TAG,
				"ProductTherapeuticClassificationsFragment reload");
		this.reloaded=true;
		this.idProduct = idProduct;
		if (this.isAdded()) {
			clearListAdapter();
            if(idProduct == null)
                this.getInfoFromFavorite();
            getTherapeuticClassifications(0);
        }
	}

    /**
     * Takes the first product in the favorite's list; when the list is null, idProduct stays null
     * and getTherapeuticClassifications shows the product not found text.
     */
    public void getInfoFromFavorite() {
        ArrayList<ProductEntry> productEntryList = FavoritesHelper.getProductEntryList(favoriteId, (Context) this.mCallback);
        if(productEntryList!=null)
            idProduct = productEntryList.get(0).id;
    }

    /**
     * Builds the URL as service_url + "/xml/ter_get_allByMedId/" + idProduct + "/" + index + "/" +
     * limit. For example, product 42, index 0 on WiFi gives ".../42/0/60". The limit is 60 on
     * WiFi and 30 otherwise.
     */
    private void getTherapeuticClassifications(int index) {
        String url;
        String connection_status = NetworkManager
                .getConnectionStatus((Context) mCallback);
        // With no network, nothing is downloaded and the empty view shows the no-connection texts.
        if (!connection_status
                .equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_NONE")) {
            int limit;
            url = "";
            if (connection_status == "com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_WIFI")
                limit = Constants.LIST_PAGE_SIZE_WIFI;
            else
                limit = Constants.LIST_PAGE_SIZE_3G;
            if (idProduct != null && !idProduct.equals(""))
                url = "http://www.service.example/xml/ter_get_allByMedId".
                        replace(
                            "http://www.service.example",
                            getResources().getString(R.string.service_url))
                        + "/" + idProduct + "/" + String.valueOf(index)
                        + "/" + String.valueOf(limit);
            // A missing or empty product id shows the product not found text.
            if (!url.equals(""))
                executeDownloadUrlTask(url, connection_status,
                        DOWNLOAD_WEB_PAGE_INFO_GET_THERAPEUTIC_CLASSIFICATIONS,
                        this, (Context) mCallback, TAG_DOWNLOAD_URL_TASK_FRAGMENT);
            else {
                this.setEmptyListText(me, ((Context) mCallback).getString(R.string.product_not_found));
                this.hideLoadingProgress();
            }
        } else
            displayEmptyList();
    }

    /**
     * Shows the no-network texts.
     */
    private void displayEmptyList() {
        this.setEmptyListText(me,
                ((Context) mCallback).getString(R.string.no_network_connection),
                ((Context) mCallback).getString(R.string.connect_device));
        this.hideLoadingProgress();
    }

    /**
     * The first call builds the adapter around the current entries; later calls append to the
     * existing adapter and reattach it if the list view has none.
     */
    private void populateListView() {
        CLog.v(DEBUG_TAG, "inicializando adapter");
        if(listAdapter==null) {
            listAdapter = new TherapeuticClassificationsAdapter(
                    (Activity) mCallback, R.layout.adapter_therapeutic_classification,
                    therapeutic_classifications_entries);
            this.setListAdapter(listAdapter);
        }
        else {
            listAdapter.setResource(R.layout.adapter_therapeutic_classification);
            listAdapter.addEntries(therapeutic_classifications_entries);
            if (this.listView.getAdapter() == null)
                this.setListAdapter(listAdapter);
            else
                listAdapter.notifyDataSetChanged();
            // Only the append path, which serves load-more pages, ends the list's load-more state.
            this.setListLoadMoreCompletion();
        }
        // The field is emptied once the rows are handed over, so the next page starts from an
        // empty holder.
        clearEntries();
        this.hideLoadingProgress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CLog.v(DEBUG_TAG, "product therapeutic classifications fragment destroyed");
        clearEntries();
        this.therapeutic_classifications_entries=null;
        // Destroys the adapter before dropping the reference.
        this.destroyListAdapter();
        this.listAdapter=null;
    }

    private void destroyListAdapter() {
        if(listAdapter!=null)
            this.listAdapter.destroy();
    }

    private void clearListAdapter() {
        if(listAdapter!=null)
            this.listAdapter.clear();
    }

    private void clearEntries() {
        if(therapeutic_classifications_entries!=null
                && therapeutic_classifications_entries.size()>0)
            therapeutic_classifications_entries.clear();
    }

    @Override
    public void onPostExecuteDownload(String result, String tag) {
        // The finished task record is removed first, whether the result is an error or data.
        this.removeDownloadUrlTask();
        CLog.v(DEBUG_TAG, "onPostExecuteDownload key:" + tag);
        // A not-connected result shows a toast, hides the progress view and ends the load-more
        // state without touching the list.
        if(result.equals(
            "com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.DownloadWebPage.NotConnected")) {
            Alert.displayToast(R.string.no_network_connection, (Context) mCallback);
            this.hideLoadingProgress();
            this.listView.onLoadMoreComplete();
            } else {
            if(tag.equals(DOWNLOAD_WEB_PAGE_INFO_GET_THERAPEUTIC_CLASSIFICATIONS)) {
                populateListView();
            }
	    }
    }

    @Override
    public void onCancelledDownload(String tag) {
        // A cancelled download only ends the list's load-more state.
        this.listView.onLoadMoreComplete();
	}

    @Override
    public void onReadyToParse(InputStream in, String tag) {
        TherapeuticClassificationXmlParser xmlParser;

        // Only results for this fragment's tag are parsed; on a parse or read error any entries
        // already held are cleared and the stack trace is printed.
        if(tag.equals(DOWNLOAD_WEB_PAGE_INFO_GET_THERAPEUTIC_CLASSIFICATIONS)) {
            xmlParser = new TherapeuticClassificationXmlParser();
            try {
                therapeutic_classifications_entries = xmlParser.parse(in);
            } catch (XmlPullParserException e) {
                clearEntries();
                e.printStackTrace();
            } catch (IOException e) {
                clearEntries();
                e.printStackTrace();
            }
        }
    }
}
