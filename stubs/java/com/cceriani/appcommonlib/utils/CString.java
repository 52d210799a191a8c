/*
 * Replacement for com.cceriani.appcommonlib.utils.CString, written for this project from its
 * callers (the search URLs of the list fragments); not the original library.
 */
package com.cceriani.appcommonlib.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CString {

    /**
     * Encodes s as one URL path segment (UTF-8, spaces as %20).
     * Codifica s como un segmento de ruta de URL.
     */
    public static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
