/*
 * Shows a paged list of laboratories downloaded as XML from the configured service, either as
 * search results for a query or filtered by the letter picked in a spinner, and passes row and
 * context-menu selections to the host activity. getLabs builds the request URL from the query or
 * letter, an offset and a page size that depends on the connection type, then starts a download
 * tagged for this fragment. onReadyToParse parses the stream into entries, and
 * onPostExecuteDownload shows whatever entries the parse left through populateListView, which
 * appends them to the adapter and empties entries again. The query, the clicked position and the
 * adapter's rows are carried across recreation in the saved-state bundle.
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
import com.bribeno.farmacopedialib.adapters.LabsAdapter;
import com.bribeno.farmacopedialib.entries.LabEntry;
import com.bribeno.farmacopedialib.parsers.LabXmlParser;
import com.bribeno.farmacopedialib.utils.Alert;
import com.bribeno.farmacopedialib.utils.CLog;
import com.bribeno.farmacopedialib.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class LabsFragment 
	extends FarmacopediaListingFragment
	implements DownloadWebPage.IDownloadWebPage{	
		
	/**
	 * Set in onAttach from the host activity; the same object is later cast to Context, Activity
	 * and AppCompatActivity, so the host has to be all of these.
	 */
	OnLabsFragmentSelectedListener mCallback;
	
    /**
     * Position of the last clicked row, saved and restored under "listItemIndexKey".
     */
    int mCurCheckPosition = 0;
    View me;
	TextView lblHeaderTitle;
	LinearLayout commonHeader;
	/**
	 * Search text; null or empty means the list is browsed by the spinner letter instead of
	 * searched.
	 */
	String query;
	/**
	 * Set by reload; when true, onActivityCreated skips restoring saved state and always downloads
	 * from the start.
	 */
	boolean reloaded;
	Spinner spLetter;    
	    
	final String SAVED_STATE_KEY_QUERY = "LabsFragmentQueryKey";
	/**
	 * Sent with each download and compared in the callbacks, so only lab results are parsed and
	 * shown.
	 */
	final String DOWNLOAD_WEB_PAGE_INFO_GET_LABS = "get_labs";
	/**
	 * Fragment tag the base class uses to track the running download, letting
	 * checkRunningDownloadUrl reconnect to it after recreation.
	 */
	final String TAG_DOWNLOAD_URL_TASK_FRAGMENT = "download_url_task_fragment_labs_fragment";
	
    /**
     * Holds only the most recently parsed page: filled by onReadyToParse, handed to the adapter in
     * populateListView and then cleared.
     */
    ArrayList<LabEntry> entries = null;
    LabsAdapter listAdapter;
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	    try {
	    	// A host that does not implement the listener fails here at once, with a message
	    	// naming the host.
	    	mCallback = (OnLabsFragmentSelectedListener) activity;
	    } catch (ClassCastException e) {
	        //The hosting activity does not implement callback
	    	throw new ClassCastException(activity.toString() + " must implement OnLabsFragmentSelectedListener");
	    }	
	}
	
	/**
	 * The query is set on the instance, not in fragment arguments, so after recreation it comes
	 * back only through onSaveInstanceState.
	 */
	public static LabsFragment newInstance(final String query) {
		LabsFragment fragment = new LabsFragment();
		fragment.query = query;
		fragment.reloaded = false;
		CLog.v(fragment.DEBUG_TAG, "fragment newInstance");
		
	    return fragment;
	}	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mCallback is already set at this point because onAttach runs before onCreate.
        super.onCreate(savedInstanceState,((AppCompatActivity)mCallback).getSupportFragmentManager());
    }
	    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    CLog.v(DEBUG_TAG, "LabsFragment on create view");
	    me = inflater.inflate(R.layout.fragment_labs, container, false);
	    
	    return me;    
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Reconnects to a download started before recreation, so its results still reach the
		// callbacks of this instance.
		this.checkRunningDownloadUrl(this, this.TAG_DOWNLOAD_URL_TASK_FRAGMENT);
		
		CLog.v(DEBUG_TAG, "LabsFragment on activity created");
		this.getViews();
		this.displayIcon();
		this.setListViewEvents();
        this.setSpinnerEvents();

        this.initAds((Context)this.mCallback, me.findViewById(R.id.AdMobLinearLayout));
        
        /*
         * La idea es limpiar la lista solo cuando se hace una búsqueda (reloaded =true) o cuando no hay estado
         * guardado. (Cuando esta el proceso creado y el fragment se destruye y vuelve a crear sigue teniendo estrado guardado)
         */
        if(!this.reloaded){//into via intent (no query) or savedState or system performed a cpu memory cleaning.
			// With no saved bundle nothing is restored and entries stays null, so the branch below
			// downloads the first page.
			this.restoreInstanceState(savedInstanceState);
    		// A non-null entries means a saved page was restored; it is shown without a new
    		// download.
    		if(this.entries == null){
    			CLog.v(DEBUG_TAG, "saved position - handle intent");
    			this.handleIntent();
    		}else{
    			CLog.v(DEBUG_TAG, "saved position - populate list view");
    			this.populateListView();
    			this.displayTitle();
    		}
        }else{//se invoca desde Listado: ingresar query
        	this.handleIntent();
        }		
	}

	private void restoreInstanceState(final Bundle savedInstanceState) {
		if(savedInstanceState != null){
			this.mCurCheckPosition = savedInstanceState.getInt("listItemIndexKey", 0);
			if(savedInstanceState.containsKey("listEntriesKey"))
				this.entries = savedInstanceState.getParcelableArrayList("listEntriesKey");
			
			// Falls back to null when the key is missing, which puts the fragment into
			// letter-browsing mode.
			this.query = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_QUERY, null);
		}		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Rows are saved only when the adapter has some; an empty list leaves the key out, so
		// restoring later triggers a fresh download.
		if(this.listAdapter != null && this.listAdapter.getCount() > 0)
			outState.putParcelableArrayList("listEntriesKey", new ArrayList<LabEntry>(this.listAdapter.getEntries()));

		outState.putInt("listItemIndexKey", this.mCurCheckPosition);
		outState.putString(SAVED_STATE_KEY_QUERY, this.query);
	}
	
	private void getViews(){
		this.loadingProgress = me.findViewById(R.id.lytLoading);
		this.frameLayout = me.findViewById(R.id.flList);
		this.listView = me.findViewById(R.id.lvLabs);    	
		this.listView.setEmptyView(me.findViewById(R.id.empty_view));
    	this.spLetter = me.findViewById(R.id.spLetter);
        this.commonHeader = me.findViewById(R.id.commonHeader);  
        this.lblHeaderTitle = me.findViewById(R.id.lblHeaderTitle); 		
	}

	private void displayIcon(){
        if (this.lblHeaderTitle != null) 
        	this.lblHeaderTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lab, 0, 0, 0); 
	}    
	
	private void setListViewEvents(){
    	this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){						
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

		        // The lab id comes from a hashtable tag under "id" on the row's name label; a row
		        // without it shows a toast instead.
		        String selectedId = Views.getIdFromHashtableTag(view.findViewById(R.id.lblName), "id");
		        if(selectedId != null){
		        	mCallback.onLabSelected(selectedId);	
		        } else
		        	Alert.displayToast(R.string.lab_not_found, (Context)mCallback);			
		        
		        // Recorded even when no id was found.
		        mCurCheckPosition = position;
			}
		});	
    	
    	this.listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// The next page starts at the number of rows already shown; with 20 rows loaded
				// the request asks for offset 20.
				getLabs(listAdapter.getCount());
			}
		});    
    	
        this.registerForContextMenu(this.listView);		
	}
    
    private void setSpinnerEvents(){
        //spinner
        this.spLetter.setTag(0);
        if(this.spLetter != null)      
        	this.spLetter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                 public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                	CLog.v(DEBUG_TAG, "spLetter pos: " + position);
             		CLog.v(DEBUG_TAG, "spLetter value: " + spLetter.getSelectedItem().toString());
                	// Reloads only when the chosen letter really changed, keeping the current
                	// query.
                	if(Integer.parseInt(spLetter.getTag().toString()) != position)
                		reload(query);
             		spLetter.setTag(position);
                 }
                 public void onNothingSelected(AdapterView<?> parent) {
                                 
                 }
                });
	}    
    
	/**
	 * Starts a fresh listing: empties the adapter, hides the letter spinner while searching and
	 * requests the first page at offset 0.
	 */
	public void handleIntent(){
		CLog.v(DEBUG_TAG, "SongsFragment handle intent");
		this.showLoadingProgress();
		this.clearListAdapter();
		if(this.query != null && !this.query.equals(""))
			this.hideLetterSelector(true);
		
        this.getLabs(0);	
	}
	
	/**
	 * Replaces the query and restarts the listing; when the fragment is not attached only the
	 * state changes, and reloaded makes onActivityCreated download later.
	 */
	public void reload(final String query){
		this.showLoadingProgress();
		this.clearEntries();
		CLog.v(DEBUG_TAG, "LabsFragment reload");
		this.reloaded = true;
		this.query = query;
		if(this.isAdded()){
			this.clearListAdapter();
			if(this.query != null && !this.query.equals(""))
				this.hideLetterSelector(true);
			
			this.getLabs(0);
			
		}
	}
	
	private void hideLetterSelector(boolean hide){
		if(this.spLetter != null)
			this.spLetter.setVisibility(hide ? View.GONE: View.VISIBLE);
	}

	/**
	 * The connection status decides whether to download at all and how big a page to ask for; with
	 * no network the empty-list message is shown instead.
	 */
	private void getLabs(final int offset){
    	String networkStatus = NetworkManager.getConnectionStatus((Context)mCallback);
    	
    	if(!networkStatus.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_NONE")){
    		
    		String url;
    		int limit = Constants.LIST_PAGE_SIZE_3G;		
    		
    		if(networkStatus == "com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_WIFI")
    			limit = Constants.LIST_PAGE_SIZE_WIFI;
    		
    		this.displayTitle();
    		
    		// Searching takes priority over the letter: a non-empty query builds a search URL of
    		// the form base/search path/encoded query/offset/limit.
    		if(this.query != null && !this.query.equals("")){
    			String sQuery = CString.encode(this.query);
    			// The hard-coded host is replaced by the service_url string resource, so the
    			// server is set in resources.
    			url = "http://www.drugservice.example/xml/search_lab".replace("http://www.drugservice.example", getString(R.string.service_url)) + 
            			"/" + sQuery + "/" + String.valueOf(offset) + "/" + String.valueOf(limit); 
    		}else{
    			String letter = "";
    			if(this.spLetter != null)
    				letter = spLetter.getSelectedItem().toString(); 
    			url = "http://www.drugservice.example/xml/lab_get_allByLetter".replace("http://www.drugservice.example", getString(R.string.service_url)) + 
            			"/" + letter + "/" + String.valueOf(offset) + "/" + String.valueOf(limit);    		
            }
    		
       		this.executeDownloadUrlTask(url, networkStatus, this.DOWNLOAD_WEB_PAGE_INFO_GET_LABS,
       									this, (Context)this.mCallback, this.TAG_DOWNLOAD_URL_TASK_FRAGMENT);
    	}else{
    		this.displayEmptyList();
    	}
	}

	private void displayEmptyList(){
        // Offline state: the empty view and header both tell the user to connect, and the progress
        // indicator is hidden.
        this.setEmptyListText(me,
        		((Context)this.mCallback).getString(R.string.no_network_connection), 
        		((Context)this.mCallback).getString(R.string.connect_device));
        this.setHeader(me, ((Context)this.mCallback).getString(R.string.no_network_connection));
        this.hideLoadingProgress();
	}
	
	private void populateListView(){
		CLog.v(DEBUG_TAG, "inicializando adapter");
        // The first page creates the adapter; later pages are appended to the existing one.
        if(this.listAdapter == null){    
    		// On first creation the adapter copies the entries list. Later pages are
    		// appended with addEntries, and the load-more footer is marked complete.
    		this.listAdapter = new LabsAdapter((Activity)this.mCallback, R.layout.adapter_lab, this.entries);
    		this.setListAdapter(this.listAdapter);
        }else{
        	this.listAdapter.setResource(R.layout.adapter_lab);
        	this.listAdapter.addEntries(this.entries);
        	// Reattaches the adapter when the list has lost it, otherwise just refreshes the rows.
        	if(this.listView.getAdapter()==null)
        		this.setListAdapter(this.listAdapter);
        	else
        		this.listAdapter.notifyDataSetChanged();
        	
    		this.setListLoadMoreCompletion();
        }        		
        
        // Emptied after being handed to the adapter, so the next page starts from an empty list
        // and saved state is taken from the adapter instead.
        this.clearEntries();
        
        this.hideLoadingProgress();
	}

	private void displayTitle(){
		if(this.query != null && !this.query.equals(""))
			this.setHeader(me, this.query);
		else
			this.setHeader(me, (String) ((Context)this.mCallback).getText(R.string.labs));			
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        CLog.v(DEBUG_TAG, "labs fragment destroyed");
        // Releases the parsed page and the adapter; destroyListAdapter runs before the field is
        // nulled so the adapter can clean up.
        this.clearEntries();
        this.entries = null;
        this.destroyListAdapter();
        this.listAdapter = null;
    }
    
	private void destroyListAdapter(){
		if(this.listAdapter != null)
			this.listAdapter.destroy();
	}
	
	private void clearListAdapter(){
		if(this.listAdapter != null)
			this.listAdapter.clear();
	}	
		
    private void clearEntries(){
    	if(this.entries != null && this.entries.size() > 0)
    		this.entries.clear();
    }	
    
    /**
     * Interface a ser implementada por la activity para realizar
     * los llamados cuando se selecciona un laboratorio del listado
     */
	public interface OnLabsFragmentSelectedListener {
		/**
		 * Este ee evento se produce cuando se selecciona un laboratorio
		 */
		public void onLabSelected(String id);
		
		/**
		 * Called from the context menu with the id of the long-pressed lab.
		 */
		public void onProductsByLabMenuSelected(String labId);
	}
	
	@Override
	public void onCancelledDownload(String downloadUrlTaskTag) {
		// Only the load-more footer is reset here; the loading progress is left as it is.
		this.listView.onLoadMoreComplete();
	}	
	
	@Override
	public void onPostExecuteDownload(String result, String downloadUrlTaskTag) {
		// The finished task is dropped first so checkRunningDownloadUrl no longer finds it.
		this.removeDownloadUrlTask();
		
    	// A not-connected result shows a toast and ends the loading progress and the load-more
    	// state.
    	if(result.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.DownloadWebPage.NotConnected")){
    		Alert.displayToast(R.string.no_network_connection, (Context)mCallback);
    		this.hideLoadingProgress();
    		this.listView.onLoadMoreComplete();
    	}else{//processing labs result
    		// Results with any other tag are ignored.
    		if(downloadUrlTaskTag.equals(this.DOWNLOAD_WEB_PAGE_INFO_GET_LABS))
    			this.populateListView();
    	}		
	}

	@Override
	public void onReadyToParse(InputStream is, String downloadUrlTaskTag) {
		if(downloadUrlTaskTag.equals(this.DOWNLOAD_WEB_PAGE_INFO_GET_LABS)){
	        LabXmlParser laboratoriosParser = new LabXmlParser();
	        try {
				this.entries = laboratoriosParser.parse(is);
			} catch (XmlPullParserException e) {
				// On a parse failure entries keeps its previous list and is emptied, so
				// populateListView adds no rows for this page.
				this.clearEntries();
				e.printStackTrace();
			} catch (IOException e) {
				this.clearEntries();
				e.printStackTrace();
			}
    	}		
	}

	@Override 
	public void onCreateContextMenu(ContextMenu menu, View v,
	    ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    // Only the lab list gets the labs context menu.
	    if (v.getId() == this.listView.getId()) {
	        MenuInflater inflater = ((Activity)this.mCallback).getMenuInflater();
	        inflater.inflate(R.menu.labs, menu);
	    }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    if (item.getItemId() == R.id.menu_products_by_lab) {
	        // info.targetView is the long-pressed row, from which the lab id is read.
	        this.productsByLab(info.targetView);
	        return true;
	    }
	    return super.onContextItemSelected(item);
	}

	private void productsByLab(final View targetView){
        // Uses the same "id" tag lookup as a row click; a missing id shows a toast.
        String laboratoryId = Views.getIdFromHashtableTag(targetView.findViewById(R.id.lblName), "id");
    	if(laboratoryId != null)
    		this.mCallback.onProductsByLabMenuSelected(laboratoryId);
    	else
            Alert.displayToast(R.string.lab_not_found, (Context)mCallback);
	}	
}
