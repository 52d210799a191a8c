/*
 * Shows one pathology in a PathologyPagerFragment, identified by an id extra on the launch intent.
 * PathologiesActivity and ProductPagerActivity both put that extra on their intents. The id is
 * read once, on first creation, and afterwards travels through the saved-state bundle together
 * with the fragment reference. Selecting a product in one of the pager pages opens
 * ProductPagerActivity for that product.
 */
package com.bribeno.farmacopedialib;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.cceriani.appcommonlib.utils.Utils;
import com.bribeno.farmacopedialib.fragments.PathologyInfoFragment;
import com.bribeno.farmacopedialib.fragments.PathologyPagerFragment;
import com.bribeno.farmacopedialib.fragments.PathologyProductsFragment;
import com.bribeno.farmacopedialib.utils.CLog;

import java.util.Objects;

public class PathologyPagerActivity extends FarmacopediaPagerActivity implements 
		PathologyInfoFragment.OnPathologyInfoFragmentClickListener, 
		PathologyPagerFragment.OnPathologyPagerFragmentListener,
		PathologyProductsFragment.OnPathologyProductsFragmentSelectedListener
{
	final String SAVED_STATE_KEY_PATHOLOGY_ID = "PathologyPagerActivityPathologyIdKey";
	
	String pathologyId;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pager);
        
        // Without a fragment_container in the layout no pager is shown. With saved state, the
        // existing fragment is recovered instead of being rebuilt from the intent.
        if (findViewById(R.id.fragment_container) != null) 
        {
            if (savedInstanceState != null) 
            {
            	CLog.v(DEBUG_TAG, "PathologyPagerActivity fragment restored");

            	restoreInstanceState(savedInstanceState);
            } 
            else 
            {
            	handleIntent(getIntent());
                // A missing extra leaves pathologyId null, and that null is what the fragment
                // receives.
                fragment = PathologyPagerFragment.newInstance(pathologyId);
                displayFragment(R.id.fragment_container, fragment, false, PathologyPagerFragment.class.getName());                
            }
        }
    }

	private void handleIntent(Intent intent)
    {
		// Reset first, so an intent without the extra never reuses an earlier id.
		pathologyId = null;
		
		if (intent != null)
    	{
			Bundle extras = intent.getExtras();
    		
			if (extras != null)
    		{
    			// Objects.toString accepts the extra whatever type was stored; for example, an
    			// Integer 42 becomes "42", and a null value stays null.
    			if (extras.containsKey("com.bribeno.farmacopedialib.PATHOLOGY_PAGER_ACTIVITY_PATHOLOGY_ID_PARAM"))
    				pathologyId = Objects.toString(extras.get("com.bribeno.farmacopedialib.PATHOLOGY_PAGER_ACTIVITY_PATHOLOGY_ID_PARAM"), null);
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
	 * This override and onOptionsItemSelected only delegate to FarmacopediaPagerActivity.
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
		
		CLog.v(DEBUG_TAG, "pathology pager activity destroyed");
	}
	
	@Override
	protected void restoreInstanceState(Bundle savedInstanceState)
	{
		// The key matches the one used in onSaveInstanceState; pathologyId falls back to null when
		// it is absent.
		fragment = (PathologyPagerFragment) getSupportFragmentManager().getFragment(savedInstanceState, "PathologyPagerFragmentKey");
		pathologyId = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_PATHOLOGY_ID, null);
		
		super.restoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
	    super.onSaveInstanceState(outState);
	    
	    storeFragmentState(outState, getSupportFragmentManager(), fragment, PathologyPagerFragment.class.getName(), "PathologyPagerFragmentKey");
	    
	    // Written after the superclass and fragment state, under this activity's own key, which
	    // restoreInstanceState reads back.
	    outState.putString(SAVED_STATE_KEY_PATHOLOGY_ID, pathologyId);
	}
	
	@Override
	public void onProductSelected(String idProduct)
	{
		if (idProduct == null)
			CLog.v(DEBUG_TAG, "onProductSelected idProduct null");
		else
			CLog.v(DEBUG_TAG, "onProductSelected idProduct: " + idProduct);
		
		// Launch the product activity
		Intent intent = new Intent(this, ProductPagerActivity.class);
		// This extra key is read by ProductPagerActivity.handleIntent. A null idProduct is still
		// sent; it only changes the log line above.
		intent.putExtra("com.bribeno.farmacopedialib.PRODUCT_PAGER_ACTIVITY_PRODUCT_ID_PARAM", idProduct);
		startActivity(intent);
	}
}
