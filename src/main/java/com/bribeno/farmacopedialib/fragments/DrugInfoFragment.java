/*
 * Shows one drug's details, fetched by id from a web service as XML, as a header label above an
 * expandable accordion list. Lifecycle calls drive it: onAttach stores the host activity, and
 * onActivityCreated builds the views, then either redisplays saved entries or starts a download
 * through getDrug. The download hands the stream to onReadyToParse, which fills entries, and
 * onPostExecuteDownload relies on that list to share it with the pager fragment and call
 * displayDrug. The loading, content and empty views are switched together, so one of them is
 * visible at a time.
 */
package com.bribeno.farmacopedialib.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cceriani.appcommonlib.utils.DownloadWebPage;
import com.cceriani.appcommonlib.utils.NetworkManager;
import com.cceriani.appcommonlib.utils.Utils;
import com.bribeno.farmacopedialib.FarmacopediaPagerActivity;
import com.bribeno.farmacopedialib.R;
import com.bribeno.farmacopedialib.adapters.ExpandableListAdapter;
import com.bribeno.farmacopedialib.entries.DrugEntry;
import com.bribeno.farmacopedialib.parsers.DrugXmlParser;
import com.bribeno.farmacopedialib.utils.AccordionParser;
import com.bribeno.farmacopedialib.utils.Alert;
import com.bribeno.farmacopedialib.utils.CLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class DrugInfoFragment extends FarmacopediaPagerSubfragment implements DownloadWebPage.IDownloadWebPage {

	DownloadWebPage downloadWebPage;
	ExpandableListView expListView;	
	RelativeLayout llDrug;
	ViewStub lytLoading;
	ViewStub empty_view;
	String drugId;
	TextView lblExtraInfo;

	/**
	 * Parsed result of the last download, of which only element 0 is shown; null or empty means
	 * nothing is loaded, and onActivityCreated uses that to choose between fetching again and
	 * redisplaying.
	 */
	ArrayList<DrugEntry> entries = null;

	View me;
	
	/**
	 * Holds the host activity; other methods also cast it to Context, AppCompatActivity and
	 * FarmacopediaPagerActivity, so the host must be all of these.
	 */
	OnDrugInfoFragmentClickListener mCallback;
	public interface OnDrugInfoFragmentClickListener {		
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the OnDrugInfoFragmentClickListener so we can send events to the host
			mCallback = (OnDrugInfoFragmentClickListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement OnDrugInfoFragmentClickListener");
		}
	}	

	public static DrugInfoFragment newInstance(String drugId){
		return newInstance(drugId, false);
	}

	/**
	 * drugId and reloaded live only in fields, so when the system recreates the fragment, drugId
	 * comes back through restoreInstanceState and reloaded is false.
	 */
	public static DrugInfoFragment newInstance(String drugId, boolean reloaded){
		DrugInfoFragment f = new DrugInfoFragment();
		f.drugId = drugId;
		f.reloaded = reloaded;
		CLog.v(f.DEBUG_TAG, "fragment newInstance");
		CLog.v(f.DEBUG_TAG, "newInstance drugId: " + drugId);
		return f;
	}

	public void onCreate(Bundle savedInstanceState) {
		// onAttach runs before onCreate, so mCallback is already the host when it is cast here.
		super.onCreate(savedInstanceState, ((AppCompatActivity) mCallback).getSupportFragmentManager());
	}

	LayoutInflater inflater;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is kept because getViews, setEmptyListText and initAds all search inside
		// it later.
		me = inflater.inflate(R.layout.fragment_drug_info, container, false);
		CLog.v(DEBUG_TAG, "DrugInfoFragment on create view");
		this.inflater = inflater;
		return me;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		CLog.v(DEBUG_TAG, "DrugInfoFragment on activity created");

		checkRunningDownloadUrl(this, TAG_DOWNLOAD_URL_TASK_FRAGMENT);
		
		// Views are looked up before any visibility change, because showLoadingProgress and the
		// related methods dereference lytLoading, llDrug and empty_view.
		buildObjects();
		
		displayLoadingTitle(((FarmacopediaPagerActivity) mCallback).getPagerFragment());

		initAds((Context)mCallback, me.findViewById(R.id.AdMobLinearLayout));
		
		// With reloaded set, reload has already chosen a new drugId, so saved state is skipped and
		// the drug is fetched again. Without it, a first start has no saved bundle, so entries
		// stays null and the drug is fetched, while a recreation with one saved entry redisplays
		// it without any network call.
		if(!reloaded){
			//if activity reseted, restore instance state
			restoreInstanceState(savedInstanceState);
			if(entries == null || entries.size() == 0){
				CLog.v(DEBUG_TAG, "saved position - handle intent");
				//load the drug
				handleIntent();
			}
			else{
				CLog.v(DEBUG_TAG, "saved position - populate list view");
				displayDrug(true);
			}
		}
		else{
			//load the drug
			handleIntent();
		}		
		
		CLog.v(DEBUG_TAG, "fragment onActivityCreated");
	}

	private void buildObjects() {
		getViews();
		setButtonEvents();
		setExpandableListViewEvents();
	}

	private void restoreInstanceState(Bundle savedInstanceState){
		if(savedInstanceState != null){
			if(savedInstanceState.containsKey("listEntriesKey")){
				entries = savedInstanceState.getParcelableArrayList("listEntriesKey");		
			}
			
			// The saved id replaces the field, and it becomes null when the bundle has no value
			// for the key.
			drugId = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_DRUG_ID, null);
		}
	}

	final String SAVED_STATE_KEY_DRUG_ID = "DrugInfoFragmentDrugIdKey";

	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);

		// The list is stored only when it holds entries, so an empty result is fetched again after
		// recreation.
		if(entries != null && entries.size()>0){
			savedInstanceState.putParcelableArrayList("listEntriesKey", new ArrayList<DrugEntry>(entries));			
		}
		
		savedInstanceState.putString(SAVED_STATE_KEY_DRUG_ID, drugId);
	}
	
	/**
	 * Each view is looked up again in the current view, since a recreated view holds new ones. The
	 * header is inflated and added on every call, so this must run once per view.
	 */
	private void getViews() {
		lytLoading = me.findViewById(R.id.lytLoading);
		empty_view = me.findViewById(R.id.empty_view);
		
		llDrug = me.findViewById(R.id.llDrug);
		
		expListView = me.findViewById(R.id.lvExp);
		
		if(expListView != null){		
			View header = inflater.inflate(R.layout.fragment_drug_header, expListView, false);
			
			expListView.addHeaderView(header);
			lblExtraInfo = header.findViewById(R.id.lblExtraInfo);
		}
	}
	
	/**
	 * previousGroup starts at -1. Expanding group 2 and then group 5 collapses 2 and records 5,
	 * while expanding 5 again collapses nothing.
	 */
	private void setExpandableListViewEvents() {
		//keep only one group expanded at a time
		expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			int previousGroup = -1;

			@Override
			public void onGroupExpand(int groupPosition) {
				if(groupPosition != previousGroup)
					expListView.collapseGroup(previousGroup);
				previousGroup = groupPosition;
			}
		});
	}
	
	private void handleIntent(){
		CLog.v(DEBUG_TAG, "DrugInfoFragment handle intent");
		
		showLoadingProgress();

		//fetch the drug for the received id
		CLog.v(DEBUG_TAG, "handleIntent productId: " + drugId);
		getDrug();
	}
	
	boolean reloaded;
	
	/**
	 * Switches the fragment to another drug. The fetch starts now only if the fragment is
	 * attached; otherwise onActivityCreated starts it, because reloaded is set. Before the views
	 * are built, the loading view is left to onActivityCreated.
	 */
	public void reload(String drugId){

		// lytLoading is still null before getViews has run.
		if(lytLoading != null)
			showLoadingProgress();
		
		clearEntries();
		
		CLog.v(DEBUG_TAG, "DrugInfoFragment reload");
		
		this.reloaded = true;
		
		this.drugId = drugId;
		
		// When the fragment is not added yet, onActivityCreated sees reloaded and calls
		// handleIntent, which starts the fetch.
		if(isAdded())
			getDrug();
	}
	
	@Override
	protected void showLoadingProgress() {
		CLog.v(DEBUG_TAG, "showLoadingProgress");
		lytLoading.setVisibility(View.VISIBLE);	
		llDrug.setVisibility(View.GONE);			
		empty_view.setVisibility(View.GONE);
	}

	@Override
	protected void hideLoadingProgress() {
		CLog.v(DEBUG_TAG, "hideLoadingProgress");
		lytLoading.setVisibility(View.GONE);
		llDrug.setVisibility(View.VISIBLE);			
		empty_view.setVisibility(View.GONE);
	}

	private void showEmptyView() {
		CLog.v(DEBUG_TAG, "showEmptyView");
		lytLoading.setVisibility(View.GONE);
		llDrug.setVisibility(View.GONE);			
		empty_view.setVisibility(View.VISIBLE);
	}

	final String DOWNLOAD_WEB_PAGE_INFO_GET_DRUG = "druginfo_get_drug";
	final String TAG_DOWNLOAD_URL_TASK_FRAGMENT = "download_url_task_fragment_drug_info_fragment";

	private void getDrug() {
		CLog.v(DEBUG_TAG, "getDrug");
		CLog.v(DEBUG_TAG, "getDrug drugId: " + drugId);

		String getUrl = "";

		// A null or empty id shows the drug-not-found empty state and starts no download.
		if(drugId != null && ! drugId.equals("")){		
			String connectionStatus = NetworkManager.getConnectionStatus((Context)mCallback);
			// With no network, the empty view shows the no-connection texts, and the pager header
			// gets the same title with icon 0.
			if(connectionStatus.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_NONE")){				
				showEmptyView();				
				setEmptyListText(me, ((Context)mCallback).getString(R.string.no_network_connection), ((Context)mCallback).getString(R.string.connect_device));
				displayHeaderTitleAndIcon(((FarmacopediaPagerActivity) mCallback).getPagerFragment(), getString(R.string.no_network_connection), 0);
			}
			else{
				// The host part of the literal is replaced by the service_url resource, and then
				// the id is appended, so id "42" gives the service base followed by
				// /xml/act_get_oneById/42.
				getUrl = "http://www.drug-service.example/xml/act_get_oneById".replace("http://www.drug-service.example", getString(R.string.service_url));
				getUrl += "/" + drugId;
				// The result returns through onReadyToParse and onPostExecuteDownload under the
				// key DOWNLOAD_WEB_PAGE_INFO_GET_DRUG.
				executeDownloadUrlTask(getUrl, connectionStatus, DOWNLOAD_WEB_PAGE_INFO_GET_DRUG, this, (Context) mCallback, TAG_DOWNLOAD_URL_TASK_FRAGMENT);
			}
		}
		else{
			showEmptyView();				
			setEmptyListText(me, ((Context)mCallback).getString(R.string.drug_not_found), ((Context)mCallback).getString(R.string.connect_device));
			displayHeaderTitleAndIcon(((FarmacopediaPagerActivity) mCallback).getPagerFragment(), getString(R.string.drug_not_found), 0);
		}
	}

	/**
	 * With displayEmptyView false, an empty result leaves every view as it is; with true, it shows
	 * the not-found title and the empty view.
	 */
	private void displayDrug(boolean displayEmptyView) {
		CLog.v(DEBUG_TAG, "displayDrug");
		CLog.v(DEBUG_TAG, entries == null ? "entries null" : "entries: " + entries.size());
		if(entries == null || entries.size()<=0){
			if(displayEmptyView){
				displayHeaderTitleAndIcon(((FarmacopediaPagerActivity) mCallback).getPagerFragment(), getString(R.string.drug_not_found), 0);
				showEmptyView();
			}
			return;
		}

		//get just one medicine
		DrugEntry entry = entries.get(0);

		// The pager header takes the drug's name and the drug icon.
		displayHeaderTitleAndIcon(((FarmacopediaPagerActivity) mCallback).getPagerFragment(), entry.name, R.drawable.ic_drug);
		
		// The same detail text feeds both the header label, rendered through Html.fromHtml, and
		// the accordion adapter that AccordionParser attaches to expListView.
		if(entry.detail != null && ! entry.detail.equals("")){			
			//display accordion
			lblExtraInfo.setText(Html.fromHtml(AccordionParser.getExtraInfo(entry.detail)));
			ExpandableListAdapter adapter = AccordionParser.displayAccordion((Context)mCallback, expListView, entry.detail);
			if(adapter != null && adapter.getGroupCount() != 0){
				//expand first group
				if(adapter.getGroupCount()>0){
					expListView.expandGroup(0);
				}
			}
			else{
				// The cast picks the ExpandableListView overload of setAdapter for a null
				// argument, and it is fully qualified because the imported ExpandableListAdapter
				// is a different class. The null clears groups left from an earlier drug.
				expListView.setAdapter((android.widget.ExpandableListAdapter)null);
			}
		}
		else{
			if(lblExtraInfo != null)
				lblExtraInfo.setText(getString(R.string.no_info));
			
			expListView.setAdapter((android.widget.ExpandableListAdapter)null);
		}
		
		// Hides the header label when the extracted text is empty, and shows it again otherwise.
		if(lblExtraInfo.getText().toString().equals("")){
			lblExtraInfo.setVisibility(View.GONE);
		}
		else{
			lblExtraInfo.setVisibility(View.VISIBLE);
		}
		
		// The content view is shown only after the header, label and list are filled.
		hideLoadingProgress();
	}

	private void setPagerEntries(){
		//share the loaded entries with the pager fragment
		DrugPagerFragment pager = (DrugPagerFragment) ((FarmacopediaPagerActivity) mCallback).getPagerFragment();
		if(pager != null)
			pager.setEntries(entries);	
	}
	
	public void onDestroy() {
		super.onDestroy();
		CLog.v(DEBUG_TAG, "drug info fragment destroyed");
		clearEntries();
		entries = null;
		inflater = null;
	}

	/**
	 * The list object is emptied in place rather than dropped, so afterwards entries.size() is 0,
	 * which onActivityCreated treats the same as null.
	 */
	private void clearEntries() {
		if(entries!= null && entries.size()>0){
			entries.clear();
		}
	}

	public void onPostExecuteDownload(String result, String key) {		
		removeDownloadUrlTask();

		// The result is checked before the key, so a not-connected result is handled the same way
		// whatever the key.
		if(result.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.DownloadWebPage.NotConnected")){
			Alert.displayToast(R.string.no_network_connection, (Context)mCallback);			
			// As with no network: the loading view gives way to the no-connection text.
			showEmptyView();
			setEmptyListText(me, ((Context)mCallback).getString(R.string.no_network_connection), ((Context)mCallback).getString(R.string.connect_device));
			displayHeaderTitleAndIcon(((FarmacopediaPagerActivity) mCallback).getPagerFragment(), getString(R.string.no_network_connection), 0);
		}
		else if(key.equals(DOWNLOAD_WEB_PAGE_INFO_GET_DRUG)){
			setPagerEntries();
			displayDrug(true);
		}
	}

	/**
	 * On a parse error the earlier list is emptied, so displayDrug then finds no entries and shows
	 * the not-found state.
	 */
	public void onReadyToParse(InputStream inputStream, String key) {

		DrugXmlParser parser = new DrugXmlParser();		

		if(key.equals(DOWNLOAD_WEB_PAGE_INFO_GET_DRUG)){				

			try {
				entries = parser.parse(inputStream);
			} catch (XmlPullParserException e) {
				clearEntries();
				e.printStackTrace();
			} catch (IOException e) {
				clearEntries();
				e.printStackTrace();
			}
		}
	}	
	
	/**
	 * A cancelled download changes no views.
	 */
	public void onCancelledDownload(String key) {
	}

	public void onPause(){
		super.onPause();
	}

	public void onResume(){
		super.onResume();
	}
	
	private void setButtonEvents() {
	}

}
