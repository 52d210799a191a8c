package com.bribeno.farmacopedialib.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

public class ActivityManager {

    /**
     * Inicia la actividad; devuelve false si ninguna aplicacion puede abrir el intent.
     * Starts the activity; returns false when no app can handle the intent.
     */
    public static boolean start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            CLog.v("ActivityManager", "No activity for " + intent);
            return false;
        }
    }
}
