package com.bribeno.farmacopedialib.views;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;

/**
 * En Android 2.3 addJavascriptInterface no funciona: al terminar la pagina se crea en JS un objeto
 * jsInterfaceName cuyos metodos llaman a prompt(jsMethodName + metodo, arg); GingerbreadWebViewChrome
 * recibe ese prompt y llama al metodo Java.
 * On Android 2.3 addJavascriptInterface is broken: when the page finishes, a JS object named
 * jsInterfaceName is defined whose methods call prompt(jsMethodName + method, arg), which
 * GingerbreadWebViewChrome turns into the Java call. Elsewhere it is a plain WebViewClient.
 */
public class GingerbreadWebViewClient extends WebViewClient {

    private final Object jsInterface;
    private final String jsInterfaceName;
    private final String jsMethodName;
    private final boolean isGingerbread;

    public GingerbreadWebViewClient(Object jsInterface, String jsInterfaceName, String jsMethodName, boolean isGingerbread) {
        this.jsInterface = jsInterface;
        this.jsInterfaceName = jsInterfaceName;
        this.jsMethodName = jsMethodName;
        this.isGingerbread = isGingerbread;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (isGingerbread) {
            view.loadUrl("javascript:" + buildInterfaceScript());
        }
    }

    /**
     * Un metodo JS por cada metodo @JavascriptInterface de un argumento String; luego android_init()
     * si la pagina lo define.
     * One JS method per @JavascriptInterface method taking one String; then android_init() if the
     * page defines it.
     */
    private String buildInterfaceScript() {
        StringBuilder js = new StringBuilder("(function(){var o={};");
        for (Method m : jsInterface.getClass().getMethods()) {
            if (m.isAnnotationPresent(JavascriptInterface.class)
                    && m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == String.class) {
                js.append("o['").append(m.getName()).append("']=function(arg){return prompt('")
                        .append(jsMethodName).append(m.getName()).append("',arg);};");
            }
        }
        js.append("window['").append(jsInterfaceName).append("']=o;");
        js.append("if(typeof android_init=='function'){android_init();}})()");
        return js.toString();
    }
}
