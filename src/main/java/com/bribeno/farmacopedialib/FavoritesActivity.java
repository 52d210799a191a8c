/*
 * Shows a FavoritesFragment and opens a chosen favorite in ProductPagerActivity. A fresh start
 * creates the fragment and adds it to fragment_container. A recreation restores the fragment
 * reference from the bundle instead. onSaveInstanceState stores it under FavoritesFragmentKey only
 * when the fragment manager finds it by its class-name tag.
 */
package com.bribeno.farmacopedialib;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.bribeno.farmacopedialib.fragments.FavoritesFragment;
import com.bribeno.farmacopedialib.utils.CLog;

public class FavoritesActivity extends FarmacopediaActivity implements FavoritesFragment.OnFavoritesFragmentSelectedListener {

    FavoritesFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_favorites);

        if (findViewById(R.id.fragment_container) != null) {
            if (savedInstanceState != null) {
                CLog.v(DEBUG_TAG, "ArtistsActivity fragment restored");
                restoreInstanceState(savedInstanceState);
            } else {
                // newInstance takes no arguments, so the fragment gets no data from the launching
                // intent.
                fragment = FavoritesFragment.newInstance();

                // Add the fragment to the 'fragment_container' FrameLayout
                displayFragment(R.id.fragment_container, fragment, false, FavoritesFragment.class.getName());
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
    protected void onDestroy() {
        super.onDestroy();
        CLog.v(DEBUG_TAG, "favorites activity destroyed");
    }

    /* Listener Methods */

    @Override
    public void onFavoriteSelected(String favoriteId) {
        final Intent intent = new Intent(this, ProductPagerActivity.class);
        // The id is sent under a favorite-id extra rather than the product-id name
        // DrugPagerActivity uses, so ProductPagerActivity has to read this name for favorites.
        intent.putExtra("com.bribeno.farmacopedialib.PRODUCT_PAGER_ACTIVITY_FAVORITE_ID_PARAM", favoriteId);
        startActivity(intent);
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        // The base call restores the ad flags before the fragment reference is read back.
        super.restoreInstanceState(savedInstanceState);

        // fragments
        fragment = (FavoritesFragment) getSupportFragmentManager().getFragment(savedInstanceState, "FavoritesFragmentKey");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the ad flags, then the fragment if the manager still holds it under its tag.
        super.onSaveInstanceState(outState);
        // store fragment state
        storeFragmentState(outState, getSupportFragmentManager(), fragment, FavoritesFragment.class.getName(), "FavoritesFragmentKey");
    }
}
