/*
 * Describes the favorite table: its column names, its CREATE and DROP statements, and the list of
 * columns the favorites provider accepts in a projection. The column constants feed both
 * SQL_CREATE and getAvailableColumns, so a new column has to be added to both, or queries that
 * name it are rejected.
 */
package com.bribeno.farmacopedialib.database;

import android.provider.BaseColumns;

/**
 * Class: FavoriteTable
 */
public class FavoriteTable extends Table {

    // TABLE
    public static final String TABLE_NAME  = "favorite";

    /**
     * Returns a new array on each call and must list every column in SQL_CREATE, including _id
     * from BaseColumns. TABLE_NAME has to stay favorite to match the table constant in
     * FavoriteContentProvider.
     */
    public static String[] getAvailableColumns() {
        return new String[] {
                FavoriteDbEntry._ID,
                FavoriteDbEntry.COLUMN_NAME_PRODUCT_ID,
                FavoriteDbEntry.COLUMN_NAME_NAME,
                FavoriteDbEntry.COLUMN_NAME_PRESENTATION,
                FavoriteDbEntry.COLUMN_NAME_DETAIL,
                FavoriteDbEntry.COLUMN_NAME_LABORATORY,
                FavoriteDbEntry.COLUMN_NAME_LABORATORY_ID,
                FavoriteDbEntry.COLUMN_NAME_DRUGS,
                FavoriteDbEntry.COLUMN_NAME_PATHOLOGIES,
                FavoriteDbEntry.COLUMN_NAME_THERAPEUTIC_CLASSIFICATIONS,
                FavoriteDbEntry.COLUMN_NAME_IMAGE,
                FavoriteDbEntry.COLUMN_NAME_LINK
        };
    }

    /**
     * Entry class
     */
    public static abstract class FavoriteDbEntry implements BaseColumns {

        // Product COLUMNS
        public static final String COLUMN_NAME_PRODUCT_ID = "productId";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_PRESENTATION = "presentation";
        public static final String COLUMN_NAME_DETAIL = "detail";
        public static final String COLUMN_NAME_LABORATORY = "laboratory";
        public static final String COLUMN_NAME_LABORATORY_ID = "laboratoryId";
        public static final String COLUMN_NAME_DRUGS = "drugs";
        public static final String COLUMN_NAME_PATHOLOGIES = "pathologies";
        public static final String COLUMN_NAME_THERAPEUTIC_CLASSIFICATIONS = "therapeuticClassifications";
        /**
         * The only BLOB column; it holds the image as raw bytes, while every other column is TEXT.
         */
        public static final String COLUMN_NAME_IMAGE = "image_data";
        /**
         * link is the last column, so SQL_CREATE gives it no COMMA_SEP; the statement expands to
         * CREATE TABLE favorite (_id INTEGER PRIMARY KEY,productId TEXT, and so on up to
         * image_data BLOB,link TEXT ).
         */
        public static final String COLUMN_NAME_LINK = "link";

        // SQL Statements
        static final String SQL_CREATE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        _ID + " INTEGER" + " PRIMARY KEY," +
                        COLUMN_NAME_PRODUCT_ID + TEXT_TYPE + COMMA_SEP +
                        COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
                        COLUMN_NAME_PRESENTATION + TEXT_TYPE + COMMA_SEP +
                        COLUMN_NAME_DETAIL + TEXT_TYPE + COMMA_SEP +
                        COLUMN_NAME_LABORATORY + TEXT_TYPE + COMMA_SEP +
                        COLUMN_NAME_LABORATORY_ID + TEXT_TYPE + COMMA_SEP +
                        COLUMN_NAME_DRUGS + TEXT_TYPE + COMMA_SEP +
                        COLUMN_NAME_PATHOLOGIES + TEXT_TYPE + COMMA_SEP +
                        COLUMN_NAME_THERAPEUTIC_CLASSIFICATIONS + TEXT_TYPE + COMMA_SEP +
                        COLUMN_NAME_IMAGE + BLOB_TYPE + COMMA_SEP +
                        COLUMN_NAME_LINK + TEXT_TYPE +
                        " )";

        /**
         * IF EXISTS lets the statement succeed even when the table was never created.
         */
        static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

    }

}
