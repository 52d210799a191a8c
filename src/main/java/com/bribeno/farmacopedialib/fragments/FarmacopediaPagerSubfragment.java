/*
 * Pushes header text and an icon from a listing fragment into the title views owned by a parent
 * pager fragment, looking those views up through the parent on every call. The title and icon
 * methods return without effect when the parent or its title text view is null.
 */
package com.bribeno.farmacopedialib.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribeno.farmacopedialib.R;
import com.bribeno.farmacopedialib.utils.CLog;

public class FarmacopediaPagerSubfragment extends FarmacopediaListingFragment {

    /**
     * The icon is only touched inside the title-view check, so a parent without a title label gets
     * neither the text nor the icon.
     */
    public void displayHeaderTitleAndIcon(FarmacopediaPagerFragment parentFragment, String headerTitle, int drawableResource) {
        CLog.v(DEBUG_TAG, "displayHeaderTitleAndIcon parentFragment: " + ((parentFragment != null) ? "not null" : "null"));
        if (parentFragment == null) return;
        TextView lblHeaderTitle = parentFragment.getTitleTextView();
        CLog.v(DEBUG_TAG, "displayHeaderTitleAndIcon lblHeaderTitle: " + ((lblHeaderTitle != null) ? "not null" : "null"));
        if (lblHeaderTitle != null) {
            lblHeaderTitle.setText(headerTitle);
            // A resource id of 0 leaves the current icon in place, which displayLoadingTitle
            // relies on to change only the text.
            if (drawableResource != 0) {
                ImageView titleImageView = parentFragment.getTitleImageView();
                if (titleImageView != null) {
                    titleImageView.setImageResource(drawableResource);
                }
            }
        }
    }

    public void displayHeaderIcon(FarmacopediaPagerFragment parentFragment, Bitmap bitmap) {
        if (parentFragment != null) {
            TextView lblHeaderTitle = parentFragment.getTitleTextView();
            if (lblHeaderTitle != null) {
                ImageView titleImageView = parentFragment.getTitleImageView();
                // A null bitmap or a missing image view leaves the existing icon unchanged.
                if (titleImageView != null && bitmap != null) {
                    titleImageView.setImageDrawable(new BitmapDrawable(this.getResources(), bitmap));
                }
            }
        }
    }

    public View getToolbarContainerView(FarmacopediaPagerFragment parentFragment) {
        return parentFragment.getToolbarContainerView();
    }

    protected void displayLoadingTitle(FarmacopediaPagerFragment parentFragment) {
        displayHeaderTitleAndIcon(parentFragment, getString(R.string.loading), 0);
    }

}
