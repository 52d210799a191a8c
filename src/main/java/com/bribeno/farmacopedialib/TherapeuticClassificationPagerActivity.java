/*
 * Shows one therapeutic classification inside a TherapeuticClassificationPagerFragment and handles
 * product selections made inside it. On first creation the classification id is read from the
 * launching intent and passed to the new fragment. After recreation both the fragment and the id
 * come back from the saved state instead. Selecting a product opens ProductPagerActivity with the
 * product id as an extra. The id extra key read here is the same one
 * TherapeuticClassificationsActivity writes when it launches this screen.
 */
package com.bribeno.farmacopedialib;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.cceriani.appcommonlib.utils.Utils;
import com.bribeno.farmacopedialib.fragments.TherapeuticClassificationInfoFragment;
import com.bribeno.farmacopedialib.fragments.TherapeuticClassificationPagerFragment;
import com.bribeno.farmacopedialib.fragments.TherapeuticClassificationProductsFragment;
import com.bribeno.farmacopedialib.utils.CLog;

import java.util.Objects;

public class TherapeuticClassificationPagerActivity  extends FarmacopediaPagerActivity
																implements TherapeuticClassificationInfoFragment.OnTherapeuticClassificationInfoFragmentClickListener,
																			TherapeuticClassificationPagerFragment.OnTherapeuticClassificationPagerFragmentListener,
																			TherapeuticClassificationProductsFragment.OnTherapeuticClassificationProductsFragmentSelectedListener{

	final String SAVED_STATE_KEY_THERAPEUTIC_CLASSIFICATION_ID = "TherapeuticClassificationPagerActivityTherapeuticClassificationIdKey";
	
	/**
	 * Null when the intent carries no id extra. The value is handed to the fragment and saved
	 * across recreation.
	 */
	String therapeuticClassificationId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pager);


		if (findViewById(R.id.fragment_container) != null) {
			// When restored from a previous state, the fragment is taken back
			// from the saved state instead of being added again, so fragments
			// don't overlap.
			if (savedInstanceState != null) {
				CLog.v(DEBUG_TAG, "TherapeuticClassificationPagerActivity fragment restored");
				restoreInstanceState(savedInstanceState);
				return;
			} else {
				handleIntent(getIntent());
				// handleIntent must run first, because it fills the therapeuticClassificationId
				// that newInstance receives.
				fragment = TherapeuticClassificationPagerFragment.newInstance(therapeuticClassificationId);
				displayFragment(R.id.fragment_container, fragment, false, TherapeuticClassificationPagerFragment.class.getName());
			}
		}
	}
	
	private void handleIntent(Intent intent) {
		// Reset first, so a missing intent, missing extras or a missing key all leave the id null
		// rather than holding an old value.
		therapeuticClassificationId = null;
		if (intent != null) {
			Bundle displayParams = intent.getExtras();
			if (displayParams != null){
				if (displayParams.containsKey("com.bribeno.farmacopedialib.THERAPEUTIC_CLASSIFICATION_PAGER_ACTIVITY_THERAPEUTIC_CLASSIFICATION_ID_PARAM"))
					therapeuticClassificationId = Objects.toString(displayParams.get("com.bribeno.farmacopedialib.THERAPEUTIC_CLASSIFICATION_PAGER_ACTIVITY_THERAPEUTIC_CLASSIFICATION_ID_PARAM"), null);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		CLog.v(DEBUG_TAG, "therapeutic classification pager activity destroyed");
	}

	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {
		// The fragment key must match the one passed to storeFragmentState in onSaveInstanceState,
		// and the id key must match SAVED_STATE_KEY_THERAPEUTIC_CLASSIFICATION_ID used there.
		fragment = (TherapeuticClassificationPagerFragment)getSupportFragmentManager().getFragment(savedInstanceState, "TherapeuticClassificationPagerFragmentKey");
		therapeuticClassificationId = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_THERAPEUTIC_CLASSIFICATION_ID, null);
		super.restoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		storeFragmentState(outState, getSupportFragmentManager(), fragment, TherapeuticClassificationPagerFragment.class.getName(), "TherapeuticClassificationPagerFragmentKey");
		outState.putString(SAVED_STATE_KEY_THERAPEUTIC_CLASSIFICATION_ID, therapeuticClassificationId);
	}

	@Override
	public void onProductSelected(String idProduct) {
		if (idProduct == null){
			CLog.v(DEBUG_TAG, "onProductSelected idProduct null");
		} else {
			CLog.v(DEBUG_TAG, "onProductSelected idProduct: " + idProduct);
		}
		
		// The activity is started even when idProduct is null. In that case null is put as the
		// extra, and only the log line differs.
		Intent intent = new Intent(this, ProductPagerActivity.class);
		intent.putExtra("com.bribeno.farmacopedialib.PRODUCT_PAGER_ACTIVITY_PRODUCT_ID_PARAM", idProduct);
		startActivity(intent);	 
	}

	
}
