/*
 * Hosts a LabPagerFragment for one lab and sends the fragment's callbacks on to other screens. On
 * a fresh start, onCreate reads the lab id from the launching intent and builds the fragment from
 * it. After recreation, restoreInstanceState takes the same fragment and id back from the bundle
 * that onSaveInstanceState filled under matching keys. Product picks open ProductPagerActivity and
 * map clicks open MapActivity, passing values as intent extras whose keys must match what those
 * activities read.
 */
package com.bribeno.farmacopedialib;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.cceriani.appcommonlib.utils.Utils;
import com.bribeno.farmacopedialib.fragments.LabInfoFragment;
import com.bribeno.farmacopedialib.fragments.LabPagerFragment;
import com.bribeno.farmacopedialib.fragments.LabProductsFragment;
import com.bribeno.farmacopedialib.utils.CLog;

import java.util.Objects;

public class LabPagerActivity extends FarmacopediaPagerActivity
        implements LabInfoFragment.OnLabInfoFragmentClickListener,
        LabPagerFragment.OnLabPagerFragmentListener,
        LabProductsFragment.OnLabProductsFragmentSelectedListener {
    /**
     * Lab id from the intent extra or the saved state; it stays null when neither supplies one.
     */
    String labId;
    /**
     * Bundle key shared by onSaveInstanceState and restoreInstanceState; both must use the same
     * string.
     */
    final String SAVED_STATE_KEY_LAB_ID = "LabPagerActivityLabIdKey";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pager);

        // The fragment is built or restored only when the layout has a fragment container;
        // otherwise nothing is shown and labId is never read.
        if (findViewById(R.id.fragment_container) != null) {
            if (savedInstanceState != null) {
                CLog.v(DEBUG_TAG, "LabPagerActivity fragment restored");
                // On recreation the fragment manager already holds the fragment, so building a new
                // one here would stack a second copy.
                restoreInstanceState(savedInstanceState);
            } else {
                handleIntent(getIntent());

                // fragment is the field inherited from the pager base class; it is saved and
                // restored under "LabPagerFragmentKey".
                fragment = LabPagerFragment.newInstance(labId);
                displayFragment(R.id.fragment_container, fragment, false, LabPagerFragment.class.getName());
            }
        }
    }

    private void handleIntent(Intent intent) {
        // Reset first so that a missing intent, bundle or key leaves null rather than an earlier
        // id.
        labId = null;
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("com.bribeno.farmacopedialib.LAB_PAGER_ACTIVITY_LAB_ID_PARAM")) {
                    // get returns an Object, so an extra of any type, a number for example, is
                    // turned into its string form; a null value stays null.
                    labId = Objects.toString(extras.get("com.bribeno.farmacopedialib.LAB_PAGER_ACTIVITY_LAB_ID_PARAM"), null);
                }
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
        CLog.v(DEBUG_TAG, "lab pager activity destroyed");
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        // This key must equal the one passed to storeFragmentState in onSaveInstanceState.
        fragment = (LabPagerFragment) getSupportFragmentManager().getFragment(savedInstanceState, "LabPagerFragmentKey");
        // Falls back to null when the key is absent from the bundle.
        labId = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_LAB_ID, null);
        // The fields are set before the base class restore runs.
        super.restoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        storeFragmentState(outState, getSupportFragmentManager(), fragment, LabPagerFragment.class.getName(), "LabPagerFragmentKey");
        outState.putString(SAVED_STATE_KEY_LAB_ID, labId);
    }

    @Override
    public void onProductSelected(String idProduct) {
        if (idProduct == null) {
            CLog.v(DEBUG_TAG, "onProductSelected idProduct null");
        } else {
            CLog.v(DEBUG_TAG, "onProductSelected idProduct: " + idProduct);
        }
        // A null idProduct is still forwarded; the log above only records which case occurred.
        Intent intent = new Intent(this, ProductPagerActivity.class);
        intent.putExtra("com.bribeno.farmacopedialib.PRODUCT_PAGER_ACTIVITY_PRODUCT_ID_PARAM", idProduct);
        startActivity(intent);
    }

    @Override
    public void onMapClick(String title, String address, String latitude, String longitude) {
        // All four values are passed on as strings; MapActivity parses the coordinates itself.
        Intent intent = new Intent(this, MapActivity.class);
        intent.putExtra("com.bribeno.farmacopedialib.MAP_ACTIVITY_TITLE_PARAM", title);
        intent.putExtra("com.bribeno.farmacopedialib.MAP_ACTIVITY_ADDRESS_PARAM", address);
        intent.putExtra("com.bribeno.farmacopedialib.MAP_ACTIVITY_LATITUDE_PARAM", latitude);
        intent.putExtra("com.bribeno.farmacopedialib.MAP_ACTIVITY_LONGITUDE_PARAM", longitude);
        startActivity(intent);

    }
}
