/*
 * Replacement for com.cceriani.appcommonlib.utils.Utils, written for this project from its
 * callers; not the original library.
 */
package com.cceriani.appcommonlib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

public class Utils {

    /**
     * The saved value when the key is present (even if null), else def.
     * Valor guardado si existe la clave, si no def.
     */
    public static String getSavedInstanceStateString(Bundle bundle, String key, String def) {
        return bundle.containsKey(key) ? bundle.getString(key) : def;
    }

    /**
     * Decodes bytes made by getBytes / decodifica los bytes de getBytes.
     */
    public static Bitmap getImage(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Encodes the bitmap as PNG / codifica el bitmap como PNG.
     */
    public static byte[] getBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    public static int convertDpToPixels(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
