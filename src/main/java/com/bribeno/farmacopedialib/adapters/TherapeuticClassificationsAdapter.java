/*
 * Shows therapeutic classification entries as list rows, each with an HTML-rendered name and an
 * optional image loaded from a URL. The adapter keeps its own list of entries, filled by
 * addEntries, and getCount and getView read only that list, so data goes in through addEntries and
 * out through clear. Rows are recycled through a ViewHolder stored as the row's tag. Images
 * downloaded from the network scale in with an overshoot animation, while cached ones appear at
 * once. destroy empties the list and drops the activity, so getView must not run after it.
 */
package com.bribeno.farmacopedialib.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribeno.farmacopedialib.R;
import com.bribeno.farmacopedialib.entries.TherapeuticClassificationEntry;
import com.bribeno.farmacopedialib.utils.CLog;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;

/**
 * Class: TherapeuticClassificationsAdapter
 */
public class TherapeuticClassificationsAdapter extends ArrayAdapter<TherapeuticClassificationEntry> {
    final String DEBUG_TAG = getClass().getSimpleName();

    Activity context;
    /**
     * Entries actually shown. The list is created on the first addEntries call, so it is separate
     * from the list handed to the ArrayAdapter superclass.
     */
    ArrayList<TherapeuticClassificationEntry> objects;
    int resource;
    Resources res;

    public TherapeuticClassificationsAdapter(Activity context, int resource, ArrayList<TherapeuticClassificationEntry> objects) {
        super(context, resource, objects);

        this.context  = context;
        this.resource = resource;

        this.res = context.getResources();
        // objects is still null at this point, so this creates a fresh list and copies the given
        // entries into it; a null argument leaves the list empty.
        addEntries(objects);
    }

    /**
     * Affects only rows inflated after the change; recycled rows keep their old layout, and any
     * layout used must contain imgImage and lblName.
     */
    public void setResource(int resource) {
        this.resource = resource;
    }

    @Override
    public int getCount() {
        // Counts only this adapter's own list, and reports 0 once destroy has set it to null.
        return objects != null ? objects.size() : 0 ;
    }

    /**
     * Appends rather than replaces, so passing the same entries twice shows them twice. It does
     * not call notifyDataSetChanged, so a visible list refreshes only when the caller notifies.
     */
    public void addEntries(ArrayList<TherapeuticClassificationEntry> entries) {
        if (objects == null) {
            objects = new ArrayList<>();
        }
        if (entries != null) {
            objects.addAll(entries);
        }
    }

    public ArrayList<TherapeuticClassificationEntry> getEntries() {
        return objects;
    }

    @Override
    public void clear() {
        if (objects !=null && objects.size() > 0) {
            objects.clear();
        }
        // Notifies even when the list was already empty or null, so attached views always redraw.
        notifyDataSetChanged();
    }

    /**
     * Order matters: clear needs the list while it still exists, and only then are the list and
     * the activity released.
     */
    public void destroy() {
        clear();

        objects = null;
        context = null;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row  = convertView;
        ViewHolder holder = null;

        // A null convertView means there is no row to recycle, so a new row is inflated and its
        // child views are looked up once and cached in a ViewHolder tag.
        if ( row == null ) {
            row = context.getLayoutInflater().inflate(resource, null);

            holder = new ViewHolder();
            holder.image = row.findViewById(R.id.imgImage);
            holder.name = row.findViewById(R.id.lblName);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // position comes from the list view and stays below getCount, which is this list's size.
        TherapeuticClassificationEntry entry = objects.get(position);

        holder.name.setText(Html.fromHtml(entry.name));
        // The entry's id table rides on the name view's tag, separate from the ViewHolder held in
        // the row's tag.
        holder.name.setTag(entry.getIdsHashTable());
        CLog.v(DEBUG_TAG, entry.name);

        if (entry.image != null) {
            UrlImageViewHelper.setUrlDrawable(holder.image, entry.image, R.drawable.ic_launcher, new UrlImageViewCallback() {
                @Override
                public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                    // Only freshly downloaded images animate; a cache hit is shown at once, so
                    // scrolling back over rows does not replay the effect.
                    if (!loadedFromCache) {
                        // Grows from 0 to full size on both axes around the image's centre (0.5 of
                        // its own width and height) over 300 ms.
                        ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, .5f, ScaleAnimation.RELATIVE_TO_SELF, .5f);
                        scale.setDuration(300);
                        scale.setInterpolator(new OvershootInterpolator());
                        imageView.startAnimation(scale);
                    }
                }
            });
        } else if (convertView != null) {
            // a recycled row may still show the previous entry's image
            holder.image.setImageDrawable(null);
        }

        return(row);
    }

    /**
     * Cached references to a row's image and name views, kept in the row tag so recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
        public ImageView image;
        public TextView  name;
    }

}
