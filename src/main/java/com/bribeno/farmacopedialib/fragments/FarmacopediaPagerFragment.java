/*
 * Gives a pager access to a fragment's header title, header icon and toolbar container.
 */
package com.bribeno.farmacopedialib.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribeno.farmacopedialib.R;

public class FarmacopediaPagerFragment extends FarmacopediaFragment {
	
	/**
	 * Must be assigned before the getters are called.
	 */
	View me;

    public TextView getTitleTextView() {
        return me.findViewById(R.id.lblHeaderTitle);
    }

    public ImageView getTitleImageView() {
        return me.findViewById(R.id.imgHeaderIcon);
    }

    public View getToolbarContainerView() {
    	return me.findViewById(R.id.flToolbar);
    }

}
