/*
 * A map fragment that marks itself to be kept across activity re-creation, and does so only after
 * the superclass has finished its onActivityCreated work.
 */
package com.bribeno.farmacopedialib.utils;

import android.os.Bundle;

import com.google.android.gms.maps.SupportMapFragment;

public class RetainMapFragment extends SupportMapFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keep the fragment instance across configuration changes
        setRetainInstance(true);
    }

}
