/*
 * Shows one drug in a pager fragment and sends the fragment's clicks on to other screens. On a
 * fresh start, onCreate reads the drug id from the launching intent and adds a new
 * DrugPagerFragment built from that id. After recreation, it instead restores the fragment
 * reference and the id from the saved bundle, which onSaveInstanceState fills under matching keys.
 * A product picked inside the pager starts ProductPagerActivity with that product id. The fragment
 * field is inherited from FarmacopediaPagerActivity, so getPagerFragment there returns whatever
 * this class stores.
 */
package com.bribeno.farmacopedialib;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.cceriani.appcommonlib.utils.Utils;
import com.bribeno.farmacopedialib.fragments.DrugInfoFragment;
import com.bribeno.farmacopedialib.fragments.DrugInteractionsFragment;
import com.bribeno.farmacopedialib.fragments.DrugPagerFragment;
import com.bribeno.farmacopedialib.fragments.DrugProductsFragment;
import com.bribeno.farmacopedialib.utils.CLog;

import java.util.Objects;

public class DrugPagerActivity extends FarmacopediaPagerActivity implements DrugInfoFragment.OnDrugInfoFragmentClickListener, DrugPagerFragment.OnDrugPagerFragmentListener, DrugProductsFragment.OnDrugProductsFragmentSelectedListener, DrugInteractionsFragment.OnDrugInteractionsFragmentSelectedListener {

    /**
     * Bundle key for drugId; onSaveInstanceState writes under it and restoreInstanceState reads it
     * back, so both sides depend on this one value.
     */
    final String SAVED_STATE_KEY_DRUG_ID = "DrugPagerActivityDrugIdKey";

    String drugId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pager);

        // Only a layout that contains fragment_container gets a fragment; without it, the activity
        // neither restores state nor adds anything.
        if (findViewById(R.id.fragment_container) != null) {

            // A non-null bundle means the activity is being recreated, so state is restored and no
            // second fragment is created.
            if (savedInstanceState != null) {
                CLog.v(DEBUG_TAG, "DrugPagerActivity fragment restored");
                restoreInstanceState(savedInstanceState);
            } else {

                // Get the drug id
                handleIntent(getIntent());

                // drugId is still null here when the intent lacked the extra, and the fragment is
                // then built with that null.
                fragment = DrugPagerFragment.newInstance(drugId);

                // Add the fragment to the 'fragment_container' FrameLayout
                displayFragment(R.id.fragment_container, fragment, false, DrugPagerFragment.class.getName());
            }
        }
    }

    /**
     * Reads the drug id sent by DrugsActivity.processInterstitialAdClosed. The field is reset
     * first, so a missing intent, extras bundle or key leaves it null rather than holding an
     * earlier value.
     */
    private void handleIntent(Intent intent) {

        drugId = null;

        if (intent != null) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("com.bribeno.farmacopedialib.DRUG_PAGER_ACTIVITY_DRUG_ID_PARAM")) {
                    // The extra may be of any type; it is turned into a string id, and a null value stays null.
                    drugId = Objects.toString(extras.get("com.bribeno.farmacopedialib.DRUG_PAGER_ACTIVITY_DRUG_ID_PARAM"), null);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The base class sets up the search item of the menu just inflated and returns true, so
        // the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CLog.v(DEBUG_TAG, "drug pager activity destroyed");
    }

    /**
     * Reads back what onSaveInstanceState wrote: the fragment under DrugPagerFragmentKey and the
     * id under SAVED_STATE_KEY_DRUG_ID. The base call runs first so the interstitial flags are
     * restored too. The cast expects a DrugPagerFragment, and either value can come back null if
     * it was not saved.
     */
    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);

        // fragments
        fragment = (DrugPagerFragment) getSupportFragmentManager().getFragment(savedInstanceState, "DrugPagerFragmentKey");

        // other vars
        drugId = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_DRUG_ID, null);
    }

    /**
     * The fragment is written only when the fragment manager finds it by its class-name tag (see
     * storeFragmentState); the id is always written, even when null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // store fragment state
        storeFragmentState(outState, getSupportFragmentManager(), fragment, DrugPagerFragment.class.getName(), "DrugPagerFragmentKey");

        // other vars
        outState.putString(SAVED_STATE_KEY_DRUG_ID, drugId);
    }

    /* Listener Methods */

    @Override
    public void onProductSelected(String idProduct) {
        CLog.v(DEBUG_TAG, "onProductSelected idProduct" + ((idProduct == null) ? " null" : (": " + idProduct)));

        Intent intent = new Intent(this, ProductPagerActivity.class);
        // The product id, which may be null, goes to ProductPagerActivity under this extra name,
        // and that activity must read the same string.
        intent.putExtra("com.bribeno.farmacopedialib.PRODUCT_PAGER_ACTIVITY_PRODUCT_ID_PARAM", idProduct);
        startActivity(intent);
    }

    @Override
    public void onInteractionSelected(String interactionId) {

    }
}
