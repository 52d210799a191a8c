/*
 * Shows a paged list of products for one therapeutic classification, downloaded as XML from the
 * service and handed to the host activity when a row is tapped. `handleIntent` or `reload` call
 * `getProducts`, which builds a paged URL and starts a download task with this fragment as its
 * callback. `onReadyToParse` leaves the parsed rows in `products_entries`, and
 * `onPostExecuteDownload` moves them into the adapter through `populateListView`. The list, the
 * tapped position and the classification id survive recreation through the saved-state bundle,
 * unless the fragment was created or switched as reloaded.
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

public class TherapeuticClassificationProductsFragment extends FarmacopediaPagerSubfragment implements DownloadWebPage.IDownloadWebPage {

	/**
	 * Host activity, set in `onAttach`; it is also cast to `Context`, `Activity` and
	 * `AppCompatActivity`, so the host must be all of these.
	 */
	OnTherapeuticClassificationProductsFragmentSelectedListener mCallback;

	ProductsAdapter listAdapter;

	/**
	 * Position of the last tapped row, saved and restored under "listItemIndexKey".
	 */
	int mCurCheckPosition = 0;

	/**
	 * Container Activity must implement this interface
	 */
	public interface OnTherapeuticClassificationProductsFragmentSelectedListener {
		public void onProductSelected(String id);
	}

	public TherapeuticClassificationProductsFragment() {}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (OnTherapeuticClassificationProductsFragmentSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnTherapeuticClassificationProductsFragmentSelectedListener");
		}
	}

	String idTherapeuticClassification;
	
	final String SAVED_STATE_KEY_THERAPEUTIC_CLASSIFICATION_ID = "TherapeuticClassificationProductsFragmentTherapeuticClassificationIdKey";

	public static TherapeuticClassificationProductsFragment newInstance(String idTherapeuticClassification) {
		return newInstance(idTherapeuticClassification, false);
	}

	/**
	 * With `reloaded` true, `onActivityCreated` ignores any saved state and always fetches the
	 * first page again.
	 */
	public static TherapeuticClassificationProductsFragment newInstance(String idTherapeuticClassification, boolean reloaded) {
		TherapeuticClassificationProductsFragment f = new TherapeuticClassificationProductsFragment();
		f.idTherapeuticClassification = idTherapeuticClassification;
		f.reloaded = reloaded;
		CLog.v(f.DEBUG_TAG, "fragment newInstance");
		return f;
	}

	View me;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Passes the host's support fragment manager to the superclass, so `onAttach` must have
		// set `mCallback` before this runs.
		super.onCreate(savedInstanceState, ((AppCompatActivity) mCallback).getSupportFragmentManager());
	}

	LayoutInflater inflater;

	boolean reloaded;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CLog.v(DEBUG_TAG, "TherapeuticClassificationProductsFragment on create view");

		me = inflater.inflate(R.layout.fragment_therapeutic_classification_products, container, false);

		this.inflater = inflater;

		return me;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		checkRunningDownloadUrl(this, TAG_DOWNLOAD_URL_TASK_FRAGMENT);

		CLog.v(DEBUG_TAG, "TherapeuticClassificationProductsFragment on activity created");

		getViews();

		setListViewEvents();

		// ads
		initAds((Context) mCallback, me.findViewById(R.id.AdMobLinearLayout));

		// A fresh instance restores the saved rows if any; only when none were saved does it
		// download page one.
		if (!reloaded) {
			restoreInstanceState(savedInstanceState);

			// Check whether we're recreating a previously destroyed instance
			if (products_entries == null) {
				// We dont'have a saved position. We'll fetch the list elements
				CLog.v(DEBUG_TAG, "saved position - handle intent");
				handleIntent();
			} else {
				// We have a saved position. We'll populate the lisview
				CLog.v(DEBUG_TAG, "saved position - populate list view");
				populateListView();
			}
		} else {
			handleIntent();
		}
	}

	private void restoreInstanceState(Bundle savedInstanceState) {
		// Each key falls back on its own: no bundle leaves the fields as they are, and a missing
		// "listEntriesKey" leaves `products_entries` null, which triggers a download.
		if (savedInstanceState != null) {
			// Restore last state for checked position.
			mCurCheckPosition = savedInstanceState.getInt("listItemIndexKey", 0);

			if (savedInstanceState.containsKey("listEntriesKey")) {
				products_entries = savedInstanceState.getParcelableArrayList("listEntriesKey");
			}

			idTherapeuticClassification = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_THERAPEUTIC_CLASSIFICATION_ID, null);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Rows are saved only when the adapter holds at least one, so an empty list is fetched
		// again after recreation rather than restored as empty.
		if (listAdapter != null && listAdapter.getCount() > 0)
			outState.putParcelableArrayList("listEntriesKey", new ArrayList<ProductEntry>(listAdapter.getEntries()));
		outState.putInt("listItemIndexKey", mCurCheckPosition);
		outState.putString(SAVED_STATE_KEY_THERAPEUTIC_CLASSIFICATION_ID, idTherapeuticClassification);
	}

	LinearLayout commonHeader;

	private void getViews() {
		loadingProgress = me.findViewById(R.id.lytLoading);
		frameLayout = me.findViewById(R.id.flList);
		listView = me.findViewById(R.id.lvProducts);

		// Pass in the empty view so empty text can be set
		listView.setEmptyView(me.findViewById(R.id.empty_view));

		commonHeader = me.findViewById(R.id.commonHeader);
		// The shared header is hidden whenever this layout includes one.
		if (commonHeader != null)
			commonHeader.setVisibility(View.GONE);
	}

	private void setListViewEvents() {

		// Item's click
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				CLog.v(DEBUG_TAG, "listView onItemClick position: " + position);

				String idProduct;

				// The product id is read from the tag stored on the row's name label; rows without
				// that label ignore the tap and keep the old checked position.
				if (view.findViewById(R.id.lblName) != null) {
					idProduct = Views.getIdFromHashtableTag(view.findViewById(R.id.lblName), "id");
					if (idProduct == null)
						CLog.v(DEBUG_TAG, "listView onItemClick idProduct null");
					else
						CLog.v(DEBUG_TAG, "listView onItemClick idProduct: " + idProduct);
					if (idProduct != null)
						mCallback.onProductSelected(idProduct);
					else
						Alert.displayToast(R.string.product_not_found, (Context) mCallback);
					// Recorded even when the id is missing and only a toast was shown.
					mCurCheckPosition = position;
				}
			}
		});
		

		// More items
		listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
			// Uses the number of rows already loaded as the skip value, so with 20 rows shown the
			// next request starts at row 20.
			@Override
			public void onLoadMore() {
				// Do the work to load more items at the end of list here
				getProducts(listAdapter.getCount());
			}
		});
		

		// Enable the context menu on list items
		registerForContextMenu(listView);
	}

	/**
	 * Starts over from the first page, emptying the adapter so the new page replaces rather than
	 * extends the list.
	 */
	public void handleIntent() {
		CLog.v(DEBUG_TAG, "TherapeuticClassificationProductsFragment handle intent");
		showLoadingProgress();
		clearListAdapter();
		getProducts(0);
	}

	/**
	 * Swaps the classification shown. When the fragment is not yet added, only the id and the flag
	 * are stored, and `onActivityCreated` later fetches from the start because `reloaded` is set.
	 */
	public void reload(String idTherapeuticClassification) {
		showLoadingProgress();
		clearEntries();
		CLog.v(DEBUG_TAG, "TherapeuticClassificationProductsFragment reload");
		reloaded = true;
		this.idTherapeuticClassification = idTherapeuticClassification;
		if (isAdded()) {
			clearListAdapter();
			getProducts(0);
		}
	}

	final String DOWNLOAD_WEB_PAGE_INFO_GET_PRODUCTS = "get_products";
	final String TAG_DOWNLOAD_URL_TASK_FRAGMENT = "download_url_task_fragment_therapeutic_classification_products_fragment";

	/**
	 * `skip` is the offset of the first row requested; the page size comes from the connection
	 * type. With id "12", skip 40 and a page size of 20 the request ends in
	 * "/med_get_allByTerId/12/40/20", under the host taken from `R.string.service_url`.
	 */
	private void getProducts(int skip) {
		String url = "";
		String networkStatus = NetworkManager.getConnectionStatus((Context) mCallback);
		if (!networkStatus.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_NONE")) {
			int top = (networkStatus == "com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_WIFI") ? Constants.LIST_PAGE_SIZE_WIFI : Constants.LIST_PAGE_SIZE_3G;
			if (idTherapeuticClassification != null && !idTherapeuticClassification.equals("")) {
				url = "http://www.medsref.example/xml/med_get_allByTerId".replace("http://www.medsref.example", this.getString(R.string.service_url)) + "/" + idTherapeuticClassification + "/" + String.valueOf(skip) + "/" + String.valueOf(top);
			}
			// An empty URL means no classification id is set, and this case shows the same
			// empty-list text as having no network.
			if (!url.equals(""))
				executeDownloadUrlTask(url, networkStatus, DOWNLOAD_WEB_PAGE_INFO_GET_PRODUCTS, this, (Context) mCallback, TAG_DOWNLOAD_URL_TASK_FRAGMENT);
			else
				displayEmptyList();
		} else
			displayEmptyList();
	}

	private void displayEmptyList() {
		// Sets the no-connection title and hint on the empty view and stops the spinner, leaving
		// the list as it was.
		setEmptyListText(me, ((Context) mCallback).getString(R.string.no_network_connection), ((Context) mCallback).getString(R.string.connect_device));
		hideLoadingProgress();
	}

	/**
	 * The first call creates the adapter from the downloaded rows; later calls append them, so a
	 * load-more page extends the list and a reload after `clearListAdapter` refills it.
	 */
	private void populateListView() {
		CLog.v(DEBUG_TAG, "inicializando adapter");
		if (listAdapter == null) {
			listAdapter = new ProductsAdapter((Activity) mCallback, R.layout.adapter_product, products_entries);
			setListAdapter(listAdapter);
		} else {
			listAdapter.setResource(R.layout.adapter_product);
			listAdapter.addEntries(products_entries);
			// The adapter may exist while the list view has none, such as after the views were
			// inflated again, so it is attached again here instead of only notified.
			if (listView.getAdapter() == null)
				setListAdapter(listAdapter);
			else
				listAdapter.notifyDataSetChanged();
			
			// Ends the load-more footer state so the list can ask for the next page again.
			setListLoadMoreCompletion();
		}
		// Empties the holding list once its rows have been handed to the adapter, so the same rows
		// are not added twice.
		clearEntries();
		hideLoadingProgress();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CLog.v(DEBUG_TAG, "therapeutic classification products fragment destroyed");

		// Releases the downloaded rows and the adapter so nothing from this instance is reused
		// after it is destroyed.
		clearEntries();
		products_entries = null;

		destroyListAdapter();
		listAdapter = null;
	}

	private void destroyListAdapter() {
		if (listAdapter != null) listAdapter.destroy();
	}

	private void clearListAdapter() {
		if (listAdapter != null) listAdapter.clear();
	}

	private void clearEntries() {
		if (products_entries != null && products_entries.size() > 0) products_entries.clear();
	}

	// ==============================================================================================
	// ASync task's callback functions
	// ==============================================================================================
	ArrayList<ProductEntry> products_entries = null;

	@Override
	public void onPostExecuteDownload(String result, String key) {
		// The finished task is removed first, whatever the result, so a later `getProducts` can
		// start a new one.
		removeDownloadUrlTask();
		CLog.v(DEBUG_TAG, "onPostExecuteDownload key:" + key);
		// A not-connected result only shows a toast and ends the spinner and load-more state; rows
		// already shown stay.
		if (result.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.DownloadWebPage.NotConnected")) {
			Alert.displayToast(R.string.no_network_connection, (Context) mCallback);
			hideLoadingProgress();
			listView.onLoadMoreComplete();
		}
		else if (key.equals(DOWNLOAD_WEB_PAGE_INFO_GET_PRODUCTS)) populateListView();
	}
	
	@Override
	public void onCancelledDownload(String key) {
		// Only the load-more state is reset; the loading spinner is left as it was.
		listView.onLoadMoreComplete();
	}

	@Override
	public void onReadyToParse(InputStream stream, String key) {
		// Parses the product XML into `products_entries`, where `populateListView` picks it up
		// once `onPostExecuteDownload` runs.
		if (key.equals(DOWNLOAD_WEB_PAGE_INFO_GET_PRODUCTS)) {
			ProductXmlParser parser = new ProductXmlParser();
			try {
				products_entries = parser.parse(stream);
			} catch (XmlPullParserException e) {
				// On a parse error the assignment never happened, so the previous holding list is
				// emptied instead and the later populate adds no rows.
				clearEntries();
				e.printStackTrace();
			} catch (IOException e) {
				clearEntries();
				e.printStackTrace();
			}
		}
	}
}
