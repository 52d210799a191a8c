/*
 * Feeds a three-page pager for one drug. getItem builds each page from the current drug id and
 * reload flag, and getCount fixes the number of pages at three. reload swaps the id and sets the
 * flag, so pages built after it show the new drug and know they come from a reload.
 */
package com.bribeno.farmacopedialib.pageradapter;

import android.content.Context;

import androidx.core.app.FarmacopediaPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bribeno.farmacopedialib.fragments.DrugInfoFragment;
import com.bribeno.farmacopedialib.fragments.DrugInteractionsFragment;
import com.bribeno.farmacopedialib.fragments.DrugProductsFragment;
import com.bribeno.farmacopedialib.fragments.FarmacopediaPagerSubfragment;

/**
 * clase concreta
 */

public class DrugCollectionPagerAdapter extends FarmacopediaPagerAdapter {
    //region Miembros
    Context context;
    /**
     * Handed to each page that getItem builds; reload replaces it.
     */
    String drugId;
    /**
     * False from construction until the first reload call, then true for the rest of the adapter's
     * life, since nothing resets it.
     */
    boolean reloaded;
    //endregion


    //region Constructor


    public  DrugCollectionPagerAdapter(Context context, FragmentManager fm, String drugId) {
        super(fm);
        this.context = context;
        this.drugId = drugId;
        this.reloaded = false;
    }

    //endregion

    //region Metodos


    public void reload(String drugId) {
        this.drugId = drugId;
        reloaded = true;
    }


    @Override
    public Fragment getItem(int position) {
        // initialize the fragment
        FarmacopediaPagerSubfragment fragment = null;

        // Position 0 gives info, 1 products and 2 interactions; any other position leaves fragment
        // null, and getCount keeps the pager to positions 0 to 2.
        switch (position) {
            case 0:
                fragment = DrugInfoFragment.newInstance(drugId, reloaded);
                break;

            case 1:
                fragment = DrugProductsFragment.newInstance(drugId, reloaded);
                break;

            case 2:
                fragment = DrugInteractionsFragment.newInstance(drugId, reloaded);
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
        // Marks every existing page as no longer present, so after a data-set change the pager
        // asks getItem again and the pages pick up the id set by reload.
        return POSITION_NONE;
    }


    @Override
    public int getCount() {
        return 3;
    }

    //endregion
}
