/*
 * Shows one web page in a full-screen panel with a close button and an optional share button. The
 * page sends commands by navigating to special URL paths, and overrideUrlLoading handles them.
 * These commands snapshot the web view into an image file, upload it for sharing, save it to the
 * gallery, open a link in an outside app with user parameters added, reload after an error, or
 * record a page title. Work that needs storage permission is parked in the runnable field and run
 * from onRequestPermissionsResult. The top share button stays grey and unclickable until
 * requestTopShareData gets a title and URL. Analytics events depend on getWindowIdentifier.
 * onDestroy tears down the web view and the permission listener.
 */
package com.lorlabex.cms.views;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.cms.KGCMSConfig;
import com.lorlabex.cms.R;
import com.lorlabex.cms.utils.CmsBiUtil;
import com.lorlabex.cms.utils.ShareUtil;
import com.lorlabex.tools.FileUtil;
import com.lorlabex.tools.ImgLoader;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGPermissions;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.NumberUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGHttp;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGRequestBody;
import com.lorlabex.tools.http.KGResponse;
import com.lorlabex.tools.widget.IToast;
import com.lorlabex.tools.widget.KGLoading2;
import com.lorlabex.tools.widget.KGLoadingView;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;
import com.lorlabex.tools.widget.OnKGViewClosedListener;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as a permission-result listener in the constructor and unregisters in
 * onDestroy. Its callback ignores every request code except REQUEST_CODE_SDCARD.
 */
