/*
 * Hosts a ProductsFragment that lists products, narrowed by an optional search query and by
 * optional lab, drug, pathology and therapeutic-classification ids. Those ids come from the intent
 * extras. handleIntent reads all five filters, which reach the fragment on creation or, for a
 * later intent, through reload. They are kept with the pending selection in the saved-state
 * bundle. A tapped product is recorded and an interstitial is requested. ProductPagerActivity
 * opens only after an ad callback reports the ad closed or avoided.
 */
package com.bribeno.farmacopedialib;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.cceriani.appcommonlib.utils.Utils;
import com.bribeno.farmacopedialib.fragments.ProductsFragment;
import com.bribeno.farmacopedialib.utils.CLog;

public class ProductsActivity extends FarmacopediaActivity implements ProductsFragment.OnProductsFragmentSelectedListener
{
	final String SAVED_STATE_KEY_QUERY = "ProductsActivityQueryKey";
	final String SAVED_STATE_KEY_LAB_ID = "ProductsActivityLabIdKey";
	final String SAVED_STATE_KEY_DRUG_ID = "ProductsActivityDrugIdKey";
	final String SAVED_STATE_KEY_PATHOLOGY_ID = "ProductsActivityPathologyIdKey";
	final String SAVED_STATE_KEY_THERAPEUTIC_CLASSIFICATION_ID = "ProductsActivityTherapeuticClassificationIdKey";
	final String SAVED_STATE_KEY_SELECTED_ITEM_ID = "ProductsActivitySelectedItemIdKey";
	/**
	 * Passed to showInterstitial on each product selection.
	 */
	final double INTERSTITIAL_AD_RATE = 0.25;

	ProductsFragment fragment;

