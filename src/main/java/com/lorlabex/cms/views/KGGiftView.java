/*
 * Builds a gift-shop window with a background image, a gradient title, back and close buttons, a
 * gold-count badge and a KGWebView that loads the CMS "/gifts" page with the IAP config. Each
 * navigation the page attempts goes through overrideUrlLoading, which treats some paths as
 * commands: pay for a gift (first through a pay-channel picker when channels are configured),
 * replace the title, open an article, or reload the page. Payment ends in showMaskAndCallback,
 * which shows a self-closing mask and sends a "pay" JSON event to the registered CMS callback. The
 * lastClickTime field is shared state that throttles repeated pay requests. Outside callers use
 * updateGoldCount, reload and onDestroy.
 */
package com.lorlabex.cms.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.cms.KGCMSConfig;
import com.lorlabex.cms.KGCMSError;
import com.lorlabex.cms.R;
import com.lorlabex.cms.utils.CmsBiUtil;
import com.lorlabex.tools.ImgLoader;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.widget.KGLoading2;
import com.lorlabex.tools.widget.KGMaskView;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;
import com.lorlabex.tools.widget.OnKGViewClosedListener;

import org.json.JSONObject;

public class KGGiftView extends KGViewGroup {

    /**
     * Time in milliseconds of the latest "/payForGift" request, whether or not it was handled.
     * Requests less than 1000 ms after it are ignored.
     */
    private long      lastClickTime;
    private Activity  activity;
    private CmsBiUtil biUtil;
    /**
     * Read once at construction. It supplies the gold count, page URLs, pay channels, the error
     * page and the mask timeout.
     */
    private KGCMSConfig mConfig;

    private TextView     tv_title, tv_gold;
    private FrameLayout  fl_webview;
    private KGWebView    webView;

    public KGGiftView(Activity activity) {
        super(activity);
        this.activity = activity;
        this.biUtil   = new CmsBiUtil();
        this.mConfig  = KGCMS.getInstance().getCmsConfig();

        ImageView bg_view = new ImageView(activity);
        bg_view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(bg_view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        ImgLoader.loadAsset("kg_cms__gift_bg.png", bg_view);

        tv_title = new TextView(activity);
        tv_title.setId(UIUtil.getId(activity, "kg_tools__title"));
        tv_title.setEllipsize(TextUtils.TruncateAt.END);
        tv_title.setGravity(Gravity.CENTER);
        tv_title.setSingleLine();
        tv_title.setTextSize(17);
        tv_title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        // The shader is posted so it is built after layout, when getHeight is measured. Run at
        // once, the height would be 0 and the gradient would collapse. The gradient runs top to
        // bottom over the full title height.
        tv_title.post(new Runnable() {

            public void run() {
                int start_color = Color.argb(255, 241, 203, 71);
                int end_color   = Color.argb(255, 183, 114, 39);
                LinearGradient shader = new LinearGradient(0, 0, 0, tv_title.getHeight(), start_color, end_color, Shader.TileMode.CLAMP);
                tv_title.getPaint().setShader(shader);
            }
        });
        int title_height = UIUtil.dp2px(activity, 35);
        // Keeps the 460:55 ratio of the title background. For example, 35dp at 3x density is 105
        // px, so the width is 105 * 460 / 55 = 878 px after integer division.
        int title_width  = title_height * 460 / 55;
        RelativeLayout.LayoutParams title_lp = new RelativeLayout.LayoutParams(title_width, title_height);
        title_lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        title_lp.bottomMargin = UIUtil.dp2px(activity, 2);
        addView(tv_title, title_lp);
        tv_title.setText(UIUtil.getText(activity, R.string.kg_cms__gift_buy_page_default_title));
        tv_title.setBackgroundResource(UIUtil.getDrawableId(activity, "kg_cms__gift_title_bg"));

        int dp35 = UIUtil.dp2px(activity, 35);
        View btn_back = new View(activity);
        btn_back.setId(UIUtil.getId(activity, "kg_tools__back"));
        Drawable back_d      = UIUtil.getDrawable(activity, "kg_cms__btn_back");
        // The button is 35dp high and its width is scaled from the drawable's own aspect ratio so
        // the image is not stretched.
        int      back_width  = UIUtil.getRatioWidth(back_d, dp35);
        RelativeLayout.LayoutParams back_lp = new RelativeLayout.LayoutParams(back_width, dp35);
        addView(btn_back, back_lp);
        btn_back.setBackgroundDrawable(back_d);

        View btn_close = new View(activity);
        btn_close.setId(UIUtil.getId(activity, "kg_tools__close"));
        Drawable close_d      = UIUtil.getDrawable(activity, "kg_cms__btn_close");
        int      close_width  = UIUtil.getRatioWidth(close_d, dp35);
        RelativeLayout.LayoutParams close_lp = new RelativeLayout.LayoutParams(close_width, dp35);
        close_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(btn_close, close_lp);
        btn_close.setBackgroundDrawable(close_d);

        RelativeLayout root_gold_layout = new RelativeLayout(activity);
        root_gold_layout.setBackgroundDrawable(null);
        RelativeLayout.LayoutParams gold_root_layout_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, dp35);
        // Places the gold badge to the right of the back button, which works only because btn_back
        // was given an id above.
        gold_root_layout_params.addRule(RelativeLayout.RIGHT_OF, btn_back.getId());
        addView(root_gold_layout, gold_root_layout_params);

        tv_gold = new TextView(activity);
        tv_gold.setTextSize(14);
        tv_gold.setTextColor(Color.WHITE);
        tv_gold.setText(mConfig.getGoldCount());
        tv_gold.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // The coin is 80% of the 35dp bar. For example, 105 px gives (int) 84.0 = 84 px.
        int coin_size = (int) (dp35 * 0.80f);
        RelativeLayout.LayoutParams gold_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, coin_size);
        // The badge starts half a coin in from the left. The coin has no horizontal rule and is
        // added later, so it sits at the left edge and is drawn over the badge's left end. The
        // left padding below (margin + 5) moves the text clear of the coin.
        gold_params.leftMargin = gold_params.height / 2;
        gold_params.addRule(RelativeLayout.CENTER_VERTICAL);
        root_gold_layout.addView(tv_gold, gold_params);
        // The minimum badge width is the screen width left after the title, back and close
        // buttons, divided by 2.8. For example, a 1920 px screen with an 878 px title and two 105
        // px buttons gives 832 / 2.8 = 297 px.
        float free_width  = UIUtil.scWidth() - title_lp.width - back_lp.width - close_lp.width;
        float rate        = 2.8f;
        int   minWidth    = (int) (free_width / rate);
        tv_gold.setMinWidth(minWidth);
        tv_gold.setPadding(gold_params.leftMargin + 5, 0, gold_params.leftMargin, 0);
        tv_gold.setBackgroundResource(UIUtil.getDrawableId(activity, "kg_cms__gold_count_bg"));

