/*
 * Robolectric tests drive UnityBridge's init and pay calls against a stub game server and check
 * two outputs: the codes sent to the Unity "Pay" object and the native pay window tracked by
 * KGWindowManager. setUp starts the stub server, which supplies the base URL, and the game
 * activity, then names the Unity object. tearDown closes every native window, drains the main
 * looper, and only then destroys the activity and stops the server. The helpers build a config
 * that points web_pay at the stub server, pull codes out of the recorded Unity messages, open the
 * pay window, and search its view tree.
 */
package com.lorlabex.payment.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.lorlabex.payment.webpay.KGPayWebView;
import com.lorlabex.payment.webpay.resource.R;
import com.lorlabex.sdk.TestGame;
import com.lorlabex.stubserver.GameServer;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.wod.MyActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    private GameServer server;
    private String base;
    private ActivityController<MyActivity> game;

    @Before
    public void setUp() throws Exception {
        server = new GameServer(new File("stubs/gameserver"));
        // The returned base URL goes into the config's baseUrl and into the expected pay URL.
        base = server.start();
        game = TestGame.start(null);
        // "Pay" must match the object name that codes() filters on, or no callback would be
        // counted.
        UnityBridge.setGameObject("Pay");
    }

    @After
    public void tearDown() {
        KGWindowManager.cleanAllNativeWindow();
        // Runs the main-looper tasks queued by the window cleanup before the activity is torn
        // down.
        idle();
        game.pause().stop().destroy();
        server.stop();
    }

    private String config() {
        // The userInfo values reappear in the expected query string: gameId wod becomes
        // gameid=wod, paymentId s1 becomes appservid=s1, gameUid u1 becomes uid=u1.
        return "{\"userInfo\":{\"gameId\":\"wod\",\"paymentId\":\"s1\",\"gameUid\":\"u1\",\"fpid\":\"fp1\",\"lang\":\"en\"},"
                + "\"payChannelInfo\":[{\"payChannel\":\"web_pay\",\"baseUrl\":\"" + base + "/webpay/pay.html\"}]}";
    }

    private static void idle() {
        // Robolectric's main looper holds posted tasks until idle() runs them, so window changes
        // only appear after this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The codes Unity got on the pay object, in order. */
    private static String codes() {
        StringBuilder sb = new StringBuilder();
        for (String[] m : UnityPlayer.getMessages()) {
            if ("Pay".equals(m[0]) && "thirdPartyPaymentCallback".equals(m[1])) {
                // For a payload such as {"code":1002,"msg":"x"} the regex keeps "1002". A payload
                // with no code field is appended whole, because replaceAll then finds no match.
                sb.append(m[2].replaceAll(".*\"code\":(\\d+).*", "$1")).append(' ');
            }
        }
        // trim drops the trailing space. With no matching messages the result is "".
        return sb.toString().trim();
    }

    private KGPayWebView openPayWindow() {
        UnityBridge.initWithConfig(config());
        UnityBridge.pay("web_pay", "{\"productId\":\"gem_60\"}", "order-1");
        // The pay window only exists after the posted work has run.
        idle();
        return KGWindowManager.getNativeWindow(KGPayWebView.class);
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // The search is depth-first and returns the first match in child order. An ImageView
        // counts only if it has a click listener, so the clickable close button is found rather
        // than a decorative image.
        if (type.isInstance(v) && (type != ImageView.class || v.hasOnClickListeners())) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void initAnswersEmptyAndBrokenConfigsWith1001() {
        UnityPlayer.clearMessages();
        UnityBridge.initWithConfig("");
        UnityBridge.initWithConfig("{\"userInfo\":{\"gameId\":\"wod\"}}");
        UnityBridge.initWithConfig(config());
        // Exactly two callbacks are expected, one 1001 for the empty string and one for the config
        // without payChannelInfo, so the valid config sends no callback.
        assertEquals("1001 1001", codes());
    }

    @Test
    public void webPayOpensOneWindowAtTheConfigUrl() {
        KGPayWebView window = openPayWindow();
        assertNotNull(window);
        String url = shadowOf(find(window, WebView.class)).getLastLoadedUrl();
        // time_stamp comes last and changes with each call, so only the prefix before its value is
        // compared.
        assertTrue(url, url.startsWith(base + "/webpay/pay.html?gameid=wod&appservid=s1&uid=u1&lang=en&fpid=fp1&time_stamp="));

        // A second pay while the window is open must not add a second window.
        UnityBridge.pay("web_pay", "{\"productId\":\"gem_300\"}", "order-2");
        idle();
        assertEquals(1, KGWindowManager.getNativeWindowCount());
    }

    @Test
    public void successPageClosesTheWindow() {
        WebView web = find(openPayWindow(), WebView.class);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // true means the client handled the /success URL itself, and handling it closes the pay
        // window.
        assertTrue(client.shouldOverrideUrlLoading(web, base + "/success"));
        idle();
        assertNull(KGWindowManager.getNativeWindow(KGPayWebView.class));
    }

    @Test
    public void loadErrorShowsTheRefreshPageWhoseLinkReloads() throws Exception {
        WebView web = find(openPayWindow(), WebView.class);
        String failing = shadowOf(web).getLastLoadedUrl();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Simulates a refused connection on the URL that was just loaded.
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", failing);
        assertEquals("file:///android_asset/kg_pay__error_refresh.html", shadowOf(web).getLastLoadedUrl());

        InputStream in = web.getContext().getAssets().open("kg_pay__error_refresh.html");
        String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        // (?s) lets . cross newlines. The greedy leading .* makes this capture the last href in
        // the page.
        String refresh = page.replaceAll("(?s).*href=\"([^\"]+)\".*", "$1");
        assertTrue(client.shouldOverrideUrlLoading(web, refresh));
        // Following the refresh link must load the failing URL again.
        assertEquals(failing, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void closeButtonClosesTheWindow() {
        ImageView close = find(openPayWindow(), ImageView.class);
        // Checks that the button found is the close icon.
        assertEquals(R.drawable.kg_pay__close, shadowOf(close.getDrawable()).getCreatedFromResId());
        close.performClick();
        idle();
        assertNull(KGWindowManager.getNativeWindow(KGPayWebView.class));
    }

    @Test
    public void unknownTypeAnswers1002AndTestPayOnlyLogs() {
        UnityBridge.initWithConfig(config());
        UnityPlayer.clearMessages();
        // "alipay" is not a configured channel and answers 1002. "test_pay" sends no callback and
        // opens no window.
        UnityBridge.pay("alipay", "{}", "order-3");
        UnityBridge.pay("test_pay", "{}", "order-4");
        idle();
        assertEquals("1002", codes());
        assertEquals(0, KGWindowManager.getNativeWindowCount());
    }

    @Test
    public void payBeforeASuccessfulInitDoesNothing() {
        // An empty config fails init, so the pay below must send nothing and open nothing.
        UnityBridge.initWithConfig("");
        UnityPlayer.clearMessages();
        UnityBridge.pay("web_pay", "{}", "order-5");
        idle();
        assertEquals("", codes());
        assertEquals(0, KGWindowManager.getNativeWindowCount());
    }
}
