/*
 * Shows a paged list of drugs downloaded as XML, either the results for a search query or all
 * drugs for the letter picked in a spinner. onActivityCreated binds views and listeners, then
 * either rebuilds the list from saved entries or starts a download through getDrugs. The download
 * task calls onReadyToParse, which parses one page into entries, and then onPostExecuteDownload,
 * which has populateListView append that page to the adapter. Scrolling to the end requests the
 * next page from the current row count. Row clicks and the row context menu read the drug id from
 * the row's name label and pass it to the host activity, which must implement
 * OnDrugsFragmentSelectedListener.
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
import com.bribeno.farmacopedialib.adapters.DrugsAdapter;
import com.bribeno.farmacopedialib.entries.DrugEntry;
import com.bribeno.farmacopedialib.parsers.DrugXmlParser;
import com.bribeno.farmacopedialib.utils.Alert;
import com.bribeno.farmacopedialib.utils.CLog;
import com.bribeno.farmacopedialib.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class DrugsFragment extends FarmacopediaListingFragment implements DownloadWebPage.IDownloadWebPage {
	
	/**
	 * Host activity, set in onAttach; it is also cast to Context, Activity and AppCompatActivity
	 * throughout, so the host must be an AppCompatActivity.
	 */
	OnDrugsFragmentSelectedListener mCallback;
	/**
	 * Last clicked row position, saved and restored under "listItemIndexKey".
	 */
	int mCurCheckPosition = 0;
	
    View me;
    LinearLayout commonHeader;
    TextView lblHeaderTitle;
    Spinner spLetter;
    DrugsAdapter listAdapter;
    /**
     * Set by reload(); when true, onActivityCreated ignores saved state and fetches the first page
     * again.
     */
    boolean reloaded;
    
	public interface OnDrugsFragmentSelectedListener {
		public void onProductsByDrugMenuSelected(String id);
		public void onDrugSelected(String id);
	}

    final String SAVED_STATE_KEY_QUERY = "DrugsFragmentQueryKey";
    final String DOWNLOAD_WEB_PAGE_INFO_GET_DRUGS = "get_drugs";
    /**
     * A tag of its own, so this fragment's retained download task is found apart from tasks filed
     * under the base default tag.
     */
    final String TAG_DOWNLOAD_URL_TASK_FRAGMENT = "download_url_task_fragment_drugs_fragment";

    String query;
	/**
	 * Buffer for one parsed page between onReadyToParse and populateListView, or for the list
	 * restored from saved state; emptied after each append.
	 */
	ArrayList<DrugEntry> entries = null;
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// A host without the listener interface fails here, at attach time, with a message
        	// naming the required interface.
        	mCallback = (OnDrugsFragmentSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDrugsFragmentSelectedListener");
        }
    }
	
	public static DrugsFragment newInstance(String query) {
		DrugsFragment f = new DrugsFragment();
		// The query is kept in a field, not in fragment arguments, so it survives recreation only
		// through onSaveInstanceState.
		f.query = query;
		f.reloaded = false;

		CLog.v(f.DEBUG_TAG, "fragment newInstance");
		return f;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Gives the base class the host's fragment manager, which the download-task helpers need;
        // this depends on onAttach having set mCallback first.
        super.onCreate(savedInstanceState, ((AppCompatActivity) mCallback).getSupportFragmentManager());
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CLog.v(DEBUG_TAG, "DrugsFragment on create view");
		
		me = inflater.inflate(R.layout.fragment_drugs, container, false);
        
        return me;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		
		// Reconnects a download retained across a configuration change, so its result reaches this
		// instance; it must run before getDrugs, because a held task blocks starting a new one.
		checkRunningDownloadUrl(DrugsFragment.this, TAG_DOWNLOAD_URL_TASK_FRAGMENT);

		CLog.v(DEBUG_TAG, "DrugsFragment on activity created");
		
		getViews();
		
		displayIcon();
        setListViewEvents();
        setSpinnerEvents();
        initAds((Context) mCallback, me.findViewById(R.id.AdMobLinearLayout));
        
		// After reload() the list is always fetched again; otherwise saved entries, if any, are
		// shown without any network request.
		if (!reloaded) {
			restoreInstanceState(savedInstanceState);
		
			// No entries were saved (first creation, or the adapter was empty when state was
			// saved), so the first page is downloaded.
			if (entries == null) {
				CLog.v(DEBUG_TAG, "saved position - handle intent");
				handleIntent();
			}
			else {
				CLog.v(DEBUG_TAG, "saved position - populate list view");
				populateListView();
				displayTitle();
			}
		}
		else {
			handleIntent();
		}
	}

	private void restoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mCurCheckPosition = savedInstanceState.getInt("listItemIndexKey", 0);
			if (savedInstanceState.containsKey("listEntriesKey")) {
				// The restored list becomes the adapter's initial content in populateListView.
				entries = savedInstanceState.getParcelableArrayList("listEntriesKey");
			}
			query = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_QUERY, null);
		}
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (listAdapter != null) {
	        // Only a non-empty list is saved, as a new list, so the saved state does not change
	        // when the adapter is later cleared.
	        if (listAdapter.getCount() > 0) {
	        	outState.putParcelableArrayList("listEntriesKey", new ArrayList<>(listAdapter.getEntries()));
	        }
        }
        
        outState.putInt("listItemIndexKey", mCurCheckPosition);
        outState.putString(SAVED_STATE_KEY_QUERY, query);
    }

    private void getViews() {
        loadingProgress = me.findViewById(R.id.lytLoading);
        frameLayout = me.findViewById(R.id.flList);
        listView = me.findViewById(R.id.lvDrugs);
        listView.setEmptyView(me.findViewById(R.id.empty_view));
        spLetter = me.findViewById(R.id.spLetter);
        commonHeader = me.findViewById(R.id.commonHeader);
        lblHeaderTitle = me.findViewById(R.id.lblHeaderTitle);
    }

    private void displayIcon() {
		if (lblHeaderTitle != null) {
			lblHeaderTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_drug, 0, 0, 0);
		}
    }
    
    private void setListViewEvents() {
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The drug id is stored in a hashtable tag on the row's name label under the key
				// "id"; a row without one shows a "not found" toast.
				TextView lblName = view.findViewById(R.id.lblName);
				String drugId = Views.getIdFromHashtableTag(lblName, "id");
				if (drugId != null) {
					DrugsFragment.this.mCallback.onDrugSelected(drugId);
				}
				else {
					Alert.displayToast(R.string.drug_not_found, (Context) DrugsFragment.this.mCallback);
				}
                // The position is recorded whether or not an id was found.
                DrugsFragment.this.mCurCheckPosition = position;
			}
		});

        listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The next page starts at the current row count; with 20 rows loaded, the request
                // uses start 20.
                getDrugs(listAdapter.getCount());
            }
        });
        
		registerForContextMenu(listView);
    }
    
    private void setSpinnerEvents() {
        // The tag holds the last handled spinner position; starting at 0 keeps the spinner's first
        // selection callback at position 0 from triggering a reload.
        spLetter.setTag(0);
		if (spLetter != null) {
			spLetter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					CLog.v(DEBUG_TAG, "spLetter pos: " + position);
					CLog.v(DEBUG_TAG, "spLetter value: " + spLetter.getSelectedItem().toString());
					// Only a real change reloads: picking position 3 after 0 reloads and stores 3,
					// while selecting 3 again does nothing.
					if (Integer.parseInt(spLetter.getTag().toString()) != position) {
						// Reloads with the unchanged query; getDrugs reads the new letter from the
						// spinner when there is no query.
						reload(query);
					}
                    spLetter.setTag(position);
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// do nothing
				}
			});
		}
    }
    
    /**
     * Starts a fresh listing: shows the loading view, empties the adapter, and requests the first
     * page.
     */
    public void handleIntent() {
    	CLog.v(DEBUG_TAG, "DrugsFragment handle intent");
		showLoadingProgress();
		clearListAdapter();
		
		// A search URL ignores the letter, so the letter selector is hidden while a query is
		// active.
		if (query != null && !query.equals("")) {
			hideLetterSelector(true);
		}
		
		getDrugs(0);
    }

    /**
     * Sets the new query and marks the fragment reloaded; when it is not attached, nothing is
     * fetched yet and onActivityCreated later calls handleIntent because reloaded is true.
     */
    public void reload(String query) {
		showLoadingProgress();
		clearEntries();
		
    	CLog.v(DEBUG_TAG, "DrugsFragment reload");
    	reloaded = true;
		this.query = query;
    	
    	if (this.isAdded()) {
            clearListAdapter();
    		
    		if (this.query != null && !this.query.equals("")) {
    			hideLetterSelector(true);
    		}
    		
    		getDrugs(0);
    	}
    }
    
    private void hideLetterSelector(boolean hide) {
    	if (spLetter != null) {
    		spLetter.setVisibility(hide ? View.GONE : View.VISIBLE);
    	}
    }
    
    /**
     * Chooses the page size from the connection type and builds either a search URL or a by-letter
     * URL ending in /start/pageSize. With no query, letter "B" and start 0, the path is
     * xml/act_get_allByLetter/B/0/pageSize.
     */
    private void getDrugs(int start) {
        String networkStatus = NetworkManager.getConnectionStatus((Context) mCallback);

        // With no connection, no request is made and the empty view explains why.
        if (!networkStatus.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_NONE")) {
        	int maxResults = Constants.LIST_PAGE_SIZE_3G;
            if (networkStatus == "com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_WIFI") {
            	maxResults = Constants.LIST_PAGE_SIZE_WIFI;
            }
            
        	displayTitle();
        	
        	String url = "";
        	if (query != null && !query.equals("")) {
                String encodedQuery = CString.encode(query);
        		// The host part of the URL template is replaced by the service_url string
        		// resource, and the query is encoded with CString.encode before it becomes a path
        		// segment.
        		url = "http://www.service-host.example/xml/search_act".replace("http://www.service-host.example", getString(R.string.service_url)) + "/" + encodedQuery + "/" + String.valueOf(start) + "/" + String.valueOf(maxResults);
        	}
        	else {
            	String letter = "";
            	if (spLetter != null) {
            		letter = spLetter.getSelectedItem().toString();
            	}
                url = "http://www.service-host.example/xml/act_get_allByLetter".replace("http://www.service-host.example", getString(R.string.service_url)) + "/" + letter + "/" + String.valueOf(start) + "/" + String.valueOf(maxResults);
        	}

            // A new task starts only when none is held; otherwise the base class just updates the
            // held task's context.
            executeDownloadUrlTask(url, networkStatus, DOWNLOAD_WEB_PAGE_INFO_GET_DRUGS, DrugsFragment.this, (Context) mCallback, TAG_DOWNLOAD_URL_TASK_FRAGMENT);
		}
		else {
			displayEmptyList();
		}
    }
    
    private void displayEmptyList() {
		setEmptyListText(me, ((Context) mCallback).getString(R.string.no_network_connection), ((Context) mCallback).getString(R.string.connect_device));
		setHeader(me, ((Context) mCallback).getString(R.string.no_network_connection));
    	hideLoadingProgress();
    }
    
	/**
	 * The first call creates the adapter from entries; later calls append entries to the existing
	 * adapter and end any load-more in progress.
	 */
	private void populateListView() {
		CLog.v(DEBUG_TAG, "inicializando adapter");
        if (listAdapter == null) {
            listAdapter = new DrugsAdapter((Activity) mCallback, R.layout.adapter_drug, entries);
        	setListAdapter(listAdapter);
        }
        else {
            listAdapter.setResource(R.layout.adapter_drug);
            listAdapter.addEntries(entries);
            
            // A newly inflated list view has no adapter while the fragment still holds one, so the
            // adapter is attached rather than notified.
            if (listView.getAdapter() == null) {
                setListAdapter(listAdapter);
            }
            else {
                listAdapter.notifyDataSetChanged();
            }
            setListLoadMoreCompletion();
        }

        // Empties the page buffer so the same rows are not appended again.
        clearEntries();
		hideLoadingProgress();
	}

	private void displayTitle() {
    	if (query != null && !query.equals("")) {
    		setHeader(me, query);
		}
		else {
    		setHeader(me, (String) ((Context) mCallback).getText(R.string.drugs));
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		CLog.v(DEBUG_TAG, "drugs fragment destroyed");
		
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
		// Skips the call when the buffer is null or already empty.
		if (entries != null && entries.size() > 0) {
			entries.clear();
		}
	}

    @Override
    public void onPostExecuteDownload(String result, String jobInfo) {
        // Dropping the finished task first lets the next getDrugs create a new one.
        removeDownloadUrlTask();
        // The downloader's "not connected" result ends both the loading view and the load-more
        // footer, and leaves the list unchanged.
        if(result.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.DownloadWebPage.NotConnected")) {
            Alert.displayToast(R.string.no_network_connection, (Context) mCallback);
            hideLoadingProgress();
            listView.onLoadMoreComplete();
        }
        else {
            if (jobInfo.equals(DOWNLOAD_WEB_PAGE_INFO_GET_DRUGS)) {
                // Appends the page that onReadyToParse stored in entries.
                populateListView();
            }
        }
    }

    @Override
    public void onCancelledDownload(String jobInfo) {
        // A cancelled download still ends the load-more state, so further paging stays possible.
        listView.onLoadMoreComplete();
    }

    @Override
    public void onReadyToParse(InputStream result, String jobInfo) {
        if (jobInfo.equals(DOWNLOAD_WEB_PAGE_INFO_GET_DRUGS)) {
            DrugXmlParser parser = new DrugXmlParser();
            // On an XML or I/O error the buffer is emptied, so populateListView then adds no rows
            // from it.
            try {
                entries = parser.parse(result);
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
    
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The drugs context menu appears only for rows of the list view.
        if (v.getId() == listView.getId()) {
			((Activity) mCallback).getMenuInflater().inflate(R.menu.drugs, menu);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // targetView is the long-pressed row; productsByDrug reads its id the same way the click
        // handler does.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
        boolean result = false;
        if (item.getItemId() == R.id.menu_products_by_drug) {
    		productsByDrug(info.targetView);
    		result = true;
    	}
        // Menu items this fragment does not handle go to the default handling.
        if (!result) {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    private void productsByDrug(View v) {
		TextView lblName = v.findViewById(R.id.lblName);
		String id = Views.getIdFromHashtableTag(lblName, "id");
		if (id != null) {
			mCallback.onProductsByDrugMenuSelected(id);
		}
		else {
			Alert.displayToast(R.string.drug_not_found, (Context) mCallback);
		}
    }
    
}
