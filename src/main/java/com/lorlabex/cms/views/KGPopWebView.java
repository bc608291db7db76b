/*
 * Shows a centered pop-up that loads a CMS pop-up page into a web view, with a loading indicator
 * and a close button at its top-right corner. The shared popWinIds list in the CMS config drives a
 * chain of pop-ups. Both the constructor and the refresh link load popWinIds.get(0). The close
 * handler removes that head and, 300 ms later, asks KGCMS to show the next pop-up. Links in the
 * page go through overrideUrlLoading, which opens native gift or browser windows, or reloads the
 * current pop-up. A load error swaps the page for the config's error page and is reported through
 * CmsBiUtil.
 */
package com.lorlabex.cms.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.cms.KGCMSConfig;
import com.lorlabex.cms.utils.CmsBiUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.widget.KGLoading;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;

import java.util.List;

public class KGPopWebView extends KGViewGroup {

    private Activity           mActivity;
    private RelativeLayout     rl_web_container;
    private KGWebView          webView;
    private KGLoading kg_loading;
    /**
     * Reports pop-up, button and load events; the click handler and both web clients share this
     * one instance.
     */
    private CmsBiUtil biUtil;

    public KGPopWebView(Activity activity) {
        super(activity);
        mActivity = activity;
        biUtil = new CmsBiUtil();

        setBackgroundColor(UIUtil.getColor(mActivity, "kg_tools__translucent"));

        // UIUtil.calculateViewSize sets the container size from the screen size and a 60dp value;
        // size[0] becomes the width and size[1] the height of the centered container.
        int pw = UIUtil.dp2px(activity, 60);
        int[] size = UIUtil.calculateViewSize(UIUtil.scWidth(), UIUtil.scHeight(), pw, 0.9f,
                1.8481481f);
        rl_web_container = new RelativeLayout(activity);
        // The id must be set before the close button's ALIGN_RIGHT and ALIGN_TOP rules below,
        // which anchor to the container by this id.
        rl_web_container.setId(UIUtil.getId(activity, "kg_tools__message_panel"));
        rl_web_container.setBackgroundDrawable(null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size[0], size[1]);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(rl_web_container, params);

        webView = new KGWebView(activity);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, new Paint());
        // The opaque black background stays until onPageFinished switches it to transparent, so
        // the area is not see-through while the page loads.
        webView.setBackgroundColor(Color.parseColor("#ff000000"));
        rl_web_container.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // The spinner is centered above the web view; whichever runs first, onProgressChanged at
        // 100 or onPageFinished, hides it.
        kg_loading = new KGLoading(activity);
        RelativeLayout.LayoutParams kgLoadingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        kgLoadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rl_web_container.addView(kg_loading, kgLoadingParams);

