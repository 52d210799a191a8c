/*
 * Feeds a two-page pager for one therapeutic classification. getItem builds an info page and a
 * products page from the current classification id and reload flag. reload stores a new id and
 * sets the flag, and getItemPosition makes the pager drop old pages so that the rebuilt ones carry
 * the new id.
 */
package com.bribeno.farmacopedialib.pageradapter;

import android.content.Context;

import androidx.core.app.FarmacopediaPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bribeno.farmacopedialib.fragments.FarmacopediaPagerSubfragment;
import com.bribeno.farmacopedialib.fragments.TherapeuticClassificationInfoFragment;
import com.bribeno.farmacopedialib.fragments.TherapeuticClassificationProductsFragment;

/**
 * clase concreta
 */
public class TherapeuticClassificationCollectionPagerAdapter extends FarmacopediaPagerAdapter {
    //region Miembros
    Context context;
    /**
     * Given to both pages; replaced by reload.
     */
    String therapeuticClassificationId;
    /**
     * False from the constructor until reload runs, after which it stays true, so every later page
     * is built as a reloaded one.
     */
    boolean reloaded;
    //endregion


    //region Constructor


    public TherapeuticClassificationCollectionPagerAdapter(Context context, FragmentManager fm, String therapeuticClassificationId) {
        super(fm);
        this.context = context;
        this.therapeuticClassificationId = therapeuticClassificationId;
        this.reloaded = false;
    }

    //endregion

    //region Metodos


    public void reload(String therapeuticClassificationId) {
        this.therapeuticClassificationId = therapeuticClassificationId;
        reloaded = true;
    }


    @Override
    public Fragment getItem(int position) {
        // initialize the fragment
        FarmacopediaPagerSubfragment fragment = null;

        // Position 0 is the info page and 1 the products page; any other position returns null,
        // which getCount of 2 rules out.
        switch (position) {
            case 0:
                fragment = TherapeuticClassificationInfoFragment.newInstance(therapeuticClassificationId, reloaded);
                break;

            case 1:
                fragment = TherapeuticClassificationProductsFragment.newInstance(therapeuticClassificationId, reloaded);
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
        // Each existing page is reported as no longer present, so the pager calls getItem again
        // rather than reusing pages built for an earlier id.
        return POSITION_NONE;
    }


    @Override
    public int getCount() {
        // Must stay equal to the number of cases in getItem.
        return 2;
    }

    //endregion
}
