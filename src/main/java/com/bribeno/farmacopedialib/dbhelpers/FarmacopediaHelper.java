/*
 * Base helper holding a debug tag named after the runtime subclass.
 */
package com.bribeno.farmacopedialib.dbhelpers;

public class FarmacopediaHelper {
    public final String DEBUG_TAG = getClass().getSimpleName();

    public FarmacopediaHelper() {
    }

}
