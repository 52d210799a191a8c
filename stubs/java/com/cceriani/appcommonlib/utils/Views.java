/*
 * Replacement for com.cceriani.appcommonlib.utils.Views, written for this project from its
 * callers (the list fragments); not the original library.
 */
package com.cceriani.appcommonlib.utils;

import android.view.View;

import java.util.Hashtable;

public class Views {

    /**
     * Value for key in the view's Hashtable tag, or null when the view, tag or key is missing.
     * Valor de la clave en el tag Hashtable de la vista, o null.
     */
    public static String getIdFromHashtableTag(View view, String key) {
        Object tag = view != null ? view.getTag() : null;
        if (tag instanceof Hashtable) {
            Object value = ((Hashtable<?, ?>) tag).get(key);
            return value != null ? value.toString() : null;
        }
        return null;
    }
}
