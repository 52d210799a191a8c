/*
 * Shows a paged list of products fetched as XML from a web service. The list is filtered by a
 * free-text query, a lab, drug, pathology or therapeutic classification id, or, with no filter, by
 * the letter chosen in a spinner. With an id filter, a first request fetches that entity to draw
 * the header, and the product request starts only if that request returns at least one entry.
 * Every request goes through executeDownloadUrlTask with a key string: onReadyToParse parses the
 * stream into the list field for that key, and onPostExecuteDownload then picks the next step by
 * the same key. Parsed products wait in entries until populateListView hands them to the adapter,
 * which holds the rows across load-more pages. Row taps report the product id to the host activity
 * through OnProductsFragmentSelectedListener.
 */
package com.bribeno.farmacopedialib.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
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
import com.bribeno.farmacopedialib.adapters.ProductsAdapter;
import com.bribeno.farmacopedialib.entries.DrugEntry;
import com.bribeno.farmacopedialib.entries.LabEntry;
import com.bribeno.farmacopedialib.entries.PathologyEntry;
import com.bribeno.farmacopedialib.entries.ProductEntry;
import com.bribeno.farmacopedialib.entries.TherapeuticClassificationEntry;
import com.bribeno.farmacopedialib.parsers.DrugXmlParser;
import com.bribeno.farmacopedialib.parsers.LabXmlParser;
import com.bribeno.farmacopedialib.parsers.PathologyXmlParser;
import com.bribeno.farmacopedialib.parsers.ProductXmlParser;
import com.bribeno.farmacopedialib.parsers.TherapeuticClassificationXmlParser;
import com.bribeno.farmacopedialib.utils.Alert;
import com.bribeno.farmacopedialib.utils.CLog;
import com.bribeno.farmacopedialib.utils.Constants;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class ProductsFragment extends FarmacopediaListingFragment implements DownloadWebPage.IDownloadWebPage {
	
	/**
	 * Root view inflated in onCreateView; getViews, setHeader and setEmptyListText all look their
	 * widgets up from it.
	 */
	View me;
	LayoutInflater inflater;
	/**
	 * Its tag holds the last selected position as an Integer, so the listener can tell a real
	 * change from a repeat of the same position.
	 */
	Spinner spLetter;
    LinearLayout commonHeader;
    LinearLayout labHeader;
    ImageView imgLabHeaderImage;
    TextView lblLabHeaderName;
    TextView lblLabHeaderAddress;
    TextView lblLabHeaderEmail;
    TextView lblHeaderTitle;
	
	/**
	 * Index of the last tapped row; written by the click listener and carried through the
	 * saved-state Bundle under "listItemIndexKey".
	 */
	int mCurCheckPosition = 0;

	ProductsAdapter listAdapter;
	
	/**
	 * The query takes precedence over every id in getProducts and displayTitle. Among the ids, the
	 * order is lab, drug, pathology, then therapeutic classification. An empty string is treated
	 * the same as null everywhere.
	 */
	String query;
	String idLab;
	String idDrug;
	String idPathology;
	String idTherapeuticClassification;
	
	/**
	 * Set true by reload and false by newInstance. When true, onActivityCreated ignores the saved
	 * Bundle and fetches again with the fields reload stored.
	 */
	boolean reloaded;
	
	/**
	 * Bundle keys for the filter ids and the parsed header lists; restoreInstanceState and
	 * onSaveInstanceState must use the same keys.
	 */
	final String SAVED_STATE_KEY_QUERY = "ProductsFragmentQueryKey";
	final String SAVED_STATE_KEY_LAB_ID = "ProductsFragmentLabIdKey";
	final String SAVED_STATE_KEY_DRUG_ID = "ProductsFragmentDrugIdKey";
	final String SAVED_STATE_KEY_PATHOLOGY_ID = "ProductsFragmentPathologyIdKey";
	final String SAVED_STATE_KEY_THERAPEUTIC_CLASSIFICATION_ID = "ProductsFragmentTherapeuticClassificationIdKey";
	final String SAVED_STATE_KEY_TITLE_ENTRY_LAB = "ProductsFragmentTitleEntryLabKey";
	final String SAVED_STATE_KEY_TITLE_ENTRY_DRUG = "ProductsFragmentTitleEntryDrugKey";
	final String SAVED_STATE_KEY_TITLE_ENTRY_PATHOLOGY = "ProductsFragmentTitleEntryPathologyKey";
	final String SAVED_STATE_KEY_TITLE_ENTRY_THERAPEUTIC_CLASSIFICATION = "ProductsFragmentTitleEntryTherapeuticClassificationKey";
	
	/**
	 * Download keys: each request carries one, and the same string comes back to onReadyToParse
	 * and onPostExecuteDownload to choose the parser and the follow-up step.
	 */
	final String DOWNLOAD_WEB_PAGE_INFO_GET_PRODUCTS = "get_products";
	final String DOWNLOAD_WEB_PAGE_INFO_GET_LAB = "get_lab";
	final String DOWNLOAD_WEB_PAGE_INFO_GET_DRUG = "get_drug";
	final String DOWNLOAD_WEB_PAGE_INFO_GET_PATHOLOGY = "get_pathology";
	final String DOWNLOAD_WEB_PAGE_INFO_GET_THERAPEUTIC_CLASSIFICATION = "get_therapeutic_classification";
	
	/**
	 * The same tag is given to checkRunningDownloadUrl and to every executeDownloadUrlTask call,
	 * so both refer to this fragment's task.
	 */
	final String TAG_DOWNLOAD_URL_TASK_FRAGMENT = "download_url_task_fragment_products_fragment";
	
	/**
	 * Latest parsed page of products. It is null until the first parse or a restore, and it is
	 * cleared once populateListView has passed it to the adapter.
	 */
	ArrayList<ProductEntry> entries  = null;
	/**
	 * Header lists for the four id filters. Only element 0 is read. A non-empty list means the
	 * entity was found, and only then are products requested.
	 */
	ArrayList<LabEntry>	lab_entries  = null;
	ArrayList<DrugEntry> drug_entries  = null;
	ArrayList<PathologyEntry> pathology_entries = null;
	ArrayList<TherapeuticClassificationEntry> therapeutic_classification_entries = null;

	
	// Container Activity must implement this interface
    public interface OnProductsFragmentSelectedListener {
        public void onProductSelected(String product_id);
    }

    /**
     * The attached host. It is also cast to Context, Activity and AppCompatActivity throughout, so
     * the host must be an AppCompatActivity as well as a listener.
     */
    OnProductsFragmentSelectedListener mCallback;
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // Failing the cast at attach time gives a clear message instead of a later
            // ClassCastException deep in a click or download callback.
            mCallback = (OnProductsFragmentSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnProductsFragmentSelectedListener");
        }
    }
    
    /**
     * Android needs a public no-argument constructor to recreate the fragment. A recreated
     * instance has null filters until restoreInstanceState reads them back from the Bundle.
     */
    public ProductsFragment(){
    	
    }
	
	/**
	 * The filters are assigned straight to fields, not passed through setArguments, so they
	 * survive recreation only through onSaveInstanceState. Pass null or "" for every filter that
	 * is not used.
	 */
	public static ProductsFragment newInstance(String query, String lab_id, String drug_id, String pathology_id, String therapeutic_classification_id) {
		
		// new instance of fragment
		ProductsFragment fragment = new ProductsFragment();

		// set parameters
		fragment.query = query;
		fragment.idLab = lab_id;
		fragment.idDrug = drug_id;
		fragment.idPathology = pathology_id;
		fragment.idTherapeuticClassification = therapeutic_classification_id;
		fragment.reloaded = false;
		
		CLog.v(fragment.DEBUG_TAG, "fragment newInstance");

		// return the instance
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// mCallback is set in onAttach, which runs before onCreate, so this cast is valid. The
		// host's support FragmentManager is handed to the base class.
		super.onCreate(savedInstanceState, ((AppCompatActivity) mCallback).getSupportFragmentManager());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		CLog.v(DEBUG_TAG, "ProductsFragment on create view");

		me = inflater.inflate(R.layout.fragment_products, container, false);
		
		// The inflater is kept in a field beside the inflated root view.
		this.inflater = inflater;

		return me;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		// This runs first, before views and listeners are set up, with this fragment as the
		// download receiver and the tag shared with executeDownloadUrlTask.
		checkRunningDownloadUrl(this, TAG_DOWNLOAD_URL_TASK_FRAGMENT);

		CLog.v(DEBUG_TAG, "ProductsFragment on activity created");
		
		getViews();
		displayIcon();
		setListViewEvents();
		setSpinnerEvents();

		initAds((Context)mCallback, me.findViewById(R.id.AdMobLinearLayout));
		
		// On a fresh start the Bundle is null, entries stays null, and handleIntent fetches. After
		// a configuration change with, say, 20 rows loaded, entries comes back holding those 20
		// rows, so the list and the header are rebuilt without a network request.
		if(!reloaded){
			
			restoreInstanceState(savedInstanceState);
			
			if(entries == null){
				CLog.v(DEBUG_TAG, "saved position - handle intent");
				handleIntent();	
			}
			else{
				CLog.v(DEBUG_TAG, "saved position - populate list view");
				populateListView();
				displayTitle();
			}
		}
		else
			handleIntent();
	}
	
	/**
	 * Does nothing when the Bundle is null. Otherwise it overwrites the filters, the row position
	 * and any saved lists with the stored values. A missing filter key yields null.
	 */
	private void restoreInstanceState(Bundle savedInstanceState){
		
		if(savedInstanceState != null){
			mCurCheckPosition = savedInstanceState.getInt("listItemIndexKey", 0);
			
			if(savedInstanceState.containsKey("listEntriesKey"))
				entries = savedInstanceState.getParcelableArrayList("listEntriesKey");
			
			if(savedInstanceState.containsKey(SAVED_STATE_KEY_TITLE_ENTRY_LAB))
				lab_entries = savedInstanceState.getParcelableArrayList(SAVED_STATE_KEY_TITLE_ENTRY_LAB);
			
			if(savedInstanceState.containsKey(SAVED_STATE_KEY_TITLE_ENTRY_DRUG))
				drug_entries = savedInstanceState.getParcelableArrayList(SAVED_STATE_KEY_TITLE_ENTRY_DRUG);
			
			if(savedInstanceState.containsKey(SAVED_STATE_KEY_TITLE_ENTRY_PATHOLOGY))
				pathology_entries = savedInstanceState.getParcelableArrayList(SAVED_STATE_KEY_TITLE_ENTRY_PATHOLOGY);
			
			if(savedInstanceState.containsKey(SAVED_STATE_KEY_TITLE_ENTRY_THERAPEUTIC_CLASSIFICATION))
				therapeutic_classification_entries = savedInstanceState.getParcelableArrayList(SAVED_STATE_KEY_TITLE_ENTRY_THERAPEUTIC_CLASSIFICATION);
				
			// These saved values replace whatever newInstance set, which is what a recreated
			// instance with null fields needs.
			query = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_QUERY, null);
			idLab =  Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_LAB_ID, null);
			idDrug = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_DRUG_ID, null);
			idPathology = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_PATHOLOGY_ID, null);
			idTherapeuticClassification = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_THERAPEUTIC_CLASSIFICATION_ID, null);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
		super.onSaveInstanceState(savedInstanceState);
		
		// The rows are read from the adapter, not from entries, because entries is emptied after
		// every populate. A copy is wrapped in an ArrayList because putParcelableArrayList
		// requires one. Empty lists are skipped, so a restore leaves those fields null.
		if(listAdapter != null && listAdapter.getCount() > 0)
			savedInstanceState.putParcelableArrayList("listEntriesKey", new ArrayList<ProductEntry>(listAdapter.getEntries()));
		
		if(lab_entries != null && lab_entries.size()>0)
			savedInstanceState.putParcelableArrayList(SAVED_STATE_KEY_TITLE_ENTRY_LAB, new ArrayList<LabEntry>(lab_entries));
		
		if(drug_entries != null && drug_entries.size()>0)
			savedInstanceState.putParcelableArrayList(SAVED_STATE_KEY_TITLE_ENTRY_DRUG, new ArrayList<DrugEntry>(drug_entries));
		
		if(pathology_entries != null && pathology_entries.size()>0)
			savedInstanceState.putParcelableArrayList(SAVED_STATE_KEY_TITLE_ENTRY_PATHOLOGY, new ArrayList<PathologyEntry>(pathology_entries));
		
		if(therapeutic_classification_entries != null && therapeutic_classification_entries.size()>0)
			savedInstanceState.putParcelableArrayList(SAVED_STATE_KEY_TITLE_ENTRY_THERAPEUTIC_CLASSIFICATION, new ArrayList<TherapeuticClassificationEntry>(therapeutic_classification_entries));
		
		// The position and the filters are always written, including null values, so a restore can
		// tell which filter was active.
		savedInstanceState.putInt("listItemIndexKey", mCurCheckPosition);
		
		savedInstanceState.putString(SAVED_STATE_KEY_QUERY, query);
		savedInstanceState.putString(SAVED_STATE_KEY_LAB_ID, idLab);
		savedInstanceState.putString(SAVED_STATE_KEY_DRUG_ID, idDrug);
		savedInstanceState.putString(SAVED_STATE_KEY_PATHOLOGY_ID, idPathology);
		savedInstanceState.putString(SAVED_STATE_KEY_THERAPEUTIC_CLASSIFICATION_ID, idTherapeuticClassification);
	}
	
	/**
	 * loadingProgress, frameLayout and listView are inherited fields; they must be set here before
	 * the list and spinner listeners are attached.
	 */
	private void getViews(){

		loadingProgress = me.findViewById(R.id.lytLoading); 
		frameLayout = me.findViewById(R.id.flList);	
		listView = me.findViewById(R.id.lvProducts);
		// The ListView shows this view whenever its adapter is empty, which is where
		// displayEmptyList puts its text.
		listView.setEmptyView(me.findViewById(R.id.empty_view));
		spLetter = me.findViewById(R.id.spLetter);
		commonHeader = me.findViewById(R.id.commonHeader);
		labHeader = me.findViewById(R.id.labHeader);
		imgLabHeaderImage = me.findViewById(R.id.imgLabHeaderImage);
		lblLabHeaderName = me.findViewById(R.id.lblLabHeaderName);
		lblLabHeaderAddress = me.findViewById(R.id.lblLabHeaderAddress);
        lblLabHeaderEmail = me.findViewById(R.id.lblLabHeaderEmail);
        lblHeaderTitle = me.findViewById(R.id.lblHeaderTitle);
	}
	
	private void displayIcon(){

		// The header drawable is set only when the layout contains the title label.
		if(lblHeaderTitle !=  null)
			lblHeaderTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_product, 0, 0, 0);
	}

	private void setListViewEvents(){
		
		// The product id is read from a tag stored on the row's name label. When no id is found, a
		// toast is shown instead of notifying the host. The position is recorded in both cases.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				TextView lblName = view.findViewById(R.id.lblName);
				
				// get product id from tag
				String product_id = Views.getIdFromHashtableTag(lblName, "id");
				
				if(product_id != null)
					mCallback.onProductSelected(product_id);
				else
					Alert.displayToast(R.string.product_not_found, (Context) mCallback);

				mCurCheckPosition = position;
			}			
		});
		
		// The offset is the number of rows already shown. With 25 rows in the adapter,
		// getProducts(25) asks for the next page starting at row 25, keeping the current filter.
		listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
		    public void onLoadMore() {
		       
		    	getProducts(listAdapter.getCount());
		    }
		});
		
		// The list is registered so long-presses on its rows can open a context menu.
		registerForContextMenu(listView);
	}
	
	/**
	 * Accessors let the host read which filter is active; each returns null or "" when that filter
	 * is not used.
	 */
	public String getLabId(){
		
		return idLab;
	}
	
	public String getDrugId(){
		
		return idDrug;
	}
	
	public String getPathologyId(){
		
		return idPathology;
	}
	
	public String getTherapeuticClassificationId(){
		
		return idTherapeuticClassification;
	}
	
	private void setSpinnerEvents(){
		
		// Seeding the tag with 0 means a selection callback for position 0 sees no change and
		// triggers no request. Example: the user picks position 3, 0 ≠ 3, so reload runs with the
		// same filters and the tag becomes 3.
		spLetter.setTag(0);
		
		if (spLetter != null) {
		
			spLetter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> parent,
						final View view, final int position, final long id) {
					
					CLog.v(DEBUG_TAG, "spLetter pos: " + position);
					CLog.v(DEBUG_TAG, "spLetter value: " + spLetter.getSelectedItem().toString());
					
					// The filters are passed unchanged; getProducts reads the new letter straight
					// from the spinner's selection.
					if(Integer.parseInt(spLetter.getTag().toString()) != position)
						reload(query, idLab, idDrug, idPathology, idTherapeuticClassification);

					spLetter.setTag(position);
				}
				
				@Override
				public void onNothingSelected(final AdapterView<?> parent) {
				}
			});
		}
	}
	
	/**
	 * Clears the current rows, then chooses the first request. With any id set, it fetches that
	 * entity first, and displayLab and its siblings request products afterwards. With no id, it
	 * shows the letter spinner only when the query is also empty, then requests the first page.
	 */
	public void handleIntent(){
		
		CLog.v(DEBUG_TAG, "SongsFragment handle intent");
		
		showLoadingProgress();
		
		clearListAdapter();
		
		hideLetterSelector(true);
		
		// Only the first non-empty id is used, in the order lab, drug, pathology, therapeutic
		// classification.
		if( (idLab != null && !idLab.equals("")) || (idDrug != null && !idDrug.equals("")) || (idPathology != null && !idPathology.equals("")) || (idTherapeuticClassification != null && !idTherapeuticClassification.equals("")))
		{
			if(idLab != null && !idLab.equals(""))
				getLab();
			else if(idDrug != null && !idDrug.equals(""))
				getDrug();
			else if(idPathology != null && !idPathology.equals(""))
				getPathology();
			else if(idTherapeuticClassification != null && !idTherapeuticClassification.equals(""))
				getTherapeuticClassification();
		}
		else
		{		
			// show letter selector if no query
			if((query == null) || (query != null && query.equals(""))){
				
				hideLetterSelector(false);
			}
		
			getProducts(0);
		}
	}
	
	/**
	 * Unlike handleIntent, this also empties every parsed list, stores the new filters, and drops
	 * the adapter, so the next populateListView builds a fresh one with the lab flag recomputed.
	 * When the fragment is not added, only the fields change. reloaded then makes
	 * onActivityCreated call handleIntent later.
	 */
	public void reload(String query, String lab_id, String drug_id, String pathology_id, String therapeutic_classification_id)  {

		showLoadingProgress();
		
		clearEntries();
		clearLabEntries();
		clearDrugEntries();
		clearPathologyEntries();
		clearTherapeuticClassificationEntries();
		
		CLog.v(DEBUG_TAG, "ProductsFragment reload");

		reloaded = true;
    	// replace parameters
		this.query = query;
		this.idLab = lab_id;
		this.idDrug = drug_id;
		this.idPathology = pathology_id;
		this.idTherapeuticClassification = therapeutic_classification_id;

		if (isAdded()){
			
			clearListAdapter();
			// The adapter and the header are rebuilt for the new filter (lab listings hide lab columns).
			listAdapter = null;
			// A lab listing may have hidden the common header through configureLabInfo; restoring
			// both here gives the non-lab layout, and displayLabTitle switches it again if needed.
			if(labHeader != null) labHeader.setVisibility(View.GONE);
			if(commonHeader != null) commonHeader.setVisibility(View.VISIBLE);
			
			hideLetterSelector(true);
			
			// The parameters hold the same values as the fields just assigned, so this follows the
			// same precedence as handleIntent.
			if( (lab_id != null && !lab_id.equals("")) || (drug_id != null && !drug_id.equals("")) || (pathology_id != null && !pathology_id.equals("")) || (therapeutic_classification_id != null && !therapeutic_classification_id.equals("")))
			{
				if(lab_id != null && !lab_id.equals(""))
					getLab();	
				else if(drug_id != null && !drug_id.equals(""))
					getDrug();
				else if(pathology_id != null && !pathology_id.equals(""))
					getPathology();
				else if(therapeutic_classification_id != null && !therapeutic_classification_id.equals(""))
					getTherapeuticClassification();
			}
			else
			{
				// show letter selector if no query
				if((this.query == null) || (this.query != null && this.query.equals(""))){
					
					hideLetterSelector(false);
				}
				
				
				
				getProducts(0);
			}
		}
	}
	
	/**
	 * Sends no request when the connection status equals the no-network constant; that comparison
	 * is exact. The placeholder host is swapped for R.string.service_url and the id is appended as
	 * the last segment, so id 12 gives …/xml/lab_get_oneById/12.
	 */
	public void getLab(){
		
		CLog.v(DEBUG_TAG, "products fragment: getLab");	   

		String connection_status = NetworkManager.getConnectionStatus((Context)mCallback);
	    
	    if(!connection_status.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_NONE"))
	    {
	    	String url = "http://www.drugindex.example/xml/lab_get_oneById".replace("http://www.drugindex.example", getString(R.string.service_url));
		   	url = url + "/" + idLab;
		   	
		   	// The result comes back through onReadyToParse into lab_entries, then through
		   	// onPostExecuteDownload to displayLab.
		   	executeDownloadUrlTask(url, connection_status, DOWNLOAD_WEB_PAGE_INFO_GET_LAB, this, (Context) mCallback, TAG_DOWNLOAD_URL_TASK_FRAGMENT);

	    }
	    else
	    	displayEmptyList();	
	}
	
	/**
	 * Same pattern as getLab with the drug id; the response is parsed into drug_entries and
	 * handled by displayDrug.
	 */
	public void getDrug(){

		CLog.v(DEBUG_TAG, "products fragment: getDrug");	 
		
		String connection_status = NetworkManager.getConnectionStatus((Context)mCallback);
	    
	    if(!connection_status.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_NONE"))
	    {
	    	String url = "http://www.drugindex.example/xml/act_get_oneById".replace("http://www.drugindex.example", getString(R.string.service_url));
		   	url = url + "/" + idDrug;
		   	
		   	executeDownloadUrlTask(url, connection_status, DOWNLOAD_WEB_PAGE_INFO_GET_DRUG, this, (Context) mCallback, TAG_DOWNLOAD_URL_TASK_FRAGMENT);
	    }
	    else
	    	displayEmptyList();

	}
	
	/**
	 * Same pattern with the pathology id; the response feeds pathology_entries and
	 * displayPathology.
	 */
	public void getPathology(){

		CLog.v(DEBUG_TAG, "products fragment: getPathology");
		
		String connection_status = NetworkManager.getConnectionStatus((Context)mCallback);
	    
	    if(!connection_status.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_NONE"))
	    {
	    	String url = "http://www.drugindex.example/xml/pat_get_oneById".replace("http://www.drugindex.example", getString(R.string.service_url));
		   	url = url + "/" + idPathology;
		   	
		   	executeDownloadUrlTask(url, connection_status, DOWNLOAD_WEB_PAGE_INFO_GET_PATHOLOGY, this, (Context) mCallback, TAG_DOWNLOAD_URL_TASK_FRAGMENT);
	    }
	    else
	    	displayEmptyList();	
	}
	
	/**
	 * Same pattern with the therapeutic classification id; the response feeds
	 * therapeutic_classification_entries and displayTherapeuticClassification.
	 */
	public void getTherapeuticClassification(){

		CLog.v(DEBUG_TAG, "products fragment: getTherapeuticClassification");
		
		String connection_status = NetworkManager.getConnectionStatus((Context)mCallback);
	    
	    if(!connection_status.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_NONE"))
	    {
	    	String url = "http://www.drugindex.example/xml/ter_get_oneById".replace("http://www.drugindex.example", getString(R.string.service_url));
		   	url = url + "/" + idTherapeuticClassification;
		   	
		   	executeDownloadUrlTask(url, connection_status, DOWNLOAD_WEB_PAGE_INFO_GET_THERAPEUTIC_CLASSIFICATION, this, (Context) mCallback, TAG_DOWNLOAD_URL_TASK_FRAGMENT);
	    }
	    else
	    	displayEmptyList();	
	}
	
	/**
	 * Swaps the common title header for the lab header with name, address, email and image.
	 */
	private void configureLabInfo(){

		if(commonHeader != null) commonHeader.setVisibility(View.GONE);
		
		if(labHeader != null) labHeader.setVisibility(View.VISIBLE);
	}
	
	private void hideLetterSelector(boolean hide){

		if (spLetter !=  null) spLetter.setVisibility(hide ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Builds …/<endpoint>/<filter>/<offset>/<page size> and starts the download. Example: on Wi-Fi
	 * with no filter, offset 0 and letter A selected gives
	 * …/xml/med_get_allByLetter/A/0/LIST_PAGE_SIZE_WIFI. Otherwise the page size is
	 * LIST_PAGE_SIZE_3G.
	 */
	private void getProducts(int offset){
	
		String connection_status = NetworkManager.getConnectionStatus((Context)mCallback);
	    
	    if(!connection_status.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_NONE"))
	    {
	    	// init download task
	    	int max_results = Constants.LIST_PAGE_SIZE_3G;
	    	
	    	if(connection_status == "com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_WIFI")
	    		max_results = Constants.LIST_PAGE_SIZE_WIFI;
	    	
	    	String url;
	    	
	    	// Only the query and letter branches draw the title here; in the id branches, the
	    	// header was already drawn when the entity arrived.
	    	if(query != null && !query.equals("")){
				
				displayTitle();
				
				// Only the query is encoded with CString.encode; the ids and the letter are
				// appended as they are.
				String encodedQuery = CString.encode(query);

		    	url = "http://www.drugindex.example/xml/search_med".replace("http://www.drugindex.example", getString(R.string.service_url));
		    	url = url + "/" + encodedQuery
	   				   + "/" + String.valueOf(offset)
						   + "/" + String.valueOf(max_results);
		    }
		    else if(idLab != null && !idLab.equals(""))
		    {
		    	url = "http://www.drugindex.example/xml/med_get_allByLabId".replace("http://www.drugindex.example", getString(R.string.service_url));
		    	url = url + "/" + idLab
   				   + "/" + String.valueOf(offset)
					   + "/" + String.valueOf(max_results);
		    }
		    else if(idDrug != null && !idDrug.equals(""))
	    	{
		    	url = "http://www.drugindex.example/xml/med_get_allByActId".replace("http://www.drugindex.example", getString(R.string.service_url));
		    	url = url + "/" + idDrug
					   + "/" + String.valueOf(offset)
						   + "/" + String.valueOf(max_results);
	    	}
		    else if(idPathology != null && !idPathology.equals(""))
	    	{
		    	url = "http://www.drugindex.example/xml/med_get_allByPatId".replace("http://www.drugindex.example", getString(R.string.service_url));
		    	url = url + "/" + idPathology
					   + "/" + String.valueOf(offset)
						   + "/" + String.valueOf(max_results);
	    	}
		    else if(idTherapeuticClassification != null && !idTherapeuticClassification.equals(""))
	    	{
		    	url = "http://www.drugindex.example/xml/med_get_allByTerId".replace("http://www.drugindex.example", getString(R.string.service_url));		    	
		    	url = url + "/" + idTherapeuticClassification
					   + "/" + String.valueOf(offset)
						   + "/" + String.valueOf(max_results);
	    	}
		    else
			{		
				displayTitle();
				
				String letter = "";
				
				// The letter is the text of the selected spinner item; it stays "" when the
				// spinner is missing.
				if(spLetter != null) letter = spLetter.getSelectedItem().toString();
				
				url = "http://www.drugindex.example/xml/med_get_allByLetter".replace("http://www.drugindex.example", getString(R.string.service_url));
				url = url + "/" + letter 
						   + "/" + String.valueOf(offset)
							   + "/" + String.valueOf(max_results);
			}  	       
			
			executeDownloadUrlTask(url, connection_status, DOWNLOAD_WEB_PAGE_INFO_GET_PRODUCTS, this, (Context) mCallback, TAG_DOWNLOAD_URL_TASK_FRAGMENT);
	    }
	    else
	    	displayEmptyList();	
	}
	
	/**
	 * Used when a request cannot start for lack of network. It sets the empty-view texts and the
	 * header to the no-connection message and ends the loading state.
	 */
	private void displayEmptyList(){
		
		setEmptyListText(me, ((Context)mCallback).getString(R.string.no_network_connection), ((Context)mCallback).getString(R.string.connect_device));
		setHeader(me, ((Context)mCallback).getString(R.string.no_network_connection));
		hideLoadingProgress();
	}
	
	/**
	 * The first page, after a reload or on first load, creates the adapter, with the lab flag true
	 * when a lab id is set. Later pages, including the first page after handleIntent cleared an
	 * existing adapter, are appended. That path also ends the load-more state.
	 */
	private void populateListView(){
		
		CLog.v(DEBUG_TAG, "inicializando adapter");
		
		// create adapter
		if(listAdapter == null){
						
			listAdapter = new ProductsAdapter((Activity) mCallback, R.layout.adapter_product, entries, (idLab != null && !idLab.equals("")) );
			setListAdapter(listAdapter);	
		}
		else{
			
			listAdapter.setResource(R.layout.adapter_product);
			listAdapter.addEntries(entries);
			
			// The adapter may exist while the ListView has none attached, for example after the
			// view is recreated, so it is attached here instead of only notified.
			if(listView.getAdapter() == null)
				setListAdapter(listAdapter);
			else
				listAdapter.notifyDataSetChanged();
			
			setListLoadMoreCompletion();
		}
		
		clearEntries();
		hideLoadingProgress();
	}
	
	/**
	 * Draws the header from lab_entries, then requests products only when the lab was found;
	 * otherwise it just stops the loading indicator.
	 */
	private void displayLab(){
		
		displayTitle();
		
		if(lab_entries != null && lab_entries.size() > 0)
			getProducts(0);
		else
			hideLoadingProgress();
	}
	
	/**
	 * Same gate as displayLab, using drug_entries.
	 */
	private void displayDrug(){
		
		displayTitle();
		
		if(drug_entries != null && drug_entries.size() > 0)
			getProducts(0);
		else
			hideLoadingProgress();
	}
	
	/**
	 * Same gate as displayLab, using pathology_entries, with extra logging of its state.
	 */
	private void displayPathology(){
		
		CLog.v(DEBUG_TAG, "displayPathology");
		displayTitle();
		
		if(pathology_entries == null)
			CLog.v(DEBUG_TAG, "pathology_entries null");
		else
			CLog.v(DEBUG_TAG, "pathology_entries not null, size: " + pathology_entries.size());
		
		
		if(pathology_entries != null && pathology_entries.size() > 0)
			getProducts(0);
		else
			hideLoadingProgress();
	}
	
	/**
	 * Same gate as displayLab, using therapeutic_classification_entries.
	 */
	private void displayTherapeuticClassification(){
		
		displayTitle();
		
		if(therapeutic_classification_entries != null && therapeutic_classification_entries.size() > 0)
			getProducts(0);
		else
			hideLoadingProgress();
	}
	
	/**
	 * Switches to the lab header and fills it from the first entry, decoding HTML in each text
	 * field. Empty address or email fields become empty text.
	 */
	private void displayLabTitle(){
		
		configureLabInfo();
		
		if(lab_entries != null && lab_entries.size() > 0){
		
			LabEntry entryLab = lab_entries.get(0);
			
	        if(entryLab != null){
	        	
	            // set header
	        	lblLabHeaderName.setText(Html.fromHtml(entryLab.name ).toString());	
				
				lblLabHeaderAddress.setText(!entryLab.address.equals("") ? Html.fromHtml(entryLab.address) : "");
				
				lblLabHeaderEmail.setText(!entryLab.email.equals("") ? Html.fromHtml(entryLab.email) : "");
				

				// image
				if(!entryLab.image.equals("")){
					
					// UrlImageViewHelper loads the lab image into the header. Only a fresh network
					// load is animated, a scale from 0 to 1 around the centre over 300 ms with
					// overshoot. After that load, the view is hidden if it received no drawable.
					UrlImageViewHelper.setUrlDrawable(imgLabHeaderImage, entryLab.image, null, new UrlImageViewCallback() {
						
						@Override
					    public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
							
							if (!loadedFromCache) {
								
								ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
							    scale.setDuration(300);
							    scale.setInterpolator(new OvershootInterpolator());
							    imageView.startAnimation(scale);
								
								if(imageView.getDrawable() == null)
									imageView.setVisibility(View.GONE);
						    }
					    }
					});	   

				}
				else
				{
					// With no image URL, any earlier lab's image is cleared and the view hidden.
					imgLabHeaderImage.setImageDrawable(null);
					imgLabHeaderImage.setVisibility(View.GONE);
				}
	        }
		}
		else
			lblHeaderTitle.setText(getString(R.string.lab_not_found));	
	}
	
	/**
	 * Sets the header to the drug's HTML-decoded name, or to the not-found text when the list is
	 * null or empty.
	 */
	private void displayDrugTitle(){

		if(drug_entries != null && drug_entries.size() > 0){
		
			DrugEntry entryDrug = drug_entries.get(0);
			
	        if(entryDrug != null)
	        	setHeader(me, Html.fromHtml(entryDrug.name ).toString());		
		}
		else
			setHeader(me, getString(R.string.drug_not_found));	
	}
	
	/**
	 * Same as displayDrugTitle for pathology, with logging of the list's state.
	 */
	private void displayPathologyTitle(){

		CLog.v(DEBUG_TAG, "displayPathologyTitle");
		
		if(pathology_entries == null)
			CLog.v(DEBUG_TAG, "pathology_entries null");
		else
			CLog.v(DEBUG_TAG, "pathology_entries not null, size: " + pathology_entries.size());
		
		if(pathology_entries != null && pathology_entries.size() > 0){
		
			PathologyEntry entryPathology = pathology_entries.get(0);
			
	        if(entryPathology != null)
	        	setHeader(me, Html.fromHtml(entryPathology.name ).toString());		
		}
		else
			setHeader(me, getString(R.string.pathology_not_found));	
	}
	
	/**
	 * Same as displayDrugTitle for therapeutic classification.
	 */
	private void displayTherapeuticClassificationTitle(){

		if(therapeutic_classification_entries != null && therapeutic_classification_entries.size() > 0){
		
			TherapeuticClassificationEntry entryTherapeuticClassification = therapeutic_classification_entries.get(0);
			
	        if(entryTherapeuticClassification != null)
	        	setHeader(me, Html.fromHtml(entryTherapeuticClassification.name ).toString());		
		}
		else
			setHeader(me, getString(R.string.therapeutic_classification_not_found));	
	}
	
	/**
	 * Uses the same precedence as getProducts: the query text first, then the first non-empty id's
	 * title, else the generic products title.
	 */
	private void displayTitle(){

		if(query != null && !query.equals(""))
			setHeader(me, query);
		else if(idLab != null && !idLab.equals(""))
			displayLabTitle();
		else if(idDrug != null && !idDrug.equals(""))
			displayDrugTitle();
		else if(idPathology != null && !idPathology.equals(""))
			displayPathologyTitle();
		else if(idTherapeuticClassification != null && !idTherapeuticClassification.equals(""))
			displayTherapeuticClassificationTitle();
		else
			setHeader(me, getString(R.string.products));
	}
	
	/**
	 * Empties and drops every parsed list and destroys the adapter, so nothing from this instance
	 * is reused after destruction.
	 */
	@Override
	public void onDestroy() { 

		super.onDestroy();	
		
		CLog.v(DEBUG_TAG, "products fragment destroyed");
		
		clearEntries();
		entries = null;
		
		clearLabEntries();
		lab_entries = null;
		
		clearDrugEntries();
		drug_entries = null;
		
		clearPathologyEntries();
		pathology_entries = null;
		
		clearTherapeuticClassificationEntries();
		therapeutic_classification_entries = null;
		
		destroyListAdapter();
		
		listAdapter = null;
	}
	
	private void destroyListAdapter(){
		
		if(listAdapter != null) listAdapter.destroy();
	}
	
	/**
	 * Removes the rows but keeps the adapter, so the next page is appended to it rather than
	 * building a new one.
	 */
	private void clearListAdapter(){
		
		if(listAdapter != null) listAdapter.clear();
	}
	
	/**
	 * The clear helpers do nothing on null or empty lists; a null field stays null.
	 */
	private void clearEntries(){
		
		if(entries != null && entries.size()>0) entries.clear();
	}
	
	private void clearLabEntries(){
		
		if(lab_entries != null && lab_entries.size()>0) lab_entries.clear();
	}
	
	private void clearDrugEntries(){
		
		if(drug_entries != null && drug_entries.size()>0) drug_entries.clear();
	}
	
	private void clearPathologyEntries(){
		
		if(pathology_entries != null && pathology_entries.size()>0) pathology_entries.clear();
	}
	
	private void clearTherapeuticClassificationEntries(){
		
		if(therapeutic_classification_entries != null && therapeutic_classification_entries.size()>0) therapeutic_classification_entries.clear();	
	}
	
	/**
	 * Parsing already happened in onReadyToParse, so each branch only reads the field filled for
	 * its key. A not-connected result ends the loading indicator and the load-more state instead.
	 */
	@Override
	public void onPostExecuteDownload(String result, String key) {
		
		removeDownloadUrlTask();
		
		CLog.v(DEBUG_TAG, "onPostExecuteDownload key:" + key);
		
		// A toast is shown and the loading progress and the load-more state end.
		if (result.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.DownloadWebPage.NotConnected")){
			Alert.displayToast(R.string.no_network_connection, (Context) mCallback);
			hideLoadingProgress();
			listView.onLoadMoreComplete();
		}
		else{
			
			if(key.equals(DOWNLOAD_WEB_PAGE_INFO_GET_PRODUCTS))
				populateListView();
			else if(key.equals(DOWNLOAD_WEB_PAGE_INFO_GET_LAB))
				displayLab();
			else if(key.equals(DOWNLOAD_WEB_PAGE_INFO_GET_DRUG))
				displayDrug();
			else if(key.equals(DOWNLOAD_WEB_PAGE_INFO_GET_PATHOLOGY))
				displayPathology();
			else if(key.equals(DOWNLOAD_WEB_PAGE_INFO_GET_THERAPEUTIC_CLASSIFICATION))
				displayTherapeuticClassification();
		}
	}
	
	/**
	 * Only the load-more state is ended here; the parsed fields are left unchanged.
	 */
	@Override
	public void onCancelledDownload(String key) {
		
		listView.onLoadMoreComplete();
	}
	
	/**
	 * Parses the response into the field for the key. When parsing throws, the assignment never
	 * happens, and the previous list, if any, is cleared. The follow-up then sees an empty list:
	 * products add no rows, and an entity shows its not-found header without requesting products.
	 */
	@Override
	public void onReadyToParse(InputStream is, String key) {
		
		if(key.equals(DOWNLOAD_WEB_PAGE_INFO_GET_PRODUCTS)){
			
			// parse XML response
			 ProductXmlParser xmlParser = new ProductXmlParser();
			 
			 try {
				
				 entries = xmlParser.parse(is);

			 } catch (XmlPullParserException e) {
				 clearEntries();
				 e.printStackTrace();
			 } catch (IOException e) {
				 clearEntries();
				 e.printStackTrace();
			 }
		}
		else if(key.equals(DOWNLOAD_WEB_PAGE_INFO_GET_LAB)){
			
			// parse XML response
			 LabXmlParser xmlParser = new LabXmlParser();
			 
			 try {
				
				 lab_entries = xmlParser.parse(is);
				 
			 } catch (XmlPullParserException e) {
				 clearLabEntries();
				 e.printStackTrace();
			 } catch (IOException e) {
				 clearLabEntries();
				 e.printStackTrace();
			 }
		}
		else if(key.equals(DOWNLOAD_WEB_PAGE_INFO_GET_DRUG)){
			
			// parse XML response
			 DrugXmlParser xmlParser = new DrugXmlParser();
			 
			 try {
				
				 drug_entries = xmlParser.parse(is);

			 } catch (XmlPullParserException e) {
				 clearDrugEntries();
				 e.printStackTrace();
			 } catch (IOException e) {
				 clearDrugEntries();
				 e.printStackTrace();
			 }
		}
		else if(key.equals(DOWNLOAD_WEB_PAGE_INFO_GET_PATHOLOGY)){
			
			CLog.v(DEBUG_TAG, "onReadyToParse DOWNLOAD_WEB_PAGE_INFO_GET_PATHOLOGY");
			
			// parse XML response
			 PathologyXmlParser xmlParser = new PathologyXmlParser();
			 
			 try {
				
				 pathology_entries = xmlParser.parse(is);
				 
				 CLog.v(DEBUG_TAG, "size patologies: " + pathology_entries.size());

			 } catch (XmlPullParserException e) {
				 CLog.v(DEBUG_TAG, "onReadyToParse DOWNLOAD_WEB_PAGE_INFO_GET_PATHOLOGY XmlPullParserException");
				 clearPathologyEntries();
				 e.printStackTrace();
			 } catch (IOException e) {
				 CLog.v(DEBUG_TAG, "onReadyToParse DOWNLOAD_WEB_PAGE_INFO_GET_PATHOLOGY IOException");
				 clearPathologyEntries();
				 e.printStackTrace();
			 }
		}
		else if(key.equals(DOWNLOAD_WEB_PAGE_INFO_GET_THERAPEUTIC_CLASSIFICATION)){
			
			// parse XML response
			 TherapeuticClassificationXmlParser xmlParser = new TherapeuticClassificationXmlParser();
			 
			 try {
				
				 therapeutic_classification_entries = xmlParser.parse(is);
				 
			 } catch (XmlPullParserException e) {
				 clearTherapeuticClassificationEntries();
				 e.printStackTrace();
			 } catch (IOException e) {
				 clearTherapeuticClassificationEntries();
				 e.printStackTrace();
			 }
		}	
	}
}
