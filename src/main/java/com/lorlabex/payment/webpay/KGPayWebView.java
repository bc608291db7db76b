/*
 * Full-screen payment page: builds a layout with a background image, a frame holding a WebView, a
 * close button and a loading indicator, then loads the open_url from the bundle. The WebView
 * clients toggle the indicator, swap in a local error page on load errors, and route certain URLs
 * through overrideUrlLoading, which can close the window, hand a URL to another app, or reload the
 * last failed URL. onDestroy tears the WebView down.
 */
package com.lorlabex.payment.webpay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorlabex.tools.ImgLoader;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.widget.KGLoading2;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;

public class KGPayWebView extends KGViewGroup {

    /**
     * Set by onReceivedError and reloaded when the error page requests a refresh.
     */
    private String lastUrl;
    private FrameLayout fl_webview;
    private Activity mActivity;
    private KGWebView webView;

    public KGPayWebView(final Activity context, Bundle bundle) {
        super(context);
        mActivity = context;

        // Children are drawn in the order added, so the close button and loading indicator, added
        // after the web frame, stay on top of the page.
        ImageView background = new ImageView(context);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        background.setBackgroundDrawable(null);
        addView(background, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        ImgLoader.load(UIUtil.getDrawableId(context, "kg_pay__bg"), background);

        fl_webview = new FrameLayout(context);
        fl_webview.setBackgroundDrawable(null);
        addView(fl_webview, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        ImageView close = new ImageView(context);
        close.setScaleType(ImageView.ScaleType.FIT_CENTER);
        close.setImageResource(UIUtil.getDrawableId(context, "kg_pay__close"));
        // 40 dp converted to pixels for this device; the button is pinned right and, with no
        // vertical rule, sits at the top.
        int closeSize = UIUtil.dp2px(mActivity, 40.0F);
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(closeSize, closeSize);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(close, closeParams);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCurrentWindow();
            }
        });

        KGLoading2 kg_loading = new KGLoading2(context);
        RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(kg_loading, loadingParams);

        webView = new KGWebView(mActivity);
        fl_webview.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // A hardware layer with a transparent background lets the background image show through
        // wherever the page itself is transparent.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, new Paint());

        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Hides the indicator at full progress as well as in onPageFinished, whichever
                // comes first.
                if (newProgress == 100 && kg_loading.getVisibility() == VISIBLE) {
                    kg_loading.setVisibility(INVISIBLE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                KGLog.d(WebPayImpl._TAG, "[" + KGPayWebView.class.getSimpleName() + " | onPageStarted] ==> start load page..." + url);
                kg_loading.setVisibility(VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // If image loading was turned off in the settings, it is turned back on once a
                // page finishes.
                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }
                if (kg_loading.getVisibility() == VISIBLE) {
                    kg_loading.setVisibility(INVISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                KGLog.i(WebPayImpl._TAG, "[" + KGPayWebView.class.getSimpleName() + " | onReceivedError] ==> desc: " + description + "; failingUrl: " + failingUrl + "; errorCode: " + errorCode);

                // Saved before the view is blanked so the refresh link can reload the failed page.
                lastUrl = failingUrl;

                try {
                    view.stopLoading();
                    view.clearView();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // about:blank first replaces the broken content, then the bundled asset shows the
                // error page whose refresh link is handled below.
                view.loadUrl("about:blank");
                view.loadUrl("file:///android_asset/kg_pay__error_refresh.html");
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The pre-API 21 overload passes no Uri, so overrideUrlLoading parses the string;
                // returning true stops the WebView from loading it.
                if (overrideUrlLoading(view, null, url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @RequiresApi(api = 21)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The API 21+ overload supplies the Uri directly; both overloads share the same
                // routing.
                final Uri uri = request.getUrl();
                final String url = uri.toString();
                if (overrideUrlLoading(view, uri, url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        webView.loadUrl(bundle.getString("open_url"));
    }

    /**
     * Checks in order: a /success path closes the window, the two listed prefixes go to an outside
     * app, and the refresh URL reloads lastUrl; anything else returns false and loads normally.
     */
    private boolean overrideUrlLoading(WebView view, Uri webUri, String webUrl) {
        KGLog.i(WebPayImpl._TAG, "[" + getClass().getSimpleName() + " | overrideUrlLoading] ==> url: " + webUrl);

        Uri uri = webUri != null ? webUri : Uri.parse(webUrl);

        if ("/success".equals(uri.getPath())) {
            KGLog.d(WebPayImpl._TAG, "[" + KGPayWebView.class.getSimpleName() + " | overrideUrlLoading] ==> close pay web window");
            closeCurrentWindow();

            return true;
        }

        if (webUrl.startsWith("gojek:") || webUrl.startsWith("https://web-pay.line.me")) {
            try {
                // Sent to the system as ACTION_VIEW so an installed app can open it; if none can,
                // the error is logged and the URL is still consumed.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                mActivity.startActivity(intent);
            } catch (Exception e) {
                KGLog.w(WebPayImpl._TAG, "[" + getClass().getSimpleName() + " | overrideUrlLoading] ==> start activity failed:", e);
            }

            return true;
        }

        // the error page asks to reload the page that failed
        if ("http://payment.example/refresh".equals(webUrl)) {
            webView.stopLoading();
            webView.loadUrl(lastUrl);
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Keeps whatever destroyWebView returns in place of the old reference.
        webView = KGTools.destroyWebView(fl_webview, webView);

        KGLog.d(WebPayImpl._TAG, "[" + getClass().getSimpleName() + " | destroyWebView] ==> destroy PayWeb window");
    }
}
