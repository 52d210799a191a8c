/*
 * Opens the Farmacopedia.sqlite database through SQLiteOpenHelper and hands schema creation and
 * version changes to FarmacopediaContract.
 */
package com.bribeno.farmacopedialib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Class: FarmacopediaDbHelper
 */
public class FarmacopediaDbHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "Farmacopedia.sqlite";

    public FarmacopediaDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        FarmacopediaContract.onCreate(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        FarmacopediaContract.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
    }

    /**
     * Sending downgrades to onUpgrade replaces SQLiteOpenHelper's default downgrade, which throws;
     * here a lower version only logs and keeps the existing tables.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

}
