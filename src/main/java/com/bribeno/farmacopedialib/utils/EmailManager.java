package com.bribeno.farmacopedialib.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class EmailManager {
    private static final String MAILTO = "mailto";

    /**
     * Abre la aplicacion de correo elegida con la direccion y el asunto.
     * Opens the chosen mail app with the address and subject filled in.
     */
    public static void sendEmail(Context context, String emailAddress, String subject) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(MAILTO, emailAddress, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        context.startActivity(Intent.createChooser(emailIntent, null));
    }
}
