/*
 * Lists labs, optionally filtered by a search query, and leads from a chosen lab to its pager or
 * its products. A search intent sets the query, either at creation or through onNewIntent, which
 * reloads the existing fragment instead of building a new one. Selecting a lab stores its id and
 * calls showInterstitial with a 0.25 rate. Whether the ad is closed or skipped,
 * processInterstitialAdClosed then opens LabPagerActivity with that id. The fragment, the query
 * and any pending selection survive recreation through the saved-state bundle.
 */
package com.bribeno.farmacopedialib;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.cceriani.appcommonlib.utils.Utils;
import com.bribeno.farmacopedialib.fragments.LabsFragment;
import com.bribeno.farmacopedialib.utils.CLog;

public class LabsActivity extends FarmacopediaActivity
        implements LabsFragment.OnLabsFragmentSelectedListener {
    /**
     * The list fragment, restored from the bundle on recreation so that onNewIntent can still
     * reload it.
     */
    LabsFragment fragment;
    String query;
    /**
     * Id of the lab picked before the interstitial; it is read and cleared when the ad is closed
     * or skipped.
     */
    String selectedItemId;
    final String SAVED_STATE_KEY_QUERY = "LabsActivityQueryKey";
    final String SAVED_STATE_KEY_SELECTED_ITEM_ID = "LabsActivitySelectedItemIdKey";
    /**
     * Passed to showInterstitial as its rate; what the rate means is decided by the base class.
     */
    final double INTERSTITIAL_AD_RATE = 0.25;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_labs);

        if (findViewById(R.id.fragment_container) != null) {
            if (savedInstanceState != null) {
                CLog.v(DEBUG_TAG, "LabsActivity fragment restored");
                // Takes back the saved fragment rather than placing a second one on top of it.
                restoreInstanceState(savedInstanceState);
            } else {
                handleIntent(getIntent());

                fragment = LabsFragment.newInstance(query);
                displayFragment(R.id.fragment_container, fragment, false, LabsFragment.class.getName());
            }
        }

        // Called on every creation and again in onResume, so a new interstitial is requested each
        // time the screen comes back to the foreground.
        requestNewInterstitial();
    }

    // a received search intent shouldn't create a new activity but reload this one
    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so that later getIntent calls see the new search.
        setIntent(intent);

        handleIntent(intent);

        // fragment is null when the layout had no container, so the reload is skipped.
        if (fragment != null) {
            fragment.reload(query);
        }
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Both fields are cleared first, so a non-search intent leaves the list unfiltered and drops
     * any pending selection.
     */
    private void handleIntent(Intent intent) {
    	query = null;
    	selectedItemId = null;
        // Special processing of the incoming intent
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            // An empty query stays in the field and goes to the fragment, but it is not passed to
            // setSearchQuery.
            if (!query.equals("")) {
                setSearchQuery(query);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        requestNewInterstitial();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CLog.v(DEBUG_TAG, "labs activity destroyed");
    }

    /* START OnLabsFragmentSelectedListener */

    @Override
    public void onLabSelected(String labId) {
        // Navigation waits for the interstitial callback, so the id is held in the field until
        // then.
        selectedItemId = labId;
        showInterstitial(INTERSTITIAL_AD_RATE);
    }

    /* END OnLabsFragmentSelectedListener */

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        fragment = (LabsFragment)getSupportFragmentManager().getFragment(savedInstanceState, "LabsFragmentKey");
        query = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_QUERY, null);
        // Keeps a pending selection across recreation so the later ad callback still opens the
        // right lab.
        selectedItemId = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_SELECTED_ITEM_ID, null);
        super.restoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the fragment under the same key that restoreInstanceState reads.
        storeFragmentState(outState, getSupportFragmentManager(), fragment, LabsFragment.class.getName(), "LabsFragmentKey");
        outState.putString(SAVED_STATE_KEY_QUERY, query);
        outState.putString(SAVED_STATE_KEY_SELECTED_ITEM_ID, selectedItemId);
    }

    /* START OnLabsFragmentSelectedListener */

    @Override
    public void onProductsByLabMenuSelected(String labId) {
        Intent intent = new Intent(this, ProductsActivity.class);
        intent.putExtra("com.bribeno.farmacopedialib.PRODUCTS_ACTIVITY_LAB_ID_PARAM", labId);
        startActivity(intent);
    }

    /* END OnLabsFragmentSelectedListener */

    @Override
    public void onInterstitialAdMobAdClosed() {
        processInterstitialAdClosed();
    }

    @Override
    public void onInterstitialAdMobAdAvoided() {
        // A skipped ad takes the same path as a closed one, so the lab pager opens in both cases.
        processInterstitialAdClosed();
    }

    private void processInterstitialAdClosed() {
        Intent intent = new Intent(this, LabPagerActivity.class);
        // The extra key must match the one LabPagerActivity reads.
        intent.putExtra("com.bribeno.farmacopedialib.LAB_PAGER_ACTIVITY_LAB_ID_PARAM", selectedItemId);
        // Cleared after use, so a later callback without a new selection passes null.
        selectedItemId = null;
        startActivity(intent);
    }
}
