/*
 * Exposes three methods to the page's JavaScript through @JavascriptInterface, each passing its
 * arguments unchanged to the WebHandler given at construction; isAppInstalled returns that
 * handler's result. The two installApp overloads differ only by the leading type argument.
 */
package com.meizu.advertise.api;

import android.webkit.JavascriptInterface;

/**
 * What the in-app web page's JavaScript calls, as EventJavascriptInterface; each call goes to the
 * page's WebHandler.
 */
public class EventJavascriptInterface {
    private final WebHandler webHandler;

    public EventJavascriptInterface(WebHandler webHandler) {
        this.webHandler = webHandler;
    }

    @JavascriptInterface
    public int isAppInstalled(String packageName, int versionCode) {
        return webHandler.isAppInstalled(packageName, versionCode);
    }

    @JavascriptInterface
    public void installApp(String packageName, int versionCode) {
        webHandler.installApp(packageName, versionCode);
    }

    @JavascriptInterface
    public void installApp(int type, String packageName, int versionCode) {
        webHandler.installApp(type, packageName, versionCode);
    }
}
