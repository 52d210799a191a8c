/*
 * Feeds a two-page pager for one pathology: getItem builds an info page and a products page from
 * the current pathology id and reload flag. reload stores a new id and raises the flag, and
 * getItemPosition makes the pager treat old pages as gone so new ones are built.
 */
package com.bribeno.farmacopedialib.pageradapter;

import android.content.Context;

import androidx.core.app.FarmacopediaPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bribeno.farmacopedialib.fragments.FarmacopediaPagerSubfragment;
import com.bribeno.farmacopedialib.fragments.PathologyInfoFragment;
import com.bribeno.farmacopedialib.fragments.PathologyProductsFragment;

/**
 * clase concreta
 */
public class PathologyCollectionPagerAdapter extends FarmacopediaPagerAdapter {
    //region Miembros
    Context context;
    /**
     * Id given to both pages; replaced by reload.
     */
    String pathologyId;
    /**
     * False until reload is first called, then stays true.
     */
    boolean reloaded;
    //endregion


    //region Constructor


    public PathologyCollectionPagerAdapter(Context context, FragmentManager fm, String pathologyId) {
        super(fm);
        this.context = context;
        this.pathologyId = pathologyId;
        this.reloaded = false;
    }

    //endregion

    //region Metodos


    public void reload(String pathologyId) {
        this.pathologyId = pathologyId;
        reloaded = true;
    }


    @Override
    public Fragment getItem(int position) {
        // initialize the fragment
        FarmacopediaPagerSubfragment fragment = null;

        // Position 0 maps to info and 1 to products; anything else yields null, outside the two
        // positions getCount allows.
        switch (position) {
            case 0:
                fragment = PathologyInfoFragment.newInstance(pathologyId, reloaded);
                break;

            case 1:
                fragment = PathologyProductsFragment.newInstance(pathologyId, reloaded);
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
        // Reporting each page as gone makes the pager call getItem again instead of keeping pages
        // built for an older id.
        return POSITION_NONE;
    }


    @Override
    public int getCount() {
        return 2;
    }

    //endregion
}
