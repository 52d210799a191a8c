/*
 * Shared SQLite plumbing for content providers. Each subclass matches its URIs, picks a table and
 * an id condition, and passes them here together with the caller's selection. These methods get
 * the database from the helper made in create, run the query, insert, delete or update, and then
 * notify the content resolver for the given URI so that observing cursors reload. create must run
 * before any other method, normally from the subclass's onCreate, because every method reads the
 * database field.
 */
package com.bribeno.farmacopedialib.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.bribeno.farmacopedialib.database.FarmacopediaDbHelper;
import com.bribeno.farmacopedialib.utils.CLog;

import java.util.Arrays;
import java.util.HashSet;

public abstract class FarmacopediaContentProvider extends ContentProvider {
    final String DEBUG_TAG = getClass().getSimpleName();

    // database
    protected FarmacopediaDbHelper database;

    /**
     * Creates only the helper; SQLiteOpenHelper opens the database file on the first
     * getWritableDatabase call in the methods below.
     */
    public boolean create() {
        database = new FarmacopediaDbHelper(getContext());
        return false;
    }

    /**
     * Query data
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, String tableName, CharSequence where, String limit) {
        // where is a fixed condition combined with the caller's selection; for example, where
        // _id=5 and selection name=? give a WHERE that ANDs the two.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(tableName);
        if (where != null) {
            queryBuilder.appendWhere(where);
        }

        Cursor cursor;
        SQLiteDatabase db = database.getWritableDatabase();
        // limit is a string such as 30, passed straight into the LIMIT clause; null means no
        // limit.
        if (limit == null) {
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        } else {
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder, limit);
        }
        // make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Insert data
     */
    public Uri insert(Uri uri, ContentValues values, String tableName, String basePath) {
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        // With _id declared INTEGER PRIMARY KEY, the returned id is the new row's _id; basePath
        // favorites with id 7 gives the relative URI favorites/7 rather than a full content URI.
        long id = sqlDB.insert(tableName, null, values);

        // Observers of the request URI are told about the change after the write.
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.parse(basePath + "/" + id);
    }

    /**
     * Delete data
     */
    public int delete(Uri uri, String selection, String[] selectionArgs, String tableName, String whereClause) {
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsDeleted = 0;
        // Three cases: with no id condition the caller's selection is used alone, and a null
        // selection then deletes every row; with an id and no selection, rows are deleted by id
        // only; with both, they are joined with AND.
        if ((whereClause == null) || (whereClause.isEmpty())) {
            rowsDeleted = sqlDB.delete(tableName, selection, selectionArgs);

        } else {
            if (TextUtils.isEmpty(selection)) {
                // selectionArgs are dropped here because the id condition has its value written
                // inline and holds no placeholders.
                rowsDeleted = sqlDB.delete(tableName, whereClause, null);

            } else {
                // The caller's selection is kept in parentheses, so an OR inside it stays within
                // the id condition.
                rowsDeleted = sqlDB.delete(tableName, whereClause + " and (" + selection + ")", selectionArgs);
            }
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    /**
     * Update data
     */
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs, String tableName, String whereClause) {
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsUpdated = 0;
        // Same three-way choice as delete, so a null selection on the collection URI updates every
        // row.
        if ((whereClause == null) || (whereClause.isEmpty())) {
            rowsUpdated = sqlDB.update(tableName, values, selection, selectionArgs);
            CLog.v(DEBUG_TAG, "FarmacopediaContentProvider.update if ((whereClause == null) || (whereClause.isEmpty())) - rowsUpdated: " + rowsUpdated);
        } else {
            if (TextUtils.isEmpty(selection)) {
                rowsUpdated = sqlDB.update(tableName, values, whereClause, null);
                CLog.v(DEBUG_TAG, "FarmacopediaContentProvider.update TextUtils.isEmpty(selection) - rowsUpdated: " + rowsUpdated);
            } else {
                rowsUpdated = sqlDB.update(tableName, values, whereClause + " and (" + selection + ")", selectionArgs);
                CLog.v(DEBUG_TAG, "FarmacopediaContentProvider.update else - rowsUpdated: " + rowsUpdated);
            }
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    /**
     * Check columns
     */
    public void checkColumns(String[] columns, String[] availableColumns) {
        // A null projection means all columns, so it passes without a check.
        if (columns != null) {
            // Sets ignore order and duplicates, so a projection of name, name passes as long as
            // name is an available column.
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(columns));
            HashSet<String> availableColumnsHash = new HashSet<String>(Arrays.asList(availableColumns));

            // Check if all columns which are requested are available
            if (!availableColumnsHash.containsAll(requestedColumns)) {
                // Thrown before any SQL runs, so an unknown column never reaches the query.
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }
}
