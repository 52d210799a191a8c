/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Google Play services),
 * written for this project: the services always count as available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    // a plain dialog; the app never shows it / diálogo simple que la app no muestra
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new Dialog(activity);
    }
}
