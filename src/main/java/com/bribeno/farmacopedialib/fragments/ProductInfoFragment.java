/*
 * Shows one product's details inside a pager. The product comes either from an XML download keyed
 * by productId or, when only favoriteId is set, from the local favorites store. onActivityCreated
 * binds the views, then either redisplays entries restored from saved state or calls handleIntent,
 * which shows the loading view and runs getProduct. onReadyToParse parses downloaded XML into the
 * entries field, and onPostExecuteDownload passes those entries to the pager fragment and calls
 * displayProduct. displayProduct fills the header, the product image and an expandable accordion
 * of details, and switches between the loading, product and empty views.
 */
package com.bribeno.farmacopedialib.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.cceriani.appcommonlib.utils.DownloadWebPage;
import com.cceriani.appcommonlib.utils.NetworkManager;
import com.cceriani.appcommonlib.utils.Utils;
import com.bribeno.farmacopedialib.FarmacopediaPagerActivity;
import com.bribeno.farmacopedialib.R;
import com.bribeno.farmacopedialib.adapters.ExpandableListAdapter;
import com.bribeno.farmacopedialib.dbhelpers.FavoritesHelper;
import com.bribeno.farmacopedialib.entries.ProductEntry;
import com.bribeno.farmacopedialib.parsers.ProductXmlParser;
import com.bribeno.farmacopedialib.utils.AccordionParser;
import com.bribeno.farmacopedialib.utils.Alert;
import com.bribeno.farmacopedialib.utils.CLog;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class ProductInfoFragment extends FarmacopediaPagerSubfragment
										implements DownloadWebPage.IDownloadWebPage {

	public interface OnProductInfoFragmentClickListener {
		// Intentionally empty
	}

	/**
	 * Holds the host activity set in onAttach. Later code casts it to Context, AppCompatActivity
	 * or FarmacopediaPagerActivity, so the host must be all of these.
	 */
	OnProductInfoFragmentClickListener mCallback;
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    
	    // This makes sure that the host activity has implemented the callback interface
	    // If not, it throws an exception
	    try {
	        mCallback = (OnProductInfoFragmentClickListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement OnProductInfoFragmentClickListener");
	    }
	}
				
	ViewStub lytLoading;
	ViewStub empty_view;

	RelativeLayout llProduct;
	
	ImageView imgLab;
	ExpandableListView expListView;
	
	/**
	 * The downloaded or favorite product list, of which only element 0 is displayed. clearEntries
	 * empties it in place, and it is saved to and restored from state under listEntriesKey.
	 */
	ArrayList<ProductEntry> entries = null;
	/**
	 * Chooses in onActivityCreated between restoring saved state (false) and fetching anew (true).
	 */
	boolean reloaded;
		
	String productId;
	String favoriteId;
	/**
	 * Set in getFavorite from FavoritesHelper for the current productId, and carried across
	 * recreation with the other ids.
	 */
	String favorite_ID;
	
	final String SAVED_STATE_KEY_PRODUCT_ID = "ProductInfoFragmentProductIdKey";
	final String SAVED_STATE_KEY_FAVORITE_ID = "ProductInfoFragmentFavoriteIdKey";
	final String SAVED_STATE_KEY_FAVORITE__ID = "ProductInfoFragmentFavorite_IDKey";
	
	LayoutInflater inflater;
	/**
	 * Root view from onCreateView. getViews and setEmptyListText look up children in it, so it
	 * must exist before onActivityCreated.
	 */
	View me;
	
	DownloadWebPage downloadWebPage;
	final String DOWNLOAD_WEB_PAGE_INFO_GET_PRODUCT = "productinfo_get_product";

	final String TAG_DOWNLOAD_URL_TASK_FRAGMENT = "download_url_task_fragment_product_info_fragment";
	
	/**
	 * Create a new instance of the fragment, and initialize it with productId
	 */
	public static ProductInfoFragment newInstance(String productId, String favoriteId) {
		// Delegates with reloaded false, so a recreated fragment may restore saved entries instead
		// of downloading.
		return newInstance(productId, favoriteId, false);
	}
	
	/**
	 * Create a new instance of the fragment, and initialize it with productId
	 */
	public static ProductInfoFragment newInstance(String productId, String favoriteId, boolean reloaded) {
		ProductInfoFragment f = new ProductInfoFragment();

		// The ids are set on fields, not on fragment arguments, so after recreation they come back
		// only through onSaveInstanceState and restoreInstanceState.
		f.productId = productId;
		f.favoriteId = favoriteId;
		f.reloaded = reloaded;
		
		CLog.v(f.DEBUG_TAG, "fragment newInstance");

		CLog.v(f.DEBUG_TAG, "newInstance productId: " + productId);
		
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// onAttach runs before onCreate, so mCallback is already the host activity when its
		// fragment manager is passed to the superclass.
		super.onCreate(savedInstanceState, ((AppCompatActivity) mCallback).getSupportFragmentManager());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		me = inflater.inflate(R.layout.fragment_product_info, container, false);

		CLog.v(DEBUG_TAG, "ProductInfoFragment on create view");
		
		this.inflater = inflater;
		
		return me;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		CLog.v(DEBUG_TAG, "ProductInfoFragment on activity created");

		checkRunningDownloadUrl(this, TAG_DOWNLOAD_URL_TASK_FRAGMENT);
		
		buildObjects();

		// lvExp display loading progress
		displayLoadingTitle(((FarmacopediaPagerActivity) mCallback).getPagerFragment());
		
		// Add Ads
		initAds((Context) mCallback, me.findViewById(R.id.AdMobLinearLayout));
		
		// Example: a rotation with two saved entries restores and redisplays them without a
		// download. A fragment with no saved state keeps null entries and goes to handleIntent. A
		// reloaded fragment skips the restore entirely.
		if (!reloaded) {
			// If activity recreated (such as from screen rotate), restore the previous entry id
			restoreInstanceState(savedInstanceState);
			
			if (entries != null && entries.size() != 0) {
				CLog.v(DEBUG_TAG, "saved position - populate list view");
				displayProduct(true);
			}
			else {
				CLog.v(DEBUG_TAG, "saved position - handle intent");
				handleIntent();
			}
		}
		else {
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
			// The list is present only if it was non-empty at save time. Otherwise entries keeps
			// its current value, and the caller downloads again.
			if (savedInstanceState.containsKey("listEntriesKey"))
				entries = savedInstanceState.getParcelableArrayList("listEntriesKey");
			
			productId = Utils.getSavedInstanceStateString(savedInstanceState,
					SAVED_STATE_KEY_PRODUCT_ID, null);
			
			favoriteId = Utils.getSavedInstanceStateString(savedInstanceState,
					SAVED_STATE_KEY_FAVORITE_ID, null);

			favorite_ID = Utils.getSavedInstanceStateString(savedInstanceState,
					SAVED_STATE_KEY_FAVORITE__ID, null);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (entries != null && entries.size() > 0)
			outState.putParcelableArrayList("listEntriesKey", new ArrayList<>(entries));
		
		outState.putString(SAVED_STATE_KEY_PRODUCT_ID, productId);
		outState.putString(SAVED_STATE_KEY_FAVORITE_ID, favoriteId);
		outState.putString(SAVED_STATE_KEY_FAVORITE__ID, favorite_ID);
	}

	// The views are looked up again in the current view, since a recreated view holds new ones.
	private void getViews() {
		lytLoading = me.findViewById(R.id.lytLoading);
		
		empty_view = me.findViewById(R.id.empty_view);

		llProduct = me.findViewById(R.id.llProduct);
		
		imgLab = me.findViewById(R.id.imgLab);
		
		expListView = me.findViewById(R.id.lvExp);
		
		// Add header to expandableListView
		if ( expListView != null ) {
			// The header is inflated with expListView as parent only for its layout params, not
			// attached. It is then added as a header row so it scrolls with the accordion groups.
			View header = inflater.inflate(R.layout.fragment_product_header, expListView, false);
			expListView.addHeaderView(header);
			getHeaderViews(header);
		}

	}

	private void getHeaderViews(View header) {

	}

	private void setButtonEvents() {

	}

	// Just one expandable group open at a time
	private void setExpandableListViewEvents() {
		// previousGroup starts at -1. Example: expand group 2, then group 5: the second call
		// collapses 2 and records 5. Re-expanding the recorded group collapses nothing.
		expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			// Group Expand Listener
			int previousGroup = -1;

			@Override
			public void onGroupExpand(int groupPosition) {
				if (groupPosition != previousGroup) {
					expListView.collapseGroup(previousGroup);
				}

				previousGroup = groupPosition;
			}
		});
	}

	private void handleIntent() {
		CLog.v(DEBUG_TAG, "ProductInfoFragment handle intent");
		
		showLoadingProgress();
		
		CLog.v(DEBUG_TAG, "handleIntent productId: " + productId);
		
		getProduct();
	}
	
	/**
	 * Can be called while the fragment is detached. The ids are stored, but the download only
	 * starts if the fragment is added. Before the views are bound, the loading view is left to
	 * onActivityCreated.
	 */
	public void reload(String productId, String favoriteId) {
		if (lytLoading != null)
			showLoadingProgress();		
		
		clearEntries();
		
		CLog.v(DEBUG_TAG, "ProductInfoFragment reload");
		
		// Stays true for the rest of this instance, so a view rebuilt later also fetches instead
		// of restoring.
		reloaded = true;
		this.productId = productId;
		this.favoriteId = favoriteId;
		
		if ( isAdded() )
			getProduct();
	}
	
	/**
	 * Each of the three state methods makes one of the loading view, the product layout and the
	 * empty view visible and hides the other two.
	 */
	@Override
	protected void showLoadingProgress() {
		CLog.v(DEBUG_TAG, "showLoadingProgress");
		
		// lytLoading and empty_view are ViewStubs. Making one visible inflates its layout the
		// first time, and later visibility changes apply to the inflated view.
		lytLoading.setVisibility(View.VISIBLE);
		llProduct.setVisibility(View.GONE);
		empty_view.setVisibility(View.GONE);
	}

	@Override
	protected void hideLoadingProgress() {
		CLog.v(DEBUG_TAG, "hideLoadingProgress");
		
		lytLoading.setVisibility(View.GONE);
		llProduct.setVisibility(View.VISIBLE);
		empty_view.setVisibility(View.GONE);
	}

	private void showEmptyView() {
		CLog.v(DEBUG_TAG, "showEmptyView");
		
		lytLoading.setVisibility(View.GONE);
		llProduct.setVisibility(View.GONE);
		empty_view.setVisibility(View.VISIBLE);
	}

	private void getProduct() {
		CLog.v(DEBUG_TAG, "getProduct");

		CLog.v(DEBUG_TAG, "getProduct productId: " + productId);
		
		// Example: productId null and favoriteId "7" loads favorite 7 from the local store. With
		// both null or empty the method returns with nothing changed, so a loading view shown by
		// handleIntent stays up.
		if ( !(productId != null && !productId.equals("")) ) {
			if ( !(favoriteId != null && !favoriteId.equals("")) )
				return;
				
			getFavorite();
			return;
		}
		
		String status = NetworkManager.getConnectionStatus((Context) mCallback);
		
		// With no connection, the no-network texts fill the empty view and the header title, and
		// no download starts.
		if ( status.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_NONE") ) {
			showEmptyView();
			setEmptyListText(me, 
										((Context) mCallback).getString(R.string.no_network_connection), 
										((Context) mCallback).getString(R.string.connect_device));
			displayHeaderTitleAndIcon(((FarmacopediaPagerActivity) mCallback).getPagerFragment(), 
						getString(R.string.no_network_connection), 0);
			
			return;
		}
		
		// The leading host part is replaced by the service_url string resource, and "/" plus
		// productId is appended. So id 42 gives the configured service address followed by
		// /xml/med_get_oneById/42.
		String url = "http://www.service.example/xml/med_get_oneById"
				.replace("http://www.service.example", getString(R.string.service_url)) + "/" + productId;
		// The task is registered under TAG_DOWNLOAD_URL_TASK_FRAGMENT, the tag passed to
		// checkRunningDownloadUrl in onActivityCreated. Its results come back to onReadyToParse
		// and onPostExecuteDownload under the name DOWNLOAD_WEB_PAGE_INFO_GET_PRODUCT.
		executeDownloadUrlTask(url, status, 
				DOWNLOAD_WEB_PAGE_INFO_GET_PRODUCT, this, (Context) mCallback,
				TAG_DOWNLOAD_URL_TASK_FRAGMENT);
	}

	private void getFavorite() {
		// a favorite
		// get the product_id

		if (entries != null)
			clearEntries();
		
		// Needs no network. The favorite is read through FavoritesHelper, and its entry supplies
		// productId, which in turn is used to look up favorite_ID.
		entries = FavoritesHelper.getProductEntryList(favoriteId, (Context) mCallback);
		
		if (entries != null) {
			ProductEntry entry = entries.get(0); // Favorite XML just contains 1 product
			productId = entry.id;
			favorite_ID = FavoritesHelper.getFavorite_ID(productId, (Context) mCallback);
		}

		// As from the network: the pager's share and favourite buttons act on these entries
		setPagerEntries();
		// Passing true means a null or empty result shows the not-found title and the empty view.
		displayProduct(true);
	}

	private void ClearProduct() {
				
	}

	/**
	 * When displayEmptyView is false, an empty result changes no view. When it is true, a "not found"
	 * title is shown along with the empty view.
	 */
	private void displayProduct(boolean displayEmptyView) {
		CLog.v(DEBUG_TAG, "displayProduct");
		ClearProduct();

		if (entries == null)
			CLog.v(DEBUG_TAG, "entries null");
		else
			CLog.v(DEBUG_TAG, "entries: " + entries.size());

		if (entries != null && entries.size() > 0) {
			ProductEntry entry = entries.get(0); // product entry

			// Display header title
			displayHeaderTitleAndIcon(((FarmacopediaPagerActivity) mCallback).getPagerFragment(), entry.name, 
					R.drawable.ic_product);
			
			// Preload image
			if (entry.image != null && !entry.image.equals("") && !entry.image.equals("ImageFromFavorites")) {				
					// Made visible before loading, so the callback can hide it again when no
					// drawable results.
					imgLab.setVisibility(View.VISIBLE);
					UrlImageViewHelper.setUrlDrawable(imgLab, entry.image, null, new UrlImageViewCallback() {
						@Override
						public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
							// Only fresh downloads get the pop-in: a scale from 0 to full size
							// about the centre over 300 ms, with an overshoot.
							if (!loadedFromCache) {
								ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, .5f, ScaleAnimation.RELATIVE_TO_SELF, .5f);
								scale.setDuration(300);
								scale.setInterpolator(new OvershootInterpolator());
								imageView.startAnimation(scale);
								
								// If drawable is null, hide the image
								if ( imageView.getDrawable() == null )
									imageView.setVisibility(View.GONE);
							}
							
							// Runs for cached and fresh loads alike, so the pager header gets the
							// loaded bitmap in both cases.
							displayHeaderIcon(((FarmacopediaPagerActivity) mCallback).getPagerFragment(), loadedBitmap);
						}
					});
			}
			else {
				// It is a favorite
				if ( "ImageFromFavorites".equals(entry.image) ) {
					// "ImageFromFavorites" marks an image kept as bytes in image_data.
					// Utils.getImage turns them into the bitmap used for both the image view and
					// the header icon.
					if ( entry.image_data != null ) {
						Bitmap bm = Utils.getImage(entry.image_data);
						imgLab.setImageBitmap(bm);
						imgLab.setVisibility(View.VISIBLE);
						displayHeaderIcon(((FarmacopediaPagerActivity) mCallback).getPagerFragment(), bm);
					}
					else {
						imgLab.setImageDrawable(null);
						imgLab.setVisibility(View.GONE);
					}
				}
				else {
					// With no image value, the image is cleared and hidden so a previous product's
					// picture does not remain.
					imgLab.setImageDrawable(null);
					imgLab.setVisibility(View.GONE);
				}
			}
			
			// Display accordion
			ExpandableListAdapter adapter = AccordionParser.displayAccordion((Context) mCallback, expListView, entry.detail);
			// In case of no details, expandable view should continue with no data
			if (adapter == null || adapter.getGroupCount() == 0)
				expListView.setAdapter((android.widget.ExpandableListAdapter) null);

			// The product layout becomes visible only here, after the header, image and accordion
			// are set.
			hideLoadingProgress();

		} else {
			// No content
			if ( displayEmptyView ) {				
				displayHeaderTitleAndIcon(((FarmacopediaPagerActivity) mCallback).getPagerFragment(), 
						getString(R.string.product_not_found), 0);
				
				showEmptyView();
			}
		}
	}	
	
	private void setPagerEntries() {
		// The cast expects the pager fragment to be a ProductPagerFragment. When the pager
		// fragment is null, the entries are not passed on.
		ProductPagerFragment pagerFragment = (ProductPagerFragment) ((FarmacopediaPagerActivity) mCallback).getPagerFragment();
		if ( pagerFragment != null )
			pagerFragment.setEntries(entries);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		CLog.v(DEBUG_TAG, "product info fragment destroyed");
			
		// The list is emptied in place before the reference is dropped, and the inflater held
		// since onCreateView is released.
		clearEntries();
		entries = null;
		
		inflater = null;
	}

	/**
	 * Clears the list in place; the pager keeps its own copy from setEntries.
	 */
	private void clearEntries() {
		if (entries != null && entries.size() > 0)
			entries.clear();
	}

	@Override
	public void onCancelledDownload(String downloadTaskName) {
		// Nothing to do on cancelled
	}

	@Override
	public void onPostExecuteDownload(String status, String downloadTaskName) {
		// The finished task is removed first, whatever the status.
		removeDownloadUrlTask();
		
		// Gives the same no-connection display as getProduct, plus a toast.
		if (status.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.DownloadWebPage.NotConnected")) {
			// If no network connection, show toast, and the no-connection text as with no network
			Alert.displayToast(R.string.no_network_connection, (Context) mCallback);		
			showEmptyView();
			setEmptyListText(me, ((Context) mCallback).getString(R.string.no_network_connection), 
										((Context) mCallback).getString(R.string.connect_device));
			displayHeaderTitleAndIcon(((FarmacopediaPagerActivity) mCallback).getPagerFragment(), 
						getString(R.string.no_network_connection), 0);
		} 
		else if (downloadTaskName.equals(DOWNLOAD_WEB_PAGE_INFO_GET_PRODUCT)) {
			// onPostExecuteDownload reads the entries field that onReadyToParse set. The pager
			// gets it before display, so pager and page hold the same product.
			setPagerEntries();
			displayProduct(true);
		} 
	}

	@Override
	public void onReadyToParse(InputStream inputStream, String downloadTaskName) {
		ProductXmlParser parser = new ProductXmlParser();
		
		if (downloadTaskName.equals(DOWNLOAD_WEB_PAGE_INFO_GET_PRODUCT)) {
			try {
				// On a parse error the previous list is emptied in place, and a null entries stays
				// null. Either way onPostExecuteDownload then shows the not-found view.
				entries = parser.parse(inputStream);
			}
			catch (XmlPullParserException e) {
				clearEntries();
				e.printStackTrace();
			}
			catch (IOException e) {
				clearEntries();
				e.printStackTrace();
			}
		}
	}

}
