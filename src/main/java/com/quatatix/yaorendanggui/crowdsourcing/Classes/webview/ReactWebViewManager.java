/*
 * Registers a native view type named ReactWebViewManager with React Native; each instance it
 * creates is a plain WebView bound to the themed context.
 */
package com.quatatix.yaorendanggui.crowdsourcing.Classes.webview;

import android.webkit.WebView;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

public class ReactWebViewManager extends SimpleViewManager<WebView> {
    @Override
    public String getName() {
        return "ReactWebViewManager";
    }

    @Override
    protected WebView createViewInstance(ThemedReactContext reactContext) {
        return new WebView(reactContext);
    }
}
