/*
 * Shows short messages as a toast or as an alert dialog, given either a string resource id or the
 * text itself.
 */
package com.bribeno.farmacopedialib.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class Alert {
    public static void displayToast(int msg, Context context) {
        // A null context is ignored, and any failure such as an unknown resource id is swallowed,
        // so no toast appears.
        if (context != null) {
            try {
                Toast.makeText(context, context.getString(msg), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The context must be non-null, because getString is called on it without a check.
     */
    public static void displayAlert(int msg, Context context) {
        displayAlert(context.getString(msg), context);
    }

    /**
     * The text serves as both title and message; the OK button's listener does nothing, and a
     * click dismisses the dialog.
     */
    public static void displayAlert(String msg,  Context context) {
        new AlertDialog.Builder(context).setTitle(msg)
                .setMessage(msg)
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }
}
