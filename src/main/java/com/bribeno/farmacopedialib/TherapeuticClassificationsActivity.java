/*
 * Lists therapeutic classifications in a TherapeuticClassificationsFragment, optionally filtered
 * by a search query, and sends the user's choices on. Picking a classification stores its id and
 * asks the base class to show an interstitial ad. When the ad is closed or avoided,
 * processInterstitialAdClosed opens TherapeuticClassificationPagerActivity for the stored id.
 * Picking the products menu entry opens ProductsActivity directly, with no ad. A new search intent
 * reloads the existing fragment with the new query, and the query, selected id and fragment are
 * kept across recreation.
 */
package com.bribeno.farmacopedialib;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.cceriani.appcommonlib.utils.Utils;
import com.bribeno.farmacopedialib.fragments.TherapeuticClassificationsFragment;
import com.bribeno.farmacopedialib.utils.CLog;

public class TherapeuticClassificationsActivity extends FarmacopediaActivity
												implements TherapeuticClassificationsFragment.OnTherapeuticClassificationsFragmentSelectedListener{


	final String SAVED_STATE_KEY_QUERY = "TherapeuticClasificationsActivityQueryKey";
	final String SAVED_STATE_KEY_SELECTED_ITEM_ID = "TherapeuticClasificationsActivitySelectedItemIdKey";
	/**
	 * Passed to showInterstitial each time a classification is picked.
	 */
	final double INTERSTITIAL_AD_RATE = 0.25;

	TherapeuticClassificationsFragment fragment;
	String query;
	/**
	 * Holds the picked id between onTherapeuticClassificationSelected and the ad callback. It is
	 * saved in onSaveInstanceState so it survives a recreation that happens before the callback
	 * arrives.
	 */
	String selectedItemId;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_therapeutic_classification);

		if (findViewById(R.id.fragment_container) != null) {
			// When restored from a previous state, the fragment is taken back
			// from the saved state instead of being added again, so fragments
			// don't overlap.
			if (savedInstanceState != null) {
				CLog.v(DEBUG_TAG, "TherapeuticClasificationsActivity fragment restored");
				restoreInstanceState(savedInstanceState);
			} else {
				handleIntent(getIntent());
				fragment = TherapeuticClassificationsFragment.newInstance(query);
				displayFragment(R.id.fragment_container, fragment, false, TherapeuticClassificationsFragment.class.getName());
			}
		}
		
		// There is no early return after restoring, so an interstitial is requested on every
		// creation, and onResume requests one again.
		requestNewInterstitial();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes getIntent return this newer intent from now on.
		setIntent(intent);
		handleIntent(intent);
		// Reloads the existing fragment instead of adding a new one. The reload is skipped if no
		// fragment was created or restored.
		if (fragment != null)
			fragment.reload(query);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	
	private void handleIntent(Intent intent) {
		// Both fields are cleared first, so a non-search intent leaves the query null and drops
		// any pending selection.
		query = null;
		selectedItemId = null;
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
			// An empty query stays in the field but is not passed to setSearchQuery.
			if (!query.equals(""))
				setSearchQuery(query);
		}
	}
	
	/*****
	 * Metodo del ciclo de vida de la actividad
	 ****/
	@Override
	public void onResume() {
		super.onResume();

		requestNewInterstitial();

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		CLog.v(DEBUG_TAG, "therapeutic classifications activity destroyed");
	}

	@Override
	public void onTherapeuticClassificationSelected(String therapeuticClassificationId) {
		selectedItemId = therapeuticClassificationId;
		showInterstitial(INTERSTITIAL_AD_RATE);	
	}

	
	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {
		fragment = (TherapeuticClassificationsFragment)getSupportFragmentManager().getFragment(savedInstanceState, "TherapeuticClassificationsFragmentKey");
		query = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_QUERY, null);
		selectedItemId = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_SELECTED_ITEM_ID, null);
		super.restoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		storeFragmentState(outState, getSupportFragmentManager(), fragment, TherapeuticClassificationsFragment.class.getName(), "TherapeuticClassificationsFragmentKey");
		outState.putString(SAVED_STATE_KEY_QUERY, query);
		outState.putString(SAVED_STATE_KEY_SELECTED_ITEM_ID, selectedItemId);
	}

	@Override
	public void onProductsByTherapeuticClassificationMenuSelected(
			String therapeuticClassificationId) {
		// This path opens the products list directly; it does not go through showInterstitial.
		Intent intent = new Intent(this, ProductsActivity.class);
		intent.putExtra("com.bribeno.farmacopedialib.PRODUCTS_ACTIVITY_THERAPEUTIC_CLASSIFICATION_ID_PARAM", therapeuticClassificationId);
		startActivity(intent);
	}

	
	/******************************************************************************/
	/**                               Interstitials                              **/
	/******************************************************************************/

	@Override
	public void onInterstitialAdMobAdClosed() {
		processInterstitialAdClosed();
	}

	@Override
	public void onInterstitialAdMobAdAvoided() {
		processInterstitialAdClosed();
	}

	private void processInterstitialAdClosed(){
		
		Intent intent = new Intent(this, TherapeuticClassificationPagerActivity.class);
		intent.putExtra("com.bribeno.farmacopedialib.THERAPEUTIC_CLASSIFICATION_PAGER_ACTIVITY_THERAPEUTIC_CLASSIFICATION_ID_PARAM", selectedItemId);
		// The id is put in the extra first and then cleared, so a later callback with no new
		// selection passes null.
		selectedItemId = null;
		startActivity(intent);
	}
	
}