	String query;
	String labId;
	String drugId;
	String pathologyId;
	String therapeuticClassificationId;
	/**
	 * The product id waiting for an ad callback; null when nothing is pending.
	 */
	String selectedItemId;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);
        
        // Without fragment_container, nothing is created. With saved state, the fragment and all
        // filters are recovered instead of being re-read from the intent.
        if (findViewById(R.id.fragment_container) != null) 
        {
            if (savedInstanceState != null) 
            {
            	CLog.v(DEBUG_TAG, "ProductsActivity fragment restored");
            	
            	restoreInstanceState(savedInstanceState);
            } 
            else 
            {
            	handleIntent(getIntent());
                // For example, PathologiesActivity.onProductsByPathologyMenuSelected sends only a
                // pathology id, say "7", so this call receives (null, null, null, "7", null).
                fragment = ProductsFragment.newInstance(query, labId, drugId, pathologyId, therapeuticClassificationId);
                displayFragment(R.id.fragment_container, fragment, false, ProductsFragment.class.getName());
            }
        }
        
        // Also requested in onResume, so each return to the foreground asks for a new ad.
        requestNewInterstitial();
    }

	@Override
    protected void onNewIntent(Intent intent)
    {
        setIntent(intent);
        handleIntent(intent);

        // The existing fragment is reloaded with the new filters; any filter absent from the new
        // intent is null here rather than kept from before.
        if (fragment != null)
        	fragment.reload(query, labId, drugId, pathologyId, therapeuticClassificationId);
    }
	
	@Override    
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.main, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	/**
     * Reads the search query and the filter ids from the given intent.
     */
    private void handleIntent(Intent intent) 
    {
    	// All six fields are cleared first, so filters from an earlier intent never carry into the
    	// next one and any pending selection is dropped.
    	query = null;
    	labId = null;
    	drugId = null;
    	pathologyId = null;
    	therapeuticClassificationId = null;
    	selectedItemId = null;
    	
		if (Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			query = intent.getStringExtra(SearchManager.QUERY);
			
			// Only a non-empty query reaches setSearchQuery, but an empty one is still kept in
			// query and passed to the fragment.
			if (!query.equals(""))
				setSearchQuery(query);
		}
		
		final Bundle extras = intent.getExtras();
		
		// The four filters are independent, so several can arrive together. Each toString()
		// accepts an id of whatever type was stored.
		if (extras != null)
		{
			if (extras.containsKey("com.bribeno.farmacopedialib.PRODUCTS_ACTIVITY_LAB_ID_PARAM"))
				labId = extras.get("com.bribeno.farmacopedialib.PRODUCTS_ACTIVITY_LAB_ID_PARAM").toString();
			
			if (extras.containsKey("com.bribeno.farmacopedialib.PRODUCTS_ACTIVITY_DRUG_ID_PARAM"))
				drugId = extras.get("com.bribeno.farmacopedialib.PRODUCTS_ACTIVITY_DRUG_ID_PARAM").toString();
			
			if (extras.containsKey("com.bribeno.farmacopedialib.PRODUCTS_ACTIVITY_PATHOLOGY_ID_PARAM"))
				pathologyId = extras.get("com.bribeno.farmacopedialib.PRODUCTS_ACTIVITY_PATHOLOGY_ID_PARAM").toString();
			
			if (extras.containsKey("com.bribeno.farmacopedialib.PRODUCTS_ACTIVITY_THERAPEUTIC_CLASSIFICATION_ID_PARAM"))
				therapeuticClassificationId = extras.get("com.bribeno.farmacopedialib.PRODUCTS_ACTIVITY_THERAPEUTIC_CLASSIFICATION_ID_PARAM").toString();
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
		
		CLog.v(DEBUG_TAG, "products activity destroyed");
	}
	
	@Override
	public void onProductSelected(String idProduct) 
	{
		// The id is held here until processInterstitialAdClosed runs from one of the ad callbacks.
		selectedItemId = idProduct;
		
		showInterstitial(INTERSTITIAL_AD_RATE);
	}
	
	@Override
	protected void restoreInstanceState(Bundle savedInstanceState)
	{
		// The keys mirror those in onSaveInstanceState; every missing string falls back to null.
		fragment = (ProductsFragment) getSupportFragmentManager().getFragment(savedInstanceState, "ProductsFragmentKey");
		query = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_QUERY, null);
		labId = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_LAB_ID, null);
		drugId = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_DRUG_ID, null);
		pathologyId = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_PATHOLOGY_ID, null);
		therapeuticClassificationId = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_THERAPEUTIC_CLASSIFICATION_ID, null);
		selectedItemId = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_SELECTED_ITEM_ID, null);
		
		super.restoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
	    super.onSaveInstanceState(outState);
	    
	    storeFragmentState(outState, getSupportFragmentManager(), fragment, ProductsFragment.class.getName(), "ProductsFragmentKey");
	    
	    outState.putString(SAVED_STATE_KEY_QUERY, query);
	    outState.putString(SAVED_STATE_KEY_LAB_ID, labId);
	    outState.putString(SAVED_STATE_KEY_DRUG_ID, drugId);
	    outState.putString(SAVED_STATE_KEY_PATHOLOGY_ID, pathologyId);
	    outState.putString(SAVED_STATE_KEY_THERAPEUTIC_CLASSIFICATION_ID, therapeuticClassificationId);
	    // The selection is saved so an ad callback after recreation can still open the chosen
	    // product.
	    outState.putString(SAVED_STATE_KEY_SELECTED_ITEM_ID, selectedItemId);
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
		// Launch the product activity
		Intent intent = new Intent(this, ProductPagerActivity.class);
		// This extra key is read by ProductPagerActivity.handleIntent, where it takes precedence
		// over a favorite id.
		intent.putExtra("com.bribeno.farmacopedialib.PRODUCT_PAGER_ACTIVITY_PRODUCT_ID_PARAM", selectedItemId);
		// Cleared once copied into the intent, so a repeated callback sends null and a later save
		// does not keep the old id.
		selectedItemId = null;
        startActivity(intent);
	}
}
