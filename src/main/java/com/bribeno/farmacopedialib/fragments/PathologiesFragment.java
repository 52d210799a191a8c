/*
 * Shows a paged list of pathologies downloaded as XML from a web service. The list holds either
 * search results for a query or all pathologies filed under a letter picked in a spinner.
 * onActivityCreated wires the views, then either restores saved entries or starts a download.
 * getPathologies builds the URL from an offset and a page size and starts the download task;
 * onReadyToParse parses the stream into the shared entries field, and onPostExecuteDownload moves
 * those entries into the adapter through populateListView. Item clicks and a context menu pass the
 * row's pathology ID to the host activity, which must implement
 * OnPathologiesFragmentSelectedListener.
 */
package com.bribeno.farmacopedialib.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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
import com.bribeno.farmacopedialib.adapters.PathologiesAdapter;
import com.bribeno.farmacopedialib.entries.PathologyEntry;
import com.bribeno.farmacopedialib.parsers.PathologyXmlParser;
import com.bribeno.farmacopedialib.utils.Alert;
import com.bribeno.farmacopedialib.utils.CLog;
import com.bribeno.farmacopedialib.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class PathologiesFragment  extends FarmacopediaListingFragment implements DownloadWebPage.IDownloadWebPage {
	
	/**
	 * The host activity, cast in onAttach. It is also used as the Context and Activity for
	 * strings, toasts, menus and the adapter.
	 */
	OnPathologiesFragmentSelectedListener mCallback;

	View me;
    PathologiesAdapter listAdapter;
    /**
     * Position of the last clicked row, saved and restored under "listItemIndexKey"; it defaults
     * to 0.
     */
    int mCurCheckPosition = 0;
    /**
     * newInstance sets this to false and reload sets it to true. When it is true,
     * onActivityCreated ignores saved state and downloads again.
     */
    boolean reloaded;
    /**
     * Search text. When it is null or empty, the letter spinner chooses the list instead.
     */
    String query;
    final String SAVED_STATE_KEY_QUERY = "PathologiesFragmentQueryKey";
    final String DOWNLOAD_WEB_PAGE_INFO_GET_PATHOLOGIES = "get_pathologies";
    final String TAG_DOWNLOAD_URL_TASK_FRAGMENT = "download_url_task_fragment_pathologies_fragment";

    Spinner spLetter;
    /**
     * Holds a parsed page until populateListView hands it to the adapter and clears it; it can
     * also be filled from saved state.
     */
    ArrayList<PathologyEntry> entries = null;

    TextView lblHeaderTitle;

    LinearLayout commonHeader;

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Throws with a readable message if the host lacks the listener, because every
			// callback and Context use depends on this cast.
			mCallback = (OnPathologiesFragmentSelectedListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+ " must implement OnPathologiesFragmentSelectedListener");
		}
	}
	
	public interface OnPathologiesFragmentSelectedListener {
		void onProductsByPathologyMenuSelected(String pathologyID);
		void onPathologySelected(String pathologyID);
    }
	
	/**
	 * The query is set on the field, not in arguments; across recreation it is kept by
	 * onSaveInstanceState.
	 */
	public static PathologiesFragment newInstance(String query) {
		PathologiesFragment f = new PathologiesFragment();
        f.query = query;
        f.reloaded = false;
        CLog.v(f.DEBUG_TAG, "fragment newInstance");

        return f;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// mCallback is already set here, since onAttach runs before onCreate. The activity's
		// support fragment manager is passed to the base class.
		super.onCreate(savedInstanceState, ((AppCompatActivity)mCallback).getSupportFragmentManager());
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		CLog.v(DEBUG_TAG,"PathologiesFragment on create view");
		me = inflater.inflate(R.layout.fragment_pathologies, container, false);
	    
	    return me;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        checkRunningDownloadUrl(this, TAG_DOWNLOAD_URL_TASK_FRAGMENT);
		
		CLog.v(DEBUG_TAG,"PathologiesFragment on activity created");
		
		getViews();
		displayIcon();
		setListViewEvents();
		setSpinnerEvents();
		initAds((Context)mCallback, me.findViewById(R.id.AdMobLinearLayout));

		// For example, after a rotation with rows on screen, the saved bundle holds
		// listEntriesKey, so entries is non-null and the list is rebuilt without a request. On a
		// first creation entries stays null, and handleIntent downloads page 0.
		if(!reloaded) {
			restoreInstanceState(savedInstanceState);

            if(entries == null){
                CLog.v(DEBUG_TAG,"saved position - handle intent");
                handleIntent();
            }
            else {
                CLog.v(DEBUG_TAG,"saved position - populate list view");
                populateListView();
                displayTitle();
            }
        }
		else{
			handleIntent();
		}
	}

    private void restoreInstanceState(Bundle savedInstanceState){
        if (savedInstanceState != null) {
            mCurCheckPosition = savedInstanceState.getInt("listItemIndexKey", 0);

            if(savedInstanceState.containsKey("listEntriesKey")) {
                entries = savedInstanceState.getParcelableArrayList("listEntriesKey");
            }

            // The query is replaced only when a bundle exists; otherwise the value from
            // newInstance stays.
            query = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_QUERY, null);
        }
    }

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Entries are saved only when the adapter has rows, so an empty list falls back to a fresh
        // download on restore. The copy into a new ArrayList matches what putParcelableArrayList
        // takes.
        if(listAdapter != null && listAdapter.getCount() > 0) outState.putParcelableArrayList("listEntriesKey", new ArrayList<>(listAdapter.getEntries()));
        outState.putInt("listItemIndexKey", mCurCheckPosition);
        outState.putString(SAVED_STATE_KEY_QUERY, query);
    }

	private void getViews(){
        loadingProgress = me.findViewById(R.id.lytLoading);
        frameLayout = me.findViewById(R.id.flList);
        listView = me.findViewById(R.id.lvPathologies);
        listView.setEmptyView(me.findViewById(R.id.empty_view));
		spLetter = me.findViewById(R.id.spLetter);

        commonHeader = me.findViewById(R.id.commonHeader);
        lblHeaderTitle = me.findViewById(R.id.lblHeaderTitle);
	}

    private void displayIcon(){
        if(lblHeaderTitle != null){
            lblHeaderTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pathology , 0, 0, 0);
        }
    }

	private void setListViewEvents()
	{
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				TextView lblName = v.findViewById(R.id.lblName);
				// The ID comes from a hashtable tag on the row's name label, not from the
				// position. A null ID shows a toast instead of calling back.
				String pathologyID = Views.getIdFromHashtableTag(lblName, "id");
				if(pathologyID != null) mCallback.onPathologySelected(pathologyID);
				else{
					Alert.displayToast(R.string.pathology_not_found, (Context)mCallback);
				}
                mCurCheckPosition = position;
			}
		});

		listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener(){

			@Override
			public void onLoadMore() {
				// The offset is the number of rows already shown: with 20 rows loaded, the next
				// request starts at 20.
				getPathologies(listAdapter.getCount());
			}});

		registerForContextMenu(listView);
	}

	private void setSpinnerEvents()
	{
	    spLetter.setTag(0);
	    if(spLetter != null)
        {
		    spLetter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			    @Override
			    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				    CLog.v(DEBUG_TAG, "spLetter pos: " + position);
				    CLog.v(DEBUG_TAG, "spLetter value: " + spLetter.getSelectedItem().toString());

				    // The tag holds the previously selected position
				    if(Integer.parseInt(spLetter.getTag().toString()) != position) reload(query);

                    // Stored after the comparison, so the next selection is compared with this
                    // one. The first callback at position 0 matches the initial tag 0 and does not
                    // reload.
                    spLetter.setTag(position);
			    }

			    @Override
			    public void onNothingSelected(AdapterView<?> parent) {
			    }
		    });
	    }
	}

    public void handleIntent() {
		CLog.v(DEBUG_TAG,"PathologiesFragment handle intent");

		// Starts a fresh first page: the adapter is emptied and the offset is 0. In search mode
		// the letter spinner is hidden.
		showLoadingProgress();
		clearListAdapter();
		if(query != null && !query.equals("")) hideLetterSelector(true);
		getPathologies(0);
    }

	public void reload(String newQuery){
		showLoadingProgress();
		clearEntries();

		CLog.v(DEBUG_TAG,"PathologiesFragment reload");

        reloaded = true;

		query = newQuery;
        // When the fragment is not attached, only the query and the flag change. onActivityCreated
        // later calls handleIntent because reloaded is true.
        if(isAdded()) {
			clearListAdapter();
            if (query != null && !query.equals("")) hideLetterSelector(true);
			getPathologies(0);
        }
	}

	private void hideLetterSelector(boolean hide){
		if(spLetter != null) spLetter.setVisibility(hide? View.GONE : View.VISIBLE);
	}

	private void getPathologies(int offset)
	{
		String strURL;

        // The default page size; it is kept for any connection the next check does not match as
        // Wi-Fi.
        int limit = Constants.LIST_PAGE_SIZE_3G;

        String connectionStatus = NetworkManager.getConnectionStatus((Context)mCallback);

		// Without a connection no request is made, and the empty view shows a no-network message.
		if(!connectionStatus.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_NONE")) {            // If there is connection
            limit = connectionStatus ==  "com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_WIFI" ? Constants.LIST_PAGE_SIZE_WIFI : Constants.LIST_PAGE_SIZE_3G;

            displayTitle();

			if(query != null && !query.equals(""))
    		{
	    		String queryEncoded =  CString.encode(query);

	    		// The leading host of the path is replaced with the service_url string resource.
	    		strURL = "http://www.service.example/xml/search_pat".replace("http://www.service.example", getString(R.string.service_url));
	    		// The URL takes the form base/xml/search_pat/{encoded query}/{offset}/{limit}; for
	    		// example, offset 40 with limit 20 ends in "/40/20".
	    		strURL +=  "/" + queryEncoded + "/" + String.valueOf(offset) + "/" + String.valueOf(limit);
    		}
    		else
    		{
                String selLetter = "";
                // If spLetter is null, the letter segment stays empty and the path becomes
                // "//offset/limit".
                if(spLetter != null) selLetter = spLetter.getSelectedItem().toString();

                strURL = "http://www.service.example/xml/pat_get_allByLetter"
                        .replace("http://www.service.example", getString(R.string.service_url));
                strURL += "/" + selLetter + "/" + String.valueOf(offset) + "/" + String.valueOf(limit);
    		}

            // Results arrive later, first in onReadyToParse and then in onPostExecuteDownload,
            // both tagged with this task name.
            executeDownloadUrlTask(strURL, connectionStatus, DOWNLOAD_WEB_PAGE_INFO_GET_PATHOLOGIES, this, (Context)mCallback, TAG_DOWNLOAD_URL_TASK_FRAGMENT);
		}
        else{
            displayEmptyList();
        }
	}

    private void displayEmptyList(){
        setEmptyListText(me, ((Context)mCallback).getString(R.string.no_network_connection), ((Context)mCallback).getString(R.string.connect_device));
        setHeader(me, ((Context)mCallback).getString(R.string.no_network_connection));
        hideLoadingProgress();
    }
	
    private void populateListView()
    {
        CLog.v(DEBUG_TAG, "inicializando adapter");

        // The first page creates the adapter over entries; later pages are appended to the
        // existing adapter.
        if(listAdapter == null) {
            listAdapter = new PathologiesAdapter((Activity) mCallback, R.layout.adapter_pathology, entries);
            setListAdapter(listAdapter);
        }
        else {
            listAdapter.setResource(R.layout.adapter_pathology);
            listAdapter.addEntries(entries);
            // The adapter is attached again if the list view lost it, for example after
            // clearListAdapter or a recreated view; otherwise it only refreshes.
            if(listView.getAdapter() == null) setListAdapter(listAdapter);
            else listAdapter.notifyDataSetChanged();
            // Ends the load-more state only for appended pages.
            setListLoadMoreCompletion();
        }

		// Empties the buffer once the adapter has it, so the next parsed page starts apart from
		// rows already shown.
		clearEntries();
        hideLoadingProgress();
    }

	private void displayTitle(){
		if (query != null && !query.equals("")) setHeader(me, query);
		else setHeader(me, (String)(((Context)mCallback).getText(R.string.pathologies)));
	}
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        CLog.v(DEBUG_TAG, "pathologies fragment destroyed");

        clearEntries();
        // Nulling entries and the adapter after clearing them drops the references when the
        // fragment is destroyed.
        entries = null;

		destroyListAdapter();
        listAdapter = null;
    }

	private void destroyListAdapter(){
		if(listAdapter != null) listAdapter.destroy();
	}

    private void clearListAdapter(){
        if(listAdapter != null) listAdapter.clear();
    }

    private void clearEntries(){
        // A null or empty list is left as it is.
        if(entries != null && entries.size() > 0) entries.clear();
    }

    @Override
    public void onPostExecuteDownload(String result, String task) {

		// The finished task is deregistered before its result is handled.
		removeDownloadUrlTask();

		// A NotConnected result shows a toast and ends the loading progress and the load-more state.
		if(result.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.DownloadWebPage.NotConnected")){
			Alert.displayToast(R.string.no_network_connection, (Context)mCallback);
			hideLoadingProgress();
			listView.onLoadMoreComplete();
		}
		else{
            // Only the pathologies task fills the list; results for other task names are ignored.
            if (task.equals(DOWNLOAD_WEB_PAGE_INFO_GET_PATHOLOGIES)) populateListView();
		}
    }

    @Override
    public void onCancelledDownload(String task) {
        // A cancelled download only ends the load-more state; the loading progress stays as it
        // was.
        listView.onLoadMoreComplete();
    }

    @Override
    public void onReadyToParse(InputStream is, String task) {
		if(task.equals(DOWNLOAD_WEB_PAGE_INFO_GET_PATHOLOGIES)) {
			PathologyXmlParser pathologiesParser = new PathologyXmlParser();
			try {
				// The parsed list replaces entries. On an XML or IO error, whatever entries held
				// is cleared, so populateListView then adds nothing.
				entries = pathologiesParser.parse(is);
			}catch (XmlPullParserException e) {
				clearEntries();
				e.printStackTrace();
			} catch (IOException e) {
				clearEntries();
				e.printStackTrace();
			}
		}
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
        // The pathologies menu is inflated only for a long press on the list view.
        if (v.getId()==listView.getId()) {

            MenuInflater inflater = ((Activity)mCallback).getMenuInflater();
            inflater.inflate(R.menu.pathologies, menu);
        }
	}

	@Override
    public boolean onContextItemSelected(MenuItem item) {
		// info.targetView is the long-pressed row, so its ID is read from that row's label, as for
		// a normal item click.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (item.getItemId() == R.id.menu_products_by_pathology) {
            productsByPathology(info.targetView);
            return true;
        }
        // Any other menu item goes to the base handler.
        return super.onContextItemSelected(item);
    }

    private void productsByPathology(View v){

        String pathologyID = Views.getIdFromHashtableTag(v.findViewById(R.id.lblName), "id");
        if(pathologyID != null) mCallback.onProductsByPathologyMenuSelected(pathologyID);
		else{
			Alert.displayToast(R.string.pathology_not_found, (Context)mCallback);
        }
    }
}
