/*
 * Runs UnityBridge end to end under Robolectric. The game server starts once for the class. Before
 * each test, KGCMS is reset, the game is started and the Unity object is named. Tests send JSON
 * commands through UnityBridge and read the answers UnityPlayer recorded for
 * CMSManager.nativeCMSCallback. Windows are found through KGWindowManager, and their web views are
 * driven by calling the shadow WebViewClient directly; the paused main looper is advanced by hand
 * with idle. After each test, closeAll shuts every window and waits for the answers that closing
 * triggers, so none leaks into the next test.
 */
package com.lorlabex.cms.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.TextView;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.cms.R;
import com.lorlabex.cms.views.CusTabLayout;
import com.lorlabex.cms.views.KGBrowserView;
import com.lorlabex.cms.views.KGCmsView;
import com.lorlabex.cms.views.KGGiftView;
import com.lorlabex.cms.views.KGHintView;
import com.lorlabex.cms.views.KGPayChannelView;
import com.lorlabex.cms.views.KGPopWebView;
import com.lorlabex.cms.views.KGShareView;
import com.lorlabex.sdk.TestGame;
import com.lorlabex.stubserver.GameServer;
import com.lorlabex.tools.Await;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.widget.KGMaskView;
import com.lorlabex.tools.widget.KGViewGroup;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The cms bridge's jobs, with the game started and the stand-in game server answering. */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    /**
     * Shared by all tests. Its getRequests log shows which calls reached it.
     */
    private static GameServer server;
    /**
     * The server's address, which prefixes every configured URL and every link the tests open.
     */
    private static String base;
    private Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // Answers from the files in that folder; start returns the address.
        server = new GameServer(new File("stubs/gameserver"));
        base = server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startGame() {
        // Clears the CMS singleton so no init state or window from an earlier test survives.
        ReflectionHelpers.setStaticField(KGCMS.class, "INSTANCE", null);
        // each test has new app folders, which the file provider would otherwise keep from the first
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        activity = TestGame.start(null).get();
        // Must be "CMSManager", the target that results() filters on.
        UnityBridge.setGameObject("CMSManager");
    }

    @After
    public void closeWindows() {
        closeAll();
    }

    /**
     * Closes every cms window and waits for the answers closing asks for (the news window's red
     * points and activity state, the activity window's activity state), so none lands later.
     */
    private void closeAll() {
        // Example: with both the news window and the activity window open, the wait is for 3
        // answers; with neither, it is 0 and the wait ends at once.
        int answers = (KGWindowManager.getNativeWindow(KGCmsView.class) != null ? 2 : 0)
                + (KGWindowManager.getNativeWindow(KGCMS.CMS_ACTIVITY) != null ? 1 : 0);
        // Cleared first, so the count covers only the answers that closing sends.
        UnityPlayer.clearMessages();
        UnityBridge.cleanAllCMSWindow();
        frames();
        Await.until(() -> results().size() >= answers);
    }

    /** Ends the windows' closing slides, which Robolectric never draws to their end. */
    private void frames() {
        // Runs the main-thread tasks already due, then drops the children still kept for their
        // exit animation.
        idle(0);
        ((ViewGroup) activity.findViewById(android.R.id.content)).clearDisappearingChildren();
    }

    private static String config(String initPath, String channels) {
        // Example: config("/cms/api/redpoint", "[]") points initCmsUrl at base plus that path,
        // with no pay channels. channels goes in unquoted, so it must be JSON array text. The user
        // info here is what later URL checks expect, such as gameid=2080 and uid=1001.
        return "{\"cmsTabIndex\":0,\"initCmsUrl\":\"" + base + initPath + "\",\"cmsBaseUrl\":\"" + base + "/cms\","
                + "\"activityBaseUrl\":\"" + base + "/activity\",\"shareSendGiftUrl\":\"" + base + "/activity/api/share/sendGift\","
                + "\"supportPayChannel\":" + channels + ",\"userInfo\":{\"gameId\":\"2080\",\"serverId\":\"12\",\"gameUid\":\"1001\","
                + "\"lang\":\"en\",\"fpid\":\"77\",\"pkgChannel\":\"google\",\"gameToken\":\"tk\",\"cityLevel\":\"9\"},"
                + "\"tabInfos\":[{\"title\":\"News\",\"path\":\"/news.html\"},{\"title\":\"Events\",\"path\":\"/events.html\"}]}";
    }

    /** Inits with the served red points and waits for its two results. */
    private void init(String channels) {
        UnityPlayer.clearMessages();
        UnityBridge.initWithConfig(config("/cms/api/redpoint", channels));
        // Both results are needed, since the init result alone does not mean the activity state
        // has arrived.
        Await.until(() -> result("init") != null && result("initActivity") != null);
    }

    private static List<JSONObject> results() {
        List<JSONObject> list = new ArrayList<>();
        for (String[] message : UnityPlayer.getMessages()) {
            // Each message is a target, a method and a JSON string; only callbacks to the CMS
            // object are parsed.
            if ("CMSManager".equals(message[0]) && "nativeCMSCallback".equals(message[1])) {
                list.add(com.lorlabex.tools.JsonUtil.buildJSONObject(message[2]));
            }
        }
        return list;
    }

    /** The last result of the type, or null. */
    private static JSONObject result(String type) {
        JSONObject last = null;
        for (JSONObject json : results()) {
            // Later matches replace earlier ones, and messages keep their send order, so the
            // newest wins.
            last = type.equals(json.optString("type")) ? json : last;
        }
        return last;
    }

    private static void send(String method, String parameters) {
        // Example: send("setGoldCount", "{\"goldCount\":\"1500\"}") sends
        // {"method":"setGoldCount","parameters":{"goldCount":"1500"}}, and null leaves parameters
        // out. idle(0) then runs the UI work the bridge posted.
        UnityBridge.sendMessageToSdk("{\"method\":\"" + method + "\"" + (parameters == null ? "" : ",\"parameters\":" + parameters) + "}");
        idle(0);
    }

    private static void idle(long ms) {
        // The main looper is paused. idleFor moves its clock forward by ms and runs what becomes
        // due, so 0 runs only tasks already due, while 300 also lets short delays pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static <T extends View> T find(View root, Class<T> cls) {
        // Depth-first search, root first, children in order. The first match wins, and null comes
        // back when nothing fits.
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Example: a tab holding one TextView "News" gives "News|". A window gives all its texts in
     * child order, each closed by "|".
     */
    private static String texts(View root) {
        if (root instanceof TextView) {
            return ((TextView) root).getText() + "|";
        }
        StringBuilder sb = new StringBuilder();
        // The loop condition checks the type, so a view that is neither a TextView nor a ViewGroup
        // gives "".
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) root).getChildAt(i)));
        }
        return sb.toString();
    }

    private static WebView web(View window) {
        return find(window, WebView.class);
    }

    /** Opens a link in the window's web view as the page would. */
    private static boolean open(View window, String url) {
        WebView webView = web(window);
        // Calls the client as a tapped link would. true means the app took the URL instead of
        // loading it.
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        idle(0);
        return handled;
    }

    private static String loaded(View window) {
        // The last URL loaded; URLs that the app handles as commands never show up here.
        return shadowOf(web(window)).getLastLoadedUrl();
    }

    private KGCmsView showCms() {
        send("showCMS", null);
        // Gives the window's posted setup 100 ms to run before the lookup.
        idle(100);
        return KGWindowManager.getNativeWindow(KGCmsView.class);
    }

    private KGGiftView showGift(KGCmsView cms) {
        // the gift button right of the tabs
        ViewGroup tabs = cms.findViewById(R.id.kg_cms__cus_tablayout);
        // Tied to the layout's child order: the third child after the tab layout is taken as the
        // gift button, so reordering the layout breaks this.
        cms.getChildAt(cms.indexOfChild(tabs) + 3).performClick();
        idle(0);
        return KGWindowManager.getNativeWindow(KGCMS.CMS_GIFT);
    }

    private static void installShareApp(String mimeType) {
        // Registers one activity for ACTION_SEND with that type, so the share panel lists exactly
        // one app, at position 0. Without it, the panel finds none and a hint shows instead.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.twitter.android";
        info.activityInfo.name = "com.twitter.composer.ComposerActivity";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "com.twitter.android";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType(mimeType), info);
    }

    @Test
    public void initSendsRedPointsAndActivityState() throws Exception {
        // No pay channels, so payments go straight through.
        init("[]");
        JSONObject init = result("init");
        assertEquals(0, init.getInt("code"));
        // These values come from the server's red-point answer.
        assertEquals(1, init.getInt("newsRedPointStatus"));
        assertEquals(0, init.getInt("shareRedPointStatus"));
        assertEquals(1, init.getInt("giftPackageStatus"));
        // org.json escapes each "/" as "\/", so this is the two paths /popup/1.html and
        // /popup/2.html.
        assertEquals("[\"\\/popup\\/1.html\",\"\\/popup\\/2.html\"]", init.getJSONArray("popWindowList").toString());
        JSONObject activityState = result("initActivity");
        assertEquals(0, activityState.getInt("code"));
        assertEquals(1, activityState.getInt("hasActivity"));
        assertEquals(1, activityState.getInt("activityRedPointStatus"));
        // The query maps the config's user info: gameId 2080 to gameid, serverId 12 to king and
        // gameUid 1001 to uid.
        assertTrue(server.getRequests().toString().contains("/cms/api/redpoint?gameid=2080&king=12&lang=en&uid=1001&fpid=77"));
    }

    @Test
    public void badConfigAndRefusedInitAreReported() throws Exception {
        // Lacks the other URLs, the pay channels and the user info, so only the config error is
        // sent and no init result follows.
        UnityBridge.initWithConfig("{\"cmsTabIndex\":0,\"initCmsUrl\":\"" + base + "/cms/api/redpoint\"}");
        Await.until(() -> !results().isEmpty());
        assertEquals("[{\"code\":1001,\"message\":\"invalid cms config data\"}]", results().toString());
        // nothing opens without a good init
        send("showCMS", null);
        assertNull(KGWindowManager.getNativeWindow(KGCmsView.class));

        UnityPlayer.clearMessages();
        // That path makes the server refuse init. Two results follow, the refusal and the activity
        // state, in no fixed order.
        UnityBridge.initWithConfig(config("/cms/api/redpoint-busy", "[]"));
        Await.until(() -> results().size() == 2);
        // The refusal is the result without a "type" field.
        JSONObject refused = results().get(results().get(0).has("type") ? 1 : 0);
        assertEquals(1002, refused.getInt("code"));
        assertEquals("cms init failed", refused.getString("message"));

        // a server that can't be reached answers code 1002 too
        int port;
        // Binding port 0 gets a free port, which is closed when the try ends, so nothing listens
        // there and the connection is refused.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        UnityPlayer.clearMessages();
        // Only the init URL changes; the activity URLs still reach the server.
        UnityBridge.initWithConfig(config("/cms/api/redpoint", "[]").replace(base + "/cms/api/redpoint", "http://127.0.0.1:" + port + "/redpoint"));
        Await.until(() -> result("initActivity") != null && results().size() == 2);
        assertEquals(1002, results().get(results().get(0).has("type") ? 1 : 0).getInt("code"));
    }

    @Test
    public void newsWindowShowsTabsAndRedPoints() {
        init("[]");
        KGCmsView cms = showCms();
        assertNotNull(cms);
        CusTabLayout tabs = cms.findViewById(R.id.kg_cms__cus_tablayout);
        // One tab per tabInfos entry.
        assertEquals(2, tabs.getChildCount());
        assertEquals("News|", texts(tabs.getChildAt(0)));
        // the server marks tab 1 (list [false, true])
        ViewGroup tab0 = (ViewGroup) tabs.getChildAt(0), tab1 = (ViewGroup) tabs.getChildAt(1);
        // Child 3 of a tab is its red point.
        assertEquals(View.INVISIBLE, tab0.getChildAt(3).getVisibility());
        assertEquals(View.VISIBLE, tab1.getChildAt(3).getVisibility());
        // The page URL is cmsBaseUrl plus the tab's path plus the user query.
        assertTrue(loaded(cms).startsWith(base + "/cms/news.html?gameid=2080&king=12&lang=en&uid=1001"));

        // Selecting a tab marks its red point read and loads its page.
        tab1.performClick();
        assertEquals(View.INVISIBLE, tab1.getChildAt(3).getVisibility());
        assertTrue(loaded(cms).startsWith(base + "/cms/events.html?"));
        // the page reports its own red points: share on the current tab
        assertTrue(open(cms, base + "/submit_redpoint?news=0&share=1"));
        // share=1 applies to the current tab, tab 1, so its point shows again.
        assertEquals(View.VISIBLE, tab1.getChildAt(3).getVisibility());
        // a second showCMS opens no second window
        send("showCmsWindow", null);
        // Still one window after the second command.
        assertEquals(1, KGWindowManager.getNativeWindowCount());
    }

    @Test
    public void newsWindowOpensOnTheConfiguredTab() {
        // cmsTabIndex 1 opens the window on Events.
        UnityBridge.initWithConfig(config("/cms/api/redpoint", "[]").replace("\"cmsTabIndex\":0", "\"cmsTabIndex\":1"));
        Await.until(() -> result("init") != null && result("initActivity") != null);
        KGCmsView cms = showCms();
        assertTrue(loaded(cms).startsWith(base + "/cms/events.html?"));
        // the tab shown is the one selected, so its red point is read
        ViewGroup tabs = cms.findViewById(R.id.kg_cms__cus_tablayout);
        assertEquals(View.INVISIBLE, ((ViewGroup) tabs.getChildAt(1)).getChildAt(3).getVisibility());
    }

    @Test
    public void giftStoreBuysStraightOrThroughThePayChannelPicker() throws Exception {
        init("[]");
        KGGiftView gift = showGift(showCms());
        // The gift store page sits under cmsBaseUrl at /gifts.
        assertTrue(loaded(gift).startsWith(base + "/cms/gifts?gameid=2080"));
        // Each query parameter maps to a field of the pay result: window_id to windowId,
        // cms_product_id to cmsProductId, iap_id to iapId, product_id to pay_id and groupname to
        // groupName.
        String buy = base + "/payForGift?window_id=w1&cms_product_id=c1&iap_id=i1&product_id=p1&groupname=g1&limited_purchase_quantity=1";
        assertTrue(open(gift, buy));
        JSONObject pay = result("pay");
        assertEquals(0, pay.getInt("code"));
        // With no channels configured, the channel is "default".
        assertEquals("w1 c1 i1 p1 g1 default", pay.getString("windowId") + " " + pay.getString("cmsProductId") + " "
                + pay.getString("iapId") + " " + pay.getString("pay_id") + " " + pay.getString("groupName") + " " + pay.getString("payChannel"));
        // A mask blocks touches until the game reports how the payment ended.
        assertNotNull(KGWindowManager.getNativeWindow(KGMaskView.class));
        send("cmsPayFailed", null);
        assertNull(KGWindowManager.getNativeWindow(KGMaskView.class));

        // Closed and initialised again so the new channel list takes effect.
        closeAll();
        init("[\"wechat\",\"alipay\"]");
        gift = showGift(showCms());
        idle(1000);
        assertTrue(open(gift, buy));
        // Two channels bring up a picker instead of paying at once.
        KGPayChannelView picker = KGWindowManager.getNativeWindow(KGPayChannelView.class);
        ViewGroup channels = picker.findViewById(com.lorlabex.tools.R.id.kg_tools__message_panel);
        assertEquals("微信|", texts(channels.getChildAt(0)));
        // Rows keep the configured order, so row 1 is alipay.
        channels.getChildAt(1).performClick();
        assertEquals("alipay", result("pay").getString("payChannel"));
        // Gives the picker's closing time to pass.
        idle(300);
        assertNull(KGWindowManager.getNativeWindow(KGPayChannelView.class));
    }

    @Test
    public void iapListsAndGoldCountReachTheGiftStore() {
        // Sent before init, so the bridge must keep them until the gift store opens.
        send("setDefaultIapList", "{\"iap\":[\"gold_1\"]}");
        send("setGoldCount", "{\"goldCount\":\"1200\"}");
        init("[]");
        KGGiftView gift = showGift(showCms());
        // The IAP list goes into the page URL as raw JSON.
        assertTrue(loaded(gift).contains("iapConfig={\"iap\":[\"gold_1\"]}"));
        assertTrue(texts(gift).contains("|1200|"));
        // Gold updates reach the open store without reopening it.
        send("setGoldCount", "{\"goldCount\":\"1500\"}");
        assertTrue(texts(gift).contains("|1500|"));
        // the review build's list comes first
        send("setAppStoreIapList", "{\"iap\":[\"review_1\"]}");
        // A payment success reloads the store, and the reload takes the review list.
        send("cmsPaySuccess", null);
        assertTrue(loaded(gift).contains("iapConfig={\"iap\":[\"review_1\"]}"));
    }

    @Test
    public void payResultsCloseTheMaskAndHintTheGift() throws Exception {
        init("[]");
        KGGiftView gift = showGift(showCms());
        open(gift, base + "/payForGift?window_id=w1&iap_id=i1");
        // extra_gift true selects the discount text for the success hint.
        send("cmsPaySuccess", "{\"extra_gift\":true,\"package_id\":\"pkg\",\"window_id\":\"w1\"}");
        assertNull(KGWindowManager.getNativeWindow(KGMaskView.class));
        KGHintView hint = KGWindowManager.getNativeWindow(KGHintView.class);
        // The order is content, buttons, then title, as texts() walks the window's children.
        assertEquals(activity.getString(R.string.kg_cms__gift_buy_succeed_content_of_discount) + "|Confirm|Note|", texts(hint));

        send("notInstalledWechat", null);
        // The toast's view is a TextView holding the message.
        assertEquals(activity.getString(R.string.kg_cms__toast_not_installed_wechat),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void showAlertShowsItsTextsAndClosesOnItsButton() {
        init("[]");
        // Title, message, and the text and color of one button.
        send("showAlert", "{\"title\":\"Maintenance\",\"message\":\"At 10:00\",\"button1Text\":\"Got it\",\"button1Color\":\"blue\"}");
        KGHintView hint = KGWindowManager.getNativeWindow(KGHintView.class);
        // Texts come as message, button, title, in child order.
        assertEquals("At 10:00|Got it|Maintenance|", texts(hint));
        ViewGroup panel = hint.findViewById(com.lorlabex.tools.R.id.kg_tools__message_panel);
        ((ViewGroup) panel.getChildAt(1)).getChildAt(0).performClick();
        idle(0);
        // The button closes the alert.
        assertNull(KGWindowManager.getNativeWindow(KGHintView.class));
    }

    @Test
    public void gameActivityRedPointAndWindow() throws Exception {
        init("[]");
        KGCmsView cms = showCms();
        // Private fields, read by reflection because no view id reaches them.
        View button = ReflectionHelpers.getField(cms, "iv_game_activity");
        View dot = ReflectionHelpers.getField(cms, "iv_game_activity_dot");
        // Shown because initActivity reported activityRedPointStatus 1.
        assertEquals(View.VISIBLE, dot.getVisibility());
        // the button opens the activity and tells the game its red point is seen
        button.performClick();
        assertEquals(View.INVISIBLE, dot.getVisibility());
        // A new initActivity result tells the game that the point is cleared.
        assertEquals(0, result("initActivity").getInt("activityRedPointStatus"));
        KGBrowserView browser = KGWindowManager.getNativeWindow(KGCMS.CMS_ACTIVITY);
        // The address is activityBaseUrl plus /integral/ and the user query.
        assertTrue(loaded(browser).startsWith(base + "/activity/integral/?gameid=2080"));
        // cityLevel 9 from the config goes in as city_level.
        assertTrue(loaded(browser).contains("&city_level=9&"));
        // the game marks a new activity while the news window is open
        send("setGameActivityRedPoint", null);
        assertEquals(View.VISIBLE, dot.getVisibility());

        closeAll();
        // Opens the activity window with no news window around it.
        send("showGameActivityWindow", null);
        assertTrue(loaded(KGWindowManager.getNativeWindow(KGCMS.CMS_ACTIVITY)).startsWith(base + "/activity/integral/?"));
    }

    @Test
    public void insideBrowserSavesPicturesAndShares() throws Exception {
        init("[]");
        KGCmsView cms = showCms();
        // opened without running the main looper, so the server's answer can't have arrived yet
        assertTrue(shadowOf(web(cms)).getWebViewClient().shouldOverrideUrlLoading(web(cms),
                base + "/redirectInside?path=/anniversary.html&type=event&nav=1&tag=2"));
        // The redirect opens the window registered as CMS_ANNIVERSARY.
        KGBrowserView browser = KGWindowManager.getNativeWindow(KGCMS.CMS_ANNIVERSARY);
        View shareButton = ReflectionHelpers.getField(browser, "iv_share");
        // Not clickable until the server has answered with the page's share data.
        assertFalse(shareButton.isClickable());
        idle(100);
        // Robolectric's web view leaves its frame to the missing engine; set the size the screen gives it
        ReflectionHelpers.setField(web(browser), "mRight", 320);
        ReflectionHelpers.setField(web(browser), "mBottom", 200);
        // saving asks for storage first and saves once it is granted
        assertTrue(open(browser, base + "/savePicture?type=t1"));
        // a second tap within 500 ms is dropped, and the web view doesn't open the command either
        assertTrue(open(browser, base + "/savePicture?type=t1"));
        // Nothing is saved yet: the first tap waits for the permission, and the second was
        // dropped.
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        assertFalse(dcim.exists() && dcim.list().length > 0);
        // Robolectric records the permission request as a started activity.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 1000 is the request code the save asked with; granting it makes the save go ahead.
        activity.onRequestPermissionsResult(1000, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Exactly one file, since the dropped tap saved nothing.
        assertEquals(1, dcim.list().length);
        // The saved picture is handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(dcim.listFiles()[0].getPath()));

        // the top share button, once the server has named the page, shares its address as text
        installShareApp("text/plain");
        // Waits for the server's answer to enable the button.
        Await.until(shareButton::isClickable);
        shareButton.performClick();
        idle(0);
        // Item 0 is the one installed app.
        find(KGWindowManager.getNativeWindow(KGShareView.class), GridView.class).performItemClick(null, 0, 0);
        // The invite link carries lang and game_token from the config.
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("Join my kingdom " + base + "/activity/share/invite.html?lang=en&game_token=tk"));
        // Finishes the share panel's closing.
        frames();

        installShareApp("image/*");
        Thread.sleep(501); // the page's taps count 500 ms apart
        assertTrue(open(browser, base + "/shareActivity?type=t1&giftId=g1"));
        // The panel opens only after background work, so the test waits for it.
        Await.until(() -> KGWindowManager.getNativeWindow(KGShareView.class) != null);
        KGShareView share = KGWindowManager.getNativeWindow(KGShareView.class);
        find(share, GridView.class).performItemClick(null, 0, 0);
        frames();
        // Choosing an app closes the panel.
        assertNull(KGWindowManager.getNativeWindow(KGShareView.class));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.twitter.composer.ComposerActivity", sent.getComponent().getClassName());
        // The text comes from the server's share answer; 3001 matches the share_id checked below.
        assertEquals("My kingdom /activity/share/3001.html", sent.getStringExtra(Intent.EXTRA_TEXT));
        // The image goes out as a content URI of the SDK's file provider, whose authority is the
        // package name plus ".kg.tools.fileprovider".
        assertTrue(sent.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://com.lorlabex.wod.kg.tools.fileprovider/"));
        // After the share, a sendThs request follows, carrying the share and gift ids.
        Await.until(() -> server.getRequests().toString().contains("/activity/api/koa3ths/sendThs"));
        assertTrue(server.getRequests().toString().contains("share_id=3001&gift_id=g1"));
    }

    @Test
    public void popUpsOpenOneAfterAnother() {
        init("[]");
        // Opens the first pop-up of popWindowList.
        send("showCMSPopWindow", null);
        KGPopWebView pop = KGWindowManager.getNativeWindow(KGPopWebView.class);
        assertTrue(loaded(pop).startsWith(base + "/cms/popup/1.html?gameid=2080"));
        // Child 1 is the close button; closing one pop-up opens the next.
        pop.getChildAt(1).performClick();
        // Lets the close finish.
        idle(300);
        pop = KGWindowManager.getNativeWindow(KGPopWebView.class);
        assertTrue(loaded(pop).startsWith(base + "/cms/popup/2.html?"));
        // its link opens the gift store
        assertTrue(open(pop, base + "/toGiftList?popup_button=to_store"));
        // A to_store link opens the gift store and leaves the pop-up open.
        assertNotNull(KGWindowManager.getNativeWindow(KGCMS.CMS_GIFT));
        pop.getChildAt(1).performClick();
        idle(300);
        // The list is used up, so no pop-up remains.
        assertNull(KGWindowManager.getNativeWindow(KGPopWebView.class));
    }

    @Test
    public void sharePanelSharesThePageAndAsksForTheGift() {
        init("[]");
        KGCmsView cms = showCms();
        // Title, image, page and event for the share; the event becomes share_id.
        String link = base + "/submit_share?title=Hi&image=" + base + "/cms/img/share.png&page=p1&event=e1";
        // no app to share with: a hint says so
        assertTrue(open(cms, link));
        // The hint arrives later, so the test waits for it.
        Await.until(() -> KGWindowManager.getNativeWindow(KGHintView.class) != null);
        KGHintView hint = KGWindowManager.getNativeWindow(KGHintView.class);
        assertTrue(texts(hint).endsWith("|" + activity.getString(R.string.kg_cms__none_social_app_title) + "|"));
        ViewGroup panel = hint.findViewById(com.lorlabex.tools.R.id.kg_tools__message_panel);
        View ok = ((ViewGroup) panel.getChildAt(1)).getChildAt(0);
        // The OK button uses the red button background.
        assertEquals(com.lorlabex.cms.resource.R.drawable.kg_cms__btn_red, shadowOf(ok.getBackground()).getCreatedFromResId());
        hint.close();

        installShareApp("image/*");
        assertTrue(open(cms, link));
        Await.until(() -> KGWindowManager.getNativeWindow(KGShareView.class) != null);
        find(KGWindowManager.getNativeWindow(KGShareView.class), GridView.class).performItemClick(null, 0, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // The text is the title and the page joined by a space.
        assertEquals("Hi p1", sent.getStringExtra(Intent.EXTRA_TEXT));
        Await.until(() -> server.getRequests().toString().contains("/activity/api/share/sendGift"));
        // Event e1 goes in as share_id.
        assertTrue(server.getRequests().toString().contains("share_id=e1"));
    }

    @Test
    public void everyWebViewShowsTheOfflinePageAndRefreshesFromIt() throws Exception {
        // "\A" as the delimiter makes the whole asset one token, read in one go.
        String page = new java.util.Scanner(activity.getAssets().open("cms-offline/offline.html"), "UTF-8").useDelimiter("\\A").next();
        // The greedy .* before href keeps the last href in the page. Example: a page with hrefs
        // "a" then "b" gives "b".
        String refresh = page.replaceAll("(?s).*href=\"([^\"]*)\".*", "$1");
        init("[]");
        KGCmsView cms = showCms();
        KGGiftView gift = showGift(cms);
        open(cms, base + "/redirectInside?path=/a.html&type=news");
        send("showCMSPopWindow", null);
        // Covers the news, gift store, inside browser and pop-up web views.
        for (KGViewGroup window : new KGViewGroup[]{cms, gift, KGWindowManager.getNativeWindow(KGCMS.CMS_ANNIVERSARY),
                KGWindowManager.getNativeWindow(KGPopWebView.class)}) {
            WebView webView = web(window);
            String before = loaded(window);
            // Reports a connection error for the current page, as a failed load would.
            shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", before);
            idle(0);
            // Each window then shows the offline asset, with the width in its query.
            assertTrue(loaded(window).startsWith("file:///android_asset/cms-offline/offline.html?realWidth="));
            // The page's refresh link returns to the page that failed.
            assertTrue(open(window, refresh));
            // time_stamp is stripped because each load sets a new one.
            assertEquals(before.replaceAll("time_stamp=\\d+", ""), loaded(window).replaceAll("time_stamp=\\d+", ""));
        }
    }

    @Test
    public void cleanAllClosesEveryWindowAndTheServerIsAskedAgain() {
        init("[]");
        showGift(showCms());
        // Three windows are now open: news, gift store and alert.
        send("showAlert", "{\"title\":\"t\",\"message\":\"m\",\"button1Text\":\"b\",\"button1Color\":\"red\"}");
        // Closing the news window asks the server for red points again, so a fresh init result
        // arrives.
        closeAll();
        // No window stays registered after the clean-up.
        assertEquals(0, KGWindowManager.getNativeWindowCount());
        // the red points are asked for again, without the pop-ups shown at start
        assertEquals(0, result("init").optJSONArray("popWindowList").length());
    }
}
