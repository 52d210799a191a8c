/*
 * Replacement for com.cceriani.appcommonlib.utils.PreferencesManager, written for this project
 * from its callers; not the original library.
 */
package com.cceriani.appcommonlib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes values in the private SharedPreferences file prefsName.
 * Lee y escribe preferencias.
 */
public class PreferencesManager {

    private static SharedPreferences get(Context context, String prefsName) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String prefsName, String key, int def) {
        return get(context, prefsName).getInt(key, def);
    }

    public static void setInt(Context context, String prefsName, String key, int value) {
        get(context, prefsName).edit().putInt(key, value).apply();
    }

    public static float getFloat(Context context, String prefsName, String key, float def) {
        return get(context, prefsName).getFloat(key, def);
    }

    public static void setFloat(Context context, String prefsName, String key, float value) {
        get(context, prefsName).edit().putFloat(key, value).apply();
    }
}
