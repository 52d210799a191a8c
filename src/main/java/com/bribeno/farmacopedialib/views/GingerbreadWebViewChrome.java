package com.bribeno.farmacopedialib.views;

import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.bribeno.farmacopedialib.utils.CLog;

import java.lang.reflect.Method;

/**
 * En Android 2.3 recibe los prompt(jsMethodName + metodo, arg) que crea GingerbreadWebViewClient y
 * llama a ese metodo de jsInterface con arg.
 * On Android 2.3 it answers the prompt(jsMethodName + method, arg) calls set up by
 * GingerbreadWebViewClient by calling that method of jsInterface with arg. Elsewhere it is a plain
 * WebChromeClient.
 */
public class GingerbreadWebViewChrome extends WebChromeClient {

    final String DEBUG_TAG = getClass().getSimpleName();

    private final Object jsInterface;
    private final String jsMethodName;
    private final boolean isGingerbread;

    public GingerbreadWebViewChrome(Object jsInterface, String jsMethodName, boolean isGingerbread) {
        this.jsInterface = jsInterface;
        this.jsMethodName = jsMethodName;
        this.isGingerbread = isGingerbread;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (isGingerbread && message != null && message.startsWith(jsMethodName)) {
            String methodName = message.substring(jsMethodName.length());
            try {
                Method m = jsInterface.getClass().getMethod(methodName, String.class);
                if (m.isAnnotationPresent(JavascriptInterface.class)) {
                    Object ret = m.invoke(jsInterface, defaultValue);
                    result.confirm(ret == null ? "" : ret.toString());
                    return true;
                }
            } catch (Exception e) {
                CLog.v(DEBUG_TAG, "onJsPrompt " + methodName + ": " + e);
            }
            result.cancel();
            return true;
        }

        return super.onJsPrompt(view, url, message, defaultValue, result);
    }
}
