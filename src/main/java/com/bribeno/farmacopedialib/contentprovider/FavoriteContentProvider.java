package com.bribeno.farmacopedialib.contentprovider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.bribeno.farmacopedialib.database.FavoriteTable;
import com.bribeno.farmacopedialib.utils.CLog;

/**
 * Class: FavoriteContentProvider
 */
public class FavoriteContentProvider extends FarmacopediaContentProvider {
    final String DEBUG_TAG = getClass().getSimpleName();

    // TABLE
    private static final String TABLE_NAME  = "favorite";
    /**
     * Must equal FavoriteDbEntry._ID, which BaseColumns defines as _id.
     */
    private static final String COLUMN_ID   = "_id";

    // used for the UriMatcher
    private static final int    FAVORITES = 10;
    private static final int    FAVORITES_LIMIT = 30;
    private static final int    FAVORITE_ID    = 20;

    // CONTENT CONTENT_URI
    public static final String BASE_PATH = "favorites";
    /**
     * Joined with the app package in getUriString, so the full authority reads
     * pkg.database.favorite.contentprovider.
     */
    public static final String AUTHORITY = "database." + TABLE_NAME + ".contentprovider";

    public static String getUriString(String pkg) {
        return "content://" + pkg + "." + AUTHORITY + "/" + BASE_PATH;
    }

    @Override
    public boolean onCreate() {
        // Delegates to the base class, which creates the database helper that every later call
        // depends on.
        return super.create();
    }

    private UriMatcher getUriMatcher(Uri uri) {
        // Build a UriMatcher by adding a specific code to return based on a match
        // the '#' character is wildcard and matches a number
        // the '*' character is wildcard and matches anything
        String authority = uri.toString().replace("content://", "");
        int end = authority.indexOf("/" + BASE_PATH);
        // If /favorites is absent, the whole rest of the URI is kept as the authority; no pattern
        // then matches, and each caller throws for an unknown URI.
        if (end >= 0) {
            authority = authority.substring(0, end);
        }

        CLog.v(DEBUG_TAG,"getUriMatcher uri: " + uri.toString());
        CLog.v(DEBUG_TAG,"getUriMatcher NAUTHORITY: " + authority);

        // Rebuilt on every call because the authority is known only from the incoming URI; any
        // other path matches as NO_MATCH, which is -1.
        UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sURIMatcher.addURI(authority,BASE_PATH, FAVORITES);
        sURIMatcher.addURI(authority,BASE_PATH+"/#", FAVORITE_ID);
        sURIMatcher.addURI(authority,BASE_PATH+"/LIMIT/#", FAVORITES_LIMIT);
        CLog.v(DEBUG_TAG,"getUriMatcher sURIMatcher: " + sURIMatcher.toString());

        return sURIMatcher;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        UriMatcher uriMatcher = getUriMatcher(uri);
        // Check if the caller has requested a column which does not exists
        checkColumns(projection, FavoriteTable.getAvailableColumns());

        // parameter stays null unless a limit URI matches, which tells the base query to run
        // without a LIMIT.
        String whereClause = null;
        String parameter = null;
        int uriType = uriMatcher.match(uri);
        CLog.v(DEBUG_TAG,"uri query: " + uri.toString());
        CLog.v(DEBUG_TAG,"uriType: " + uriType);
        switch (uriType) {
            case FAVORITES:
                break;

            // favorites/5 yields _id=5, which the base query combines with any selection.
            case FAVORITE_ID:
                // adding the ID to the original query
                whereClause = COLUMN_ID + "=" + uri.getLastPathSegment();
                break;

            case FAVORITES_LIMIT:
                // For favorites/LIMIT/20 the last segment is 20, which becomes the LIMIT; the #
                // pattern guarantees it is numeric.
                parameter = "" + uri.getLastPathSegment();
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return super.query(uri, projection, selection, selectionArgs, sortOrder, TABLE_NAME, whereClause, parameter);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is declared for any of these URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        UriMatcher uriMatcher = getUriMatcher(uri);
        int uriType = uriMatcher.match(uri);
        CLog.v(DEBUG_TAG,"uri insert: " + uri.toString());
        CLog.v(DEBUG_TAG,"uriType: " + uriType);
        // Only the collection URI accepts inserts; an id or limit URI throws.
        switch (uriType) {
            case FAVORITES:
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // The returned URI is favorites/ followed by the new id, relative to the authority.
        return super.insert(uri, values, TABLE_NAME, BASE_PATH);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        UriMatcher uriMatcher = getUriMatcher(uri);
        String whereClause = null;
        int uriType = uriMatcher.match(uri);
        switch (uriType) {
            case FAVORITES:
                // No needed
                break;

            // The number in a limit URI is ignored here, so the delete covers every row that
            // matches selection, or the whole table if selection is null.
            case FAVORITES_LIMIT:
                // No needed
                break;

            case FAVORITE_ID:
                // adding the ID to the original query
                whereClause = COLUMN_ID + "=" + uri.getLastPathSegment();
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return super.delete(uri, selection, selectionArgs, TABLE_NAME, whereClause);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        UriMatcher uriMatcher = getUriMatcher(uri);
        String whereClause = null;
        int uriType = uriMatcher.match(uri);
        switch (uriType) {
            case FAVORITES:
                // No needed
                break;

            case FAVORITES_LIMIT:
                // No needed
                break;

            case FAVORITE_ID:
                // adding the ID to the original query
                whereClause = COLUMN_ID + "=" + uri.getLastPathSegment();
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // This notifies before the rows change, and super.update notifies again after the write,
        // so observers hear of the change twice.
        getContext().getContentResolver().notifyChange(uri, null);

        return super.update(uri, values, selection, selectionArgs, TABLE_NAME, whereClause);
    }

}
