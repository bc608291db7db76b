/*
 * Builds a full-window content panel: a background, a row of tabs, optional gift and game-activity
 * buttons, a close button, a loading indicator and a web view that shows the selected tab's page.
 * The constructor builds the views in a fixed order, because later steps read tabHeight, the tab
 * layout's id and iv_gift. Tab clicks, JavaScript-driven navigation and load errors all end in
 * webView.loadUrl, and mCurrentTabIndex tracks which tab later red-dot and refresh requests apply
 * to. Special in-page URLs are intercepted to update red dots, share an image, open a browser or
 * open another window. onDestroy cancels the pending download, the repeating gift animation and
 * the web view.
 */
package com.lorlabex.cms.views;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.cms.KGCMSConfig;
import com.lorlabex.cms.KGCMSError;
import com.lorlabex.cms.R;
import com.lorlabex.cms.utils.CmsBiUtil;
import com.lorlabex.cms.utils.ShareUtil;
import com.lorlabex.tools.DownloadHelper;
import com.lorlabex.tools.FileUtil;
import com.lorlabex.tools.ImgLoader;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGHttp;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGRequestBody;
import com.lorlabex.tools.http.KGResponse;
import com.lorlabex.tools.widget.KGLoading2;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;
import com.lorlabex.tools.widget.OnKGViewClosedListener;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Root panel; it also receives tab clicks from cus_tablayout through onTabSelected.
 */
public class KGCmsView extends KGViewGroup implements CusTabLayout.OnTabSelectedListener {

    private Activity activity;

    private KGCMSConfig mConfig;

    private KGLoading2 kg_loading;
    private CmsBiUtil biUtil;

    /**
     * Height in pixels of one tab, fixed in the constructor; the gift icon, game-activity icon and
     * red dot are all sized from it.
     */
    private final int tabHeight;

    private CusTabLayout cus_tablayout;

    /**
     * Index of the tab whose page is showing, used by red-dot updates and by the refresh URL to
     * pick the tab URL to reload.
     */
    private int mCurrentTabIndex;

    private ImageView iv_gift;

    private ImageView iv_game_activity;
    private ImageView iv_game_activity_dot;

    private KGWebView webView;
    private FrameLayout fl_webview;

    /**
     * Created on the first share and reused after that, so onDestroy can cancel a download that is
     * still running.
     */
    private DownloadHelper helper;

