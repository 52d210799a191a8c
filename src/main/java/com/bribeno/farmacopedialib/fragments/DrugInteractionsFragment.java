/*
 * Lists the interactions of one drug, fetched page by page as XML from a web service into a
 * load-more list; tapping a row opens an InteractionDialog with that row's name and detail text.
 * Each page is parsed into interactions_entries in onReadyToParse, and then populateListView
 * passes it to the InteractionsAdapter, creating the adapter on the first page and appending later
 * pages, before emptying interactions_entries. Further pages start at the adapter's current count,
 * while handleIntent and reload clear the adapter and start again at 0. The adapter's rows, the
 * clicked position and the drug id are saved for recreation.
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
import com.cceriani.appcommonlib.views.LoadMoreListView;
import com.bribeno.farmacopedialib.R;
import com.bribeno.farmacopedialib.adapters.InteractionsAdapter;
import com.bribeno.farmacopedialib.dialogs.InteractionDialog;
import com.bribeno.farmacopedialib.entries.InteractionEntry;
import com.bribeno.farmacopedialib.parsers.InteractionXmlParser;
import com.bribeno.farmacopedialib.utils.Alert;
import com.bribeno.farmacopedialib.utils.CLog;
import com.bribeno.farmacopedialib.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class DrugInteractionsFragment extends FarmacopediaPagerSubfragment implements DownloadWebPage.IDownloadWebPage {

	String idDrug;
	View me;

	LinearLayout commonHeader;

	boolean reloaded;

	/**
	 * Last clicked row position; it is saved and restored, and it starts at 0.
	 */
	int mCurCheckPosition = 0;
	
	public static DrugInteractionsFragment newInstance(String idDrug){
		return newInstance(idDrug, false);
	}
	
	public static DrugInteractionsFragment newInstance(String idDrug, boolean reloaded){
		DrugInteractionsFragment f = new DrugInteractionsFragment();
		f.idDrug = idDrug;
		f.reloaded = reloaded;
		
		CLog.v(f.DEBUG_TAG, "fragment newInstance");
		
		return f;
	}

	/**
	 * Holds the host activity, which is also cast to Context, Activity and AppCompatActivity
	 * elsewhere, so the host must be all of these.
	 */
	OnDrugInteractionsFragmentSelectedListener mCallback;
	public interface OnDrugInteractionsFragmentSelectedListener {		
		public void onInteractionSelected(String interactionId);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (OnDrugInteractionsFragmentSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnDrugInteractionsFragmentSelectedListener");
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, ((AppCompatActivity) mCallback).getSupportFragmentManager());
	}

	LayoutInflater inflater;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CLog.v(DEBUG_TAG, "DrugInteractionsFragment on create view");

		me = inflater.inflate(R.layout.fragment_drug_interactions, container, false);

		this.inflater = inflater;
		return me;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		checkRunningDownloadUrl(this, TAG_DOWNLOAD_URL_TASK_FRAGMENT);
		
		CLog.v(DEBUG_TAG, "DruInteractionsFragment on activity created");

		// Views must be found before setListViewEvents, which dereferences listView.
		getViews();

		setListViewEvents();
		
		initAds((Context)mCallback, me.findViewById(R.id.AdMobLinearLayout));
				
		// Only null leads to a fetch here. Because onSaveInstanceState skips an empty adapter, a
		// recreation after an empty result finds no key, leaves the list null and fetches again.
		if(!reloaded){
			//if activity reseted, restore instance state
			restoreInstanceState(savedInstanceState);
			if(interactions_entries == null){
				CLog.v(DEBUG_TAG, "saved position - handle intent");
				//load the interactions
				handleIntent();
			}
			else{
				CLog.v(DEBUG_TAG, "saved position - populate list view");
				populateListView();
			}
		}
		else{
			//load the interactions
			handleIntent();
		}
	}

	private void restoreInstanceState(Bundle savedInstanceState) {
		if(savedInstanceState != null){
			mCurCheckPosition = savedInstanceState.getInt("listItemIndexKey", 0);
			if(savedInstanceState.containsKey("listEntriesKey")){
				interactions_entries = savedInstanceState.getParcelableArrayList("listEntriesKey");		
			}
			
			idDrug = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_DRUG_ID, null);
		}
	}

	final String SAVED_STATE_KEY_DRUG_ID = "DrugInteractionsFragmentDrugIdKey";

	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);

		// The rows are taken from the adapter rather than interactions_entries, because
		// populateListView empties that list after each page.
		if(listAdapter != null && listAdapter.getCount()>0){
			savedInstanceState.putParcelableArrayList("listEntriesKey", new ArrayList<InteractionEntry>(listAdapter.getEntries()));			
		}
		savedInstanceState.putInt("listItemIndexKey", mCurCheckPosition);
		savedInstanceState.putString(SAVED_STATE_KEY_DRUG_ID, idDrug);
	}

	private void getViews(){
		loadingProgress = me.findViewById(R.id.lytLoading);
		frameLayout = me.findViewById(R.id.flList);

		listView = me.findViewById(R.id.lvInteractions);
		// The list shows empty_view by itself whenever the adapter has no rows.
		listView.setEmptyView(me.findViewById(R.id.empty_view));		

		commonHeader = me.findViewById(R.id.commonHeader);
		if(commonHeader != null) commonHeader.setVisibility(View.GONE);
	}

	private void setListViewEvents() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CLog.v(DEBUG_TAG, "listView onItemClick position: " + position);

				// Rows without an lblName view are ignored and do not change mCurCheckPosition.
				if(view.findViewById(R.id.lblName) != null){    				
					TextView title = view.findViewById(R.id.lblName);
					TextView detail = view.findViewById(R.id.lblDetail);
					openInteractionSelection(title.getText().toString(), detail.getText().toString());
					mCurCheckPosition = position;
				}
			}
		});

		listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// The offset is the number of rows already in the adapter, so with 20 rows loaded
				// the next page starts at 20.
				getInteractions(listAdapter.getCount());
			}
		});

		registerForContextMenu(listView);
	}

	private void openInteractionSelection(String title, String detail){

		InteractionDialog interaction = new InteractionDialog((Context)mCallback, this, ((AppCompatActivity) mCallback).getSupportFragmentManager(), title, detail);
		interaction.show();
	}

	public void handleIntent(){
		CLog.v(DEBUG_TAG, "DrugInteractionsFragment handle intent");

		showLoadingProgress();
		
		clearListAdapter();
	
		getInteractions(0);
	}

	public void reload(String id){
		
		showLoadingProgress();
		
		clearEntries();
		
		CLog.v(DEBUG_TAG, "DrugInteractionsFragment reload");
		
		this.reloaded = true;
		
		this.idDrug = id;
		
		// When the fragment is not added yet, onActivityCreated sees reloaded and calls
		// handleIntent, which clears the adapter and fetches page 0.
		if(isAdded()){
			clearListAdapter();
		
			getInteractions(0);
		}
	}

	final String DOWNLOAD_WEB_PAGE_INFO_GET_INTERACTIONS = "get_interactions";
	final String TAG_DOWNLOAD_URL_TASK_FRAGMENT = "download_url_task_fragment_drug_interactions_fragment";

	private void getInteractions(int startPosition){

		String connectionStatus = NetworkManager.getConnectionStatus((Context)mCallback);
		// With no network, no download starts, and the empty texts are shown in place of the list.
		if(connectionStatus.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_NONE")){
			displayEmptyList();
		}
		else{
			//page size depends on the connection type
			int maxResults = Constants.LIST_PAGE_SIZE_3G;
			if(connectionStatus == "com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_WIFI")
				maxResults = Constants.LIST_PAGE_SIZE_WIFI;

			String getUrl = "";
			// The host part of the literal is replaced by the service_url resource, followed by
			// the id, the start offset and the page size, so id "7", start 20 and page size P give
			// /xml/int_get_allByActId/7/20/P.
			if(idDrug != null && ! idDrug.equals("")){				
				getUrl = "http://www.drug-service.example/xml/int_get_allByActId".replace("http://www.drug-service.example", getString(R.string.service_url));
				getUrl += "/" + idDrug + "/" + String.valueOf(startPosition) + "/" + String.valueOf(maxResults);
			}

			// An empty URL means there was no drug id, and displayEmptyList then sets the same
			// texts as in the no-network case.
			if(! getUrl.equals("")){

				executeDownloadUrlTask(getUrl, connectionStatus, DOWNLOAD_WEB_PAGE_INFO_GET_INTERACTIONS, this, (Context) mCallback, TAG_DOWNLOAD_URL_TASK_FRAGMENT);
			}
			else
				displayEmptyList();

		}
	}

	private void displayEmptyList() {
		setEmptyListText(me, ((Context)mCallback).getString(R.string.no_network_connection), ((Context)mCallback).getString(R.string.connect_device));
		hideLoadingProgress();
	}

	ArrayList<InteractionEntry> interactions_entries = null;
	InteractionsAdapter listAdapter;

	private void populateListView() {
		CLog.v(DEBUG_TAG, "inicializando adapter");
		
		// The first page creates the adapter and sets it on the list. Later pages are appended,
		// and the adapter is set again if the list has lost it or notified otherwise; only
		// appended pages end the pending load-more.
		if(listAdapter == null){    

			listAdapter = new InteractionsAdapter((Activity) mCallback, R.layout.adapter_interaction, interactions_entries);
			setListAdapter(listAdapter);
		}
		else{
			listAdapter.setResource(R.layout.adapter_interaction);
			listAdapter.addEntries(interactions_entries);
			if(listView.getAdapter() == null)
				setListAdapter(listAdapter);
			else
				listAdapter.notifyDataSetChanged();

			setListLoadMoreCompletion();			
		}
		
		// The page is emptied once it has been handed to the adapter, and the next parse assigns a
		// new list.
		clearEntries();

		hideLoadingProgress();
	}

	public void onDestroy(){
		super.onDestroy();
		CLog.v(DEBUG_TAG, "drug interactions fragment destroyed");
		clearEntries();
		interactions_entries = null;
		destroyListAdapter();
		listAdapter = null;
	}

	private void destroyListAdapter() {
		if(listAdapter != null){
			listAdapter.destroy();
		}		
	}
	
	private void clearListAdapter() {
		if(listAdapter != null){
			listAdapter.clear();
		}		
	}
	
	private void clearEntries() {
		if(interactions_entries!= null && interactions_entries.size()>0){
			interactions_entries.clear();
		}
	}
	
	public void onPostExecuteDownload(String result, String key) {
		removeDownloadUrlTask();
		
		CLog.v(DEBUG_TAG, "onPostExecuteDownload key:" + key);

		// On not-connected, the toast is shown, the loading view is hidden, and the pending
		// load-more is ended so that the list can ask again.
		if(result.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.DownloadWebPage.NotConnected")){
			Alert.displayToast(R.string.no_network_connection, (Context)mCallback);			
			hideLoadingProgress();
			listView.onLoadMoreComplete();
		}
		else if(key.equals(DOWNLOAD_WEB_PAGE_INFO_GET_INTERACTIONS)){
			populateListView();
		}
	}

	public void onCancelledDownload(String key) {
		// Ends a pending load-more so that scrolling can request the next page again.
		listView.onLoadMoreComplete();
	}

	public void onReadyToParse(InputStream inputStream, String key) {   	

		if(key.equals(DOWNLOAD_WEB_PAGE_INFO_GET_INTERACTIONS)){
			InteractionXmlParser parser = new InteractionXmlParser();								

			try {
				// On a parse error the previous list is emptied, so populateListView then adds no
				// rows.
				interactions_entries = parser.parse(inputStream);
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
