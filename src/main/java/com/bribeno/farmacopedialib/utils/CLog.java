/*
 * Writes verbose Android log lines, with each tag prefixed by "Farmacopedia - ".
 */
package com.bribeno.farmacopedialib.utils;

import android.util.Log;

public class CLog {
    public static void v(String DEBUG_TAG, String msg) {
        v(DEBUG_TAG, msg, false);
    }
    public static void v(String DEBUG_TAG, String msg, boolean forceLog) {
			Log.v("Farmacopedia - " + DEBUG_TAG, msg);

    }
}
