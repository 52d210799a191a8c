/*
 * Feeds a two-page pager for one lab, an info page and a products page, each built by getItem from
 * the current lab id and reload flag. reload replaces the id and sets the flag for pages built
 * afterwards.
 */
package com.bribeno.farmacopedialib.pageradapter;

import android.content.Context;

import androidx.core.app.FarmacopediaPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bribeno.farmacopedialib.fragments.FarmacopediaPagerSubfragment;
import com.bribeno.farmacopedialib.fragments.LabInfoFragment;
import com.bribeno.farmacopedialib.fragments.LabProductsFragment;

/**
 * clase concreta
 */
public class LabCollectionPagerAdapter extends FarmacopediaPagerAdapter {
    //region Miembros
    Context context;
    /**
     * Passed to both pages by getItem; reload replaces it.
     */
    String labId;
    /**
     * Starts false and becomes true on the first reload; it is never set back.
     */
    boolean reloaded;
    //endregion


    //region Constructor


    public  LabCollectionPagerAdapter(Context context, FragmentManager fm, String labId) {
        super(fm);
        this.context = context;
        this.labId = labId;
        this.reloaded = false;
    }


    //endregion

    //region Metodos


    public void reload(String labId) {
        this.labId = labId;
        reloaded = true;
    }


    @Override
    public Fragment getItem(int position) {
        // initialize the fragment
        FarmacopediaPagerSubfragment fragment = null;

        // Position 0 is info and 1 is products; other positions return null, which getCount of 2
        // keeps from being asked for.
        switch (position) {
            case 0:
                fragment = LabInfoFragment.newInstance(labId, reloaded);
                break;

            case 1:
                fragment = LabProductsFragment.newInstance(labId, reloaded);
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
        // Existing pages are reported as gone, so the pager rebuilds them through getItem and they
        // read the id stored by reload.
        return POSITION_NONE;
    }


    @Override
    public int getCount() {
        return 2;
    }

    //endregion
}
