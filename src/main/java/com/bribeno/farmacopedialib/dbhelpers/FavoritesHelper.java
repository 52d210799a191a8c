/*
 * Static helpers that read and write favorites through the favorites content provider, whose URI
 * is built from the calling context's package name. Query methods return either raw cursors, which
 * the caller must close, or CursorLoaders for background loading. getEntryList turns a cursor into
 * ProductEntry objects and closes it. A maximum read from a string resource lets callers check
 * whether the list is full before add. Lookups by product id tell whether a product is saved and
 * give the row id that remove expects.
 */
package com.bribeno.farmacopedialib.dbhelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.CursorLoader;

import com.bribeno.farmacopedialib.R;
import com.bribeno.farmacopedialib.contentprovider.FavoriteContentProvider;
import com.bribeno.farmacopedialib.database.FavoriteTable;
import com.bribeno.farmacopedialib.entries.ProductEntry;
import com.bribeno.farmacopedialib.utils.CLog;

import java.util.ArrayList;

public class FavoritesHelper extends FarmacopediaHelper
{
    /**
     * Passed as the image field of every ProductEntry built from favorites rows; the picture
     * itself travels as the stored image_data bytes.
     */
    public static final String IMAGE_FROM_FAVORITES = "ImageFromFavorites";

    public FavoritesHelper() {
    }

    /**
     * Any parse failure of the favorites_max_entries resource, such as a non-numeric value, yields
     * 0, which getIsFull treats as no limit.
     */
    public static int getMaxAllowed(Context context)
    {
        String str = context.getString(R.string.favorites_max_entries);

        int max_entries = 0;

        try {
            max_entries = Integer.parseInt(str);
        } catch (Exception ignored) {
        }

        return max_entries;
    }

    /**
     * With a limit of 20, 19 rows give false and 20 give true; a limit of 0 skips the query, and a
     * null cursor also gives false.
     */
    public static boolean getIsFull(Context context)
    {
        int max_entries = getMaxAllowed(context);

        if (max_entries != 0)
        {
            String[] projection = new String[] {
                    "_id",
                    "productId"
            };

            Cursor cursor = context.getContentResolver().query(Uri.parse(FavoriteContentProvider.getUriString(context.getPackageName())), projection, null, null, null);
            if (cursor != null)
            {
                CLog.v("", "cantidad de favoritos: " + cursor.getCount());
                int cant = cursor.getCount();
                // The count is read before closing, since a closed cursor cannot report it.
                cursor.close();

                if (cant >= max_entries)
                    return true;
                else
                    return false;
            }
            else
                return false;
        }

        return false;
    }

    /**
     * Number of favorite rows, or 0 when the provider returns a null cursor.
     */
    public static int getCount(Context context)
    {
        String[] projection = new String[] {
                "_id",
                "productId"
        };

        Cursor cursor = context.getContentResolver().query(Uri.parse(FavoriteContentProvider.getUriString(context.getPackageName())), projection, null, null, null);
        if (cursor != null)
        {
            CLog.v("", "cantidad de favoritos: " + cursor.getCount());
            int cant = cursor.getCount();
            cursor.close();

            return cant;
        }
        else
            return 0;
    }

    /**
     * Matches favoriteId against the productId column and projects only _id and productId; the
     * caller must close the cursor.
     */
    public static Cursor getByProductId(String favoriteId, Context context) {
        String[] projection = new String[] {
                "_id",
                "productId"
        };

        String selection = "productId = ?";
        String[] selectionArgs = { favoriteId };

        return context.getContentResolver().query(Uri.parse(FavoriteContentProvider.getUriString(context.getPackageName())), projection, selection, selectionArgs, null);
    }

    /**
     * Same productId filter but with every FavoriteTable column and an optional sort order, so the
     * result can feed getEntryList.
     */
    public static Cursor getByFavoriteId(String favoriteId, String sort_by, Context context) {
        String[] projection = FavoriteTable.getAvailableColumns();

        String selection = "productId = ?";
        String[] selectionArgs = { favoriteId };
        return context.getContentResolver().query(Uri.parse(FavoriteContentProvider.getUriString(context.getPackageName())), projection, selection, selectionArgs, sort_by);
    }

    /**
     * Returns a loader, not a cursor, over rows whose _id compares greater than the given value;
     * the query runs when the loader starts.
     */
    public static CursorLoader getByFavorite_ID(String favoriteId, String sort_by, Context context) {
        String[] projection = FavoriteTable.getAvailableColumns();

        String selection = "_id > ?";
        String[] selectionArgs = { favoriteId };

        Uri uri = Uri.parse(FavoriteContentProvider.getUriString(context.getPackageName()));

        return new CursorLoader(context,
                uri,
                projection,
                selection,
                selectionArgs,
                sort_by);
    }

