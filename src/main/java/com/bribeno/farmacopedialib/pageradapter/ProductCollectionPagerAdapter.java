/*
 * Feeds a five-page pager for one product: info, drugs, lab, pathologies and therapeutic
 * classifications. Each page is built by getItem from the same product id, favorite id and reload
 * flag. reload replaces both ids at once and sets the flag. getItemPosition reports old pages as
 * gone, so rebuilt pages use the values stored last.
 */
package com.bribeno.farmacopedialib.pageradapter;

import android.content.Context;

import androidx.core.app.FarmacopediaPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bribeno.farmacopedialib.fragments.FarmacopediaPagerSubfragment;
import com.bribeno.farmacopedialib.fragments.ProductDrugsFragment;
import com.bribeno.farmacopedialib.fragments.ProductInfoFragment;
import com.bribeno.farmacopedialib.fragments.ProductLabFragment;
import com.bribeno.farmacopedialib.fragments.ProductPathologiesFragment;
import com.bribeno.farmacopedialib.fragments.ProductTherapeuticClassificationsFragment;

/**
 * clase concreta
 */

public class ProductCollectionPagerAdapter extends FarmacopediaPagerAdapter {
    //region Miembros
    Context context;
    String productId;
    /**
     * Passed along with productId to every page; reload replaces both together, so a new product
     * never keeps the previous favorite id.
     */
    String favoriteId;
    /**
     * False until the first reload, then true for good; each page receives it as its third
     * argument.
     */
    boolean reloaded;
    //endregion


    //region Constructor


    public ProductCollectionPagerAdapter(Context context, FragmentManager fm, String productId, String favoriteId) {
        super(fm);
        this.context = context;
        this.productId = productId;
        this.favoriteId = favoriteId;
        this.reloaded = false;
    }


    //endregion

    //region Metodos


    public void reload(String productId, String favoriteId) {
        this.productId = productId;
        this.favoriteId = favoriteId;
        reloaded = true;
    }


    @Override
    public Fragment getItem(int position) {
        // initialize the fragment
        FarmacopediaPagerSubfragment fragment = null;

        // Positions 0 to 4 map in order to info, drugs, lab, pathologies and therapeutic
        // classifications; any other position leaves fragment null.
        switch (position) {
            case 0:
                fragment = ProductInfoFragment.newInstance(productId, favoriteId, reloaded);
                break;

            case 1:
                fragment = ProductDrugsFragment.newInstance(productId, favoriteId, reloaded);
                break;

            case 2:
                fragment = ProductLabFragment.newInstance(productId, favoriteId, reloaded);
                break;

            case 3:
                fragment = ProductPathologiesFragment.newInstance(productId, favoriteId, reloaded);
                break;

            case 4:
                fragment = ProductTherapeuticClassificationsFragment.newInstance(productId, favoriteId, reloaded);
                break;


        }

        // return the fragment
        return fragment;
    }



    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }


    @Override
    public int getItemPosition(Object object) {
        // Every existing page counts as gone, so after a data-set change all five are rebuilt
        // through getItem.
        return POSITION_NONE;
    }


    @Override
    public int getCount() {
        // Must match the five cases in getItem; a larger count would make the pager ask for a
        // position that returns null.
        return 5;
    }

    //endregion

}
