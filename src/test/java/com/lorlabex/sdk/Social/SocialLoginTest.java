/*
 * Tests Google, VK and WeChat logins and the WeChat pay request under Robolectric. Each test
 * starts the game with a config naming the provider's keys and triggers UnityBridge.socialAuth. It
 * then plays the provider's answer, either an activity result or a WeChat entry activity started
 * with response extras, and checks the JSON sent to socialAuthCallback. Network calls go to a
 * GameServer that serves files written into a temporary folder. VK reaches it through its API base
 * URL, and WeChat through a process-wide https handler that reroutes api.weixin.qq.com. The server
 * starts on the first file served and is stopped after each test.
 */
package com.lorlabex.sdk.Social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.lorlabex.sdk.TestGame;
import com.lorlabex.sdk.UnityBridge;
import com.lorlabex.stubserver.GameServer;
import com.lorlabex.wod.MyActivity;
import com.lorlabex.wod.wxapi.WXEntryActivity;
import com.lorlabex.wod.wxapi.WXPayEntryActivity;
import com.vk.api.sdk.VK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest {

    static {
        // WeChat's API is https://api.weixin.qq.com: tests answer it from a server on 127.0.0.1
        try {
            // The factory can be set only once per JVM, and the second attempt throws the Error
            // caught below. Returning null for other protocols keeps their default handlers, and
            // https to any host other than api.weixin.qq.com fails with an IOException.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!"api.weixin.qq.com".equals(url.getHost())) {
                        throw new IOException("tests reach only 127.0.0.1: " + url);
                    }
                    // getFile keeps both path and query, so a call to /sns/userinfo?x=y is fetched
                    // as that same path and query from the server base held in the system
                    // property.
                    return new URL(System.getProperty("test.wechat.server") + url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier sandbox of this class
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Stays null until serve is first called, which is why stopServer checks it.
     */
    private GameServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Writes the body under the served folder, so files added after the start are served too. Only
     * the first call starts the server and returns its base URL; later calls return null. The
     * WeChat test therefore keeps the first return value.
     */
    private String serve(String path, String body) throws IOException {
        File file = new File(folder.getRoot(), path);
        // Creates nested directories such as method for method/users.get.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
        if (server == null) {
            server = new GameServer(folder.getRoot());
            return server.start();
        }
        return null;
    }

    private static MyActivity startWith(String config) {
        // The game must start before initNativeSDK, because start clears the SDK singletons and
        // WeChat keys that the config would set.
        MyActivity activity = TestGame.start(null).get();
        UnityBridge.initNativeSDK(config);
        return activity;
    }

    @Test
    public void googleLoginSuccessAndFailure() throws Exception {
        MyActivity activity = startWith("{\"googleClientId\":\"client-1\"}");
        UnityBridge.socialAuth("google");
        // peek leaves the intent in place; the same sign-in intent is reused for the cancelled
        // attempt below.
        Intent signIn = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.getAction());
        // The account travels as a Bundle under the googleSignInAccount extra, with the fields the
        // expected result echoes.
        Bundle account = new Bundle();
        account.putString("displayName", "Ann");
        account.putString("email", "ann@example.com");
        account.putString("id", "g-1");
        account.putString("idToken", "token-1");
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        JSONObject result = new JSONObject(TestGame.last("socialAuthCallback"));
        assertEquals(0, result.getInt("errorCode"));
        assertEquals("Ann", result.getString("socialName"));
        assertEquals("token-1", result.getString("socialToken"));

        UnityBridge.socialAuth("google");
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        // 42002 is the code the test expects when the user cancels sign-in.
        assertEquals(42002, new JSONObject(TestGame.last("socialAuthCallback")).getInt("errorCode"));
    }

    @Test
    public void googleLoginBeforeInitReportsConnectionError() throws Exception {
        // Without initNativeSDK there is no googleClientId, and the test expects error 42001.
        TestGame.start(null);
        UnityBridge.socialAuth("google");
        assertEquals(42001, new JSONObject(TestGame.last("socialAuthCallback")).getInt("errorCode"));
    }

    @Test
    public void vkLoginSuccessReadsTheUserName() throws Exception {
        // The response lists two users. The test expects id 5, which matches the user_id in
        // vkToken, not the first entry. Its first and last names are joined as "Ann Lee".
        String base = serve("method/users.get", "{\"response\":[{\"id\":4,\"first_name\":\"Bob\"},{\"id\":5,\"first_name\":\"Ann\",\"last_name\":\"Lee\"}]}");
        MyActivity activity = startWith("{\"vkAppId\":\"1\"}");
        // Points the VK API at the local server. The request checked at the end must start with
        // GET /method/users.get.
        VK.getApiManager().getConfig().baseUrl = base + "/method/";
        UnityBridge.socialAuth("vk");
        Intent login = shadowOf(activity).peekNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, vkToken(0));
        // await, because the user lookup runs in the background.
        JSONObject result = new JSONObject(TestGame.await("socialAuthCallback"));
        assertEquals(0, result.getInt("errorCode"));
        assertEquals(5, result.getInt("socialId"));
        assertEquals("Ann Lee", result.getString("socialName"));
        assertEquals("vk-token", result.getString("socialToken"));
        assertTrue(server.getRequests().get(0).startsWith("GET /method/users.get?v="));
    }

    @Test
    public void vkLoginFailures() throws Exception {
        MyActivity activity = startWith("{\"vkAppId\":\"1\"}");
        UnityBridge.socialAuth("vk");
        Intent login = shadowOf(activity).peekNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        JSONObject failed = new JSONObject(TestGame.last("socialAuthCallback"));
        // A cancelled login gives 43001 with the "login failed" message.
        assertEquals(43001, failed.getInt("errorCode"));
        assertEquals("VK auth error: login failed", failed.getString("errorMessage"));

        // an expired token
        UnityBridge.socialAuth("vk");
        // The token was created two hours ago with a lifetime of 3600 s, so it expired an hour ago
        // and 43002 is expected.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, vkToken(System.currentTimeMillis() - 7200000));
        JSONObject invalid = new JSONObject(TestGame.last("socialAuthCallback"));
        assertEquals(43002, invalid.getInt("errorCode"));
        assertEquals("VK auth error: vkAccessToken invalid", invalid.getString("errorMessage"));
    }

    private static Intent vkToken(long created) {
        Intent token = new Intent().putExtra("access_token", "vk-token").putExtra("user_id", 5).putExtra("email", "ann@example.com");
        // created == 0 leaves out the expiry extras, which the success test relies on to get a
        // token treated as valid.
        return created == 0 ? token : token.putExtra("created", created).putExtra("expires_in", 3600L);
    }

    @Test
    public void wechatNotInstalledShowsAHintAndAnswersNothing() {
        startWith("{\"wechatAppId\":\"wx1\",\"wechatAppSecret\":\"s\"}");
        UnityBridge.socialAuth("wechat");
        // Without the WeChat app installed, the test expects a toast and no callback at all.
        assertEquals("请安装微信客户端", ShadowToast.getTextOfLatestToast());
        assertNull(TestGame.last("socialAuthCallback"));
    }

    @Test
    public void wechatLoginSuccessAndFailures() throws Exception {
        // The token exchange and user-info answers; only this first call returns the server base.
        String base = serve("sns/oauth2/access_token", "{\"access_token\":\"wx-token\",\"openid\":\"open-1\"}");
        serve("sns/userinfo", "{\"openid\":\"open-1\",\"nickname\":\"Ann\"}");
        // Read by the https handler to reroute api.weixin.qq.com calls.
        System.setProperty("test.wechat.server", base);
        MyActivity activity = startWith("{\"wechatAppId\":\"wx1\",\"wechatAppSecret\":\"s\"}");
        installWechat(activity, 0);
        UnityBridge.socialAuth("wechat");
        // Login starts an activity in the WeChat package asking for the snsapi_userinfo scope.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        assertEquals("snsapi_userinfo", request.getStringExtra("_wxapi_sendauth_req_scope"));

        // Type 1 with state Wechat_Request_State is a successful login answer. Its code-1 is
        // exchanged at the token endpoint, whose query is checked below.
        wechatAnswers(WXEntryActivity.class, 1, 0, "code-1", KGWechatHelper.Wechat_Request_State);
        JSONObject result = new JSONObject(TestGame.await("socialAuthCallback"));
        assertEquals(0, result.getInt("errorCode"));
        assertEquals("open-1", result.getString("socialId"));
        assertEquals("Ann", result.getString("socialName"));
        assertEquals("wx-token", result.getString("socialToken"));
        assertTrue(server.getRequests().get(0).contains("appid=wx1&secret=s&code=code-1"));

        // Error codes -4 and -3 are expected to map to 45001, and -2 to 45003.
        wechatAnswers(WXEntryActivity.class, 1, -4, null, null);
        assertEquals(45001, new JSONObject(TestGame.last("socialAuthCallback")).getInt("errorCode"));
        wechatAnswers(WXEntryActivity.class, 1, -2, null, null);
        assertEquals(45003, new JSONObject(TestGame.last("socialAuthCallback")).getInt("errorCode"));
        // a failed send, and an answer to another request, end the login too
        wechatAnswers(WXEntryActivity.class, 1, -3, null, null);
        assertEquals(45001, new JSONObject(TestGame.last("socialAuthCallback")).getInt("errorCode"));
        wechatAnswers(WXEntryActivity.class, 1, 0, "code-2", "other");
        // Five answers gave five callbacks, one each, including the answer carrying a different
        // state.
        assertEquals(5, TestGame.count("socialAuthCallback"));
    }

    @Test
    public void wechatPayRequestAndItsAnswerHandedOn() throws Exception {
        MyActivity activity = startWith("{\"wechatAppId\":\"wx1\",\"wechatAppSecret\":\"s\"}");
        String order = "{\"appid\":\"wx1\",\"partnerid\":\"p1\",\"prepayid\":\"pre-1\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"package\":\"Sign=WXPay\",\"sign\":\"S\"}";
        KGWechatHelper.getInstance().pay(order, "ext");
        // WeChat is not installed yet, so pay must start nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Installed with this OPEN_SDK_VERSION value, pay is expected to start the request.
        installWechat(activity, 570425345);
        KGWechatHelper.getInstance().pay(order, "ext");
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("pre-1", request.getStringExtra("_wxapi_payreq_prepayid"));
        // Pay requests carry command type 5, which the answer below repeats.
        assertEquals(5, request.getIntExtra("_wxapi_command_type", 0));

        Activity answered = wechatAnswers(WXPayEntryActivity.class, 5, 0, null, null);
        // The pay entry activity is expected to finish itself once it has handed the answer on.
        assertTrue(answered.isFinishing());
    }

    private static void installWechat(MyActivity activity, int sdkVersion) {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        wechat.applicationInfo.metaData = new Bundle();
        // The SDK version is published as metadata of the installed WeChat package.
        wechat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", sdkVersion);
        shadowOf(activity.getPackageManager()).installPackage(wechat);
    }

    /** The WeChat app answers by starting the game's wxapi activity. */
    private static Activity wechatAnswers(Class<? extends Activity> entry, int type, int errCode, String code, String state) {
        // Null code and state are put as null extras; the error answers pass them that way.
        Intent answer = new Intent().putExtra("_wxapi_command_type", type).putExtra("_wxapi_baseresp_errcode", errCode)
                .putExtra("_wxapi_sendauth_resp_token", code).putExtra("_wxapi_sendauth_resp_state", state);
        // create runs the entry activity's onCreate with this intent, which is where the answer is
        // handled.
        return Robolectric.buildActivity(entry, answer).create().get();
    }
}
