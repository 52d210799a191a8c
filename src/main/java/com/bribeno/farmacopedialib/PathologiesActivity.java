/*
 * Hosts one PathologiesFragment that lists pathologies, optionally filtered by a search query
 * taken from an ACTION_SEARCH intent. Tapping a pathology only records its id in selectedItemId
 * and requests an interstitial. The move to PathologyPagerActivity happens later, in
 * processInterstitialAdClosed, which either ad callback can reach. The query and any pending
 * selection survive recreation through the saved-state bundle. A new search intent reloads the
 * existing fragment instead of replacing it.
 */
package com.bribeno.farmacopedialib;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.cceriani.appcommonlib.utils.Utils;
import com.bribeno.farmacopedialib.fragments.PathologiesFragment;
import com.bribeno.farmacopedialib.utils.CLog;

public class PathologiesActivity extends FarmacopediaActivity implements PathologiesFragment.OnPathologiesFragmentSelectedListener
{
	final String SAVED_STATE_KEY_QUERY = "PathologiesActivityQueryKey";
	final String SAVED_STATE_KEY_SELECTED_ITEM_ID = "PathologiesActivitySelectedItemIdKey";
	/**
	 * Passed to showInterstitial each time a pathology is selected.
	 */
	final double INTERSTITIAL_AD_RATE = 0.25;

	PathologiesFragment fragment;

	String query;
	String selectedItemId;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pathologies);
        
        // Nothing is built when the inflated layout has no fragment_container. With saved state,
        // the fragment is taken back from the fragment manager rather than created again.
        if (findViewById(R.id.fragment_container) != null) 
        {
            if (savedInstanceState != null) 
            {
            	CLog.v(DEBUG_TAG, "PathologiesActivity fragment restored");
            	
            	restoreInstanceState(savedInstanceState);
            } 
            else 
            {
            	handleIntent(getIntent());
                fragment = PathologiesFragment.newInstance(query);
                displayFragment(R.id.fragment_container, fragment, false, PathologiesFragment.class.getName());
            }
        }
        
        // Also requested in onResume, so a fresh ad is asked for each time the activity comes back
        // to the foreground.
        requestNewInterstitial();
    }

	@Override
    protected void onNewIntent(Intent intent)
    {
        // setIntent makes later getIntent calls return this intent instead of the one that first
        // started the activity.
        setIntent(intent);
        handleIntent(intent);

        // The fragment is reloaded in place with the new query; when no fragment is held, the
        // reload is skipped.
        if (fragment != null)
        	fragment.reload(query);
    }
	
	@Override    
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.main, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	/**
     * Reads the search query from the given intent.
     */
    private void handleIntent(Intent intent) 
    {
    	// Both fields are reset first, so a non-search intent yields a null query and any pending
    	// selection is dropped.
    	query = null;
    	selectedItemId = null;
    	
		if (Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			query = intent.getStringExtra(SearchManager.QUERY);
			
			// Only a non-empty query is passed to setSearchQuery; an empty one still stays in
			// query and reaches the fragment.
			if (!query.equals(""))
				setSearchQuery(query);
		}
    }
    
	@Override
	public void onResume()
	{
		super.onResume();
		
		requestNewInterstitial();
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		CLog.v(DEBUG_TAG, "pathologies activity destroyed");
	}
	
	@Override
	public void onPathologySelected(String idPathology) 
	{
		// Only the id is stored here; processInterstitialAdClosed reads it once the ad is closed
		// or avoided.
		selectedItemId = idPathology;
		
		showInterstitial(INTERSTITIAL_AD_RATE);
	}
	
	@Override
	protected void restoreInstanceState(Bundle savedInstanceState)
	{
		// The key must match the one given to storeFragmentState in onSaveInstanceState; strings
		// absent from the bundle fall back to null.
		fragment = (PathologiesFragment) getSupportFragmentManager().getFragment(savedInstanceState, "PathologiesFragmentKey");
		query = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_QUERY, null);
		selectedItemId = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_SELECTED_ITEM_ID, null);
		
		super.restoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
	    super.onSaveInstanceState(outState);
	    
	    storeFragmentState(outState, getSupportFragmentManager(), fragment, PathologiesFragment.class.getName(), "PathologiesFragmentKey");
	    
	    outState.putString(SAVED_STATE_KEY_QUERY, query);
	    // The pending selection is saved too, so an ad callback that arrives after recreation
	    // still has the id to open.
	    outState.putString(SAVED_STATE_KEY_SELECTED_ITEM_ID, selectedItemId);
	}
	
	@Override
	public void onProductsByPathologyMenuSelected(String idPathology) 
	{
		Intent intent = new Intent(this, ProductsActivity.class);
		// This extra key is read by ProductsActivity.handleIntent, which then builds its list
		// filtered by this pathology id.
		intent.putExtra("com.bribeno.farmacopedialib.PRODUCTS_ACTIVITY_PATHOLOGY_ID_PARAM", idPathology);
        startActivity(intent);
	}
	
	///////////////////////////////////
	/// INTERSTITIAL ADMOB CALLBACKS
	///////////////////////////////////
	
	@Override
	public void onInterstitialAdMobAdClosed()
	{
		processInterstitialAdClosed();
	}

	@Override
	public void onInterstitialAdMobAdAvoided()
	{
		processInterstitialAdClosed();
	}
	
	private void processInterstitialAdClosed()
	{
		// Launch the pathology activity
		Intent intent = new Intent(this, PathologyPagerActivity.class);
		intent.putExtra("com.bribeno.farmacopedialib.PATHOLOGY_PAGER_ACTIVITY_PATHOLOGY_ID_PARAM", selectedItemId);
		// Cleared after being copied into the intent, so a later save or a repeated callback does
		// not carry the old id.
		selectedItemId = null;
        startActivity(intent);
	}
}
