/*
 * Creates a WebView whose pages can run JavaScript, turned on in the constructor for every
 * instance.
 */
package com.lorlabex.tools.widget;

import android.content.Context;
import android.webkit.WebView;

/**
 * A WebView with JavaScript on.
 */
public class KGWebView extends WebView {

    public KGWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }
}
