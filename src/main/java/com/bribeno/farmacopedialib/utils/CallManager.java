package com.bribeno.farmacopedialib.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CallManager {
    private static final String TEL = "tel";

    /**
     * Llama al numero; devuelve "" si la llamada se inicio o el mensaje de error.
     * Places the call; returns "" on success, otherwise the error message to show.
     * The caller must hold CALL_PHONE.
     */
    public static String makeCall(Context context, String phoneNumber) {
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts(TEL, phoneNumber.trim(), null));
        try {
            context.startActivity(callIntent);
            return "";
        } catch (ActivityNotFoundException | SecurityException e) {
            CLog.v("CallManager", "makeCall: " + e);
            return e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
        }
    }
}