        /* 添加金币图标 */
        View view_gold_coin = new View(activity);
        RelativeLayout.LayoutParams coin_params = new RelativeLayout.LayoutParams(coin_size, coin_size);
        coin_params.addRule(RelativeLayout.CENTER_VERTICAL);
        root_gold_layout.addView(view_gold_coin, coin_params);
        view_gold_coin.setBackgroundResource(UIUtil.getDrawableId(activity, "kg_cms__gold_coin"));

        /* webView */
        fl_webview = new FrameLayout(activity);
        fl_webview.setBackgroundDrawable(null);
        RelativeLayout.LayoutParams paramsWeb = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The web area sits under the title, which relies on tv_title having an id.
        paramsWeb.addRule(RelativeLayout.BELOW, tv_title.getId());
        addView(fl_webview, paramsWeb);

        final KGLoading2 kg_loading = new KGLoading2(activity);
        RelativeLayout.LayoutParams params_Loading = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params_Loading.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(kg_loading, params_Loading);

        webView = new KGWebView(activity);
        // A hardware layer and a transparent background let the background image show through
        // wherever the page itself is transparent.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, new Paint());
        webView.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams paramsWebMatch = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        fl_webview.addView(webView, paramsWebMatch);

        this.webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // Hides the spinner once progress reaches 100. onPageFinished also hides it, using
                // GONE instead of INVISIBLE.
                if(newProgress == 100) {

                    if(kg_loading.getVisibility() == View.VISIBLE) {
                        kg_loading.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        this.webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                KGLog.v("[sdk-log-cms]", "[KGGiftView | onPageStarted] ==> url: " + url);
                // Shows the spinner for every page start, including about:blank and the error page
                // loaded after a failure.
                kg_loading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                KGLog.d("[sdk-log-cms]", "[KGGiftView | onPageFinished]...");

                if(kg_loading.getVisibility() == View.VISIBLE) {
                    kg_loading.setVisibility(View.GONE);
                }

                // Turns automatic image loading back on after a page finishes, if it was off, so
                // images on the page and on later pages load.
                if(!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }
            }

            @Override
            public void onReceivedError(final WebView view, int errorCode, final String description, final String failingUrl) {
                // Stops and clears the failed page, switches to about:blank, then loads the
                // config's error page sized to the view's width. That last load is posted, so it
                // runs on a later UI pass after the blank load has started. The failure is also
                // reported to analytics as a "Window" load failure.
                KGLog.w("[sdk-log-cms]", "[KGGiftView | onReceivedError] ==> desc: " + description + "; failingUrl: " + failingUrl + "; errorCode: " + errorCode);
                try {
                    view.stopLoading();
                    view.clearView();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                view.loadUrl("about:blank");
                view.post(new Runnable() {

                    @Override
                    public void run() {
                        view.loadUrl(mConfig.getErrorHtmlPath(view.getWidth()));
                    }
                });

                biUtil.webLoadFailed("Window");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Overload without a request object. It passes a null Uri, so overrideUrlLoading
                // parses the string itself. Unhandled URLs fall through to the default behaviour.
                KGLog.d("[sdk-log-cms]", "[KGGiftView | shouldOverrideUrlLoading-1] ==> url: " + url);

                if(overrideUrlLoading(view, null, url)) {
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // On API 21 and above, the request's own Uri is reused instead of re-parsing the
                // string.
                Uri    uri = request.getUrl();
                String url = uri.toString();
                KGLog.d("[sdk-log-cms]", "[KGGiftView | shouldOverrideUrlLoading-2] ==> url: " + url);

                if(overrideUrlLoading(view, uri, url)) {
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        // Runs after both clients are attached, so the first load already drives the spinner and
        // error handling. The same URL is built again by reload and by the refresh command.
        this.webView.loadUrl(mConfig.buildUrl(mConfig.cmsBaseUrl, "/gifts", "iapConfig", mConfig.getIapConfig()));

        // Back and close do the same thing: both close the current window.
        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                KGLog.v("[sdk-log-cms]", "[KGGiftView | onClick | back] ==> close window");
                closeCurrentWindow();
            }
        });
        btn_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                KGLog.v("[sdk-log-cms]", "[KGGiftView | onClick | close] ==> close window");
                closeCurrentWindow();
            }
        });
    }

    /**
     * 分析参数，判断是否无处理
     *
     * @param view 回调接口所在KGWebView对象
     * @param uri Uri对象
     * @param url 被拦截的网址
     * @return 是否已处理，true：已处理；false：无处理。
     */
    private boolean overrideUrlLoading(WebView view, Uri uri, String url) {

        // Paths are matched exactly. The refresh case is compared against the whole URL, so only
        // that exact string matches it. Returning true stops the WebView from navigating, and
        // false lets it load the URL normally.
        if(uri == null) {
            uri = Uri.parse(url);
        }
        String path = uri.getPath();

        if ("/payForGift".equals(path)) {
            long current = System.currentTimeMillis();

            // Even an ignored request updates the timestamp, so steady taps stay blocked. Taps at
            // 0, 900 and 1800 ms run only the first, because each later gap is 900 ms. Ignored
            // requests still return true, so the page never navigates to them.
            if(current - lastClickTime < 1000) {
                lastClickTime = current;
                return true;
            }
            lastClickTime = current;

            // Any query parameter the page leaves out comes through as null.
            final String windowId   = uri.getQueryParameter("window_id");
            final String cmsProdId  = uri.getQueryParameter("cms_product_id");
            final String iapId      = uri.getQueryParameter("iap_id");
            final String pay_id     = uri.getQueryParameter("product_id");
            final String groupName  = uri.getQueryParameter("groupname");
            final String limit_qty  = uri.getQueryParameter("limited_purchase_quantity");

            // With no pay channels configured, payment starts at once with a null channel, which
            // the callback reports as "default".
            if(mConfig.supportPayChannel.isEmpty()) {
                showMaskAndCallback(windowId, cmsProdId, iapId, pay_id, groupName, null);
                biUtil.clickPayForGift(getTitleText(), windowId, iapId, limit_qty);

            } else {

                // Only one channel picker may be open at a time. If one is already showing, the
                // request is consumed without opening a picker or logging analytics. The channel
                // is taken from the listener's argument and cast to String.
                if(KGWindowManager.getNativeWindow(KGPayChannelView.class) == null) {
                    KGPayChannelView kg_pay_channel = new KGPayChannelView(activity);
                    kg_pay_channel.setOnKGViewClosedListener(new OnKGViewClosedListener() {

                        @Override
                        public void onClosed(Object channel) {
                            showMaskAndCallback(windowId, cmsProdId, iapId, pay_id, groupName, (String) channel);
                        }
                    });
                    KGTools.showKGView(activity, kg_pay_channel);
                    biUtil.clickPayForGift(getTitleText(), windowId, iapId, limit_qty);
                }
            }
            return true;

        } else if ("/sendSlogan".equals(path)) {
            // The slogan becomes the title, and from then on getTitleText reports this text to
            // analytics.
            String slogan = uri.getQueryParameter("slogan");
            tv_title.setText(slogan);
            return true;

        } else if ("/toArticle".equals(path)) {
            String artId = uri.getQueryParameter("article_id");
            String catId = uri.getQueryParameter("category_id");
            String giftId = uri.getQueryParameter("gift_id");
            String windowId = uri.getQueryParameter("window_id");

            // Builds "/details/<article_id>" with category_id as the query. A missing article_id
            // gives the path "/details/null".
            String articleUrl = mConfig.buildUrl(mConfig.cmsBaseUrl, "/details/" + artId, "category_id", catId);
            KGCmsView nativeWindow = KGWindowManager.getNativeWindow(KGCmsView.class);

            // Opens a new article window if none exists. Otherwise the existing one switches tab,
            // reloads with the new URL and is brought to the front.
            if(nativeWindow == null) {
                KGTools.showKGView(activity, new KGCmsView(activity, articleUrl, catId));
            } else {
                nativeWindow.setTabStatusAndReloadUrl(articleUrl, catId);
                KGWindowManager.bringToFront(nativeWindow);
            }

            biUtil.clickStrategy(getTitleText(), windowId, giftId, artId);
            return true;

        } else if("http://lorlabex.cms.com/refresh".equals(url)) {
            // Stops the current (error) page before reloading the gift page, and records the
            // refresh click in analytics.
            view.stopLoading();
            view.loadUrl(mConfig.buildUrl(mConfig.cmsBaseUrl, "/gifts", "iapConfig", mConfig.getIapConfig()));
            biUtil.clickWebErrorRefresh("Window");
            return true;
        }
        return false;
    }

    /*
     * 弹出遮罩，并回传充值数据
     */
    private void showMaskAndCallback(String windowId, String prodId, String iapId, String payId, String groupName, String payChannel) {

        // If a mask is already showing, nothing happens: no new mask and no callback. This
        // prevents a second pay event while one is in progress.
        if(KGWindowManager.getNativeWindow(KGMaskView.class) == null) {
            KGMaskView mask = new KGMaskView(activity);
            // The user cannot dismiss the mask; it closes itself after maskCancelSeconds.
            mask.setCancelable(false);
            mask.showAndAutoClose(mConfig.maskCancelSeconds);

            // With no callback registered, the mask still shows but the pay data goes nowhere.
            if(KGCMS.getInstance().getKGCMSCallback() != null) {
                JSONObject jobj = JsonUtil.putType("pay");
                JsonUtil.put(jobj, "windowId",     windowId);
                JsonUtil.put(jobj, "cmsProductId", prodId);
                JsonUtil.put(jobj, "iapId",        iapId);
                JsonUtil.put(jobj, "pay_id",       payId);
                JsonUtil.put(jobj, "groupName",    groupName);
                // A null channel, as in the no-channel path, is reported as "default".
                JsonUtil.put(jobj, "payChannel",   (payChannel == null ? "default" : payChannel));
                KGCMS.getInstance().getKGCMSCallback().onCMSCallback(KGCMSError.None.toJSONObj(jobj));
            }
        }
    }

    public void updateGoldCount() {
        // The update is posted to tv_gold's queue so it runs on the UI thread. The count is read
        // fresh from the current CMS config, not from the cached mConfig.
        tv_gold.post(new Runnable() {

            @Override
            public void run() {
                CharSequence count = KGCMS.getInstance().getCmsConfig().getGoldCount();
                tv_gold.setText(count);
            }
        });
    }

    public void reload() {

        // Skipped when webView is null, which can happen after onDestroy depending on what
        // destroyWebView returns.
        if(this.webView != null) {
            KGLog.i("[sdk-log-cms]", "[KGGiftView | reload]");
            this.webView.loadUrl(mConfig.buildUrl(mConfig.cmsBaseUrl, "/gifts", "iapConfig", mConfig.getIapConfig()));
        }
    }

    /**
     * Returns the default title, or the latest slogan if "/sendSlogan" has changed it.
     */
    public String getTitleText() {
        return tv_title.getText().toString();
    }

    @Override
    public void onDestroy() {
        // The field takes whatever destroyWebView returns, so later reload calls check this value.
        this.webView = KGTools.destroyWebView(fl_webview, webView);
    }
}
