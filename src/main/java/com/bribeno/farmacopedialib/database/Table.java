/*
 * SQL fragments for table definitions; the type names carry a leading space so they can follow a
 * column name directly.
 */
package com.bribeno.farmacopedialib.database;

/**
 * Abstract Table class
 *
 */
public abstract class Table {

    protected static final String TEXT_TYPE = " TEXT";
    protected static final String BLOB_TYPE = " BLOB";
    protected static final String COMMA_SEP = ",";

}
