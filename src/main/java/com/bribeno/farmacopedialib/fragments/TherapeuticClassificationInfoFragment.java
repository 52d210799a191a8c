/*
 * Shows one therapeutic classification as a page inside the pager. It downloads XML for an id from
 * the configured service, parses it into entries in onReadyToParse, and renders the first entry.
 * The entry's name becomes the pager header, and its detail fills a header label and an accordion
 * list. Control runs from onActivityCreated through buildObjects, then either displays restored
 * entries or goes through handleIntent and getTherapeuticClassification to executeDownloadUrlTask.
 * onPostExecuteDownload then hands the entries to the pager fragment and displays them. A loading
 * stub, the content layout and an empty stub are switched so one of them is visible, and the host
 * activity is cast to the listener interface, Context, AppCompatActivity and
 * FarmacopediaPagerActivity.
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
import com.bribeno.farmacopedialib.entries.TherapeuticClassificationEntry;
import com.bribeno.farmacopedialib.parsers.TherapeuticClassificationXmlParser;
import com.bribeno.farmacopedialib.utils.AccordionParser;
import com.bribeno.farmacopedialib.utils.Alert;
import com.bribeno.farmacopedialib.utils.CLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements the download callbacks, so the base class's download helper reports parse and
 * completion back here under the tag below.
 */
