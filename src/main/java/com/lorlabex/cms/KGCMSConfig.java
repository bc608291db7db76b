/*
 * Holds the CMS session settings and the player's identity, and builds the web addresses the CMS
 * pages load from them. The package-private setters fill the nested UserInfo, the tab list and
 * flags. The URL builders read those fields when they are called, so values set later show up in
 * URLs built afterwards. Unset identity fields appear as the text "null", because string
 * concatenation and StringBuilder.append turn null into that text. A change to the gold count also
 * refreshes an open gift window.
 */
package com.lorlabex.cms;

import android.text.TextUtils;

import com.lorlabex.cms.views.KGGiftView;
import com.lorlabex.tools.KGWindowManager;

import java.util.ArrayList;
import java.util.List;

public class KGCMSConfig {
    public String           cmsBaseUrl;
    public String           initCmsUrl;
    public String           activityBaseUrl;
    public String           shareSendGiftUrl;
    public List<String>     popWinIds;
    public List<String>     supportPayChannel;
    public boolean          hasGameActivity;//是否有活动
    public boolean          hasGameActivityDot;//是否有活动小红点
    public long             maskCancelSeconds;//遮罩可取消前的秒数
    public String           sdkVersion;//sdk版本号
    public String           appStoreIapList;//审核包商品列表
    public String           defaultIapList;//默认商品列表
    /**
     * Both flags start false and change only through their setters.
     */
    private boolean         isExistGiftBag, hasShareRedDot;
    private int             mInitTabIndex;
    private String          goldCount;
    public final UserInfo                userInfo;
    /**
     * Final and handed out directly by getTabInfos, so setTabsData refills this same list instead
     * of replacing it, and callers holding the reference see the new tabs.
     */
    private final ArrayList<TabInfo>     tabInfos;

    //用户信息
    public class UserInfo {
        public String gameId;//游戏id
        public String serverId;//服务器区号
        public String lang;//语言
        public String gameUid;//玩家id
        public String fpid;//用户id
        public String pkgChannel;//渠道
        public String gameToken;//游戏token
        public String gameUserName;//玩家名称
        public String anniToken;
        public String cityLevel;//等级
    }

    KGCMSConfig(String sdkVersion) {
        this.sdkVersion = sdkVersion;
        userInfo = new UserInfo();
        tabInfos = new ArrayList<>();
        popWinIds = new ArrayList<>();
        supportPayChannel = new ArrayList<>();
        // Default used until the public field is assigned another value.
        maskCancelSeconds = 60;
    }

    void setInitTabIndex(int index) {
        mInitTabIndex = index;
    }
    public int getInitTabIndex() {
        return mInitTabIndex;
    }

    public ArrayList<TabInfo> getTabInfos() {
        return tabInfos;
    }

    /**
     * index must be a valid position in the current tab list, or ArrayList.get throws. The
     * trailing time_stamp differs on each call, so two calls never give the same string.
     */
    public String getTabUrl(int index) {
        return cmsBaseUrl + tabInfos.get(index).getPath() + "?gameid=" + userInfo.gameId + "&king=" + userInfo.serverId + "&lang=" + userInfo.lang + "&uid=" + userInfo.gameUid + "&fpid=" + userInfo.fpid + "&platform=android" + "&pkg_channel=" + userInfo.pkgChannel + "&game_token=" + userInfo.gameToken + "&sdk=" + sdkVersion + "&time_stamp=" + System.currentTimeMillis();
    }

    /**
     * Same query as getTabUrl but with no tab path and no time_stamp, so unchanged settings give
     * an identical string on every call.
     */
    public String getInitCmsUrl() {
        return initCmsUrl + "?gameid=" + userInfo.gameId + "&king=" + userInfo.serverId + "&lang=" + userInfo.lang + "&uid=" + userInfo.gameUid + "&fpid=" + userInfo.fpid + "&platform=android" + "&pkg_channel=" + userInfo.pkgChannel + "&game_token=" + userInfo.gameToken + "&sdk=" + sdkVersion;
    }

    /**
     * A null argument makes addAll throw after the list has already been emptied.
     */
    void setTabsData(ArrayList<TabInfo> data) {
        tabInfos.clear();
        tabInfos.addAll(data);
    }

    void setGameId(String gameId) {
        userInfo.gameId = gameId;
    }

