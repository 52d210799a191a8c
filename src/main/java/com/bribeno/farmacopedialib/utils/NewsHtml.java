/*
 * Wraps a news HTML fragment in a complete page. normalizeHtml strips an optional CDATA opening
 * marker and closing marker, then adds a head with a style block whose font size comes from the
 * stored news text size, plus a script whose openProduct(id) calls the JavaScript object named
 * Android. A null text throws NullPointerException on the first length call.
 */
package com.bribeno.farmacopedialib.utils;

import android.content.Context;

import com.cceriani.appcommonlib.utils.PreferencesManager;
import com.cceriani.appcommonlib.utils.Utils;

import java.util.Locale;

public class NewsHtml {

    /**
     * Placeholder token that normalizeHtml replaces in the style block with a pixel size such as
     * "30px".
     */
    static final String FONT_SIZE_STYLE = "[FONTSIZESTYLE]";
    static final String NEWS_WEBVIEW_STYLE = "<style type='text/css'>a, span { color: #336699 } * { font-size: " + FONT_SIZE_STYLE + " }</style>";
    static final String NEWS_WEBVIEW_JAVASCRIPT = "<script type=\"text/javascript\">" +
            "function android_init() {}" +
            "function openProduct(id) {Android.openProduct(id);}" +
            "</script>";
    static final String NEWS_WEBVIEW_PREFIX = "<html><head>" + NEWS_WEBVIEW_STYLE + NEWS_WEBVIEW_JAVASCRIPT + "</head><body>";
    static final String NEWS_WEBVIEW_SUFFIX = "</body></html>";

    public NewsHtml() {
    }

    public void destroy() {
    }

    public String normalizeHtml(String text, Context context) {
        // The opening marker is matched case-insensitively by upper-casing with an English locale,
        // so "<![cdata[" is stripped as well; the length check keeps substring from throwing on
        // shorter text.
        if (text.length() >= "<![CDATA[".length() && text.substring(0, "<![CDATA[".length()).toUpperCase(Locale.ENGLISH).equals("<![CDATA[")) {
            text = text.substring("<![CDATA[".length());
        }

        // The closing marker is stripped only when the text is strictly longer than it, so a text
        // of exactly "]]>" is kept unchanged.
        if (text.length() > "]]>".length() && text.substring(text.length() - "]]>".length()).equals("]]>")) {
            text = text.substring(0, text.length() - "]]>".length());
        }

        String prefix = NEWS_WEBVIEW_PREFIX.replace(FONT_SIZE_STYLE, "" + Utils.convertDpToPixels(PreferencesManager.getInt(context, Constants.PREFERENCES_NAME, Constants.PREFERENCES_KEY_NEWS_TEXT_SIZE, Constants.DEFAULT_NEWS_TEXT_SIZE), context) + "px");

        return prefix + text + NEWS_WEBVIEW_SUFFIX;
    }

}
