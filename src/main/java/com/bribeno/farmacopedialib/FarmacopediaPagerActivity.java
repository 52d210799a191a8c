/*
 * Pager-screen base holding the current pager fragment, which subclasses assign and
 * getPagerFragment returns.
 */
package com.bribeno.farmacopedialib;

import com.bribeno.farmacopedialib.fragments.FarmacopediaPagerFragment;

public class FarmacopediaPagerActivity extends FarmacopediaActivity {

    public FarmacopediaPagerFragment fragment;

    public FarmacopediaPagerFragment getPagerFragment() {
        return fragment;
    }
}
