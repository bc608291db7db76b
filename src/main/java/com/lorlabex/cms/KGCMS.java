/*
 * Keeps one shared SDK object that turns a host-supplied JSON configuration into a KGCMSConfig and
 * then starts two HTTP requests, for red-dot status and for activity data. Their results go back
 * to the host through OnCMSCallback as JSON objects. initWithConfig must run first: the
 * initialized flag it sets gates the follow-up requests and most host messages. Host messages
 * arrive in sendMessageToCmsSdk as objects with a method name and optional parameters. Some only
 * update the config, while the rest run on the UI thread to open, refresh or close windows tracked
 * by KGWindowManager. The network callbacks and the window code all read and write the same
 * mConfig and callback fields.
 */
package com.lorlabex.cms;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.lorlabex.cms.utils.CmsBiUtil;
import com.lorlabex.cms.views.KGBrowserView;
import com.lorlabex.cms.views.KGCmsView;
import com.lorlabex.cms.views.KGGiftView;
import com.lorlabex.cms.views.KGHintView;
import com.lorlabex.cms.views.KGPopWebView;
import com.lorlabex.tools.FileUtil;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.ThreadPools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGHttp;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGResponse;
import com.lorlabex.tools.widget.IToast;
import com.lorlabex.tools.widget.KGMaskView;
import com.lorlabex.tools.widget.OnKGViewClosedListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KGCMS {

    /**
     * Created on the first getInstance call, and every later caller gets this same object and its
     * config.
     */
    private static KGCMS INSTANCE;
    /**
     * Set by initWithConfig and possibly null; every report checks it for null before calling it.
     */
    private OnCMSCallback mKGCMSCallback;
    /**
     * Built once in the constructor and never reassigned, because init overwrites its fields
     * instead. References handed out by getCmsConfig therefore keep seeing updates.
     */
    private KGCMSConfig mConfig;
    /**
     * Assigned only after every required config key parses, and never set back to false here. A
     * later failed init after an earlier success therefore leaves it true.
     */
    private boolean initialized;

    private static final String SDK_VERSION = "2.6";
    /**
     * Subfolder name under both the app files directory and the SD card directory; init empties
     * both.
     */
    public static final String FILE_CHILD_PATH = "cms";
    /**
     * Window identifier given to the activity browser, so showGameActivityWindow can find an open
     * one and not open a second.
     */
    public static final String CMS_ACTIVITY    = "cms_activity";
    /**
     * Identifier used by cmsPaySuccess to find the open gift window to reload.
     */
    public static final String CMS_GIFT        = "cms_gift";
    public static final String CMS_ANNIVERSARY = "cms_anniversary";
    public static final String _TAG = "[sdk-log-cms]";

    /**
     * Private, so instances only come from getInstance. The log reads the BUILD_CODE field of the
     * resource BuildConfig class, looked up by name through KGTools.getField.
     */
    private KGCMS() {
        mConfig = new KGCMSConfig(SDK_VERSION);
        KGLog.i(_TAG, "[KGCMS | res | build_code] ==> " + KGTools.getField("com.lorlabex.cms.resource.BuildConfig", "BUILD_CODE"));
    }

    public static KGCMS getInstance() {
        if (INSTANCE == null) INSTANCE = new KGCMS();
        return INSTANCE;
    }

    /**
     * SDK 初始化，最优先执行，否则不能使用sdk所有功能, 初始化失败时通过回调返回错误码
     *
     * param configJsonStr  初始参数配置
     * param callback 数据回调
     */
    public void initWithConfig(final Activity activity,
                               final String configJsonStr,
                               final OnCMSCallback callback) {
        // The callback is stored before any parsing, so a config parse failure inside init can
        // already be reported through it.
        KGLog.i(_TAG,"[KGCMS | initWithConfig] ==> sdk_version=" + SDK_VERSION + " & build_code=19.07.06_18:06");
        mKGCMSCallback = callback;
        // On the main thread, init moves to the thread pool because it parses JSON and clears
        // folders. On any other thread it runs inline, so that caller blocks until parsing and
        // folder clearing finish.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            KGLog.d(_TAG,"[KGCMS | initWithConfig] ==> main thread init cms...");
            ThreadPools.getInstance().start(new Runnable() {
                @Override
                public void run() {
                    init(activity, configJsonStr);
                }
            });
        } else {
            init(activity, configJsonStr);
        }
    }

    /**
     * Keys read with getX are required and throw JSONException when missing; keys read with optX
     * fall back to defaults. If shareSendGiftUrl is missing, the exception comes after the tab
     * index and three URLs were already written into mConfig. InvalidConfigData is then reported,
     * the folders are still cleared, and the method stops at the initialized check.
     */
    private void init(Activity activity, String configJsonStr) {
        try {
            JSONObject object = new JSONObject(configJsonStr);
            mConfig.setInitTabIndex(object.getInt("cmsTabIndex"));
            mConfig.initCmsUrl = object.getString("initCmsUrl");
            mConfig.cmsBaseUrl = object.getString("cmsBaseUrl");
            mConfig.activityBaseUrl = object.optString("activityBaseUrl", "");
            mConfig.shareSendGiftUrl = object.getString("shareSendGiftUrl");
            // Cleared before refilling so a repeated init does not append duplicate channels.
            mConfig.supportPayChannel.clear();
            JSONArray array = object.optJSONArray("supportPayChannel");
            // A missing or empty supportPayChannel array leaves the list empty without failing
            // init.
            if (array!=null && array.length()>0) {
                for(int i=0;i<array.length();i++) {
                    mConfig.supportPayChannel.add(array.getString(i));
                }
            }
            // userInfo is required; its first seven keys are required strings and the last three
            // are optional.
            JSONObject jsonObject = object.getJSONObject("userInfo");
            mConfig.setGameId(jsonObject.getString("gameId"));
            mConfig.setServerId(jsonObject.getString("serverId"));
            mConfig.setGameUid(jsonObject.getString("gameUid"));
            mConfig.setLang(jsonObject.getString("lang"));
            mConfig.setFpid(jsonObject.getString("fpid"));
            mConfig.setPkgChannel(jsonObject.getString("pkgChannel"));
            mConfig.setGameToken(jsonObject.getString("gameToken"));
            // optString without a default gives an empty string for a missing key.
            mConfig.setGameUserName(jsonObject.optString("gameUserName"));
            mConfig.setAnniToken(jsonObject.optString("anniToken"));
            mConfig.setCityLevel(jsonObject.optString("cityLevel"));
            // tabInfos is required, and each entry needs both title and path. List order becomes
            // the tab index, and getRedPointStatus matches its dot list against that index.
            JSONArray jsonArray = object.getJSONArray("tabInfos");
            ArrayList<TabInfo> list = new ArrayList<>();
            for (int i=0;i<jsonArray.length();i++) {
                JSONObject tab = jsonArray.getJSONObject(i);
                list.add(new TabInfo(tab.getString("title"),
                        tab.getString("path")));
            }
            mConfig.setTabsData(list);
            // Runs only after the whole config parsed, using the language just read from userInfo.
            KGTools.init(activity, mConfig.userInfo.lang);
            // Set last, so only a parse with no exception counts as initialized.
            initialized = true;
            // 配置中含有token，不输出到日志
            KGLog.i(_TAG, "[KGCMS | init] ==> cms load init config succeed");
        } catch (JSONException e) {
            // The exception is only logged and reported; execution continues to the folder
            // clearing below.
            KGLog.w(_TAG, "[KGCMS | init] ==> cms load init config failed", e);
            if (mKGCMSCallback != null) {
                mKGCMSCallback.onCMSCallback(KGCMSError.InvalidConfigData.toJSONObj());
            }
        }
        //清除历史文件
        FileUtil.clearFolder(FileUtil.getAppFilesDir(activity, FILE_CHILD_PATH));
        FileUtil.clearFolder(FileUtil.getSdCardDir(activity, FILE_CHILD_PATH));

        // Both requests below are asynchronous and their responses may arrive in either order.
        // Each is reported separately, with type init or initActivity.
        if (!initialized) return;

        //获取cms的红点数据
        getRedPointStatus(true);
        //初始化活动数据
        initCmsActivity();
    }

    /**
     * 接收发送给cms sdk的消息
     */
    public void sendMessageToCmsSdk(final Activity activity, JSONObject info) {
        // A missing method key throws JSONException, which is only logged at the end. The five
        // methods checked first run on the calling thread, and all except the view refresh in
        // setGameActivityRedPoint skip the initialized check.
        try {
            final String method = info.getString("method");
            KGLog.i(_TAG, "[KGCMS | sendMessageToCmsSdk] ==> method: " + method);
            if ("setDefaultIapList".equals(method)) {
                JSONObject jsonObject = info.getJSONObject("parameters");
                // Stored as the serialized parameters string, not parsed into fields.
                mConfig.defaultIapList = jsonObject.toString();
                return;
            } else if ("setAppStoreIapList".equals(method)) {
                JSONObject jsonObject = info.getJSONObject("parameters");
                mConfig.appStoreIapList = jsonObject.toString();
                return;
            } else if ("setGoldCount".equals(method)) {
                JSONObject jsonObject = info.getJSONObject("parameters");
                mConfig.setGoldCount(jsonObject.getString("goldCount"));
                return;
            } else if ("notInstalledWechat".equals(method)) {
                IToast.show(activity, UIUtil.getText(activity, R.string.kg_cms__toast_not_installed_wechat),
                        UIUtil.getDrawableId(activity, "kg_cms__bg_toast"));
                //关闭等待框，如果存在
                KGWindowManager.closeWindow(KGMaskView.class);
                return;
            } else if ("setGameActivityRedPoint".equals(method)) {
                // Both flags are set before the initialized check, so a window opened later still
                // shows the activity entry and its dot.
                mConfig.hasGameActivity = true;
                mConfig.hasGameActivityDot = true;
                //content view 刷新活动入口
                if (!initialized) {
                    KGLog.w(_TAG, "[KGCMS | sendMessageToCmsSdk] ==> cms config initialize failed");
                    return;
                }
                final KGCmsView cmsView = KGWindowManager.getNativeWindow(KGCmsView.class);
                if (cmsView != null) {
                    // Posting moves the refresh onto the view's UI thread, since this method may
                    // be called from another thread.
                    cmsView.post(new Runnable() {
                        @Override
                        public void run() {
                            cmsView.setGameActivityStatus();
                        }
                    });
                }
                return;
            }

            // Every method handled below needs a parsed config.
            if (!initialized) {
                KGLog.w(_TAG, "[KGCMS | sendMessageToCmsSdk] ==> cms config initialize failed");
                return;
            }

            // The remaining methods touch views and so run on the UI thread; a method name
            // matching none of them does nothing. info is read later inside the runnable, not at
            // call time.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The two names are treated as the same request.
                    if ("showCmsWindow".equals(method)
                            || "showCMS".equals(method)) {
                        //已打开则不重复打开
                        if (KGWindowManager.getNativeWindow(KGCmsView.class) != null) {
                            // Only one CMS window may be open at a time.
                            return;
                        }
                        //open cms
                        KGCmsView cmsView = new KGCmsView(activity, null, null);
                        KGTools.showKGView(activity, cmsView);
                    } else if ("showCMSPopWindow".equals(method)) { //弹窗cms activity
                        showPopWebView(activity);
                    } else if ("cmsPaySuccess".equals(method)) {
                        //check loading view 并关闭
                        KGWindowManager.closeWindow(KGMaskView.class);
                        //刷新界面数据
                        final KGGiftView buyWebView = KGWindowManager.getNativeWindow(CMS_GIFT);
                        // When no gift window is open, only the mask is closed and no confirmation
                        // is shown.
                        if (buyWebView != null) {
                            buyWebView.reload();

                            // The gift window is reloaded before parameters are read, so a parse
                            // failure here still leaves it refreshed, just with no hint shown.
                            try {
                                JSONObject parameters = info.getJSONObject("parameters");
                                boolean extra_gift = parameters.getBoolean("extra_gift");
                                final String packageId = parameters.getString("package_id");
                                final String windowId = parameters.getString("window_id");

                                //购买成功弹窗提醒
                                final KGHintView hintView = new KGHintView(activity);
                                hintView.setCancelable(true);
                                hintView.setTitleText(R.string.kg_cms__note)
                                        .setMessage(extra_gift ? R.string.kg_cms__gift_buy_succeed_content_of_discount
                                                : R.string.kg_cms__gift_buy_succeed_content)
                                        .setOnlyOneButton()
                                        .setFirstBtnText(R.string.kg_cms__confirm)
                                        .setFirstBtnBackground(UIUtil.getDrawableId(activity, "kg_cms__btn_blue"))
                                        .setOnKGViewClosedListener(new OnKGViewClosedListener() {
                                            // The gift window title is read when the hint closes,
                                            // not when the purchase message arrived.
                                            @Override
                                            public void onClosed(Object obj) {
                                                //上报
                                                CmsBiUtil cmsBiUtil = new CmsBiUtil();
                                                cmsBiUtil.closeIapSucceedWindow("iap_window_close", windowId, buyWebView.getTitleText(), packageId);
                                            }
                                        })
                                        .setOnCloseBtnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The closed listener is removed before close so
                                                // this close reports once, not also through
                                                // onClosed.
                                                hintView.setOnKGViewClosedListener(null);
                                                hintView.close();
                                                //上报
                                                CmsBiUtil cmsBiUtil = new CmsBiUtil();
                                                cmsBiUtil.closeIapSucceedWindow("iap_window_close", windowId, buyWebView.getTitleText(), packageId);
                                            }
                                        })
                                        .setOnFirstBtnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                hintView.setOnKGViewClosedListener(null);
                                                hintView.close();
                                                //上报
                                                CmsBiUtil cmsBiUtil = new CmsBiUtil();
                                                cmsBiUtil.closeIapSucceedWindow("iap_window_sure", windowId, buyWebView.getTitleText(), packageId);
                                            }
                                        })
                                        .show();

                            } catch (JSONException e) {
                                KGLog.w(_TAG, "[KGCMS | sendMessageToCmsSdk | cmsPaySuccess] ==> data parse failed", e);
                            }
                        }
                    } else if ("cmsPayFailed".equals(method)) {
                        //check loading view 并关闭
                        KGWindowManager.closeWindow(KGMaskView.class);
                        // Only the mask is closed; no failure window is shown here.
                        KGLog.i(_TAG, "[KGCMS | sendMessageToCmsSdk | run] ==> pay failed, close mask");
                    } else if ("showAlert".equals(method)) {
                        //check loading view 并关闭
                        KGWindowManager.closeWindow(KGMaskView.class);
                        //alert
                        try {
                            // All four keys are required; if any is missing no alert appears,
                            // though the mask was already closed above.
                            JSONObject parameters = info.getJSONObject("parameters");
                            String title = parameters.getString("title");
                            String message = parameters.getString("message");
                            String button1Text = parameters.getString("button1Text");
                            String button1Color = parameters.getString("button1Color");
                            // red maps to the red drawable, blue to blue, and any other value to
                            // red as well; for example green gives a red button.
                            int button1Background = "red".equals(button1Color) ? UIUtil.getDrawableId(activity, "kg_cms__btn_red")
                                    : ("blue".equals(button1Color) ? UIUtil.getDrawableId(activity, "kg_cms__btn_blue") : UIUtil.getDrawableId(activity, "kg_cms__btn_red"));
                            final KGHintView hintView = new KGHintView(activity);
                            hintView.setCancelable(true);
                            hintView.setOnlyOneButton()
                                    .setTitleText(title)
                                    .setMessage(message)
                                    .setFirstBtnText(button1Text)
                                    .setFirstBtnBackground(button1Background)
                                    .setOnFirstBtnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            hintView.close();
                                        }
                                    })
                                    .show();
                        } catch (JSONException e) {
                            KGLog.w(_TAG, "[KGCMS | run] ==> data parse failed, show alert failed:", e);
                        }
                    } else if ("showGameActivityWindow".equals(method)) {
                        // The dot is cleared before the open-window check, so asking again while
                        // the window is open still clears it.
                        mConfig.hasGameActivity = true;
                        mConfig.hasGameActivityDot = false;
                        //打开活动web
                        // 判断当前活动窗口是否已经打开
                        if (KGWindowManager.getNativeWindow(CMS_ACTIVITY) != null)
                            return;
                        // The URL is built from activityBaseUrl, the /integral/ path and the
                        // user's city_level value.
                        String url = mConfig.buildUrl(mConfig.activityBaseUrl,
                                "/integral/", "city_level", mConfig.userInfo.cityLevel);
                        KGBrowserView kgBrowserView = new KGBrowserView(activity, url, false);
                        // This identifier is what the open-window check above looks for on the
                        // next request.
                        kgBrowserView.setWindowIdentifier(CMS_ACTIVITY);
                        kgBrowserView.setEventFrom("Front");
                        KGTools.showKGView(activity, kgBrowserView);
                    }
                }
            });
        } catch (JSONException e) {
            KGLog.w(_TAG, "[KGCMS | sendMessageToCmsSdk] ==> data parse failed", e);
        }
    }

    public void showPopWebView(Activity activity) {
        // popWinIds is filled only by a getRedPointStatus(true) response that contains window_pop,
        // so before that response, or after a call with false, nothing opens.
        if (mConfig.popWinIds.isEmpty()) {
            KGLog.d(_TAG, "[KGCMS | showPopWebView] ==> popWinIds is empty");
            return;
        }
        //open pop cms activity webview
        KGLog.d(_TAG, "[KGCMS | showPopWebView] ==> open pop window");
        // Only one pop window at a time.
        if (KGWindowManager.getNativeWindow(KGPopWebView.class) != null) {
            return;
        }
        KGPopWebView kgPopWebView = new KGPopWebView(activity);
        // The pop window cannot be dismissed by cancelling.
        kgPopWebView.setCancelable(false);
        KGTools.showKGView(activity, kgPopWebView);
    }

    /**
     * 获取cms的红点提示
     */
    public void getRedPointStatus(final boolean isInit) {
        // Results are reported to the host only when the response is complete; every failure path
        // reports CmsInitFailed.
        KGLog.i(_TAG, "[KGCMS | getRedPointStatus] ==> cms start request red point status...");
        KGHttp.add(new KGRequest().url(mConfig.getInitCmsUrl())
                .callback(new Callback() {
                    @Override
                    public void onResponse(KGResponse response) {
                        KGLog.i(_TAG, "[KGCMS | getRedPointStatus | onResponse] ==> " + response.string());

                        JSONObject object = response.toJSONObject();
                        try {
                            // Success requires errCode to be present and equal to 0; any other
                            // body reports CmsInitFailed.
                            if (object.has("errCode") && object.getInt("errCode") == 0) {
                                JSONObject data = object.getJSONObject("data");
                                JSONArray list = data.getJSONArray("list");
                                //share红点
                                boolean hasShareRedDot = data.optBoolean("share_dot");
                                mConfig.setHasShareRedDot(hasShareRedDot);
                                //cms tab
                                boolean hasNewsRedDot = false;
                                // Tab dots apply only when the list length equals the tab count;
                                // otherwise dots stay unchanged and the news status is 0. For
                                // example, three tabs with list [false,true,false] set tab 1's dot
                                // and give newsRedPointStatus 1.
                                if (list.length() == mConfig.getTabInfos().size()) {
                                    for (int i=0;i<list.length();i++) {
                                        boolean dot = list.getBoolean(i);
                                        mConfig.setTabDot(i, dot);
                                        // This acts as an OR over all tabs: once a true dot is
                                        // seen, the flag stays true.
                                        if (!hasNewsRedDot) hasNewsRedDot = dot;
                                    }
                                }
                                //gift
                                boolean hasExistGiftBag = data.optBoolean("window");
                                mConfig.setExistGiftBag(hasExistGiftBag);
                                JSONObject window_pop = data.optJSONObject("window_pop");
                                JSONArray idsList = new JSONArray();
                                // Pop window ids are kept only when isInit is true and window_pop
                                // exists; every other case empties the list. If window_pop exists
                                // but lacks id_list, the exception reports CmsInitFailed after the
                                // share, tab and gift values were already written.
                                if (isInit) {
                                    if (window_pop != null) {
                                        idsList = window_pop.getJSONArray("id_list");
                                        //init pop list
                                        mConfig.popWinIds.clear();
                                        if (idsList.length() > 0) {
                                            for(int i=0;i<idsList.length();i++) {
                                                mConfig.popWinIds.add(idsList.getString(i));
                                            }
                                        }
                                    } else {
                                        mConfig.popWinIds.clear();
                                    }
                                } else {
                                    mConfig.popWinIds.clear();
                                }

                                // Flags go out as 1 or 0, and popWindowList is an empty array
                                // unless ids were read above.
                                if (mKGCMSCallback != null) {
                                    JSONObject json = new JSONObject();
                                    JsonUtil.put(json, "newsRedPointStatus", hasNewsRedDot ? 1 : 0);
                                    JsonUtil.put(json, "shareRedPointStatus", hasShareRedDot ? 1 : 0);
                                    JsonUtil.put(json, "giftPackageStatus", hasExistGiftBag ? 1 : 0);
                                    JsonUtil.put(json, "popWindowList", idsList);
                                    JsonUtil.putType(json, "init");
                                    mKGCMSCallback.onCMSCallback(KGCMSError.None.toJSONObj(json));
                                }
                                KGLog.i(_TAG, "[KGCMS | getRedPointStatus | onResponse] ==> cms get red point status succeed:idsList.size = " + idsList.length());
                            } else {
                                KGLog.w(_TAG, "[KGCMS | getRedPointStatus | onResponse] ==> cms get red point status response data parse failed: "
                                        + response.string());
                                if (mKGCMSCallback != null) {
                                    mKGCMSCallback.onCMSCallback(KGCMSError.CmsInitFailed.toJSONObj());
                                }
                            }
                        } catch (Exception e) {
                            // Catches any exception raised while reading the body, including
                            // missing required keys, and reports the same code as a bad errCode.
                            KGLog.w(_TAG, "[KGCMS | getRedPointStatus | onResponse] ==> cms get red point status response data parse failed: "
                                    + response.string(), e);
                            if (mKGCMSCallback != null) {
                                mKGCMSCallback.onCMSCallback(KGCMSError.CmsInitFailed.toJSONObj());
                            }
                        }
                    }

                    @Override
                    public void onError(KGResponse response) {
                        KGLog.w(_TAG, "[KGCMS | getRedPointStatus | onError] ==> cms get red point status error: "
                                + response.toString());
                        // A transport error reports the same CmsInitFailed code as a parse
                        // failure, so the host cannot tell the two apart.
                        if (mKGCMSCallback != null) {
                            mKGCMSCallback.onCMSCallback(KGCMSError.CmsInitFailed.toJSONObj());
                        }
                    }
                }));
    }

    /**
     * 初始化活动数据
     */
    public void initCmsActivity() {
        // activityBaseUrl is optional in the config, and when it is empty the activity flags keep
        // their current values.
        if (TextUtils.isEmpty(mConfig.activityBaseUrl)) return;

        String url = mConfig.buildUrl(mConfig.activityBaseUrl,
                "/api/activity/initEvent", "city_level", mConfig.userInfo.cityLevel);
        // Unlike the red-dot request, this one is a GET, and its failures are only logged, never
        // reported to the callback.
        KGHttp.add(new KGRequest().url(url).get().callback(new Callback() {
            @Override
            public void onResponse(KGResponse response) {
                KGLog.i(_TAG, "[KGCMS | initCmsActivity | onResponse] ==> " + response.string());
                JSONObject object = response.toJSONObject();
                try {
                    // event and event_dot are both required; if either is missing the flags may be
                    // only partly updated and nothing is reported.
                    if (object.has("errCode") && object.getInt("errCode") == 0) {
                        JSONObject data = object.getJSONObject("data");
                        mConfig.hasGameActivity =     data.getBoolean("event");
                        mConfig.hasGameActivityDot =  data.getBoolean("event_dot");
                        KGLog.i(_TAG, "[KGCMS | initCmsActivity | onResponse] ==> init cms activity succeed");
                        if (mKGCMSCallback != null) {
                            JSONObject json = JsonUtil.putType("initActivity");
                            JsonUtil.put(json, "hasActivity", mConfig.hasGameActivity ? 1 : 0);
                            JsonUtil.put(json, "activityRedPointStatus", mConfig.hasGameActivityDot ? 1 : 0);
                            mKGCMSCallback.onCMSCallback(KGCMSError.None.toJSONObj(json));
                        }
                    } else {
                        KGLog.w(_TAG, "[KGCMS | initCmsActivity | onResponse-1] ==> init cms activity data parse failed: "
                                + response.toString());
                    }
                } catch (JSONException e) {
                    KGLog.w(_TAG, "[KGCMS | initCmsActivity | onResponse-2] ==> init cms activity data parse failed: "
                            + response.toString(), e);
                }
            }

            @Override
            public void onError(KGResponse response) {
                KGLog.w(_TAG, "[KGCMS | initCmsActivity | onError] ==> cms activity init error: " + response.toString());
            }
        }));
    }

    /**
     * Returns the same object the SDK keeps changing, so callers see later updates from responses
     * and messages.
     */
    public KGCMSConfig getCmsConfig() {
        return this.mConfig;
    }

    /**
     * Null until initWithConfig has run.
     */
    public OnCMSCallback getKGCMSCallback() {
        return mKGCMSCallback;
    }
}
