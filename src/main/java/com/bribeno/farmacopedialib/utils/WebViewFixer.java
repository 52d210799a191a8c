/*
 * Attaches a JavaScript bridge object to a WebView. On releases whose version string starts with
 * "2.3", the native addJavascriptInterface call is skipped; on any other it is registered under
 * jsInterfaceName. In both cases the custom WebViewClient and WebChromeClient receive the
 * interface, the method name and the isGingerbread flag.
 */
package com.bribeno.farmacopedialib.utils;

import android.os.Build;
import android.webkit.WebView;

import com.bribeno.farmacopedialib.views.GingerbreadWebViewChrome;
import com.bribeno.farmacopedialib.views.GingerbreadWebViewClient;

public class WebViewFixer {
    public static void fixWebViewJSInterface(WebView webview, Object jsInterface, String jsInterfaceName, String jsMethodName)
    {
        boolean isGingerbread = false;
        if (Build.VERSION.RELEASE.startsWith("2.3"))  /* 2.3.x Gingerbread */
            isGingerbread = true;
        else
            webview.addJavascriptInterface(jsInterface, jsInterfaceName);   //otherwise false

        webview.setWebViewClient(new GingerbreadWebViewClient(jsInterface, jsInterfaceName, jsMethodName, isGingerbread));
        webview.setWebChromeClient(new GingerbreadWebViewChrome(jsInterface, jsMethodName, isGingerbread));
    }
}