    /**
     * Builds the panel. Pass an empty activityId or tabType to start on the configured initial
     * tab.
     */
    public KGCmsView(Activity activity, String activityId, String tabType) {
        super(activity);
        this.activity = activity;

        this.biUtil = new CmsBiUtil();

        this.mConfig = KGCMS.getInstance().getCmsConfig();

        // 背景图
        ImageView iv_bg_cms = new ImageView(activity);
        iv_bg_cms.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The view's own background is cleared, so only the bitmap loaded from the assets is
        // shown, scaled to cover the whole panel.
        iv_bg_cms.setBackgroundDrawable(null);
        this.addView(iv_bg_cms, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        ImgLoader.loadAsset("kg_cms__bg_cms.png", iv_bg_cms);

        // 初始化 tablayout
        cus_tablayout = new CusTabLayout(activity);
        // The id must be set before any RIGHT_OF or BELOW rule refers to it; the web frame and the
        // gift and game-activity icons all use it.
        cus_tablayout.setId(R.id.kg_cms__cus_tablayout);
        cus_tablayout.setOrientation(LinearLayout.HORIZONTAL);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(CENTER_HORIZONTAL);
        this.addView(cus_tablayout, layoutParams);

        fl_webview = new FrameLayout(activity);
        fl_webview.setBackgroundDrawable(null);
        // The starting padding of 15dp top and 20dp bottom is later replaced by the centring
        // padding set in initWebView once the frame has a size.
        fl_webview.setPadding(0, UIUtil.dp2px(activity, 15), 0, UIUtil.dp2px(activity, 20));
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.addRule(BELOW, cus_tablayout.getId());
        this.addView(fl_webview, layoutParams);

        // 计算 每一个 tab 的最大宽度
        int maxWidth = (int) (UIUtil.scWidth() * 0.5f / mConfig.getTabInfos().size());
        Paint paint = new Paint();
        paint.setTextSize(UIUtil.sp2px(activity, 13));
        // One line of 13sp text plus 13dp of padding above and below, rounded down and plus one
        // pixel. If descent − ascent is 40px and 13dp is 39px, tabHeight = (int)(40 + 78) + 1 =
        // 119. This must run before the two calls below, which size their icons from tabHeight and
        // would otherwise read 0.
        tabHeight = (int) (paint.descent() - paint.ascent() + UIUtil.dp2px(activity, 13) * 2) + 1;
        // 创建各种按钮
        createGiftBag();
        // Must come after createGiftBag, because the game-activity icon is placed further right
        // only when iv_gift exists.
        setGameActivityStatus();

        // 关闭按钮
        ImageView iv_close = new ImageView(activity);
        iv_close.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int height = UIUtil.dp2px(activity, 35);
        Drawable drawable = UIUtil.getDrawable(activity, "kg_cms__btn_close");
        // The width keeps the drawable's aspect ratio at a fixed height of 35dp.
        layoutParams = new LayoutParams(UIUtil.getRatioWidth(drawable, height), height);
        layoutParams.addRule(ALIGN_PARENT_RIGHT);
        this.addView(iv_close, layoutParams);
        iv_close.setBackgroundDrawable(drawable);
        iv_close.setOnClickListener(v -> {
            KGLog.d("[sdk-log-cms]", "[KGCmsView | onClick | close] ==> close cms window");
            closeCurrentWindow();
        });

        // 创建各种 tab 按钮
        mCurrentTabIndex = mConfig.getInitTabIndex();
        cus_tablayout.setData(mConfig, maxWidth, tabHeight);
        cus_tablayout.setOnTabSelectedListener(this);

        // loading 界面
        kg_loading = new KGLoading2(activity);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(CENTER_IN_PARENT);
        this.addView(kg_loading, layoutParams);

        // 初始化 webview
        this.initWebView(activity, activityId, tabType);
    }

    // 礼包按钮
    private void createGiftBag() {
        if ( !mConfig.isExistGiftBag() ) {
            return;
        }

        iv_gift = new ImageView(activity);
        iv_gift.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int padding = UIUtil.dp2px(activity, 5);
        iv_gift.setPadding(padding, padding, padding, padding);

        int height = tabHeight + UIUtil.dp2px(activity, 10);
        LayoutParams layoutParams = new LayoutParams(height, height);
        layoutParams.leftMargin = UIUtil.dp2px(activity, 5);
        // Both the icon and its background use the same size, margin and rule, so they sit exactly
        // on top of each other to the right of the tabs.
        layoutParams.addRule(RIGHT_OF, cus_tablayout.getId());

        iv_gift.setImageResource(UIUtil.getDrawableId(activity, "kg_cms__small_gift"));

        ImageView iv_gift_bg = new ImageView(activity);
        iv_gift_bg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        padding = UIUtil.dp2px(activity, 3);
        iv_gift_bg.setPadding(padding, padding, padding, padding);
        LayoutParams bgLayoutParams = new LayoutParams(height, height);
        bgLayoutParams.leftMargin = layoutParams.leftMargin;
        bgLayoutParams.addRule(RIGHT_OF, cus_tablayout.getId());

        iv_gift_bg.setImageResource(UIUtil.getDrawableId(activity, "kg_cms__icon_small_gift_bg"));

        // The background is added first, so the icon is drawn over it.
        this.addView(iv_gift_bg, bgLayoutParams);
        this.addView(iv_gift, layoutParams);

        startGiftShakeAnim();

        iv_gift.setOnClickListener(v -> {
            // The window identifier keeps at most one gift window open through this button.
            KGGiftView giftView = KGWindowManager.getNativeWindow(KGCMS.CMS_GIFT);
            if ( giftView == null ) {
                giftView = new KGGiftView(activity);
                giftView.setWindowIdentifier(KGCMS.CMS_GIFT);
                KGTools.showKGView(activity, giftView);
            } else {
                KGWindowManager.bringToFront(giftView);
            }

            biUtil.openGiftWindow("cms_window");
        });
    }

    private ObjectAnimator giftAnimator;
    private Runnable giftAnimRunnable;
    /**
     * Plays a one-second shake on the gift icon, then repeats it every 4000ms through a
     * self-reposting runnable. Over the second, the scale dips to 0.9, rises to 1.1, then returns
     * to 1. The rotation swings between −30° and +30° every 100ms and ends at 0°.
     */
    private void startGiftShakeAnim() {
        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofKeyframe(View.SCALE_X,
                Keyframe.ofFloat(0f, 1f),
                Keyframe.ofFloat(.25f, .9f),
                Keyframe.ofFloat(.5f, 1.1f),
                Keyframe.ofFloat(.75f, 1.1f),
                Keyframe.ofFloat(1f, 1f));
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofKeyframe(View.SCALE_Y,
                Keyframe.ofFloat(0f, 1f),
                Keyframe.ofFloat(.25f, .9f),
                Keyframe.ofFloat(.5f, 1.1f),
                Keyframe.ofFloat(.75f, 1.1f),
                Keyframe.ofFloat(1f, 1f));
        PropertyValuesHolder pv = PropertyValuesHolder.ofKeyframe(View.ROTATION,
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(0.1f, -30f),
                Keyframe.ofFloat(0.2f, 30f),
                Keyframe.ofFloat(0.3f, -30f),
                Keyframe.ofFloat(0.4f, 30f),
                Keyframe.ofFloat(0.5f, -30f),
                Keyframe.ofFloat(0.6f, 30f),
                Keyframe.ofFloat(0.7f, -30f),
                Keyframe.ofFloat(0.8f, 30f),
                Keyframe.ofFloat(0.9f, -30f),
                Keyframe.ofFloat(1f, 0f));

        giftAnimator = ObjectAnimator.ofPropertyValuesHolder(iv_gift, pvhScaleX, pvhScaleY, pv);
        giftAnimator.setDuration(1000);
        giftAnimator.setInterpolator(new LinearInterpolator());
        giftAnimator.start();

        // The runnable restarts the animator and schedules itself again, so the shake repeats
        // until onDestroy removes it and cancels the animator.
        this.giftAnimRunnable = new Runnable() {
            @Override
            public void run() {
                if ( giftAnimator != null ) {
                    giftAnimator.start();
                    postDelayed(this, 4000);
                }
            }
        };

        postDelayed(giftAnimRunnable, 4000);
    }

    /**
     * Public so it can be called again after the dot state changes. The icon, its background and
     * the click handler are created only on the first call that finds hasGameActivity set. On
     * every call, the red dot is shown or hidden to match hasGameActivityDot.
     */
    public void setGameActivityStatus() {
        if ( !mConfig.hasGameActivity ) {
            return;
        }

        if ( iv_game_activity == null ) {
            iv_game_activity = new ImageView(activity);
            iv_game_activity.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int padding = UIUtil.dp2px(activity, 5);
            iv_game_activity.setPadding(padding, padding, padding, padding);

            int height = tabHeight + UIUtil.dp2px(activity, 10);
            LayoutParams layoutParams = new LayoutParams(height, height);
            if ( iv_gift == null ) {
                layoutParams.leftMargin = UIUtil.dp2px(activity, 10);
            } else {
                // This places the icon after the gift icon. The gift sits at a 5dp margin and is
                // one height wide, so 15dp + height leaves a 10dp gap. With height = 129px and
                // 15dp = 45px, the margin is 174px.
                layoutParams.leftMargin = UIUtil.dp2px(activity, 15) + height;
            }
            layoutParams.addRule(RIGHT_OF, cus_tablayout.getId());

            iv_game_activity.setImageResource(UIUtil.getDrawableId(activity, "kg_cms__game_activity"));

            ImageView iv_game_activity_bg = new ImageView(activity);
            iv_game_activity_bg.setScaleType(ImageView.ScaleType.FIT_CENTER);
            padding = UIUtil.dp2px(activity, 3);
            iv_game_activity_bg.setPadding(padding, padding, padding, padding);
            LayoutParams bgLayoutParams = new LayoutParams(height, height);
            bgLayoutParams.leftMargin = layoutParams.leftMargin;
            bgLayoutParams.addRule(RIGHT_OF, cus_tablayout.getId());

            iv_game_activity_bg.setImageResource(UIUtil.getDrawableId(activity, "kg_cms__icon_game_activity_bg"));

            this.addView(iv_game_activity_bg, bgLayoutParams);
            this.addView(iv_game_activity, layoutParams);

            iv_game_activity.setOnClickListener(v -> {
                // The dot state is captured before it is cleared, so the host callback below fires
                // only when a dot was actually showing.
                boolean hasDot = mConfig.hasGameActivityDot;

                mConfig.hasGameActivityDot = false;
                if ( iv_game_activity_dot != null ) {
                    iv_game_activity_dot.setVisibility(INVISIBLE);
                }

                // Opens the activity page only when no window with that identifier exists;
                // otherwise the click only clears the dot.
                if ( KGWindowManager.getNativeWindow(KGCMS.CMS_ACTIVITY) == null ) {
                    String activityUrl = mConfig.buildUrl(mConfig.activityBaseUrl,
                            "/integral/", "city_level", mConfig.userInfo.cityLevel);
                    KGBrowserView activityView = new KGBrowserView(activity, activityUrl, false);
                    activityView.setWindowIdentifier(KGCMS.CMS_ACTIVITY);
                    KGTools.showKGView(activity, activityView);
                }

                if ( hasDot ) {
                    if ( KGCMS.getInstance().getKGCMSCallback() != null ) {
                        JSONObject jo = JsonUtil.putType("initActivity");
                        JsonUtil.put(jo, "hasActivity", 1);
                        JsonUtil.put(jo, "activityRedPointStatus", 0);
                        // Tells the host app that an activity exists and that its red point is now
                        // off.
                        KGCMS.getInstance().getKGCMSCallback().onCMSCallback(KGCMSError.None.toJSONObj(jo));
                    }
                }
            });
        }

        if ( mConfig.hasGameActivityDot ) {
            if ( iv_game_activity_dot == null ) {
                // The dot is placed relative to the game-activity icon's own layout params, so the
                // icon must already exist, which the block above ensures.
                LayoutParams layoutParams = (LayoutParams) iv_game_activity.getLayoutParams();
                int width = layoutParams.width;

                iv_game_activity_dot = new ImageView(activity);
                iv_game_activity_dot.setScaleType(ImageView.ScaleType.FIT_CENTER);
                LayoutParams dotLayoutParams = new LayoutParams(tabHeight / 4, tabHeight / 4);
                dotLayoutParams.topMargin = tabHeight / 6;
                // The dot is a square a quarter of tabHeight, dropped tabHeight/6 from the top and
                // pushed three quarters across the icon. With tabHeight 119, icon width 149 and
                // margin 174, it is 29px square at top 19 and left (int)(174 + 111.75) = 285.
                dotLayoutParams.leftMargin = (int) (layoutParams.leftMargin + width * 0.75f);
                dotLayoutParams.addRule(RIGHT_OF, cus_tablayout.getId());

                iv_game_activity_dot.setBackgroundResource(UIUtil.getDrawableId(activity, "kg_cms__red_point"));

                this.addView(iv_game_activity_dot, dotLayoutParams);
            } else {
                iv_game_activity_dot.setVisibility(VISIBLE);
            }
        } else {
            if ( iv_game_activity_dot != null ) {
                iv_game_activity_dot.setVisibility(INVISIBLE);
            }
        }
    }

    // 初始化 webview
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(Context context, String activityId, String tabType) {
        // Sets up the web view and its callbacks, then loads the first page. The view is attached
        // to fl_webview only after the frame has been laid out.
        webView = new KGWebView(context);
        webView.setLayerType(LAYER_TYPE_HARDWARE, new Paint());
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // Loading is hidden once progress reaches 100, even if onPageFinished comes later
                // or not at all.
                if (newProgress == 100) {
                    if ( kg_loading.getVisibility() == VISIBLE ) {
                        kg_loading.setVisibility(INVISIBLE);
                    }
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                KGLog.d("[sdk-log-cms]", "[KGCmsView | initWebView | onPageStarted] ==> url: " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                KGLog.d("[sdk-log-cms]", "[KGCmsView | initWebView | onPageFinished]...");
                if (kg_loading.getVisibility() == View.VISIBLE) {
                    kg_loading.setVisibility(View.INVISIBLE);
                }

                // Image loading is turned back on once a page has finished, if the settings had it
                // turned off.
                if ( !view.getSettings().getLoadsImagesAutomatically() ) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                KGLog.w("[sdk-log-cms]", "[KGCmsView | initWebView | onReceivedError] ==> desc: " + description + "; failingUrl: " + failingUrl + "; errorCode: " + errorCode);
                try {
                    view.stopLoading();
                    view.clearView();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The failed page is replaced with a blank page right away. The error page is
                // posted so that it loads after this callback returns, and it is built with the
                // view's current width.
                view.loadUrl("about:blank");
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.loadUrl(mConfig.getErrorHtmlPath(view.getWidth()));
                    }
                });

                biUtil.webLoadFailed("Main");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                KGLog.d("[sdk-log-cms]", "[KGCmsView | shouldOverrideUrlLoading-1] ==> url: " + url);

                // The string-only overload passes a null Uri, so overrideUrlLoading parses the URL
                // itself. Returning true stops the web view from loading the link.
                if (overrideUrlLoading(view, null, url)) {
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String url = uri.toString();
                KGLog.d("[sdk-log-cms]", "[KGCmsView | shouldOverrideUrlLoading-2] ==> url: " + url);
                if( overrideUrlLoading(view, uri, url) ) {
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        // An empty activityId falls back to the initial tab's URL, and an empty tabType selects
        // the initial tab ("1" is tab 0).
        if (TextUtils.isEmpty(activityId)) {
            activityId = mConfig.getTabUrl(mConfig.getInitTabIndex());
        }

        if (TextUtils.isEmpty(tabType)) {
            tabType = String.valueOf(mConfig.getInitTabIndex() + 1);
        }

        // The first URL is loaded here, before the web view is attached to the frame.
        setTabStatusAndReloadUrl(activityId, tabType);

        // Posted so that it runs after layout, when fl_webview has a real width and height. The
        // leftover space is split evenly into padding to centre the web view. For example, a frame
        // width of 1000 and webSize[0] of 900 give padding_h = 50 on each side.
        fl_webview.post(new Runnable() {
            @Override
            public void run() {
                int webSize[] = UIUtil.calculateViewSize(fl_webview.getWidth(), fl_webview.getHeight(), UIUtil.dp2px(activity, 15), 0.9f, 1.9f);
                int padding_h = (fl_webview.getWidth() - webSize[0]) / 2;
                int padding_v = (fl_webview.getHeight() - webSize[1]) / 2;

                fl_webview.setPadding(padding_h, padding_v, padding_h, padding_v);
                fl_webview.addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
        });
    }

    /**
     * 设置当前标签为选中状态 并加载 URL
     * @param openUrl       URL
     * @param tabType       标签类型
     */
    public void setTabStatusAndReloadUrl(String openUrl, String tabType) {
        KGLog.d("[sdk-log-cms]", "[KGCmsView | setTabStatusAndReloadUrl] ==> openUrl: " + openUrl);
        webView.loadUrl(openUrl);

        if ("1".equals(tabType)) {
            mCurrentTabIndex = 0;

            CusTabView tabView = cus_tablayout.getTabView(0);
            cus_tablayout.selectedTabView(tabView);

            tabView.setHasRedDot(false);

            mConfig.setTabDot(0, false);

            biUtil.clickCmsTabView("news_click_event");
        } else if ("2".equals(tabType)) {
            mCurrentTabIndex = 1;

            CusTabView tabView = cus_tablayout.getTabView(1);
            cus_tablayout.selectedTabView(tabView);

            tabView.setHasRedDot(false);

            mConfig.setTabDot(1, false);

            biUtil.clickCmsTabView("recommend_click_event");
        }
    }

    /**
     * Dispatches special links from the page by path, except the refresh link, which is matched
     * against the whole URL. It returns true when the link was handled here and false to let the
     * web view load it normally.
     */
    private boolean overrideUrlLoading(WebView view, Uri uri, String url) {
        if ( uri == null ) {
            uri = Uri.parse(url);
        }

        String path = uri.getPath();
        if ( "/submit_redpoint".equals(path) ) {
            String hasNews = uri.getQueryParameter("news");
            String hasShare = uri.getQueryParameter("share");

            // Only the exact value "1" turns a flag on; a missing parameter or any other value
            // turns it off.
            boolean hasNewsDot = "1".equals(hasNews);
            boolean hasShareDot = "1".equals(hasShare);

            mConfig.setHasShareRedDot(hasShareDot);

            mConfig.setTabDot(mCurrentTabIndex, hasNewsDot);
            CusTabView cusTabView = cus_tablayout.getTabView(mCurrentTabIndex);
            // The current tab shows a dot if either news or share has one. The config stores the
            // share flag globally and the news flag for this tab.
            cusTabView.setHasRedDot(hasNewsDot | hasShareDot);
        } else if ( "http://lorlabex.cms.com/refresh".equals(url) ) {
            view.stopLoading();

            // Reloads the current tab's configured URL rather than the failed page, then logs the
            // retry.
            view.loadUrl(mConfig.getTabUrl(mCurrentTabIndex));
            biUtil.clickWebErrorRefresh("Main");
        } else if ("/submit_share".equals(path)) {
            this.share(uri);
        } else if ("/redirect".equals(path)) {
            // The real target comes from the url query parameter and is opened with an
            // ACTION_VIEW, BROWSABLE intent outside the app. If no app can handle it, the
            // exception is caught and logged.
            Uri realUri = Uri.parse(uri.getQueryParameter("url"));

            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(realUri);
                activity.startActivity(intent);
            } catch (Exception ignored) {
                KGLog.w("[sdk-log-cms]", "[KGCmsView | overrideUrlLoading] ==> open browser failed");
            }
        } else if ("/redirectInside".equals(path)) {
            // Opens an in-app browser only when none under this identifier is open; otherwise the
            // link is still consumed and ignored.
            if ( KGWindowManager.getNativeWindow(KGCMS.CMS_ANNIVERSARY) == null ) {
                String pagePath = uri.getQueryParameter("path");
                String articleType = uri.getQueryParameter("type");
                String nav = uri.getQueryParameter("nav");
                String tag = uri.getQueryParameter("tag");
                String articleID = uri.getQueryParameter("article_id");
                String articleTitle = uri.getQueryParameter("article_title");

                KGCMSConfig cmsConfig = KGCMS.getInstance().getCmsConfig();
                String baseUrl;
                // Articles of type "event" resolve against the activity base URL and log a news
                // click. Every other type resolves against the CMS base URL.
                if ( "event".equals(articleType) ) {
                    baseUrl = cmsConfig.activityBaseUrl;

                    biUtil.clickNewsLoop(articleTitle, articleID);
                } else {
                    baseUrl = cmsConfig.cmsBaseUrl;
                }

                String openUrl = cmsConfig.buildUrl(baseUrl, pagePath, "nav", nav, "tag", tag);

                KGBrowserView browserView = new KGBrowserView(activity, openUrl, true);
                browserView.setWindowIdentifier(KGCMS.CMS_ANNIVERSARY);
                KGTools.showKGView(activity, browserView);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Downloads the share image into the app's files directory, then opens a share picker when the
     * download finishes. The loading indicator covers the wait, from the before hook until the
     * posted UI task hides it.
     */
    private void share(Uri uri) {
        final String title = uri.getQueryParameter("title");
        final String image = uri.getQueryParameter("image");
        final String page = uri.getQueryParameter("page");
        final String eventId = uri.getQueryParameter("event");

        if ( helper == null ) {
            helper = new DownloadHelper();
        }

        File dir = FileUtil.getAppFilesDir(activity, KGCMS.FILE_CHILD_PATH);
        // The file name is derived from the image URL, so the same image maps to the same file.
        File output = new File(dir, FileUtil.buildFileNameFromUrl(image));
        KGLog.d("[sdk-log-cms]", "[KGCmsView | share] ==> output:" + output.getPath());
        helper.url(image)
                .output(output)
                .doneListener(new DownloadHelper.DownloadDoneListener() {
                    @Override
                    public void onThreadDownloadDone(boolean completed, File output) {
                        // 在子线程中获取分享列表
                        List shareTarget = null;
                        // This runs on the download thread, so the share target lookup stays off
                        // the UI thread. It is skipped if the panel was detached in the meantime.
                        if ( !KGCmsView.this.isDetached() ) {
                            shareTarget = ShareUtil.getShareTargetInfo(activity, true);
                        }

                        final List finalShareTarget = shareTarget;
                        // UI work is posted back through a view. The indicator is hidden first,
                        // even if the panel has been detached since.
                        kg_loading.post(() -> {
                            kg_loading.setVisibility(INVISIBLE);

                            if ( KGCmsView.this.isDetached() ) {
                                return;
                            }

                            List shareTargets = finalShareTarget;
                            // Falls back to a lookup on the UI thread if the worker skipped it or
                            // got nothing.
                            if ( shareTargets == null ) {
                                shareTargets = ShareUtil.getShareTargetInfo(activity, true);
                            }
                            // With no app to share to, a one-button hint explains this, and its
                            // button closes the hint.
                            if ( shareTargets.isEmpty() ) {
                                KGHintView hintView = new KGHintView(activity);
                                hintView.setTitleText(R.string.kg_cms__none_social_app_title)
                                        .setMessage(R.string.kg_cms__none_social_app_content)
                                        .setOnlyOneButton()
                                        .setFirstBtnText(R.string.kg_cms__ok)
                                        .setFirstBtnBackground(UIUtil.getDrawableId(activity, "kg_cms__btn_red"))
                                        .setOnFirstBtnClickListener(v -> hintView.close()).show();
                            } else {
                                // At most one share window is opened at a time.
                                if ( KGWindowManager.getNativeWindow(KGShareView.class) == null ) {
                                    KGShareView shareView = new KGShareView(activity);
                                    shareView.setShareData(title, page, output, shareTargets);
                                    KGShareView.showShareView(activity, shareView);
                                    shareView.setOnKGViewClosedListener(new OnKGViewClosedListener() {
                                        @Override
                                        public void onClosed(Object extraInfo) {
                                            // 无论分享是否成功, 都会放礼包
                                            KGCmsView.this.shareSendGift(eventId);

                                            // extraInfo from the close event is cast to String and
                                            // logged with the share details.
                                            biUtil.clickCmsShare(title, image, page, eventId, (String) extraInfo);
                                        }
                                    });
                                }
                            }

                            // 文件下载错误
                            if ( !completed ) {
                                KGLog.i("[sdk-log-cms]", "[KGCmsView | overrideUrlLoading | download] ==> " + KGCMSError.ImageDownloadFailed.getMessage());
                            }
                        });
                    }
                })
                .before(new Runnable() {
                    @Override
                    public void run() {
                        kg_loading.setVisibility(VISIBLE);
                    }
                })
                .start();
    }

    /**
     * Asks the server to grant the share reward for eventId as a POST with the user's identifiers.
     * The reply is only logged: errCode 0 means the first grant, 27 means it was already granted,
     * and any other code is another failure.
     */
    private void shareSendGift(String eventId) {
        KGRequestBody body = new KGRequestBody()
                .add("game_id", mConfig.userInfo.gameId)
                .add("uid", mConfig.userInfo.gameUid)
                .add("fpid", mConfig.userInfo.fpid)
                .add("share_id", eventId)
                .add("lang", mConfig.userInfo.lang)
                .add("game_token", mConfig.userInfo.gameToken);

        KGRequest request = new KGRequest()
                .url(mConfig.shareSendGiftUrl)
                .post()
                .body(body)
                .callback(new Callback() {
                    @Override
                    public void onResponse(KGResponse response) {
                        KGLog.d("[sdk-log-cms]", "[KGCmsView | shareSendGift] ==> share send gift succeed: " + response.string());
                        JSONObject jo = response.toJSONObject();
                        try {
                            // A reply without errCode, or one where getInt fails, is logged as
                            // unreadable.
                            if ( jo.has("errCode") ) {
                                int code = jo.getInt("errCode");
                                switch (code) {
                                    case 0: {
                                        KGLog.i("[sdk-log-cms]", "[KGCmsView | onResponse] ==> first send gift");
                                        break;
                                    }
                                    default: {
                                        KGLog.i("[sdk-log-cms]", "[KGCmsView | onResponse] ==> send gift other failed");
                                        break;
                                    }
                                    case 27: {
                                        KGLog.i("[sdk-log-cms]", "[KGCmsView | onResponse] ==> once again send gift");
                                        break;
                                    }
                                }
                            } else {
                                KGLog.w("[sdk-log-cms]", "[KGCmsView | onResponse-1] ==> share send gift response data parse failed");
                            }
                        } catch (JSONException e) {
                            KGLog.w("[sdk-log-cms]", "[KGCmsView | onResponse-2] ==> share send gift response data parse failed", e);
                        }
                    }

                    @Override
                    public void onError(KGResponse response) {
                        KGLog.w("[sdk-log-cms]", "[KGCmsView | shareSendGift | onError] ==> share send gift failed: " + response.toString());
                    }
                });

        // The request is queued and its callbacks run when it completes.
        KGHttp.add(request);
    }

    // ========================================== 接口回调 ===========================================

    @Override
    public void onTabSelected(CusTabView tabView, int index) {
        webView.stopLoading();
        tabView.setHasRedDot(false);

        mCurrentTabIndex = index;
        mConfig.setTabDot(mCurrentTabIndex, false);
        webView.loadUrl(mConfig.getTabUrl(mCurrentTabIndex));
    }

    @Override
    protected void onPause() {
        // Any share window is closed when the panel pauses.
        KGWindowManager.closeWindow(KGShareView.class);
    }

    @Override
    protected void onDestroy() {
        if ( helper != null ) {
            helper.cancel();
        }

        // giftAnimRunnable exists only when the gift icon was created, so iv_gift is non-null
        // here.
        if ( giftAnimRunnable != null ) {
            this.removeCallbacks(giftAnimRunnable);

            iv_gift.clearAnimation();
        }

        if ( giftAnimator != null ) {
            giftAnimator.cancel();
        }

        biUtil.closeCmsWindow();

        KGCMS.getInstance().getRedPointStatus(false);
        KGCMS.getInstance().initCmsActivity();

        // The returned value replaces the field, so later code does not use the destroyed web
        // view.
        webView = KGTools.destroyWebView(fl_webview, webView);
        KGLog.d("[sdk-log-cms]", "[KGCmsView | onDestroy] ==> destroy cms view");
    }
}
