package com.bribeno.farmacopedialib.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bribeno.farmacopedialib.R;

public class WebBrowserManager {
    private static final String HTTP = "http://";
    private static final String HTTPS = "https://";

    public static void openUrl(Context context, String url) {
        if (!url.startsWith(HTTP) && !url.startsWith(HTTPS))
            url = HTTP + url;

        Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(Intent.createChooser(urlIntent, context.getString(R.string.choose_browser)));
    }

}
