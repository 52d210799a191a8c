/*
 * Shows the settings screen by hosting a SettingsFragment in fragment_container and serving as its
 * listener. On first creation onCreate builds and displays a new fragment. After recreation it
 * takes the existing fragment back through restoreInstanceState. onSaveInstanceState stores the
 * fragment under the same key, which keeps the two paired.
 */
package com.bribeno.farmacopedialib;

import android.os.Bundle;
import android.view.Menu;

import com.bribeno.farmacopedialib.fragments.SettingsFragment;
import com.bribeno.farmacopedialib.utils.CLog;

public class SettingsActivity  extends FarmacopediaActivity
								implements SettingsFragment.OnSettingsFragmentListener {
	
	
	SettingsFragment fragment;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		// When restored from a previous state, the fragment is taken back
		// from the saved state instead of being added again, so fragments
		// don't overlap.
		if (findViewById(R.id.fragment_container) != null) {
			if (savedInstanceState != null) {
				CLog.v(DEBUG_TAG, "ArtistsActivity fragment restored");
				restoreInstanceState(savedInstanceState);
				return;
			} else {
				fragment = SettingsFragment.newInstance();
				displayFragment(R.id.fragment_container, fragment, false, SettingsFragment.class.getName());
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
	protected void restoreInstanceState(Bundle savedInstanceState) {
		// The key must match the one passed to storeFragmentState in onSaveInstanceState, or this
		// lookup will not find the stored fragment.
		fragment = (SettingsFragment)getSupportFragmentManager().getFragment(savedInstanceState, "SettingsFragmentKey");
		super.restoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		storeFragmentState(outState, getSupportFragmentManager(), fragment, SettingsFragment.class.getName(), "SettingsFragmentKey");
	}


}