public class TherapeuticClassificationInfoFragment extends
		FarmacopediaPagerSubfragment implements DownloadWebPage.IDownloadWebPage {

	/**
	 * Parsed result, null until a parse or restore; only index 0 is displayed. setPagerEntries
	 * passes this same list object to the pager fragment, so clearing it here also empties the
	 * pager's list until the next setPagerEntries.
	 */
	ArrayList<TherapeuticClassificationEntry> entries = null;
	/**
	 * Root view inflated in onCreateView; getViews and setEmptyListText search it.
	 */
	View me = null;
	ViewStub lytLoading;
	ViewStub empty_view;
	
	/**
	 * Set in onAttach; later code casts it to Context, AppCompatActivity and
	 * FarmacopediaPagerActivity, so the host must be all of these.
	 */
	OnTherapeuticClassificationInfoFragmentClickListener mCallback;
	
	/**
	 * Appended to the request URL; null or empty leads getTherapeuticClassification to the
	 * not-found view instead of a request.
	 */
	String therapeuticClassificationId;
	/**
	 * True from newInstance(id, true) or reload; onActivityCreated then skips saved state and
	 * downloads again.
	 */
	boolean reloaded;
	final String SAVED_STATE_KEY_THERAPEUTIC_CLASSIFICATION_ID = "TherapeuticClassificationInfoFragmentTherapeuticClassificationIdKey";
	
	// Tag identifying the therapeutic classification download.
	final String DOWNLOAD_WEB_PAGE_INFO_GET_THERAPEUTIC_CLASSIFICATION = "therapeuticclassificationinfo_get_therapeutic_classification";
	// Tag of the fragment that holds the download task.
	final String TAG_DOWNLOAD_URL_TASK_FRAGMENT = "download_url_task_fragment_therapeutic_classification_info_fragment";
	DownloadWebPage downloadWebPage;
	/**
	 * Kept from onCreateView so getViews can inflate the list header later; released in onDestroy.
	 */
	LayoutInflater inflater;
	
	
	/**
	 * Declares no methods; the host only has to pass the cast in onAttach.
	 */
	public interface OnTherapeuticClassificationInfoFragmentClickListener {
	} 
	
	/**
	 * Rethrowing with the activity's name makes a wrong host fail at attach time, before onCreate
	 * casts mCallback.
	 */
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	    	mCallback = (OnTherapeuticClassificationInfoFragmentClickListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	                + " must implement OnTherapeuticClassificationInfoFragmentClickListener");
	    }
	}
	
	public static TherapeuticClassificationInfoFragment newInstance(String therapeuticClassificationId) {
		return newInstance(therapeuticClassificationId, false);
	}
	
	/**
	 * Sets the fields directly, with no arguments bundle. On recreation through the no-arg
	 * constructor, reloaded is false and the id returns only through restoreInstanceState.
	 */
	public static TherapeuticClassificationInfoFragment newInstance(String therapeuticClassificationId, boolean reloaded) {
		
		TherapeuticClassificationInfoFragment therapeuticClassificationFragment = new TherapeuticClassificationInfoFragment();

		therapeuticClassificationFragment.therapeuticClassificationId = therapeuticClassificationId;
		therapeuticClassificationFragment.reloaded = reloaded;

		CLog.v(therapeuticClassificationFragment.DEBUG_TAG, "fragment newInstance");
		CLog.v(therapeuticClassificationFragment.DEBUG_TAG, "newInstance therapeuticClassificationId: " + therapeuticClassificationId);

		return therapeuticClassificationFragment;
	}

	
	TextView lblExtraInfo;
	
	RelativeLayout llTherapeuticClassification;
	
	ExpandableListView expListView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// mCallback is already set here because onAttach runs before onCreate.
		super.onCreate(savedInstanceState, ((AppCompatActivity) mCallback).getSupportFragmentManager());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		me = inflater.inflate(R.layout.fragment_therapeutic_classification_info,
				container, false);

		CLog.v(DEBUG_TAG, "TherapeuticClassificationInfoFragment on create view");

		// Stored for getViews, which runs later from onActivityCreated and inflates the header
		// with it.
		this.inflater = inflater;
		
		return me;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		CLog.v(DEBUG_TAG, "TherapeuticClassificationInfoFragment on activity created");
		
		// Runs before buildObjects and before any request, so the base class sees a task fragment
		// left under this tag first.
		checkRunningDownloadUrl(this, TAG_DOWNLOAD_URL_TASK_FRAGMENT);
		
		// Must precede the visibility helpers and handleIntent, which dereference the views found
		// here.
		buildObjects();

		displayLoadingTitle(((FarmacopediaPagerActivity)mCallback).getPagerFragment());
		
		initAds((Context)mCallback, me.findViewById(R.id.AdMobLinearLayout));

		if (!reloaded) {
			//GET INFO TO SAVE
			restoreInstanceState(savedInstanceState);

			// An empty restored list counts as none and triggers a new download;
			// onSaveInstanceState never saves an empty one.
			if (entries == null || entries.size() == 0) {
				CLog.v(DEBUG_TAG, "saved position - handle intent");
				handleIntent();
			} else {
				CLog.v(DEBUG_TAG, "saved position - populate list view");
				displayTherapeuticClassification(true);
			}
		} else {
			handleIntent();
		}
		
		CLog.v(DEBUG_TAG, "fragment onActivityCreated");
	}
	
	private void buildObjects() {
		getViews();
		setButtonEvents();
		setExpandableListViewEvents();
	}

	//GET INFO TO SAVE
	private void restoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("listEntriesKey")) {
				entries = savedInstanceState.getParcelableArrayList("listEntriesKey");
			}
			
			therapeuticClassificationId = Utils.getSavedInstanceStateString(
					savedInstanceState, SAVED_STATE_KEY_THERAPEUTIC_CLASSIFICATION_ID, null);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
    {
		super.onSaveInstanceState(outState);
        // Saves a copy, and only for a non-empty list, so after a restore the key is either
        // missing or holds at least one entry.
        if (entries != null && entries.size() > 0) {
            outState.putParcelableArrayList("listEntriesKey", new ArrayList<TherapeuticClassificationEntry>(entries));
        }
        outState.putString(SAVED_STATE_KEY_THERAPEUTIC_CLASSIFICATION_ID, therapeuticClassificationId);
    }

	private void getViews() {
		lytLoading = me
				.findViewById(R.id.lytLoading);
		empty_view = me
				.findViewById(R.id.empty_view);
		
		llTherapeuticClassification = me.findViewById(R.id.llTherapeuticClassification);
		expListView = me.findViewById(R.id.lvExp);
		
		// getViews runs on each onActivityCreated, once per created view, so every view and the
		// header's label are taken from the current view.
		if (expListView != null) {
			View header = inflater.inflate(R.layout.fragment_therapeutic_classification_header, expListView, false);
			expListView.addHeaderView(header);
			
			lblExtraInfo = header.findViewById(R.id.lblExtraInfo);
		}
	}

	private void ClearTherapeuticClassification() {
	}
	
	private void setExpandableListViewEvents() {
		
		// previousGroup lives in the listener across expansions. For example, expanding group 2
		// after group 0 collapses 0 and records 2, so one group stays open.
		expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			int previousGroup = -1;

			@Override
			public void onGroupExpand(int groupPosition) {
				if (groupPosition != previousGroup)
					// Collapse the expanded group
					expListView.collapseGroup(previousGroup);
				previousGroup = groupPosition;
			}
		});
	}
	
	private void setButtonEvents() {
	}
	
	/***********************************************************************************************************
	 * HANDLE INTENT
	 ***********************************************************************************************************/
	private void handleIntent() {
		CLog.v(DEBUG_TAG, "TherapeuticClassificationInfoFragment handle intent");
		// The spinner replaces both other views before the request and stays until display or an
		// error view takes over.
		showLoadingProgress();

		CLog.v(DEBUG_TAG,"handleIntent therapeuticClassificationId: " + therapeuticClassificationId);

		getTherapeuticClassification();
	}
	
	/**
	 * Clears the old data and shows the spinner right away if the views are built. The download
	 * starts only while attached; otherwise onActivityCreated starts it later, because reloaded is
	 * true.
	 */
	public void reload(String therapeuticClassificationId) {
		if (lytLoading != null)
			showLoadingProgress();
		clearEntries();
		
		CLog.v(DEBUG_TAG, "TherapeuticClassificationInfoFragment reload");

		this.reloaded = true;
		this.therapeuticClassificationId = therapeuticClassificationId;

		// The request needs mCallback as a Context and the views, so it is skipped while detached.
		if(isAdded()) {
			getTherapeuticClassification();
		}
	}
	
	@Override
	protected void showLoadingProgress() {
		CLog.v(DEBUG_TAG, "showLoadingProgress");
		lytLoading.setVisibility(View.VISIBLE);
		llTherapeuticClassification.setVisibility(View.GONE);
		empty_view.setVisibility(View.GONE);
	}

	@Override
	protected void hideLoadingProgress() {
		CLog.v(DEBUG_TAG, "hideLoadingProgress");
		lytLoading.setVisibility(View.GONE);
		llTherapeuticClassification.setVisibility(View.VISIBLE);
		empty_view.setVisibility(View.GONE);
	}
	
	private void showEmptyView() {
		CLog.v(DEBUG_TAG, "showEmptyView");
		lytLoading.setVisibility(View.GONE);
		llTherapeuticClassification.setVisibility(View.GONE);
		empty_view.setVisibility(View.VISIBLE);
	}
	
	private void getTherapeuticClassification() {
		CLog.v(DEBUG_TAG, "getTherapeuticClassification");

		CLog.v(DEBUG_TAG, "getTherapeuticClassification therapeuticClassificationId: " + therapeuticClassificationId);

		// Checks run in order: missing id, then no network, then the request. Each failed check
		// shows the empty view with its own text and header title, then returns.
		if (therapeuticClassificationId == null || therapeuticClassificationId.equals("")) {
			showEmptyView();
			setEmptyListText(me, ((Context)mCallback).getString(R.string.therapeutic_classification_not_found), ((Context)mCallback).getString(R.string.connect_device));
			displayHeaderTitleAndIcon(((FarmacopediaPagerActivity)mCallback).getPagerFragment(), getString(R.string.therapeutic_classification_not_found), 0);
			return;
		}
		
		String status = NetworkManager.getConnectionStatus((Context)mCallback);
		// The same status string is passed on to executeDownloadUrlTask below.
		if(status.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_NONE")) {
			//Display message
			showEmptyView();
			setEmptyListText(me, ((Context)mCallback).getString(R.string.no_network_connection), ((Context)mCallback).getString(R.string.connect_device));
			displayHeaderTitleAndIcon(((FarmacopediaPagerActivity)mCallback).getPagerFragment(), getString(R.string.no_network_connection), 0);
			return;
		}	
		
		// The default host is swapped for the configured service URL
		String urlString = "http://www.service.example/xml/ter_get_oneById".replace("http://www.service.example", getString(R.string.service_url)) + "/" + therapeuticClassificationId;
		
		// Example: with service_url set to host H and id 42, the request goes to
		// H/xml/ter_get_oneById/42. Results return through the callbacks below under the download
		// tag.
		executeDownloadUrlTask(urlString, status, DOWNLOAD_WEB_PAGE_INFO_GET_THERAPEUTIC_CLASSIFICATION, this, (Context)mCallback, TAG_DOWNLOAD_URL_TASK_FRAGMENT);
	}

	/*******************************************************************************************************************
	* DISPLAY
	*******************************************************************************************************************/
	
	private void displayTherapeuticClassification(boolean displayEmptyView) {
		// Both callers in this class pass true, so an empty or null list shows the not-found view.
		CLog.v(DEBUG_TAG, "displayTherapeuticClassification");

		ClearTherapeuticClassification();

		CLog.v(DEBUG_TAG, entries == null ? "entries null" : "entries: " + entries.size());

		// Only the first entry is shown. With no entries and displayEmptyView false, the current view
		// is left unchanged.
		if (entries != null && entries.size() > 0) {
			TherapeuticClassificationEntry therapeuticClassificationEntry = entries.get(0);

			
			displayHeaderTitleAndIcon (((FarmacopediaPagerActivity)mCallback).getPagerFragment(), therapeuticClassificationEntry.name, R.drawable.ic_therapeutic);
			
			if (therapeuticClassificationEntry.detail != null && !therapeuticClassificationEntry.detail.equals("")) {
				// The same detail markup feeds both the label, through getExtraInfo rendered as
				// HTML, and displayAccordion, which returns the adapter for the groups.
				lblExtraInfo.setText(Html.fromHtml(AccordionParser.getExtraInfo(therapeuticClassificationEntry.detail)));
				
				ExpandableListAdapter expListAdapter = AccordionParser.displayAccordion((Context) mCallback, expListView, therapeuticClassificationEntry.detail);
				// No adapter or zero groups clears the list's adapter; otherwise group 0 is
				// opened.
				if (expListAdapter == null || expListAdapter.getGroupCount() == 0)
					expListView.setAdapter((android.widget.ExpandableListAdapter)null);
				else {
					if (expListAdapter.getGroupCount() > 0)
						expListView.expandGroup(0);
				}
					
			}
			else {
				lblExtraInfo.setText(getString(R.string.no_info));
				expListView.setAdapter((android.widget.ExpandableListAdapter)null);
			}
				
			
			// Hides the header label when the parsed extra info comes out as empty text, and shows
			// it otherwise.
			if (lblExtraInfo.getText().toString().equals(""))
				lblExtraInfo.setVisibility(View.GONE);
			else
				lblExtraInfo.setVisibility(View.VISIBLE);
			
			// Reached only with at least one entry, so the content layout replaces the spinner.
			hideLoadingProgress();
		} else if (displayEmptyView){
			displayHeaderTitleAndIcon(((FarmacopediaPagerActivity)mCallback).getPagerFragment(), getString(R.string.therapeutic_classification_not_found), 0);
			showEmptyView();
		}
	}
	

	private void setPagerEntries() {
		// The cast requires the activity's current pager fragment to be a
		// TherapeuticClassificationPagerFragment. Passing the list lets that fragment show its
		// toolbar and build share text from the entry's link.
		TherapeuticClassificationPagerFragment pagerFragment =(TherapeuticClassificationPagerFragment) ((FarmacopediaPagerActivity)mCallback).getPagerFragment();
		if (pagerFragment != null)
			pagerFragment.setEntries(entries);
	}
	
	
	/***********************************************************************************************************
	* ON DESTROY
	***********************************************************************************************************/
	@Override
	public void onDestroy() {
		super.onDestroy();

		CLog.v(DEBUG_TAG, "therapeutic classification info fragment destroyed");
		
		// Clearing before dropping the reference also empties the pager fragment's list when it
		// holds the same object.
		clearEntries();
		entries = null;
		
		inflater = null;
	}
	
	private void clearEntries() {
		if (entries != null && entries.size() > 0)
			entries.clear();
	}
	
	/*******************************************************************************************************************
	* DOWNLOAD WEB PAGE
	*******************************************************************************************************************/

	@Override
	public void onPostExecuteDownload(String webPageResult, String tag) {
		// The task fragment is removed whatever the outcome. A not-connected result is checked
		// before the tag, so it applies to any tag, and other tags leave the views unchanged.
		removeDownloadUrlTask();
		if (webPageResult.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.DownloadWebPage.NotConnected")) {
			Alert.displayToast(R.string.no_network_connection, (Context)mCallback);
			// As with no network: the loading view gives way to the no-connection text.
			showEmptyView();
			setEmptyListText(me, ((Context)mCallback).getString(R.string.no_network_connection), ((Context)mCallback).getString(R.string.connect_device));
			displayHeaderTitleAndIcon(((FarmacopediaPagerActivity)mCallback).getPagerFragment(), getString(R.string.no_network_connection), 0);
		}
		// Display the result.
		else if (tag.equals(DOWNLOAD_WEB_PAGE_INFO_GET_THERAPEUTIC_CLASSIFICATION)){
			// The pager gets the entries before display, so its toolbar and share text match what
			// is shown.
			setPagerEntries();
			displayTherapeuticClassification(true);
		}
	}

	@Override
	public void onCancelledDownload(String tag) {
	}

	@Override
	public void onReadyToParse(InputStream in, String tag) {
		// Only the classification tag is parsed. On a parse or read error, entries keeps its
		// previous list, now emptied, so a later display finds no entries and shows the not-found
		// view.
		TherapeuticClassificationXmlParser therapeuticClassificationXmlParser = new TherapeuticClassificationXmlParser();
		
		if (tag.equals(DOWNLOAD_WEB_PAGE_INFO_GET_THERAPEUTIC_CLASSIFICATION)){
			try {
				entries = therapeuticClassificationXmlParser.parse(in);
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
