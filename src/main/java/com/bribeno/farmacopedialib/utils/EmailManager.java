package com.bribeno.farmacopedialib.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class EmailManager {
    private static final String MAILTO = "mailto";

    /**
     * Abre la aplicacion de correo elegida con la direccion y el asunto.
     * Opens the chosen mail app with the address and subject filled in.
     * Las direcciones separadas por "|" van como destinatarios separados por coma.
     * Addresses joined with "|" go as comma-separated recipients.
     */
    public static void sendEmail(Context context, String emailAddress, String subject) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(MAILTO, emailAddress.replace('|', ','), null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        context.startActivity(Intent.createChooser(emailIntent, null));
    }
}
