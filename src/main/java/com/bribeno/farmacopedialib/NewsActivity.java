/*
 * Hosts a single NewsFragment in the container layout and keeps it across recreation. A fresh
 * start builds a new fragment. After recreation, restoreInstanceState takes it back from the
 * bundle, where onSaveInstanceState stored it under the same key. A product selected in the
 * news opens ProductPagerActivity with that product id.
 */
package com.bribeno.farmacopedialib;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.bribeno.farmacopedialib.fragments.NewsFragment;
import com.bribeno.farmacopedialib.utils.CLog;

public class NewsActivity extends FarmacopediaActivity
        implements NewsFragment.OnNewsFragmentClickListener {
    /**
     * Saved and restored under "NewsFragmentKey".
     */
    NewsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news);

        // Without the container, neither branch runs and fragment stays null.
        if (findViewById(R.id.fragment_container) != null) {
            if (savedInstanceState != null) {
                CLog.v(DEBUG_TAG, "NewsActivity fragment restored");
                // Takes back the saved fragment rather than adding a second one.
                restoreInstanceState(savedInstanceState);
            } else {
                fragment = NewsFragment.newInstance();
                displayFragment(R.id.fragment_container, fragment, false, NewsFragment.class.getName());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /* START OnNewsFragmentClickListener */

    @Override
    public void onProductSelected(String productId) {
        Intent intent = new Intent(this, ProductPagerActivity.class);
        intent.putExtra("com.bribeno.farmacopedialib.PRODUCT_PAGER_ACTIVITY_PRODUCT_ID_PARAM", productId);
        startActivity(intent);
    }

    /* END OnNewsFragmentClickListener */

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        // The key must equal the one passed to storeFragmentState below.
        fragment = (NewsFragment)getSupportFragmentManager().getFragment(savedInstanceState, "NewsFragmentKey");
        super.restoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the fragment under the key that restoreInstanceState reads.
        storeFragmentState(outState, getSupportFragmentManager(), fragment, NewsFragment.class.getName(), "NewsFragmentKey");
    }
}