public class KGBrowserView extends KGViewGroup implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Passed to KGPermissions.isNeedRequestPermissions by both the save and the share paths, so
     * one result callback serves both.
     */
    private int REQUEST_CODE_SDCARD = 1000;

    private Activity mActivity;
    /**
     * Analytics helper; most calls are gated on getWindowIdentifier matching CMS_ANNIVERSARY or
     * CMS_ACTIVITY.
     */
    private CmsBiUtil biUtil;
    /**
     * Filled, together with mShareUrl, only by a successful requestTopShareData response and read
     * by clickTopShareView; both stay null until then.
     */
    private String mShareTitle;
    private String mShareUrl;
    /**
     * Holds at most one task waiting for the storage permission result. A later share or save tap
     * overwrites an earlier pending task. It is cleared only after it runs.
     */
    private Runnable runnable;

    private FrameLayout fl_webview;
    private ImageView iv_share;

    private KGWebView webView;

    /**
     * Starting URL. It is also the reference host for isFromOpenedHost and is sent in activity
     * analytics.
     */
    private String openUrl;
    /**
     * Set only in onReceivedError and reloaded by the refresh command, so it is null until a load
     * has failed.
     */
    private String lastUrl;
    /**
     * Set by the /sendSlogan command and reported when the activity window closes.
     */
    private String pageTitle;
    /**
     * Source label for activity analytics. Defaults to "SDK" unless setEventFrom changes it before
     * the events fire.
     */
    private String from = "SDK";
    /**
     * Debounce timestamp shared by the share and save commands, so a tap on either blocks both for
     * 500 ms.
     */
    private long lastClickTime;


    /**
     * Adds the children in this order: background, web view container, close button, optional
     * share button, then loading indicator. Later children draw on top, so the buttons and spinner
     * sit above the page. The web clients are attached before the first loadUrl so no callback is
     * missed.
     */
    public KGBrowserView(Activity activity, final String openUrl, boolean isShowShareBtn) {
        super(activity);

        this.mActivity = activity;
        this.openUrl = openUrl;
        this.biUtil = new CmsBiUtil();

        this.setBackgroundDrawable(null);
        // Registered before anything can ask for a permission, so a result that arrives while this
        // view exists reaches onRequestPermissionsResult.
        KGPermissions.registerRequestPermissionsResultCallback(KGBrowserView.this);


        ImageView bgView = new ImageView(activity);
        bgView.setBackgroundDrawable(null);
        bgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.addView(bgView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        ImgLoader.loadAsset("kg_cms__bg_cms.png", bgView);


        // The web view lives in its own frame so that onDestroy can hand both to
        // KGTools.destroyWebView.
        fl_webview = new FrameLayout(activity);
        fl_webview.setBackgroundDrawable(null);
        this.addView(fl_webview, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // The close button is 35 dp tall, and getRatioWidth derives its width from the drawable's
        // aspect ratio.
        int btnSize = UIUtil.dp2px(activity, 35);
        View iv_close = new View(activity);
        Drawable closeBg = UIUtil.getDrawable(activity, "kg_cms__btn_close");
        int closeW = UIUtil.getRatioWidth(closeBg, btnSize);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(closeW, btnSize);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        this.addView(iv_close, layoutParams);
        iv_close.setBackgroundDrawable(closeBg);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KGLog.d("[sdk-log-cms]", "[KGBrowserView | onClick] ==> click close window");
                closeCurrentWindow();
            }
        });

        if (isShowShareBtn) {

            iv_share = new ImageView(activity);
            // The grey multiply tint marks the button as disabled; requestTopShareData clears it
            // when the share data arrives.
            iv_share.setColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY));
            int shareSize = UIUtil.dp2px(activity, 40);
            int padding = UIUtil.dp2px(activity, 3);
            iv_share.setBackgroundDrawable(null);
            iv_share.setPadding(padding, padding, padding, padding);
            iv_share.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Width is 51/49 of the height. For example, with a 40 dp height of 80 px, the width
            // is (int)(80 * 51 / 49f) = (int) 83.27 = 83 px.
            int shareW = (int) (shareSize * 51 / 49f);
            RelativeLayout.LayoutParams shareParams = new RelativeLayout.LayoutParams(shareW, shareSize);
            shareParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // Right-aligned with a margin of close width plus its own width. With a 70 px close
            // button and 83 px width the margin is 153 px, which leaves an 83 px gap to the left
            // of the close button.
            shareParams.rightMargin = layoutParams.width + shareParams.width;
            this.addView(iv_share, shareParams);
            int shareId = UIUtil.getDrawableId(activity, "kg_cms__btn_share");
            iv_share.setImageResource(shareId);
            iv_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickTopShareView();
                }
            });
            // after setOnClickListener, which makes it clickable: off until the server names the page
            iv_share.setClickable(false);

            // Asked only when the share button exists, so the response handler can use iv_share
            // without a null check.
            requestTopShareData();
        }


        webView = new KGWebView(activity);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Renders the page in a hardware layer; the transparent background lets the asset image
        // behind show through.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, new Paint());

        FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        fl_webview.addView(webView, webViewParams);

        // Added after the web view container so it draws on top. Whichever comes first hides it:
        // 100% progress or onPageFinished.
        final KGLoading2 kg_loading = new KGLoading2(activity);
        RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.addView(kg_loading, loadingParams);


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // The visibility check makes repeated 100% reports do nothing.
                if (newProgress == 100 && kg_loading.getVisibility() == View.VISIBLE) {

                    kg_loading.setVisibility(View.INVISIBLE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                KGLog.d("[sdk-log-cms]", "[KGBrowserView | onPageStarted] ==> url: " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                KGLog.d("[sdk-log-cms]", "[KGBrowserView | onPageFinished]...");
                if (kg_loading.getVisibility() == View.VISIBLE) {
                    kg_loading.setVisibility(View.INVISIBLE);
                }

                // If the web view's settings had automatic image loading turned off, it is turned
                // back on once a page finishes.
                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }
            }

            @Override
            public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
                KGLog.w("[sdk-log-cms]", "[KGBrowserView | onReceivedError] ==> desc: " + description +
                        "; failingUrl: " + failingUrl + "; errorCode: " + errorCode);

                lastUrl = failingUrl;
                try {
                    view.stopLoading();
                    view.clearView();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // about:blank is loaded right away. The error page is posted so it loads in a
                // later message-loop turn, after the blank load has been queued.
                view.loadUrl("about:blank");
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        KGCMSConfig cmsConfig = KGCMS.getInstance().getCmsConfig();
                        view.loadUrl(cmsConfig.getErrorHtmlPath(view.getWidth()));
                    }
                });

                // The failure is reported under a different analytics event for each window type;
                // other identifiers send nothing.
                if (KGCMS.CMS_ANNIVERSARY.equals(getWindowIdentifier())) {
                    biUtil.webLoadFailed("Biography");

                } else if (KGCMS.CMS_ACTIVITY.equals(getWindowIdentifier())) {
                    biUtil.loadGameActivityFailed(openUrl, from);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                KGLog.d("[sdk-log-cms]", "[KGBrowserView | shouldOverrideUrlLoading | 1] ==> url: " + url);

                // Older callback with no request object; passing null makes overrideUrlLoading
                // parse the string itself.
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
                KGLog.d("[sdk-log-cms]", "[KGBrowserView | shouldOverrideUrlLoading | 2] ==> url: " + url);

                if (overrideUrlLoading(view, uri, url)) {
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        KGLog.i("[sdk-log-cms]", "[KGBrowserView | KGBrowserView] ==> openUrl: " + openUrl);
        // Loading starts only after the clients above are in place.
        webView.loadUrl(openUrl);
    }


    public void setEventFrom(String from) {
        this.from = from;
    }

    //点击顶部分享按钮
    private void clickTopShareView() {

        // Posted so the dialog or share view is built in a later UI message rather than inside the
        // click handler. With no share target apps it shows a one-button hint dialog. Otherwise it
        // opens a share view with the top share title and URL and no picture, unless one is
        // already open.
        KGBrowserView.this.post(new Runnable() {
            @Override
            public void run() {

                // Called here with false, whereas openSharePanel passes true.
                List<ActivityInfo> activityInfoList = ShareUtil.getShareTargetInfo(mActivity, false);

                if (activityInfoList.isEmpty()) {

                    final KGHintView hintView = new KGHintView(mActivity);
                    hintView.setTitleText(R.string.kg_cms__none_social_app_title)
                            .setMessage(R.string.kg_cms__none_social_app_content)
                            .setOnlyOneButton()
                            .setFirstBtnText(R.string.kg_cms__ok)
                            .setFirstBtnBackground(UIUtil.getDrawableId(mActivity, "kg_cms__btn_red"))
                            .setOnFirstBtnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    hintView.close();
                                }
                            })
                            .show();

                } else {

                    // Prevents a second share view from stacking on one that is already open.
                    if (KGWindowManager.getNativeWindow(KGShareView.class) == null) {

                        KGShareView kgShareView = new KGShareView(mActivity);
                        kgShareView.setShareData(mShareTitle, mShareUrl, null, activityInfoList);
                        KGShareView.showShareView(mActivity, kgShareView);
                    }
                }
            }
        });
    }


    /**
     * Returns true when the URL was a command and must not be loaded. Checks run in this order:
     * debounce, /shareActivity, /savePicture, /redirect, the exact refresh URL, /sendSlogan.
     * Except for the refresh URL they match on the path alone, whatever the host, so any page path
     * named like a command is consumed. Returning false lets the web view load normally.
     */
    private boolean overrideUrlLoading(final WebView view, Uri uri, String url) {

        // The legacy callback passes no Uri, so it is parsed from the string.
        if (uri == null) {
            uri = Uri.parse(url);
        }

        final String path = uri.getPath();
        final Uri finalUri = uri;
        long time = System.currentTimeMillis();

        // A second share or save tap within 500 ms is dropped but still counts as handled.
        if (("/shareActivity".equals(path) || "/savePicture".equals(path)) && time - lastClickTime <= 500) {
            return true;
        }

        // Example: a share at t=1000 ms sets lastClickTime. A share or save at t=1400 is swallowed
        // by the check above, and one at t=1600 runs and moves the stamp to 1600.
        if ("/shareActivity".equals(path) && time - lastClickTime > 500) {

            lastClickTime = time;
            clickWebShare(view, finalUri);
            return true;
        }

        if ("/savePicture".equals(path) && time - lastClickTime > 500) {

            // The type parameter is passed to analytics and savePicture2File; it may be null when
            // absent.
            final String type = uri.getQueryParameter("type");

            if (KGCMS.CMS_ANNIVERSARY.equals(getWindowIdentifier())) {
                biUtil.savePicture("save_picture_event", type, null);
            }

            // The stamp is updated before the permission check, so the debounce applies even when
            // the save ends up deferred.
            lastClickTime = time;
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // When the permission still has to be granted, the save is parked in runnable and
            // nothing is written now. onRequestPermissionsResult runs it after a full grant.
            if (KGPermissions.isNeedRequestPermissions(mActivity, permissions, REQUEST_CODE_SDCARD)) {

                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // The file name is built when the task runs, not when the tap happened.
                        File pictureFile = new File(FileUtil.getSystemDcim(), FileUtil.buildPictureName());
                        boolean success = savePicture2File(view, finalUri, type, pictureFile);
                        // The gallery scan, and with it the success toast, happens only after a
                        // successful write; failures already toast inside savePicture2File.
                        if (success) {
                            scanPicture2SystemDcim(pictureFile, type);
                        }
                    }
                };

            } else {

                File file = new File(FileUtil.getSystemDcim(), FileUtil.buildPictureName());
                boolean success = savePicture2File(view, finalUri, type, file);
                if (success) {
                    scanPicture2SystemDcim(file, type);
                }
            }
            // Consumed whether the save succeeded, failed or was deferred.
            return true;
        }


        if ("/redirect".equals(path)) {

            // Only a page on the same host as openUrl may trigger an outside open; from anywhere
            // else the command is swallowed.
            if (!isFromOpenedHost(view)) {
                KGLog.w("[sdk-log-cms]", "[KGBrowserView | overrideUrlLoading] ==> redirect ignored, page: " + view.getUrl());
                return true;
            }

            String curUrl = uri.getQueryParameter("url");
            KGCMSConfig cmsConfig = KGCMS.getInstance().getCmsConfig();

            // Adds "&" if the target URL already has a "?" and "?" otherwise. For example,
            // ".../a?x=1" becomes ".../a?x=1&token=..." and ".../a" becomes ".../a?token=...".
            // Only the game user name goes through Uri.encode; the other values are appended as
            // they are.
            String redirectUrl = curUrl
                    + (curUrl != null && curUrl.contains("?") ? "&" : "?") + "token=" + cmsConfig.userInfo.anniToken
                    + "&kingdom=" + cmsConfig.userInfo.serverId
                    + "&lordname=" + Uri.encode(cmsConfig.userInfo.gameUserName)
                    + "&lang=" + cmsConfig.userInfo.lang
                    + "&platform=android"
                    + "&pkg_channel=" + cmsConfig.userInfo.pkgChannel
                    + "&sdk=" + cmsConfig.sdkVersion
                    + "&time_stamp=" + System.currentTimeMillis();

            KGLog.d("[sdk-log-cms]", "[KGBrowserView | overrideUrlLoading] ==> openUrl:" + curUrl);
            // The URL is handed to the system as an ACTION_VIEW intent. If no app can handle it,
            // the exception is only logged and the command still counts as handled.
            Uri data = Uri.parse(redirectUrl);
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(data);
                mActivity.startActivity(intent);
            } catch (Exception e) {
                KGLog.w("[sdk-log-cms]", "[KGBrowserView | overrideUrlLoading] ==> open browser failed");
            }

            if (KGCMS.CMS_ANNIVERSARY.equals(getWindowIdentifier())) {
                biUtil.clickAnniversaryImageCollection(curUrl);

            }
            return true;
        }


        // Compared against the whole URL, not the path. It reloads the URL stored by
        // onReceivedError.
        if ("http://lorlabex.cms.com/refresh".equals(url)) {

            view.stopLoading();
            view.loadUrl(lastUrl);

            if (KGCMS.CMS_ANNIVERSARY.equals(getWindowIdentifier())) {
                biUtil.clickWebErrorRefresh("Biography");
            }
            return true;
        }


        if ("/sendSlogan".equals(path)) {

            // Stores the slogan as the page title for the open event now and the close event in
            // onDestroy.
            pageTitle = uri.getQueryParameter("slogan");
            if (KGCMS.CMS_ACTIVITY.equals(getWindowIdentifier())) {
                biUtil.openGameActivity(from, openUrl, pageTitle);
            }
            return true;
        }


        // Not a command: the web view loads the URL itself.
        return false;
    }

    /**
     * True only when the current page URL, openUrl and both hosts are all non-null and the hosts
     * match ignoring case. So a page on the opened host in different letter case still passes, and
     * a missing URL always fails.
     */
    private boolean isFromOpenedHost(WebView view) {
        String currentUrl = view.getUrl();
        if (currentUrl == null || openUrl == null) {
            return false;
        }
        String openedHost = Uri.parse(openUrl).getHost();
        return openedHost != null && openedHost.equalsIgnoreCase(Uri.parse(currentUrl).getHost());
    }

    /**
     * Picks a directory, snapshots the page, then uploads it. Without an SD card directory it
     * writes to the app files directory at once, with no permission check. With one it goes
     * through the storage permission gate, deferring into runnable when needed.
     */
    private void clickWebShare(final WebView view, final Uri finalUri) {

        final String type = finalUri.getQueryParameter("type");
        final String giftId = finalUri.getQueryParameter("giftId");


        if (KGCMS.CMS_ANNIVERSARY.equals(getWindowIdentifier())) {

            // At this point only the share type is known; title, image, URL and id are sent empty
            // and come later with start_share_event.
            biUtil.clickBrowserShare("click_share_event", "", "", "", type, "");
        }

        File file = FileUtil.getSdCardDir(mActivity, KGCMS.FILE_CHILD_PATH);
        if (file == null) {

            file = FileUtil.getAppFilesDir(mActivity, KGCMS.FILE_CHILD_PATH);
            File pictureFile = new File(file, FileUtil.buildPictureName());
            if (savePicture2File(view, finalUri, type, pictureFile)) {
                uploadPicture(pictureFile, type, giftId);
            }

        } else {

            // Copied into a final local so the deferred runnable can capture it.
            final File finalDir = file;
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (KGPermissions.isNeedRequestPermissions(mActivity, permissions, REQUEST_CODE_SDCARD)) {

                KGLog.d("[sdk-log-cms]", "[KGBrowserView | clickWebShare] ==> need request permissions");

                runnable = new Runnable() {
                    @Override
                    public void run() {
                        File pictureFile = new File(finalDir, FileUtil.buildPictureName());
                        if (savePicture2File(view, finalUri, type, pictureFile)) {
                            uploadPicture(pictureFile, type, giftId);
                        }
                    }
                };

            } else {

                KGLog.d("[sdk-log-cms]", "[KGBrowserView | clickWebShare] ==> do not need request permissions");

                File pictureFile = new File(finalDir, FileUtil.buildPictureName());
                if (savePicture2File(view, finalUri, type, pictureFile)) {
                    uploadPicture(pictureFile, type, giftId);
                }
            }
        }
    }

    /**
     * Draws the web view into a bitmap and writes it as a PNG-or-similar image via FileUtil. The
     * page may pass a crop rectangle in its own coordinate space with screenWidth/screenHeight as
     * reference. Returns true on success. On any exception it shows the failure toast, sends the
     * anniversary failure event and returns false.
     */
    private boolean savePicture2File(WebView view, Uri uri, String type, File pictureFile) {

        try {
            KGLog.i("[sdk-log-cms]", "[KGBrowserView | savePicture2File] ==> start save picture to file");

            String tmpScreenW = uri.getQueryParameter("screenWidth");
            String tmpScreenH = uri.getQueryParameter("screenHeight");
            String tmpW = uri.getQueryParameter("width");
            String tmpH = uri.getQueryParameter("height");
            String tmpX = uri.getQueryParameter("x");
            String tmpY = uri.getQueryParameter("y");

            // The numeric checks below test for zero, while x and y are checked only as missing
            // strings, so a crop that starts at 0,0 is still accepted.
            float screenWidth = NumberUtil.toFloat(tmpScreenW);
            float screenHeight = NumberUtil.toFloat(tmpScreenH);
            float width = NumberUtil.toFloat(tmpW);
            float height = NumberUtil.toFloat(tmpH);
            float x = NumberUtil.toFloat(tmpX);
            float y = NumberUtil.toFloat(tmpY);

            // If any size is zero or x or y is absent, the whole visible view is saved instead of
            // a crop.
            if (screenWidth == 0 || screenHeight == 0 || width == 0 || height == 0 || tmpX == null || tmpY == null) {

                // ARGB_8888 uses 4 bytes per pixel, so a 1080x1920 view needs about 8.3 MB for
                // this bitmap.
                Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                webView.draw(canvas);

                FileUtil.createFile(pictureFile);
                FileUtil.saveBitmap2File(bitmap, pictureFile);
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }

            } else {

                int viewWidth = view.getWidth();
                int viewHeight = view.getHeight();

                // scale the page-reported crop rectangle to the view's pixel size
                int newPicX = (int) Math.ceil((x / screenWidth) * viewWidth);
                int newPicY = (int) Math.ceil((y / screenHeight) * viewHeight);
                // Offsets round up and sizes round down to keep the rectangle inside the bitmap.
                // Example: a page width of 360, a view width of 1080, x=10 and width=100 give
                // newPicX = ceil(30) = 30 and newPicWidth = floor(300) = 300.
                int newPicWidth = (int) Math.floor((width / screenWidth) * viewWidth);
                int newPicHeight = (int) Math.floor((height / screenHeight) * viewHeight);


                Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                webView.draw(canvas);

                // Bitmap.createBitmap throws IllegalArgumentException when the rectangle goes past
                // the source bounds; the catch below turns that into a failed save.
                Bitmap newBitmap = Bitmap.createBitmap(bitmap, newPicX, newPicY, newPicWidth, newPicHeight);
                // The full-size bitmap is freed once the crop copy exists, so only one large
                // bitmap outlives this step.
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }

                FileUtil.createFile(pictureFile);
                FileUtil.saveBitmap2File(newBitmap, pictureFile);
                if (!newBitmap.isRecycled()) {
                    newBitmap.recycle();
                }
            }

            return true;

        } catch (Exception e) {

            IToast.show(mActivity, UIUtil.getText(mActivity, R.string.kg_cms__toast_biography_image_save_failed), UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));
            if (KGCMS.CMS_ANNIVERSARY.equals(getWindowIdentifier())) {
                biUtil.savePicture("save_picture_done_event", type, "Failure");
            }
        }

        return false;
    }

    private void scanPicture2SystemDcim(final File file, final String type) {

        // Asks the media scanner to index the file so it appears in the gallery. The success toast
        // and analytics wait for onScanCompleted, not for the write.
        FileUtil.scanFileToSystemDcim(mActivity, file, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
            }

            @Override
            public void onScanCompleted(String s, Uri uri) {
                IToast.show(mActivity, UIUtil.getText(mActivity, R.string.kg_cms__toast_biography_image_save_succeed), UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));
                if (KGCMS.CMS_ANNIVERSARY.equals(getWindowIdentifier())) {
                    biUtil.savePicture("save_picture_done_event", type, "Success");

                }
            }
        });
    }

    private void uploadPicture(final File pictureFile, final String type, final String giftId) {

        // If a loading window is already open, the upload is skipped entirely. That blocks
        // parallel uploads, but it also drops this share without any message.
        if (KGWindowManager.getNativeWindow(KGLoadingView.class) == null) {

            KGTools.showKGView(mActivity, new KGLoadingView(mActivity));

            KGCMSConfig cmsConfig = KGCMS.getInstance().getCmsConfig();
            // Multipart body: user and game fields plus the image file under "share_img".
            KGRequestBody kgRequestBody = new KGRequestBody()
                    .add("uid", cmsConfig.userInfo.gameUid)
                    .add("share_type", type)
                    .add("pkg_channel", cmsConfig.userInfo.pkgChannel)
                    .add("fpid", cmsConfig.userInfo.fpid)
                    .add("lang", cmsConfig.userInfo.lang)
                    .add("platform", "android")
                    .add("game_id", cmsConfig.userInfo.gameId)
                    .addFile("share_img", pictureFile);

            KGRequest request = new KGRequest()
                    .body(kgRequestBody)
                    .timeout(60 * 1000)
                    .url(cmsConfig.cmsBaseUrl + "/api/koa3ths/thsShare")
                    .callback(new Callback() {
                        @Override
                        public void onResponse(KGResponse response) {
                            KGLog.i("[sdk-log-cms]", "[KGBrowserView | uploadPicture | onResponse] ==> json:" + response.string());
                            // The loading window is closed before parsing, so it disappears on
                            // success, server error and malformed JSON alike.
                            KGWindowManager.closeWindow(KGLoadingView.class);

                            JSONObject jsonObject = response.toJSONObject();
                            try {

                                // errCode 0 means success; any other value shows the generic
                                // share-failed toast after logging errMsg.
                                int errCode = jsonObject.getInt("errCode");
                                if (errCode == 0) {

                                    JSONObject data = jsonObject.getJSONObject("data");
                                    final String shareId = data.getString("share_id");
                                    final String title = data.getString("title");
                                    final String img = data.getString("share_img");
                                    final String content = data.getString("share_url");

                                    // If this panel was detached while the upload ran, the share
                                    // panel is not opened.
                                    if (isDetached()) {
                                        return;
                                    }
                                    // The server's title, share URL, id and image are forwarded
                                    // together with the local picture file.
                                    openSharePanel(title, content, shareId, giftId, type, img, pictureFile);

                                } else {

                                    String errMsg = jsonObject.getString("errMsg");
                                    KGLog.w("[sdk-log-cms]", "[KGBrowserView | uploadPicture] ==> errCode = " + errCode + " & errMsg:" + errMsg);
                                    IToast.show(mActivity, UIUtil.getText(mActivity, R.string.kg_cms__toast_share_failed), UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));
                                }

                            } catch (JSONException e) {
                                KGLog.w("[sdk-log-cms]", "[KGBrowserView | uploadPicture | catch] ==> upload picture response data parse failed", e);
                                IToast.show(mActivity, UIUtil.getText(mActivity, R.string.kg_cms__toast_share_failed), UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));
                            }
                        }

                        @Override
                        public void onError(KGResponse response) {
                            KGLog.w("[sdk-log-cms]", "[KGBrowserView | uploadPicture | onError] ==> " + response.toString());
                            KGWindowManager.closeWindow(KGLoadingView.class);

                            IToast.show(mActivity, UIUtil.getText(mActivity, R.string.kg_cms__toast_share_failed), UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));
                        }
                    });

            KGHttp.add(request);
        }
    }

    private void openSharePanel(final String shareTitle, final String shareContent, final String shareId, final String giftId, final String shareType, final String shareImg, File pictureFile) {

        // Called with true here, unlike the top share button, which passes false.
        List<ActivityInfo> activityInfoList = ShareUtil.getShareTargetInfo(mActivity, true);
        if (activityInfoList.isEmpty()) {

            final KGHintView hintView = new KGHintView(mActivity);
            hintView.setTitleText(R.string.kg_cms__none_social_app_title)
                    .setMessage(R.string.kg_cms__none_social_app_content)
                    .setOnlyOneButton()
                    .setFirstBtnText(R.string.kg_cms__ok)
                    .setFirstBtnBackground(UIUtil.getDrawableId(mActivity, "kg_cms__btn_red"))
                    .setOnFirstBtnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hintView.close();
                        }
                    })
                    .show();

        } else {

            if (KGWindowManager.getNativeWindow(KGShareView.class) == null) {

                KGShareView kgShareView = new KGShareView(mActivity);
                kgShareView.setShareData(shareTitle, shareContent, pictureFile, activityInfoList);
                KGShareView.showShareView(mActivity, kgShareView);

                // Whenever the share view closes, the gift request is sent, whatever the close
                // data says. The data is cast to String for analytics.
                kgShareView.setOnKGViewClosedListener(new OnKGViewClosedListener() {
                    @Override
                    public void onClosed(Object data) {
                        sendShareGift(shareId, giftId);

                        if (KGCMS.CMS_ANNIVERSARY.equals(getWindowIdentifier())) {
                            biUtil.browserShareResult(shareTitle, shareImg, shareContent, shareType, shareId, (String) data);
                        }
                    }
                });

                // Sent after the share view is shown, completing the click_share_event that
                // clickWebShare sent with empty fields.
                if (KGCMS.CMS_ANNIVERSARY.equals(getWindowIdentifier())) {
                    biUtil.clickBrowserShare("start_share_event", shareTitle, shareImg, shareContent, shareType, shareId);
                }
            }
        }
    }

    //网页分享赠送礼包
    private void sendShareGift(String shareId, String giftId) {

        // One-shot request to activityBaseUrl rather than cmsBaseUrl. Its result is only logged
        // and never shown to the user.
        KGCMSConfig cmsConfig = KGCMS.getInstance().getCmsConfig();
        KGRequestBody kgRequestBody = new KGRequestBody()
                .add("game_id", cmsConfig.userInfo.gameId)
                .add("fpid", cmsConfig.userInfo.fpid)
                .add("uid", cmsConfig.userInfo.gameUid)
                .add("share_id", shareId)
                .add("gift_id", giftId)
                .add("lang", cmsConfig.userInfo.lang)
                .add("game_token", cmsConfig.userInfo.gameToken);

        KGRequest request = new KGRequest()
                .body(kgRequestBody)
                .url(cmsConfig.activityBaseUrl + "/api/koa3ths/sendThs")
                .callback(new Callback() {
                    @Override
                    public void onResponse(KGResponse response) {
                        KGLog.i("[sdk-log-cms]", "[KGBrowserView | sendShareGift] ==> share send gift result: " + response.string());
                    }

                    @Override
                    public void onError(KGResponse response) {
                        KGLog.w("[sdk-log-cms]", "[KGBrowserView | sendShareGift] ==> share send gift failed: " + response.toString());
                    }
                });
        KGHttp.add(request);
    }

    @Override
    protected void onPause() {
        // Closes any open share view when this panel pauses.
        KGWindowManager.closeWindow(KGShareView.class);
    }

    @Override
    protected void onDestroy() {

        // destroyWebView receives the container and the web view, and its return value replaces
        // the webView field.
        webView = KGTools.destroyWebView(fl_webview, webView);
        KGPermissions.unregisterRequestPermissionsResultCallback(KGBrowserView.this);

        // Only activity windows report a close event with the slogan title, then call
        // initCmsActivity on the CMS singleton.
        if (KGCMS.CMS_ACTIVITY.equals(getWindowIdentifier())) {

            biUtil.closeGameActivity(from, openUrl, pageTitle);
            KGCMS.getInstance().initCmsActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Results for other request codes belong to other listeners and are ignored.
        if (requestCode != REQUEST_CODE_SDCARD) {
            return;
        }

        // A cancelled request delivers empty arrays, which grants nothing.
        boolean allGranted = grantResults.length > 0;
        // Any single denied entry turns the result into a denial.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }

        if (allGranted) {

            KGLog.i("[sdk-log-cms]", "[KGBrowserView | onRequestPermissionsResult] ==> get all permission succeed");
            // The pending task runs at most once and is then cleared. On denial it stays in
            // runnable and only the toast below is shown.
            if (runnable != null) {
                KGLog.i("[sdk-log-cms]", "[KGBrowserView | onRequestPermissionsResult] ==> start run task");
                runnable.run();
                runnable = null;
            }

        } else {

            IToast.show(mActivity, UIUtil.getText(mActivity, R.string.kg_cms__toast_save_picture_permission_failed), UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));

        }
    }

    /**
     * Fetches the title and landing path for the top share button. A successful response builds
     * mShareUrl and enables the button. A missing errCode, a non-zero errCode, a JSON error or a
     * network error leave the button grey and disabled, and are only logged.
     */
    private void requestTopShareData() {

        final KGCMSConfig config = KGCMS.getInstance().getCmsConfig();

        String url = config.cmsBaseUrl + "/api/koa3ths/sharePage";

        KGRequestBody kgRequestBody = new KGRequestBody()
                .add("gameid", config.userInfo.gameId)
                .add("king", config.userInfo.serverId)
                .add("lang", config.userInfo.lang)
                .add("uid", config.userInfo.gameUid)
                .add("fpid", config.userInfo.fpid)
                .add("platform", "android")
                .add("pkg_channel", config.userInfo.pkgChannel);
        KGRequest kgRequest = new KGRequest()
                .body(kgRequestBody)
                .url(url)
                .callback(new Callback() {
                    @Override
                    public void onResponse(KGResponse response) {
                        KGLog.i("[sdk-log-cms]", "[KGBrowserView | requestTopShareData | onResponse] ==> " + response.string());
                        JSONObject jsonObject = response.toJSONObject();

                        try {
                            // Without an errCode field the response is treated as unparsable and
                            // the button stays disabled.
                            if (!jsonObject.has("errCode")) {
                                KGLog.w("[sdk-log-cms]", "[KGBrowserView | requestTopShareData | onResponse-2] ==> response parse failed");
                                return;
                            }

                            int errCode = jsonObject.getInt("errCode");
                            if (errCode == 0) {

                                JSONObject data = jsonObject.getJSONObject("data");
                                String title = data.getString("title");
                                String shareUrl = data.getString("url");
                                mShareTitle = title;
                                // Appends a query that starts with "?", so the server's url is
                                // joined to activityBaseUrl as a bare path with no query of its
                                // own. The timestamp is fixed when the response arrives, not when
                                // the button is tapped.
                                mShareUrl = config.activityBaseUrl + shareUrl + "?lang=" + config.userInfo.lang
                                        + "&game_token=" + config.userInfo.gameToken
                                        + "&platform=android"
                                        + "&pkg_channel=" + config.userInfo.pkgChannel
                                        + "&sdk=" + config.sdkVersion
                                        + "&type=share"
                                        + "&time_stamp=" + System.currentTimeMillis();

                                KGLog.d("[sdk-log-cms]", "[KGBrowserView | requestTopShareData | onResponse] ==> top_shareUrl: " + config.activityBaseUrl + shareUrl);

                                // Undoes the disabled state set in the constructor: the button
                                // becomes clickable and loses its grey tint.
                                iv_share.setClickable(true);
                                iv_share.clearColorFilter();


                            } else {
                                KGLog.w("[sdk-log-cms]", "[KGBrowserView | requestTopShareData | onResponse-1] ==> response parse failed");
                            }
                        } catch (JSONException e) {
                            KGLog.w("[sdk-log-cms]", "[KGBrowserView | requestTopShareData | onResponse-3] ==> response parse failed", e);
                        }

                    }

                    @Override
                    public void onError(KGResponse response) {
                        KGLog.w("[sdk-log-cms]", "[KGBrowserView | requestTopShareData | onError] ==> " + response.toString());
                    }
                });

        KGHttp.add(kgRequest);
    }
}