        View close = new View(activity);
        int size_c = UIUtil.dp2px(activity, 40);
        RelativeLayout.LayoutParams cp = new RelativeLayout.LayoutParams(size_c, size_c);
        cp.addRule(RelativeLayout.ALIGN_RIGHT, rl_web_container.getId());
        cp.addRule(RelativeLayout.ALIGN_TOP, rl_web_container.getId());
        // The close button is added to this view after the container, so it draws over the web
        // view's top-right corner.
        addView(close, cp);
        close.setBackgroundResource(UIUtil.getDrawableId(activity, "kg_cms__btn_popup_close"));
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                KGLog.d("[sdk-log-cms]", "[KGPopWebView | onClick | close] ==> close window");
                // Closes this pop-up first, then advances the shared queue by removing its head,
                // which is the id the constructor read with get(0) unless the list changed since;
                // the following id becomes the new head.
                closeCurrentWindow();
                List<String> list = KGCMS.getInstance().getCmsConfig().popWinIds;
                if (!list.isEmpty()) {
                    final String popupId = list.remove(0);
                    // The next pop-up is requested 300 ms later through the content view's
                    // handler, but the close is reported at once with the removed id; an empty
                    // list ends the chain with no report.
                    KGTools.getActivityContentView(mActivity).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            KGCMS.getInstance().showPopWebView(mActivity);
                        }
                    }, 300);

                    biUtil.closePopWindow(popupId);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                // Only a complete load hides the spinner; the visibility check skips the call when
                // onPageFinished already hid it.
                if (newProgress == 100) {
                    if (kg_loading.getVisibility() == View.VISIBLE) {
                        kg_loading.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(final WebView webView, String url, Bitmap bitmap) {
                KGLog.d("[sdk-log-cms]", "[KGPopWebView | onPageStarted] ==> url: " + url);
            }

            @Override
            public void onPageFinished(final WebView webView, String url) {
                KGLog.i("[sdk-log-cms]", "[KGPopWebView | onPageFinished]...");
                // Makes the web view see-through once content is ready, replacing the black set in
                // the constructor.
                webView.setBackgroundColor(Color.TRANSPARENT);

                if (kg_loading.getVisibility() == View.VISIBLE) {
                    kg_loading.setVisibility(View.INVISIBLE);
                }

                // Turns automatic image loading on if it was off, so images load once a page has
                // finished.
                if (!webView.getSettings().getLoadsImagesAutomatically()) {
                    webView.getSettings().setLoadsImagesAutomatically(true);
                }
            }

            @Override
            public void onReceivedError(final WebView webView, int errorCode, String description, String failingUrl) {
                KGLog.w("[sdk-log-cms]", "[KGPopWebView | onReceivedError] ==> desc: " + description
                                + "; failingUrl: " + failingUrl + "; errorCode: " + errorCode);
                // stopLoading and clearView are wrapped so that an exception from them does not
                // stop the blank-page and error-page loads below.
                try {
                    webView.stopLoading();
                    webView.clearView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Loading about:blank first drops the failed content. The error page load is
                // posted, so it runs after this callback returns, and it passes the web view's
                // width at that time to getErrorHtmlPath.
                webView.loadUrl("about:blank");

                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(KGCMS.getInstance().getCmsConfig().getErrorHtmlPath(webView.getWidth()));
                    }
                });

                biUtil.webLoadFailed("Popup");
            }

            // Older-platform entry point: passes a null Uri, so overrideUrlLoading parses the
            // string itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                KGLog.d("[sdk-log-cms]", "[KGPopWebView | shouldOverrideUrlLoading-1] ==> url: " + url);
                if (overrideUrlLoading(view, null, url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            // Lollipop and later: passes the request's Uri together with its string form.
            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url;
                Uri uri = request.getUrl();
                url = uri.toString();
                KGLog.d("[sdk-log-cms]", "[KGPopWebView | shouldOverrideUrlLoading-2] ==> url: " + url);
                if (overrideUrlLoading(view, uri, url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

        });

        // popWinIds must hold at least one id here; on an empty list get(0) throws
        // IndexOutOfBoundsException and construction fails.
        KGCMSConfig cmsConfig = KGCMS.getInstance().getCmsConfig();
        String url = cmsConfig.buildUrl(cmsConfig.cmsBaseUrl, cmsConfig.popWinIds.get(0));
        webView.loadUrl(url);
    }

    /**
     * Returns true to keep the web view from navigating. The two native routes match on the Uri
     * path alone, so any scheme or host ending in /toGiftList or /redirectInside is caught. They
     * return true even when the target window is already open, and then nothing happens. The
     * refresh link must match the whole url string exactly. Example: a link with path
     * /redirectInside and query type=event&path=p&nav=n&tag=t opens a KGBrowserView on a url built
     * from activityBaseUrl, p and the nav and tag pairs.
     */
    private boolean overrideUrlLoading(WebView view, Uri uri, String url) {
        uri = uri == null ? Uri.parse(url) : uri;
        String path = uri.getPath();
        if ("/toGiftList".equals(path)) { // 打开 Gift 窗口
            // Allows one gift window at a time: it is created, tagged CMS_GIFT and shown only when
            // the window manager has none under that identifier.
            if (KGWindowManager.getNativeWindow(KGCMS.CMS_GIFT) == null) {
                KGGiftView kgGiftView = new KGGiftView(mActivity);
                kgGiftView.setWindowIdentifier(KGCMS.CMS_GIFT);
                KGTools.showKGView(mActivity, kgGiftView);

                // popup_button is null when the link lacks that query parameter, and it is passed
                // to the report as is.
                String popup_button = uri.getQueryParameter("popup_button");
                biUtil.clickPopWindowButton(popup_button, "GiftWindow");
                biUtil.openGiftWindow("pop_window");
            }
            return true;
        } else if ("/redirectInside".equals(path)) {
            if (KGWindowManager.getNativeWindow(KGCMS.CMS_ANNIVERSARY) == null) {
                String pagePath = uri.getQueryParameter("path");
                String type = uri.getQueryParameter("type");
                String nav = uri.getQueryParameter("nav");
                String tag = uri.getQueryParameter("tag");
                String popup_button = uri.getQueryParameter("popup_button");

                // A type of event selects activityBaseUrl and is the only case that reports a
                // button click; any other or missing type uses cmsBaseUrl.
                KGCMSConfig cmsConfig = KGCMS.getInstance().getCmsConfig();
                String baseUrl;
                if ("event".equals(type)) {
                    baseUrl = cmsConfig.activityBaseUrl;

                    biUtil.clickPopWindowButton(popup_button, "Anniversary");
                } else {
                    baseUrl = cmsConfig.cmsBaseUrl;
                }

                // nav and tag are passed to buildUrl as name and value pairs after the page path.
                String openUrl = cmsConfig.buildUrl(baseUrl, pagePath, "nav", nav, "tag", tag);
                KGBrowserView browserView = new KGBrowserView(mActivity, openUrl, true);
                browserView.setWindowIdentifier(KGCMS.CMS_ANNIVERSARY);
                KGTools.showKGView(mActivity, browserView);
            }
            return true;
        } else if ("http://lorlabex.cms.com/refresh".equals(url)) {
            // Stops the navigation to the refresh link and reloads the current head id, the same
            // url the constructor built.
            view.stopLoading();
            KGCMSConfig cmsConfig = KGCMS.getInstance().getCmsConfig();
            String refreshUrl = cmsConfig.buildUrl(cmsConfig.cmsBaseUrl, cmsConfig.popWinIds.get(0));

            webView.loadUrl(refreshUrl);
            biUtil.clickWebErrorRefresh("Popup");
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // destroyWebView gets the container and the web view, and its return value replaces the
        // field.
        webView = KGTools.destroyWebView(rl_web_container, webView);
    }

}
