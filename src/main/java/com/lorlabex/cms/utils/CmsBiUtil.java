/*
 * Turns each cms window event into one JSON record for the log. Every public method names its
 * event and passes its arguments to report as name, value pairs. report adds the player's fields
 * from the current cms config and prints the record through KGLog. No state is kept between calls,
 * and each record is built fresh. report reads KGCMS's config on every call, so KGCMS needs its
 * config before the first event is reported.
 */
package com.lorlabex.cms.utils;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.cms.KGCMSConfig;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;

import org.json.JSONObject;

/**
 * BI events of the cms windows. The config names no place to send them to, so each event is built
 * with the player's fields and written to the SDK log.
 */
public class CmsBiUtil {

    public void openGiftWindow(String from) {
        report("open_gift_window", "from", from);
    }

    public void clickPayForGift(String title, String windowId, String iapId, String limitQty) {
        report("pay_for_gift_click", "title", title, "window_id", windowId, "iap_id", iapId,
                "limited_purchase_quantity", limitQty);
    }

    /**
     * The caller picks the event name, so any close event that carries the window, title and
     * package fields can use this method.
     */
    public void closeIapSucceedWindow(String event, String windowId, String title, String packageId) {
        report(event, "window_id", windowId, "title", title, "package_id", packageId);
    }

    public void clickStrategy(String title, String windowId, String giftId, String articleId) {
        report("strategy_click", "title", title, "window_id", windowId, "gift_id", giftId,
                "article_id", articleId);
    }

    /**
     * The caller picks the event name, and the record holds only that name and the player's
     * fields.
     */
    public void clickCmsTabView(String event) {
        report(event);
    }

    public void clickNewsLoop(String articleTitle, String articleId) {
        report("news_loop_click", "article_title", articleTitle, "article_id", articleId);
    }

    public void clickCmsShare(String title, String image, String page, String eventId, String channel) {
        report("cms_share_click", "title", title, "image", image, "page", page,
                "event_id", eventId, "channel", channel);
    }

    public void closeCmsWindow() {
        report("cms_window_close");
    }

    public void webLoadFailed(String page) {
        report("web_load_failed", "page", page);
    }

    public void clickWebErrorRefresh(String page) {
        report("web_error_refresh_click", "page", page);
    }

    public void clickPopWindowButton(String button, String target) {
        report("pop_window_button_click", "popup_button", button, "target", target);
    }

    public void closePopWindow(String popupId) {
        report("pop_window_close", "popup_id", popupId);
    }

    public void openGameActivity(String from, String url, String pageTitle) {
        report("game_activity_open", "from", from, "url", url, "page_title", pageTitle);
    }

    public void closeGameActivity(String from, String url, String pageTitle) {
        report("game_activity_close", "from", from, "url", url, "page_title", pageTitle);
    }

    public void loadGameActivityFailed(String url, String from) {
        report("game_activity_load_failed", "url", url, "from", from);
    }

    /**
     * The event name comes from the caller, so any save event that carries a type and a result
     * field can use this method.
     */
    public void savePicture(String event, String type, String result) {
        report(event, "type", type, "result", result);
    }

    /**
     * As with savePicture, the event name is passed in and the remaining fields are fixed.
     */
    public void clickBrowserShare(String event, String title, String image, String content,
                                  String type, String shareId) {
        report(event, "title", title, "image", image, "content", content, "type", type,
                "share_id", shareId);
    }

    public void browserShareResult(String title, String image, String content, String type,
                                   String shareId, String channel) {
        report("share_result_event", "title", title, "image", image, "content", content,
                "type", type, "share_id", shareId, "channel", channel);
    }

    public void clickAnniversaryImageCollection(String url) {
        report("anniversary_image_collection_click", "url", url);
    }

    /**
     * fields are name, value pairs; a null value is left out. The game token is not logged.
     */
    private void report(String event, String... fields) {
        // The user info is read fresh on each event, so a change to the config's player fields
        // shows up in the next record.
        KGCMSConfig.UserInfo user = KGCMS.getInstance().getCmsConfig().userInfo;
        // Starts from null so JsonUtil.put builds a new object. The event goes in first, then the
        // player's fields, then the caller's pairs.
        JSONObject json = JsonUtil.put(null, "event", event);
        JsonUtil.put(json, "game_id", user.gameId);
        JsonUtil.put(json, "server_id", user.serverId);
        JsonUtil.put(json, "uid", user.gameUid);
        JsonUtil.put(json, "fpid", user.fpid);
        JsonUtil.put(json, "lang", user.lang);
        JsonUtil.put(json, "pkg_channel", user.pkgChannel);
        // A constant, not taken from the config.
        JsonUtil.put(json, "platform", "android");
        // Walks the pairs two at a time. With an odd count the last name has no value and is
        // dropped. For example, three fields give one pair at indexes 0 and 1; then i=2 fails the
        // check 2+1<3 and the loop stops.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            JsonUtil.put(json, fields[i], fields[i + 1]);
        }
        // Nothing is returned or sent elsewhere; this log line is the method's whole output.
        KGLog.i(KGCMS._TAG, "[CmsBiUtil | report] ==> " + json);
    }
}
