/*
 * Holds the schema steps the database helper delegates to: creating the favorite table on first
 * open, and handling version changes, which only log the two versions and alter no table.
 */
package com.bribeno.farmacopedialib.database;

import android.database.sqlite.SQLiteDatabase;

import com.bribeno.farmacopedialib.utils.CLog;

/**
 * Class: FarmacopediaContract
 */
public final class FarmacopediaContract {

    public static void onCreate(SQLiteDatabase db) {
        CLog.v("------- FarmacopediaContract --------","onCreate");
        db.execSQL(FavoriteTable.FavoriteDbEntry.SQL_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        CLog.v("------- FarmacopediaContract --------","onUpgrade");
        if (newVersion > oldVersion) {
            CLog.v("------- FarmacopediaContract --------","newVersion > oldVersion: " + newVersion + ", " + oldVersion);
        }
    }

}
