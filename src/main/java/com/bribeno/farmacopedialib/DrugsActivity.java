/*
 * Lists drugs, optionally filtered by a search query, and opens a chosen drug only after an
 * interstitial ad step. A search intent, either at launch or when the activity is reused through
 * onNewIntent, sets the query that builds or reloads DrugsFragment. Selecting a drug stores its id
 * and asks the base class to show an ad with a 0.25 chance. When the base class reports the ad
 * closed or avoided, processInterstitialAdClosed starts DrugPagerActivity with the stored id. The
 * query and the pending id survive recreation through the saved bundle.
 */
package com.bribeno.farmacopedialib;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.cceriani.appcommonlib.utils.Utils;
import com.bribeno.farmacopedialib.fragments.DrugsFragment;
import com.bribeno.farmacopedialib.utils.CLog;

public class DrugsActivity extends FarmacopediaActivity implements DrugsFragment.OnDrugsFragmentSelectedListener {

    final String SAVED_STATE_KEY_QUERY = "DrugsActivityQueryKey";
    final String SAVED_STATE_KEY_SELECTED_ITEM_ID = "DrugsActivitySelectedItemIdKey";

    /**
     * Chance, from 0 to 1, that a drug selection shows an ad. showInterstitialAdMob compares a
     * uniform random double against it, so about one selection in four tries to show one.
     */
    final double INTERSTITIAL_AD_RATE = 0.25;

    DrugsFragment fragment;
    /**
     * Current search text; null when the activity was not started or reused by a search intent.
     */
    String query;

    // Interstitial showing
    String selectedItemId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drugs);

        if (findViewById(R.id.fragment_container) != null) {

            if (savedInstanceState != null) {
                CLog.v(DEBUG_TAG, "DrugsActivity fragment restored");
                restoreInstanceState(savedInstanceState);
            } else {
                handleIntent(getIntent());
                fragment = DrugsFragment.newInstance(query);

                // Add the fragment to the 'fragment_container' FrameLayout
                displayFragment(R.id.fragment_container, fragment, false, DrugsFragment.class.getName());
            }
        }

        // Runs on every creation, restored or not, so an ad can be loading before the first
        // selection.
        requestNewInterstitial();
    }

    /**
     * When the activity is reused for a new search, the stored intent is replaced so later
     * getIntent calls see it. The existing fragment is then reloaded with the new query instead of
     * a new fragment being added.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);

        handleIntent(intent);

        // fragment can be null when the layout lacked fragment_container or the restored bundle
        // held no fragment.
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
     * Resets both the query and the pending selection, so any new intent drops a drug still
     * waiting behind an ad. Only ACTION_SEARCH intents set a query, and an empty query is kept but
     * not copied into the search box.
     */
    private void handleIntent(Intent intent) {
        query = null;
        selectedItemId = null;
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);

            if (!query.equals("")) {
                setSearchQuery(query);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Asks for another ad load each time the activity comes to the front; the base class
        // reuses its existing interstitial object.
        requestNewInterstitial();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CLog.v(DEBUG_TAG, "drugs activity destroyed");
    }

    /* Listener Methods */

    @Override
    public void onDrugSelected(String selectedItemId) {
        // The id must be stored before showInterstitial, because that call can report an avoided
        // ad at once, and processInterstitialAdClosed then reads this field.
        this.selectedItemId = selectedItemId;
        showInterstitial(INTERSTITIAL_AD_RATE);

        // Open the drug info when the interstitial ad closes
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);

        // fragments
        fragment = (DrugsFragment) getSupportFragmentManager().getFragment(savedInstanceState, "DrugsFragmentKey");

        // vars
        query = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_QUERY, null);
        // Keeping the pending id lets a drug chosen just before recreation still open when the
        // base class delivers a deferred close after restoration.
        selectedItemId = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_SELECTED_ITEM_ID, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // store fragment state
        storeFragmentState(outState, getSupportFragmentManager(), fragment, DrugsFragment.class.getName(), "DrugsFragmentKey");

        // vars
        outState.putString(SAVED_STATE_KEY_QUERY, query);
        outState.putString(SAVED_STATE_KEY_SELECTED_ITEM_ID, selectedItemId);
    }

    /* Listener Methods */

    @Override
    public void onProductsByDrugMenuSelected(String ingredientId) {
        Intent intent = new Intent(this, ProductsActivity.class);
        // The ingredient id reaches ProductsActivity under its drug-id extra name.
        intent.putExtra("com.bribeno.farmacopedialib.PRODUCTS_ACTIVITY_DRUG_ID_PARAM", ingredientId);
        startActivity(intent);
    }

    @Override
    public void onInterstitialAdMobAdClosed() {
        // A closed ad and an avoided ad lead to the same navigation, so the drug opens whether or
        // not an ad was shown.
        processInterstitialAdClosed();
    }

    @Override
    public void onInterstitialAdMobAdAvoided() {
        processInterstitialAdClosed();
    }

    private void processInterstitialAdClosed() {
        Intent intent = new Intent(this, DrugPagerActivity.class);
        intent.putExtra("com.bribeno.farmacopedialib.DRUG_PAGER_ACTIVITY_DRUG_ID_PARAM", selectedItemId);
        // The pending id is used up here, so it is neither saved nor reused by a later callback.
        selectedItemId = null;
        startActivity(intent);
    }
}
