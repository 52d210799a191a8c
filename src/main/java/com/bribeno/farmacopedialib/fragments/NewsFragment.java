/*
 * Downloads a news XML feed, parses it into NewsEntry objects and shows the first entry's HTML in
 * a WebView that is created in code. onActivityCreated either restores entries from the saved
 * state or calls getNews. getNews starts a download task whose callbacks come back here:
 * onReadyToParse stores the parsed list in entries, and onPostExecuteDownload shows whatever
 * entries then holds. Toolbar buttons change a stored font size and re-render the same entry. Page
 * script can call openProduct to pass a product id to the host activity, which is also used as the
 * Context throughout.
 */
package com.bribeno.farmacopedialib.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.cceriani.appcommonlib.utils.DownloadWebPage;
import com.cceriani.appcommonlib.utils.NetworkManager;
import com.cceriani.appcommonlib.utils.PreferencesManager;
import com.bribeno.farmacopedialib.R;
import com.bribeno.farmacopedialib.entries.NewsEntry;
import com.bribeno.farmacopedialib.parsers.NewsXmlParser;
import com.bribeno.farmacopedialib.utils.Alert;
import com.bribeno.farmacopedialib.utils.CLog;
import com.bribeno.farmacopedialib.utils.NewsHtml;
import com.bribeno.farmacopedialib.utils.WebViewFixer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class NewsFragment extends FarmacopediaFragment  implements DownloadWebPage.IDownloadWebPage {
	
	/**
	 * Tag under which checkRunningDownloadUrl and executeDownloadUrlTask look up this fragment's
	 * download task.
	 */
	final String TAG_DOWNLOAD_URL_TASK_FRAGMENT = "download_url_task_fragment_news_fragment";
	View toolbar;
	
	DownloadWebPage downloadWebPage;
	ViewStub lytLoading;
	ViewStub empty_view;
	LinearLayout llNews;
	RelativeLayout rlNewsText;
	WebView webview;
	ImageButton ibtFontSizeDown;
	ImageButton ibtFontSizeUp;
	
	/**
	 * Parsed news list; null before any load, and only element 0 is ever displayed.
	 */
	ArrayList<NewsEntry> entries = null;
	/**
	 * Set by reload(); when true, onActivityCreated ignores saved state and always downloads
	 * again.
	 */
	boolean reloaded;
	
	/**
	 * Host activity, cast to Context and to AppCompatActivity elsewhere, so it must be both.
	 */
	OnNewsFragmentClickListener mCallback;
	View me;
	
	// Container Activity must implement this interface
    public interface OnNewsFragmentClickListener {
        public void onProductSelected(String itemId);
    }
    
    /**
     * onAttach must run before onCreate and onActivityCreated, because both use mCallback; a host
     * without the interface fails here with a descriptive ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnNewsFragmentClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnNewsFragmentClickListener");
        }
    }
    
    public static NewsFragment newInstance() {
    	NewsFragment newsFragment = new NewsFragment();
    	newsFragment.reloaded = false;
		CLog.v(newsFragment.DEBUG_TAG, "fragment newInstance");
		return newsFragment;
	}
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Casting mCallback requires the host to be an AppCompatActivity; otherwise this throws
		// ClassCastException.
		super.onCreate(savedInstanceState, ((AppCompatActivity) mCallback).getSupportFragmentManager());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		me = inflater.inflate(R.layout.fragment_news, container, false);
		
		// The toolbar is kept because getViews finds the font buttons in it, so onCreateView must
		// run before getViews.
		toolbar = insertToolbar(me.findViewById(R.id.flToolbar), R.layout.toolbar_news, inflater);
		CLog.v(DEBUG_TAG, "NewsFragment on create view");
		
		return me;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	    CLog.v(DEBUG_TAG, "NewsFragment on activity created");
	    checkRunningDownloadUrl(this, TAG_DOWNLOAD_URL_TASK_FRAGMENT);
	    
	    // getViews must come first: setButtonEvents and setWebViewAttributes use the fields it
	    // fills.
	    getViews();
	    setButtonEvents();
	    setWebViewAttributes();
	    setLastImportantNewsId();
	    
		// Check from the saved Instance
	    if (!reloaded) {
	    	restoreInstanceState(savedInstanceState);
			if (entries == null || entries.size() == 0) {
				CLog.v(DEBUG_TAG, "saved position - handle intent");
		    	handleIntent();
	        } else {
	        	CLog.v(DEBUG_TAG, "saved position - populate list view");
	        	displayNews();
	        }
	    } else {
	    	handleIntent();
	    }

	    CLog.v(DEBUG_TAG, "fragment onActivityCreated");
	}
	
	private void restoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Same key that onSaveInstanceState writes.
			if (savedInstanceState.containsKey("listEntriesKey")) { 
	            entries = savedInstanceState.getParcelableArrayList("listEntriesKey");
	        }
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    // An empty list is not saved, so on restore the key is missing and the news is downloaded
	    // again.
	    if (entries != null && entries.size() > 0) {
	    	outState.putParcelableArrayList("listEntriesKey", 
	    			new ArrayList<NewsEntry>(entries));
	    }
	}
	
	@SuppressWarnings("deprecation")
	private void getViews() {
    	lytLoading = me.findViewById(R.id.lytLoading);
    	empty_view = me.findViewById(R.id.empty_view);
    	llNews = me.findViewById(R.id.llNews);
    	rlNewsText = me.findViewById(R.id.rlNewsText);

        // A recreated view gets a new WebView; the one of the old view is released first
        if (webview != null) {
        	webview.destroy();
        }
        // The WebView is built with the application context and added to rlNewsText here, not
        // inflated from the layout.
        webview = new WebView(((Context) mCallback).getApplicationContext());
        if (webview != null)
        {
        	rlNewsText.addView(webview);
        }

    	ibtFontSizeDown = toolbar.findViewById(R.id.ibtFontSizeDown);
    	ibtFontSizeUp = toolbar.findViewById(R.id.ibtFontSizeUp);
    }
	
	private void setButtonEvents() {
		ibtFontSizeDown.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ibtFontSizeDown_OnClick(view);
            }
        });
		ibtFontSizeUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ibtFontSizeUp_OnClick(view);
            }
        });
	}
    
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	private void setWebViewAttributes() {
		// JavaScript must be on for the page's script to reach openProduct through the interface
		// registered next.
		webview.getSettings().setJavaScriptEnabled(true);
		
		// Open product
		WebViewFixer.fixWebViewJSInterface(webview, this, "Android", "_gbjsfix:");
	}
	
	
	private void handleIntent() {
        
    	CLog.v(DEBUG_TAG, "NewsFragment handle intent");
    	showLoadingProgress();
    	getNews();
    }
	
	/**
	 * Public entry point for a refresh. It clears the list and sets reloaded, so a later
	 * onActivityCreated downloads instead of restoring. It only downloads while the fragment is
	 * added, because getNews needs getString and the host context.
	 */
	public void reload() {
		showLoadingProgress();
		clearEntries();
		CLog.v(DEBUG_TAG, "NewsFragment reload");
    	reloaded = true;
		
    	if (isAdded()) {
    		getNews();
    	}
    }
	
	/**
	 * The three visibility helpers each show exactly one of the loading, news and empty views.
	 */
	private void showLoadingProgress() {
		lytLoading.setVisibility(View.VISIBLE);
		llNews.setVisibility(View.GONE);
		empty_view.setVisibility(View.GONE);
	}
	
	private void hideLoadingProgress() {
		lytLoading.setVisibility(View.GONE);
		llNews.setVisibility(View.VISIBLE);
		empty_view.setVisibility(View.GONE);
	}
	
	private void showEmptyView() {
		lytLoading.setVisibility(View.GONE);
		llNews.setVisibility(View.GONE);
		empty_view.setVisibility(View.VISIBLE);
	}
	
	private void getNews() {
    	String status = NetworkManager.getConnectionStatus(((Context) mCallback));
    	// Anything other than the no-network status starts a download, and that status is passed
    	// on to the task.
    	if (!status.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_NONE")) { 
	    	// The placeholder host is replaced by R.string.service_url and the language code is
	    	// appended, giving <service_url>/xml/get_news/<language_code>.
	    	String urlGetList = "http://news-service.example/xml/get_news".replace("http://news-service.example", getString(R.string.service_url)) + 
					"/" + getString(R.string.language_code);

			executeDownloadUrlTask(urlGetList, status, null, this, ((Context) mCallback), TAG_DOWNLOAD_URL_TASK_FRAGMENT);
    	} else {
    		// With no connection, no download is attempted; the empty view shows the no-network
    		// text.
    		showEmptyView();
			setEmptyListText(me, ((Context) mCallback).getString(R.string.no_network_connection), 
					((Context) mCallback).getString(R.string.connect_device));
			setHeader(me, ((Context) mCallback).getString(R.string.no_network_connection));
    	}
	}
	
	/**
	 * Clears the WebView, then shows entries.get(0). An empty title gives the no_news header, but
	 * its content is still loaded.
	 */
	private void displayNews() {
		ClearNews();
		if (entries != null && entries.size() > 0) {
	    	NewsEntry newsEntry = entries.get(0);
	    	if (!newsEntry.title.equals("")) {
				setHeader(me, Html.fromHtml(newsEntry.title).toString());
			} else {
	    		setHeader(me, getString(R.string.no_news));
	    	}
	    	
			displayNewsHtml(newsEntry.content);
			
			hideLoadingProgress();
		} else {
			// me can be null if this runs before onCreateView.
			if (me != null) {
				setHeader(me, getString(R.string.news_not_found)); 
			}
			showEmptyView();
		}
	}
	
	/**
	 * changeFontSize also calls this method after storing a new size, so the same content is
	 * rendered again.
	 */
	private void displayNewsHtml(String newsContent) {
		NewsHtml newsHtml = new NewsHtml();
        
        // Load html
        webview.loadDataWithBaseURL(null, 
        		newsHtml.normalizeHtml(newsContent, ((Context) mCallback)), 
        		"text/html", "utf-8", null);
	}
	
	private void ClearNews() {
		// Blanks the page so the old content does not stay visible while the new content loads.
		webview.loadData("", "text/html", null);
	}
	
	@Override
	public void onDestroy() {

	    super.onDestroy();

	    CLog.v(DEBUG_TAG, "news activity destroyed");
	    
	    // The WebView is taken out of its parent before destroy() is called on it.
	    if (rlNewsText != null)
	    {
	    	rlNewsText.removeAllViews();
	    }
	    
	    if (webview != null)
	    {
	    	webview.destroy();
	    }
	    
	    clearEntries();
	    entries = null;
	}
	
	private void clearEntries() {
		// Empties the list in place and leaves a null list null.
		if (entries != null && entries.size() > 0) {
			entries.clear();
		}
	}

	@Override
	public void onCancelledDownload(String jobInfo) {
		
	}

	@Override
	public void onPostExecuteDownload(String downloadStatus, String jobInfo) {
		
		// The finished task is removed before its result is handled.
		removeDownloadUrlTask();
		
		// On this status only a toast is shown and displayNews is not called, so the views stay as
		// they were.
		if (downloadStatus.equals("com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.DownloadWebPage.NotConnected")) {
	    	Alert.displayToast(R.string.no_network_connection, ((Context) mCallback)); 		
	    } else {
    		// If parsing failed or returned nothing, displayNews finds no entries and shows the
    		// empty view.
    		displayNews();
	    }
	}

	@Override
	public void onReadyToParse(InputStream inputStream, String jobInfo) {
		// On a parse or read error, entries keeps its earlier list, emptied by clearEntries, or
		// stays null if there was none; either way displayNews then shows the empty view.
		NewsXmlParser newsXmlParser = new NewsXmlParser();
        try {
        	entries = newsXmlParser.parse(inputStream);
        } catch (XmlPullParserException e) {
        	clearEntries();
			e.printStackTrace();
		} catch (IOException e) {
			clearEntries();
			e.printStackTrace();
		}
	}
	
	/**
	 * Called from the page's JavaScript on a WebView background thread, not the UI thread; the id
	 * is passed straight to the host.
	 */
	@JavascriptInterface
    public void openProduct(String id){
        
        mCallback.onProductSelected(id);

    }
	
	public void ibtFontSizeDown_OnClick(View view) {
		changeFontSize(false);
	}
	
	public void ibtFontSizeUp_OnClick(View view) { 
		changeFontSize(true);
	}
	
	/**
	 * Reads the stored size (default 15), moves it by 3 and clamps it to 6..30. Examples: 15 down
	 * gives 12; 28 up gives 31, clamped to 30; 7 down gives 4, raised to 6. The result is saved
	 * before the entry is rendered again.
	 */
	private void changeFontSize(boolean increase) {
    	// Get stored font size
    	final int DEFAULT_FONT_SIZE = 15;
    	int iFontSize = PreferencesManager.getInt(((Context) mCallback), "com.bribeno.farmacopedialib.Constants.PREFERENCES_NAME", 
    			"com.bribeno.chordstabslyrics.Constants.PREFERENCES_KEY_NEWS_TEXT_SIZE", DEFAULT_FONT_SIZE);
    	
    	// Prepare future font size
    	final int FONT_STEP = 3;
    	if (increase) {
    		iFontSize += FONT_STEP;
    		
    	} else {
    		iFontSize-= FONT_STEP;
    	}
    	
    	// Normalize new font size
    	final int MIN_FONT_SIZE = 6;
    	final int MAX_FONT_SIZE = 30;
    	if (iFontSize < MIN_FONT_SIZE) {
    		iFontSize = MIN_FONT_SIZE;
    	} else if (iFontSize > MAX_FONT_SIZE) {
    		iFontSize = MAX_FONT_SIZE;
    	}

	    // Store and display 
    	PreferencesManager.setInt(((Context) mCallback), "com.bribeno.farmacopedialib.Constants.PREFERENCES_NAME", 
    			"com.bribeno.chordstabslyrics.Constants.PREFERENCES_KEY_NEWS_TEXT_SIZE", iFontSize);
    	// With no entries there is nothing to re-render; the new size is only stored.
    	if (entries != null && entries.size() > 0) {
    		displayNewsHtml(entries.get(0).content);
    	}
    }
	
	/**
	 * Runs on every onActivityCreated. It copies the last-read important news id (0 if none is
	 * stored) into the last-stored key.
	 */
	private void setLastImportantNewsId() {
		int lastId = PreferencesManager.getInt(((Context) mCallback), "com.bribeno.farmacopedialib.Constants.PREFERENCES_NAME", "com.bribeno.farmacopedialib.Constants.PREFERENCES_KEY_LAST_READ_IMPORTANT_NEWS_ID", 0);
		CLog.v(DEBUG_TAG, "LastReadId: " + lastId);
		PreferencesManager.setInt(((Context) mCallback), "com.bribeno.farmacopedialib.Constants.PREFERENCES_NAME", "com.bribeno.farmacopedialib.Constants.PREFERENCES_KEY_LAST_STORED_IMPORTANT_NEWS_ID", lastId);
	}
}