    void setServerId(String serverId) {
        userInfo.serverId = serverId;
    }

    void setLang(String lang) {
        userInfo.lang = lang;
    }

    void setGameUid(String gameUid) {
        userInfo.gameUid = gameUid;
    }

    void setFpid(String fpid) {
        userInfo.fpid = fpid;
    }

    void setPkgChannel(String pkgChannel) {
        userInfo.pkgChannel = pkgChannel;
    }

    void setGameToken(String gameToken) {
        userInfo.gameToken = gameToken;
    }

    void setGameUserName(String gameUserName) {
        userInfo.gameUserName = gameUserName;
    }

    void setAnniToken(String anniToken) {
        userInfo.anniToken = anniToken;
    }

    void setCityLevel(String cityLevel) {
        userInfo.cityLevel = cityLevel;
    }

    /**
     * idx must index the current tab list, or ArrayList.get throws.
     */
    public void setTabDot(int idx, boolean hasDot) {
        tabInfos.get(idx).setHasRedDot(hasDot);
    }

    public void setHasShareRedDot(boolean hasDot) {
        this.hasShareRedDot = hasDot;
    }

    public boolean isHasShareRedDot() {
        return hasShareRedDot;
    }

    void setExistGiftBag(boolean isExistGiftBag) {
        this.isExistGiftBag = isExistGiftBag;
    }

    public boolean isExistGiftBag() {
        return isExistGiftBag;
    }

    /**
     * Points at a page bundled in the app's assets; realWidth is passed through as a query value
     * and time_stamp makes each call distinct.
     */
    public String getErrorHtmlPath(int realWidth) {
        return "file:///android_asset/cms-offline/offline.html?realWidth=" + realWidth + "&time_stamp=" + System.currentTimeMillis();
    }

    /**
     * Joins url and subPath (skipped when null or empty), adds the fixed identity query, then any
     * extra key/value pairs, and always ends with time_stamp.
     */
    public String buildUrl(String url, String subPath, String... params) {
        StringBuilder sbURL = new StringBuilder(256);
        sbURL.append(url);
        if (!TextUtils.isEmpty(subPath)) {
            sbURL.append(subPath);
        }
        sbURL.append("?gameid=").append(userInfo.gameId)
             .append("&king=").append(userInfo.serverId)
             .append("&lang=").append(userInfo.lang)
             .append("&uid=").append(userInfo.gameUid)
             .append("&fpid=").append(userInfo.fpid)
             .append("&platform=android")
             .append("&pkg_channel=").append(userInfo.pkgChannel)
             .append("&game_token=").append(userInfo.gameToken)
             .append("&sdk=").append(sdkVersion);

        // params are read as key, value, key, value. An odd count drops all of them, and a pair
        // with a null key or value is skipped. For example, ("a","1","b",null) adds only "&a=1",
        // while ("a") adds nothing.
        if (params != null && params.length > 0 && params.length % 2 == 0) {
            for (int i = 0; i < params.length; i = i + 2) {
                if (params[i] != null && params[i + 1] != null) {
                    sbURL.append('&')
                        .append(params[i])
                        .append('=')
                        .append(params[i + 1]);
                }
            }
        }

      // Appended last so every result differs by call time.
      sbURL.append("&time_stamp=").append(System.currentTimeMillis());

        return sbURL.toString();
    }

    void setGoldCount(String goldCount) {
        // TextUtils.equals is null-safe, so setting the same value, including null twice, does
        // nothing and the gift view is not refreshed needlessly.
        if (!TextUtils.equals(this.goldCount, goldCount)) {
            this.goldCount = goldCount;
            KGGiftView giftView = KGWindowManager.getNativeWindow(KGCMS.CMS_GIFT);
            // The view is refreshed only while a gift window exists and is still attached.
            if (giftView != null && !giftView.isDetached()) {
                giftView.updateGoldCount();
            }
        }
    }

    public CharSequence getGoldCount() {
        // Null or empty both read as "0".
        return TextUtils.isEmpty(goldCount) ? "0" : goldCount;
    }

    /**
         * 返回商品列表json，审核包列表为空时返回默认列表
         *
         * @return iap列表
         */
    public String getIapConfig(){
        return TextUtils.isEmpty(appStoreIapList) ? defaultIapList : appStoreIapList;
    }
}