    public static CursorLoader getAllCursorLoader(String sort_by, String order, Context context)
    {
        String[] projection = FavoriteTable.getAvailableColumns();

        // sort_by "name" with order "DESC" becomes "name DESC"; a null sort_by with order "ASC"
        // becomes "_id ASC".
        if (sort_by == null || sort_by.equals(""))
            sort_by = "_id";

        if (order != null)
            sort_by += (" " + order);

        Uri uri = Uri.parse(FavoriteContentProvider.getUriString(context.getPackageName()));

        return new CursorLoader(context,
                uri,
                projection,
                null,
                null,
                sort_by);
    }

    /**
     * Same ordering rules as getAllCursorLoader, but the query runs now and the caller owns the
     * cursor.
     */
    public static Cursor getAll(String sort_by, String order, Context context)
    {
        String[] projection = FavoriteTable.getAvailableColumns();

        if (sort_by == null || sort_by.equals(""))
            sort_by = "_id";

        if (order != null)
            sort_by += (" " + order);

        Uri uri = Uri.parse(FavoriteContentProvider.getUriString(context.getPackageName()));

        return context.getContentResolver().query(uri, projection, null, null, sort_by);
    }

    public static ArrayList<ProductEntry> getProductEntryList(String favoriteId, Context context) {
        return getEntryList(getByFavoriteId(favoriteId, null, context));
    }

    public static ArrayList<ProductEntry> getProductsEntryList(String sort_by, String order, Context context) {
        return getEntryList(getAll(sort_by, order, context));
    }

    /**
     * Reads from the cursor's current position to its end, one entry per row, then closes it. A
     * null cursor yields null, an empty one an empty list. getColumnIndexOrThrow fails on any
     * missing column, so a cursor from getByProductId cannot be used here.
     */
    public static ArrayList<ProductEntry> getEntryList(Cursor cursor)
    {
        ArrayList<ProductEntry> listEntries;

        if (cursor != null)
        {
            listEntries = new ArrayList<>();

            while (cursor.moveToNext()) {
                listEntries.add(new ProductEntry(cursor.getString(cursor.getColumnIndexOrThrow("productId")),
                        cursor.getString(cursor.getColumnIndexOrThrow("name")),
                        cursor.getString(cursor.getColumnIndexOrThrow("presentation")),
                        cursor.getString(cursor.getColumnIndexOrThrow("detail")),
                        cursor.getString(cursor.getColumnIndexOrThrow("laboratory")),
                        cursor.getString(cursor.getColumnIndexOrThrow("laboratoryId")),
                        cursor.getString(cursor.getColumnIndexOrThrow("drugs")),
                        cursor.getString(cursor.getColumnIndexOrThrow("pathologies")),
                        cursor.getString(cursor.getColumnIndexOrThrow("therapeuticClassifications")),
                        IMAGE_FROM_FAVORITES,
                        cursor.getString(cursor.getColumnIndexOrThrow("link")),
                        cursor.getBlob(cursor.getColumnIndexOrThrow("image_data"))
                        ));
            }

            cursor.close();
        }
        else
            listEntries = null;

        return listEntries;
    }

    /**
     * The row id is appended as a path segment, e.g. the base URI plus "/7"; it is the _id from
     * getFavorite_ID, not a product id.
     */
    public static void remove(String favorite_ID, Context context) {
        Uri uri = Uri.parse(FavoriteContentProvider.getUriString(context.getPackageName()) + "/" + favorite_ID);
        context.getContentResolver().delete(uri, null, null);
    }

    /**
     * entry.id is stored as productId; returns the URI the provider reports for the new row.
     * Neither the limit nor existing rows for the product are checked here.
     */
    public static Uri add(ProductEntry entry, byte[] image, Context context) {
        ContentValues values = new ContentValues();

        values.put("productId", entry.id);
        values.put("name", entry.name);
        values.put("presentation", entry.presentation);
        values.put("detail", entry.detail);
        values.put("laboratory", entry.laboratory);
        values.put("laboratoryId", entry.laboratoryId);
        values.put("drugs", entry.drugs);
        values.put("pathologies", entry.pathologies);
        values.put("therapeuticClassifications", entry.therapeuticClassifications);
        values.put("link", entry.link);
        // A null image leaves image_data out of the row rather than writing an explicit null.
        if (image != null)
            values.put("image_data", image);

        Uri uri = Uri.parse(FavoriteContentProvider.getUriString(context.getPackageName()));

        return context.getContentResolver().insert(uri, values);
    }

    /**
     * An empty or null id returns false without querying; otherwise moveToFirst succeeds only when
     * at least one row matches.
     */
    public static boolean getProductIsInFavorites(String id, Context context) {
        if (id == null || id.equals(""))
            return false;

        Cursor cursor = getByProductId(id, context);
        if (cursor != null)
        {
            boolean found = cursor.moveToFirst();
            cursor.close();

            return found;
        }
        else
            return false;
    }

    /**
     * Returns the _id of the first matching row, or null when the id is empty, nothing matches or
     * the provider returns no cursor.
     */
    public static String getFavorite_ID(String id, Context context) {
        if (id == null || id.equals(""))
            return null;

        Cursor cursor = getByProductId(id, context);
        if (cursor != null) {
            String _id = null;
            if (cursor.moveToFirst()) {
                _id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            }
            cursor.close();

            return _id;
        }
        else
            return null;
    }

}
