/*
 * Shows the main menu buttons, forwarding each click to the host activity, and checks the service
 * for important news to show or hide an alert item in the options menu. checkImportantNews starts
 * a tagged download, onReadyToParse parses the stream into entries, and onPostExecuteDownload
 * passes them to processImportantNews, which compares the first entry's id with ids kept in shared
 * preferences. The alert item only changes once checkImportantNews(Menu) has stored a menu; until
 * then the preferences are still updated but nothing is shown. The host activity must implement
 * OnMainFragmentButtonClickListener, since it is cast to that type on attach.
 */
package com.bribeno.farmacopedialib.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.cceriani.appcommonlib.utils.DownloadWebPage;
import com.cceriani.appcommonlib.utils.NetworkManager;
import com.cceriani.appcommonlib.utils.PreferencesManager;
import com.bribeno.farmacopedialib.R;
import com.bribeno.farmacopedialib.entries.ImportantNewsEntry;
import com.bribeno.farmacopedialib.parsers.ImportantNewsXmlParser;
import com.bribeno.farmacopedialib.utils.Alert;
import com.bribeno.farmacopedialib.utils.CLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class MainFragment 
	extends FarmacopediaFragment
	implements DownloadWebPage.IDownloadWebPage, View.OnClickListener{	
	
	OnMainFragmentButtonClickListener mCallback;
	
	/**
	 * Stored by checkImportantNews(Menu); while null, showHideAlertMenuIcon changes nothing.
	 */
	Menu menu;
    View me;
    
	Button btnActivePrinciple;
	Button btnPathology;
	Button btnLab;
	Button btnProduct;
	Button btnClassification;
	Button btnFavorites;
	
	DownloadWebPage downloadWebPage;//handle downloading of data from web page
	
	final String DOWNLOAD_WEB_PAGE_INFO_GET_IMPORTANT_NEWS = "get_inews";
	/**
	 * Fragment tag the base class uses to find a download still running after recreation.
	 */
	final String TAG_DOWNLOAD_URL_TASK_FRAGMENT = "download_url_task_fragment_main_fragment";
	
    ArrayList<ImportantNewsEntry> entries = null;
    
    Animation alertAnimation;
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	    try {
	    	// A host that does not implement the listener fails here at once, with a message
	    	// naming the host.
	    	mCallback = (OnMainFragmentButtonClickListener) activity;
	    } catch (ClassCastException e) {
	        //The hosting activity does not implement callback
	    	throw new ClassCastException(activity.toString() + " must implement OnMainFragmentButtonClickListener");
	    }		
	}
	
	public static MainFragment newInstance() {
		MainFragment fragment = new MainFragment();
		CLog.v(fragment.DEBUG_TAG, "main fragment newInstance");
	    return fragment;
	}	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mCallback is already set at this point because onAttach runs before onCreate.
        super.onCreate(savedInstanceState, ((AppCompatActivity)this.mCallback).getSupportFragmentManager());
    }
	    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    me = inflater.inflate(R.layout.fragment_main, container, false);
	    
	    return me;    
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reconnects to a news download started before recreation, so its result still reaches
		// this instance.
		this.checkRunningDownloadUrl(this, this.TAG_DOWNLOAD_URL_TASK_FRAGMENT);
		
		this.getViews();
		this.getAnimations();
		this.setButtonEvents();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}
	
	private void getViews(){
		this.btnActivePrinciple = me.findViewById(R.id.btnActivePrinciple);
		this.btnPathology = me.findViewById(R.id.btnPathology);
		this.btnLab = me.findViewById(R.id.btnLab);
		this.btnProduct = me.findViewById(R.id.btnProduct);
		this.btnClassification = me.findViewById(R.id.btnTherapeuticClassification);
		this.btnFavorites = me.findViewById(R.id.btnFavorites);
	}

	private void getAnimations(){
		this.alertAnimation = AnimationUtils.loadAnimation((Context)this.mCallback, R.anim.scale);
	}
	
	private void setButtonEvents(){
		// Each button is wired only if the inflated layout contains it, so a layout without some
		// of them still works.
		if(this.btnActivePrinciple != null)
			this.btnActivePrinciple.setOnClickListener(this);
		
		if(this.btnPathology != null)
			this.btnPathology.setOnClickListener(this);
		
		if(this.btnLab != null)
			this.btnLab.setOnClickListener(this);
		
		if(this.btnProduct != null)
			this.btnProduct.setOnClickListener(this);
		
		if(this.btnClassification != null)
			this.btnClassification.setOnClickListener(this);
		
		if(this.btnFavorites != null)
			this.btnFavorites.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Every button shares this listener; the host tells them apart by the view passed in.
		this.mCallback.onButtonClick(v);
	}

	/**
     * Interface a ser implementada por la activity para realizar
     * los llamados cuando se produce un evento de click en los botones del menu
     */
	public interface OnMainFragmentButtonClickListener {
		/**
		 * Este evento se produce cuando se realiza click sobre algun boton del menu
		 */
		public void onButtonClick(View v);
	}
	
	public void checkImportantNews(){
		this.getImportantNews();//tryDisplayAlert
	}
	
	/**
	 * Keeps the menu so the alert item can be toggled once the news arrives.
	 */
	public void checkImportantNews(Menu menu){
		this.menu = menu;
		this.getImportantNews();//tryDisplayAlert
	}
	
	private void getImportantNews(){
		String networkStatus = NetworkManager.getConnectionStatus((Context)this.mCallback);
		CLog.v(DEBUG_TAG, "MainFragment networkStatus: " + networkStatus);
		
		// Offline, only a toast is shown and the alert item keeps its current state.
		if(!networkStatus.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_NONE")){
			String url = "http://www.drugservice.example/xml/news_get_important".replace("http://www.drugservice.example", 
					this.getString(R.string.service_url));
    		this.executeDownloadUrlTask(url, networkStatus, this.DOWNLOAD_WEB_PAGE_INFO_GET_IMPORTANT_NEWS,
					this, (Context)this.mCallback, this.TAG_DOWNLOAD_URL_TASK_FRAGMENT);
		}else{
			Alert.displayToast(R.string.no_network_connection, (Context)mCallback);
		}		
	}
	
	@Override
	public void onCancelledDownload(String downloadUrlTaskTag) {

	}

	@Override
	public void onPostExecuteDownload(final String result, final String downloadUrlTaskTag) {
    	this.removeDownloadUrlTask();
		
    	// A not-connected result only shows a toast; otherwise results with this fragment's news
    	// tag are processed.
    	if(result.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.DownloadWebPage.NotConnected"))
    		Alert.displayToast(R.string.no_network_connection, (Context)mCallback);
    	else{//processing important news result
    		if(downloadUrlTaskTag.equals(this.DOWNLOAD_WEB_PAGE_INFO_GET_IMPORTANT_NEWS))
    			processImportantNews();
    	}		
	}

	@Override
	public void onReadyToParse(InputStream is, String downloadUrlTaskTag) {
		if(downloadUrlTaskTag.equals(this.DOWNLOAD_WEB_PAGE_INFO_GET_IMPORTANT_NEWS)){
	        ImportantNewsXmlParser importantNewsParser = new ImportantNewsXmlParser();
	        try {
				this.entries = importantNewsParser.parse(is);
			} catch (XmlPullParserException e) {
				// On a parse failure entries keeps its previous list and is emptied, so
				// processImportantNews finds no entry and changes nothing.
				this.clearEntries();
				e.printStackTrace();
			} catch (IOException e) {
				this.clearEntries();
				e.printStackTrace();
			}
    	}		
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        CLog.v(DEBUG_TAG, "fragment destroyed");
        this.clearEntries();
        this.entries = null;
    }	
	
    private void clearEntries(){
    	if(this.entries != null && this.entries.size() > 0)
    		this.entries.clear();
    }
    
    private void processImportantNews(){
    	
    	CLog.v(DEBUG_TAG, this.entries == null ? "entries null" : "entries: " + this.entries.size());
    	
		if(this.entries != null && this.entries.size() > 0){
			// Only the first parsed entry is considered.
			ImportantNewsEntry entry = this.entries.get(0);
			int lastReadId = PreferencesManager.getInt((Context)this.mCallback, 
					"com.bribeno.farmacopedialib.Constants.PREFERENCES_NAME", 
					"com.bribeno.farmacopedialib.Constants.PREFERENCES_KEY_LAST_READ_IMPORTANT_NEWS_ID", 0);
			int lastStoredId = PreferencesManager.getInt((Context)this.mCallback, 
					"com.bribeno.farmacopedialib.Constants.PREFERENCES_NAME", 
					"com.bribeno.farmacopedialib.Constants.PREFERENCES_KEY_LAST_STORED_IMPORTANT_NEWS_ID", 0);			

			// An empty id is skipped; a non-numeric id makes Integer.parseInt throw
			// NumberFormatException.
			if(!entry.id.equals("")){
				// The read id is written back only when it differs. Example: stored id 5 and news
				// id 7 saves 7 as read and shows the alert; once the stored id reaches 7, the
				// alert is hidden.
				if(lastReadId != Integer.parseInt(entry.id)){
					lastReadId = Integer.parseInt(entry.id);
					PreferencesManager.setInt((Context)this.mCallback, 
			    			  "com.bribeno.farmacopedialib.Constants.PREFERENCES_NAME", 
			    			  "com.bribeno.farmacopedialib.Constants.PREFERENCES_KEY_LAST_READ_IMPORTANT_NEWS_ID", 
			    			  lastReadId);					
				}
				CLog.v(DEBUG_TAG, "LastStoredId: " + lastStoredId + " < LastReadId: " + lastReadId);
				//tengo noticia sin leer	
				if(lastStoredId < lastReadId)
					this.displayAlertMenuIcon();
				else
					this.hideAlertMenuIcon();
			}
		}
    }    
	
	private void displayAlertMenuIcon(){		
		this.showHideAlertMenuIcon(true);
	}
	
	private void hideAlertMenuIcon(){
		this.showHideAlertMenuIcon(false);
	}
	
	private ImageView showHideAlertMenuIcon(final boolean visible){
		CLog.v(DEBUG_TAG, "showHideAlertMenuIcon visible: " + visible);
		ImageView iconView = null;
		if(this.menu != null){
			CLog.v(DEBUG_TAG, "showHideAlertMenuIcon menu not null");
			MenuItem alertItem = this.menu.findItem(R.id.menu_alert);
			if(alertItem != null){
				CLog.v(DEBUG_TAG, "showHideAlertMenuIcon alert not null");
				
	    		// From API 11 the action view comes from MenuItem.getActionView directly, on older
	    		// versions through MenuItemCompat.
	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
	    			iconView = this.getActionView(alertItem);
	    		else
	    			iconView = (ImageView) MenuItemCompat.getActionView(alertItem);
	    		
	    		if(iconView != null)
	    			iconView.setVisibility(visible ? View.VISIBLE : View.GONE);
	    		
				// The menu item itself is hidden or shown as well as its action view.
				alertItem.setVisible(visible);
			}
		}
		
		return iconView;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)	
	private ImageView getActionView(final MenuItem alertItem){
		return (ImageView) alertItem.getActionView();
	}

	public void reload(){
		
	}
	
	private void restoreInstanceState(Bundle savedInstanceState) {
		
	}
	
}
