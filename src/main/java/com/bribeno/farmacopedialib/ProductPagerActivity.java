/*
 * Shows one product in a ProductPagerFragment and routes selections from its pages to the matching
 * screen. The launch intent names the product either by a product id or by a favorite id. Both
 * values are handed to the fragment and kept in saved state. A product chosen inside the pager
 * reloads the same fragment. Drugs, therapeutic classifications, pathologies, labs and map
 * locations each start their own activity with string extras.
 */
package com.bribeno.farmacopedialib;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.cceriani.appcommonlib.utils.Utils;
import com.bribeno.farmacopedialib.fragments.ProductDrugsFragment;
import com.bribeno.farmacopedialib.fragments.ProductInfoFragment;
import com.bribeno.farmacopedialib.fragments.ProductLabFragment;
import com.bribeno.farmacopedialib.fragments.ProductPagerFragment;
import com.bribeno.farmacopedialib.fragments.ProductPathologiesFragment;
import com.bribeno.farmacopedialib.fragments.ProductTherapeuticClassificationsFragment;
import com.bribeno.farmacopedialib.utils.CLog;

import java.util.Objects;

public class ProductPagerActivity extends FarmacopediaPagerActivity implements 
		ProductInfoFragment.OnProductInfoFragmentClickListener,
		ProductLabFragment.OnProductLabFragmentSelectedListener,
		ProductDrugsFragment.OnProductDrugsFragmentSelectedListener,
		ProductPathologiesFragment.OnProductPathologiesFragmentSelectedListener,
		ProductTherapeuticClassificationsFragment.OnProductTherapeuticClassificationsFragmentSelectedListener,
		ProductPagerFragment.OnProductPagerFragmentListener
{
	/** Saved state keys */
	final String SAVED_STATE_KEY_PRODUCT_ID = "ProductPagerActivityProductIdKey";
	/**
	 * Both keys are written in onSaveInstanceState and read back in restoreInstanceState; changing
	 * only one side loses the value on recreation.
	 */
	final String SAVED_STATE_KEY_FAVORITE_ID = "ProductPagerActivityFavoriteIdKey";
	
	/** Activity params */
	String productId;
	/**
	 * handleIntent sets at most one of productId and favoriteId; the other stays null.
	 */
	String favoriteId;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pager);
        
        // With saved state, the fragment and both ids are restored rather than rebuilt from the
        // intent. Without fragment_container, nothing is created.
        if (findViewById(R.id.fragment_container) != null) 
        {
            if (savedInstanceState != null) 
            {
            	CLog.v(DEBUG_TAG, "ProductPagerActivity fragment restored");

            	restoreInstanceState(savedInstanceState);
            } 
            else 
            {
            	handleIntent(getIntent());
            	// For example, an intent from ProductsActivity carries only the product id extra,
            	// so the fragment is built with that id and a null favorite id.
            	fragment = ProductPagerFragment.newInstance(productId, favoriteId);                    	
                displayFragment(R.id.fragment_container, fragment, false, ProductPagerFragment.class.getName());
            }
        }
    }

	private void handleIntent(Intent intent)
    {
		// Both ids are cleared first, so a missing extra yields null instead of an earlier value.
		productId = null;
		favoriteId = null;
		
		if (intent != null)
    	{
			Bundle extras = intent.getExtras();
    		
			if (extras != null)
    		{
    			// The product id wins: the favorite id is looked at only when no product id extra
    			// is present, so an intent carrying both opens by product id.
    			if (extras.containsKey("com.bribeno.farmacopedialib.PRODUCT_PAGER_ACTIVITY_PRODUCT_ID_PARAM"))
    				productId = Objects.toString(extras.get("com.bribeno.farmacopedialib.PRODUCT_PAGER_ACTIVITY_PRODUCT_ID_PARAM"), null);
    			else if (extras.containsKey("com.bribeno.farmacopedialib.PRODUCT_PAGER_ACTIVITY_FAVORITE_ID_PARAM"))
    				favoriteId = Objects.toString(extras.get("com.bribeno.farmacopedialib.PRODUCT_PAGER_ACTIVITY_FAVORITE_ID_PARAM"), null);
    		}
    	}
    }
	
	@Override    
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.main, menu);
	    
	    return super.onCreateOptionsMenu(menu);
	}

	/**
	 * This override and onOptionsItemSelected only defer to FarmacopediaPagerActivity.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		CLog.v(DEBUG_TAG, "product pager activity destroyed");
	}
	
	@Override
	protected void restoreInstanceState(Bundle savedInstanceState)
	{
		// The keys must match those in onSaveInstanceState; absent strings come back as null.
		fragment = (ProductPagerFragment) getSupportFragmentManager().getFragment(savedInstanceState, "ProductPagerFragmentKey");
		productId = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_PRODUCT_ID, null);
		favoriteId = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_FAVORITE_ID, null);
		
		super.restoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	    
	    storeFragmentState(outState, getSupportFragmentManager(), fragment, ProductPagerFragment.class.getName(), "ProductPagerFragmentKey");
	    
	    outState.putString(SAVED_STATE_KEY_PRODUCT_ID, productId);
	    outState.putString(SAVED_STATE_KEY_FAVORITE_ID, favoriteId);
	}
	
	@Override
	public void onFavoriteAdded()
	{	
	}
	
	@Override
	public void onFavoriteRemoved()
	{	
	}
	
	@Override
	public void onProductSelected(String idProduct)
	{
		if (idProduct == null)
			CLog.v(DEBUG_TAG, "onProductSelected idProduct null");
		else
			CLog.v(DEBUG_TAG, "onProductSelected idProduct: " + idProduct);
		
		// Instead of starting a new activity, the current pager is reloaded with the chosen
		// product and a null favorite id. The isAdded check skips the reload while the fragment is
		// not attached. The inherited field is cast to ProductPagerFragment to reach reload.
		if (fragment != null && fragment.isAdded())
		{
			// Reload pager
			((ProductPagerFragment) fragment).reload(idProduct, null);
		}
	}
	
	@Override
	public void onDrugSelected(String idDrug)
	{
		if (idDrug == null)
			CLog.v(DEBUG_TAG, "onDrugSelected idProduct null");
		else
			CLog.v(DEBUG_TAG, "onDrugSelected idProduct: " + idDrug);
		
		// Launch the drug activity
		Intent intent = new Intent(this, DrugPagerActivity.class);
		// Each selection handler below starts a separate pager activity with one id extra. A null
		// id is still passed on; it only changes the log line.
		intent.putExtra("com.bribeno.farmacopedialib.DRUG_PAGER_ACTIVITY_DRUG_ID_PARAM", idDrug);
        startActivity(intent);
	}
	
	@Override
	public void onTherapeuticClassificationSelected(
			String idTherapeuticClassification) {
		
		if (idTherapeuticClassification == null)
			CLog.v(DEBUG_TAG, "onTherapeuticClassificationSelected idProduct null");
		else
			CLog.v(DEBUG_TAG, "onTherapeuticClassificationSelected idProduct: " + idTherapeuticClassification);
		
		// Launch the therapeutic classification activity
		Intent intent = new Intent(this, TherapeuticClassificationPagerActivity.class);
		intent.putExtra("com.bribeno.farmacopedialib.THERAPEUTIC_CLASSIFICATION_PAGER_ACTIVITY_THERAPEUTIC_CLASSIFICATION_ID_PARAM", idTherapeuticClassification);
        startActivity(intent);
	}

	@Override
	public void onPathologySelected(String idPathology) {
		
		if (idPathology == null)
			CLog.v(DEBUG_TAG, "onPathologySelected idProduct null");
		else
			CLog.v(DEBUG_TAG, "onPathologySelected idProduct: " + idPathology);
		
		// Launch the pathology activity
		Intent intent = new Intent(this, PathologyPagerActivity.class);
		// This is the same extra key that PathologyPagerActivity.handleIntent reads to choose the
		// pathology to show.
		intent.putExtra("com.bribeno.farmacopedialib.PATHOLOGY_PAGER_ACTIVITY_PATHOLOGY_ID_PARAM", idPathology);
        startActivity(intent);
	}
	
	@Override
	public void onLabSelected(String idLab) {
		
		if (idLab == null)
			CLog.v(DEBUG_TAG, "onLabSelected key null");
		else
			CLog.v(DEBUG_TAG, "onLabSelected key: " + idLab);
		
		// Launch the lab activity
		Intent intent = new Intent(this, LabPagerActivity.class);
		intent.putExtra("com.bribeno.farmacopedialib.LAB_PAGER_ACTIVITY_LAB_ID_PARAM", idLab);
        startActivity(intent);
	}
	
	@Override
	public void onMapClick(String title, String address, String latitude,
			String longitude)
	{
		// Launch the map activity
		Intent intent = new Intent(this, MapActivity.class);
		// All four values, latitude and longitude included, are forwarded as the strings received.
		intent.putExtra("com.bribeno.farmacopedialib.MAP_ACTIVITY_TITLE_PARAM", title);
		intent.putExtra("com.bribeno.farmacopedialib.MAP_ACTIVITY_ADDRESS_PARAM", address);
		intent.putExtra("com.bribeno.farmacopedialib.MAP_ACTIVITY_LATITUDE_PARAM", latitude);
		intent.putExtra("com.bribeno.farmacopedialib.MAP_ACTIVITY_LONGITUDE_PARAM", longitude);
        startActivity(intent);
	}
}
