/*
 * Replacement for com.cceriani.appcommonlib.utils.DownloadWebPage, written for this project from
 * its callers (taskfragments/DownloadUrlTaskFragment and the fragments); not the original library.
 */
package com.cceriani.appcommonlib.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL with an HTTP GET on a background thread. The body goes to onReadyToParse on
 * that thread; then onPostExecuteDownload runs on the main thread.
 * Descarga una URL en segundo plano y avisa al callback.
 */
public class DownloadWebPage {

    // result given to onPostExecuteDownload when the download fails / resultado sin conexión
    public static final String NotConnected = "com.cceriani.appcommonlib.com.nivelseguros.asegurados.utils.DownloadWebPage.NotConnected";

    public interface IDownloadWebPage {
        void onPostExecuteDownload(String result, String jobInfo);

        void onCancelledDownload(String jobInfo);

        void onReadyToParse(InputStream is, String jobInfo);
    }

    private final IDownloadWebPage callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean destroyed = false;

    public DownloadWebPage(Context context, IDownloadWebPage callback) {
        this.callback = callback;
    }

    /**
     * Starts the download; jobInfo is handed back unchanged with each event.
     */
    public void DownloadWebPageUrl(final String url, final String networkStatus, final String jobInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(url, networkStatus, jobInfo);
            }
        }).start();
    }

    private void download(String url, String networkStatus, final String jobInfo) {
        String result = url;
        HttpURLConnection connection = null;
        try {
            // longer timeouts off Wi-Fi / tiempos de espera mayores sin Wi-Fi
            boolean wifi = NetworkManager.NETWORK_STATUS_WIFI.equals(networkStatus);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(wifi ? 20000 : 40000);
            connection.setReadTimeout(wifi ? 30000 : 60000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
            }
            InputStream is = connection.getInputStream();
            if (!destroyed) {
                // the callback parses and closes the stream / el callback cierra el stream
                callback.onReadyToParse(is, jobInfo);
            }
        } catch (IOException e) {
            result = NotConnected;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        final String finalResult = result;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onPostExecuteDownload(finalResult, jobInfo);
                }
            }
        });
    }

    /**
     * No event is delivered after this call.
     */
    public void destroy() {
        destroyed = true;
    }
}
