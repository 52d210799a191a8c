/*
 * Replacement for com.cceriani.appcommonlib.utils.NetworkManager, written for this project from
 * its callers (the fragments); not the original library.
 */
package com.cceriani.appcommonlib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connection state as one of three constant strings (callers compare WIFI by reference).
 * Estado de la conexión.
 */
public class NetworkManager {

    public static final String NETWORK_STATUS_NONE = "com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_NONE";
    public static final String NETWORK_STATUS_WIFI = "com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_WIFI";
    public static final String NETWORK_STATUS_MOBILE = "com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.NETWORK_STATUS_MOBILE";

    /**
     * NONE when not connected, WIFI on Wi-Fi, MOBILE otherwise; never null.
     */
    public static String getConnectionStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_STATUS_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_STATUS_WIFI;
        }
        return NETWORK_STATUS_MOBILE;
    }
}
