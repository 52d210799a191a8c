/*
 * Feeds a list view with one row per PathologyEntry, showing the entry's name as HTML and an image
 * fetched from the entry's URL. The constructor copies the given entries into the adapter's own
 * list, which getCount, getView, clear and destroy use instead of the superclass's list. getView
 * inflates a row or reuses a recycled one through its ViewHolder tag, then fills it from the entry
 * at that position. addEntries does not notify the view, so callers must call notifyDataSetChanged
 * after adding.
 */
package com.bribeno.farmacopedialib.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribeno.farmacopedialib.R;
import com.bribeno.farmacopedialib.entries.PathologyEntry;
import com.bribeno.farmacopedialib.utils.CLog;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;

public class PathologiesAdapter extends ArrayAdapter<PathologyEntry> {

    final String DEBUG_TAG = getClass().getSimpleName();

    Activity context;
    int resource;
    ArrayList<PathologyEntry> objects;
    Resources res;

    public PathologiesAdapter(Activity context, int resource, ArrayList<PathologyEntry> objects) {
        super(context, resource, objects);

        this.context = context;
        this.resource = resource;

        res = context.getResources();

        // objects is still null here, so addEntries makes a fresh list and copies the entries into
        // it; the caller's list no longer affects the rows.
        addEntries(objects);
    }


    /**
     * Rows already inflated keep their layout; only new rows use this resource.
     */
    public void setResource(int resource) {

        this.resource = resource;
    }


    @Override
    public int getCount() {

        // Returns 0 once destroy has nulled the list.
        return (objects != null) ? objects.size() : 0;
    }


    /**
     * Appends in order, keeping duplicates; a null argument only makes sure the list exists.
     */
    public void addEntries(ArrayList<PathologyEntry> objects) {

        if (this.objects == null) {

            this.objects = new ArrayList<PathologyEntry>();
        }

        if (objects != null)
            this.objects.addAll(objects);
    }


    /**
     * Returns the live list, not a copy; call notifyDataSetChanged after editing it.
     */
    public ArrayList<PathologyEntry> getEntries() {

        return objects;
    }


    @Override
    public void clear() {

        // Empties only the adapter's own list and notifies even if it was empty already.
        if (objects != null && objects.size() > 0) {

            objects.clear();
        }

        notifyDataSetChanged();
    }

    public void destroy() {

        // The view is told there are no rows before the list and Activity reference are released.
        clear();

        objects = null;
        context = null;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        // True for a recycled row, whose holder is read from its tag and whose old image may need
        // clearing.
        boolean reutilizar = convertView != null;

        PathologyEntry object;
        if (!reutilizar) {

            LayoutInflater inflater = context.getLayoutInflater();
            // Inflated with no parent, so the list's layout parameters are not applied to the
            // root.
            convertView = inflater.inflate(resource, null);

            holder = new ViewHolder();

            holder.image = convertView.findViewById(R.id.imgImage);
            holder.name = convertView.findViewById(R.id.lblName);

            // Keeping the holder on the row lets a reused row skip findViewById.
            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        object = objects.get(position);


        // Html.fromHtml renders any markup or entities in the name instead of showing them
        // literally.
        holder.name.setText(Html.fromHtml(object.name));
        holder.name.setTag(object.getIdsHashTable());  // Guarda en tag los ids de la pathology correspondiente


        CLog.v(DEBUG_TAG, object.name);

        // With a URL, ic_launcher shows until the helper finishes downloading or reading its
        // cache.
        if (object.image != null) {

            // Descarga y cachea la imagen y, si esta cacheada, se aplica.
            UrlImageViewHelper.setUrlDrawable(holder.image, object.image, R.drawable.ic_launcher, new UrlImageViewCallback() {

                @Override

                public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {

                    // A fresh download scales in from 0 to 1 around the view's centre over 300 ms
                    // with overshoot; cached images skip the animation.
                    if (!loadedFromCache) {

                        ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, .5f, ScaleAnimation.RELATIVE_TO_SELF, .5f);
                        scale.setDuration(300L);
                        scale.setInterpolator(new OvershootInterpolator());
                        imageView.startAnimation(scale);
                    }
                }
            });

        } else if (reutilizar) {

            // Clears the previous pathology's image from a recycled row; a newly inflated row
            // keeps its layout default.
            holder.image.setImageDrawable(null);
        }

        return convertView;
    }


    // La clase ViewHolder guarda temporalmente referencias a los objetos del listview (una referencia por fila)
    // para poder reutilizarlos y NO tener que instanciarlos nuevamente.
    static class ViewHolder {

        public ImageView image;
        public TextView name;
    }

}
