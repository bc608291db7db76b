/*
 * Drives the user-verification flow through UnityBridge on a game activity, against a GameServer
 * serving canned answers from stubs/gameserver. The tests read the requests the server logged and
 * the hint and input windows that KGWindowManager holds. They move the main looper's clock to fire
 * timed notices and count play time. settle() waits for the shared thread pool to drain and then
 * runs the callbacks posted to the main looper. The tests also check play time kept in
 * SharedPreferences and messages logged before init.
 */
package com.lorlabex.userverify.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.NinePatchDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlabex.sdk.TestGame;
import com.lorlabex.stubserver.GameServer;
import com.lorlabex.tools.Await;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.SPUtil;
import com.lorlabex.tools.ThreadPools;
import com.lorlabex.userverify.KGConfig;
import com.lorlabex.userverify.KGUserVerify;
import com.lorlabex.userverify.views.InputUserInfoView;
import com.lorlabex.userverify.views.KGHintView;
import com.lorlabex.wod.MyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    /**
     * SharedPreferences key holding the play time, in seconds, not yet uploaded.
     */
    private static final String PLAY_DURATION = "com.lorlabex.userverify.play_duration";

    private GameServer server;
    private String base;
    private ActivityController<MyActivity> game;

    @Before
    public void setUp() throws Exception {
        server = new GameServer(new File("stubs/gameserver"));
        base = server.start();
        // A game activity started for each test and taken through pause, stop and destroy in
        // tearDown.
        game = TestGame.start(null);
        UnityBridge.setGameObject("Verify");
    }

    @After
    public void tearDown() {
        // Windows are closed and their queued work run before the activity is destroyed.
        UnityBridge.cleanAllUserVerifyWindow();
        shadowOf(Looper.getMainLooper()).idle();
        game.pause().stop().destroy();
        server.stop();
    }

    private String config(String fpid, String deviceId) {
        // The same config with only the player id and device id changed. A player id can mean
        // verified or not verified to the GameServer.
        return "{\"baseUrl\":\"" + base + "\",\"userInfo\":{\"gameId\":\"wod\",\"fpid\":\"" + fpid + "\",\"serverId\":\"s1\","
                + "\"gameUid\":\"u1\",\"lang\":\"zh\",\"monthPay\":0,\"pkgChannel\":\"official\",\"deviceId\":\"" + deviceId + "\"}}";
    }

    /** Waits until the requests in flight are answered and runs their callbacks. */
    private static void settle() {
        // The pool is done when every task it was given has completed. Idling then runs the
        // callbacks those tasks posted.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ThreadPools.getInstance().getThreadPools();
        Await.until(() -> pool.getCompletedTaskCount() == pool.getTaskCount());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitRequest(String start) throws Exception {
        // Waits for any logged request that starts with the given text, i.e. method, path and the
        // start of any query or body.
        Await.until(() -> server.getRequests().stream().anyMatch(r -> r.startsWith(start)));
    }

    private static void later(long ms) {
        // Advances the main looper's clock by ms and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static KGHintView hint() {
        return KGWindowManager.getNativeWindow(KGHintView.class);
    }

    private static InputUserInfoView input() {
        return KGWindowManager.getNativeWindow(InputUserInfoView.class);
    }

    /** The views of that type under v, in layout order, TextViews only with that text if given. */
    private static <T extends View> List<T> find(View v, Class<T> type, String text) {
        List<T> found = new ArrayList<>();
        // The text check casts to TextView, so text may only be given with TextView types.
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) {
            found.add(type.cast(v));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) v).getChildAt(i), type, text));
        }
        return found;
    }

    private static void click(View window, String text) {
        // Clicks the first matching view and runs the work the click posted.
        find(window, TextView.class, text).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Init for a player who is not verified, up to the point where the notice is due in 5 s. */
    private void initNotVerified() throws Exception {
        UnityBridge.initWithConfig(config("guest-player", "device-1"));
        // Done once the latest task scheduled on the main looper is due 5000 ms or more from now,
        // which is the pending notice.
        Await.until(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis() >= 5000);
    }

    private void fillInput(String name, String idCard) throws Exception {
        initNotVerified();
        later(5000);
        // The notice's button with that label opens the input window.
        click((View) hint(), "前往认证");
        // The first two EditText fields are name and ID card number.
        List<EditText> fields = find((View) input(), EditText.class, null);
        fields.get(0).setText(name);
        fields.get(1).setText(idCard);
    }

    @Test
    public void initShowsTheNoticeToAPlayerNotVerifiedAfterFiveSeconds() throws Exception {
        initNotVerified();
        assertTrue(server.getRequests().stream().anyMatch(r -> r.startsWith("GET /user/gameinfo?game_id=wod")));
        assertTrue(server.getRequests().stream().anyMatch(r -> r.startsWith("GET /user/authinfo?fpid=guest-player&game_id=wod")));
        // At 4999 ms the notice is not yet shown; one more millisecond brings it up.
        later(4999);
        assertNull(hint());
        later(1);
        assertEquals(1, find((View) hint(), TextView.class, "实名认证提醒").size());
    }

    @Test
    public void verifiedPlayerAndBadConfigGetNoNotice() throws Exception {
        UnityBridge.initWithConfig(config("verified-player", "device-1"));
        // The verified player is placed in the 18-and-up range, so no notice is scheduled.
        Await.until(() -> KGUserVerify.get().getConfig().getUserAgeRange() == KGConfig.AGE_18_UP);
        awaitRequest("GET /user/gameinfo");
        settle();
        later(6000);
        assertNull(hint());

        int requests = server.getRequests().size();
        // A config without userInfo sends no request and shows no notice.
        UnityBridge.initWithConfig("{\"baseUrl\":\"" + base + "\"}");
        settle();
        later(6000);
        assertNull(hint());
        assertEquals(requests, server.getRequests().size());
    }

    @Test
    public void noticeOpensTheInputWindow() throws Exception {
        initNotVerified();
        later(5000);
        click((View) hint(), "前往认证");
        // the dialog background is stretched as a 9-patch, like the two field backgrounds
        ImageView background = find((View) input(), ImageView.class, null).get(0);
        // Waits, since the background is not expected to be set yet when the window opens.
        Await.until(() -> background.getDrawable() instanceof NinePatchDrawable);
    }

    @Test
    public void confirmShowsTheReconfirmWindowWhoseBackClosesIt() throws Exception {
        fillInput("Han Meimei", "110101200001011234");
        // Confirming shows a hint window that repeats the name and ID number for checking.
        click((View) input(), "确定");
        View reconfirm = (View) hint();
        assertTrue(find(reconfirm, TextView.class, null).stream()
                .anyMatch(t -> t.getText().toString().contains("姓名:Han Meimei\n身份证号码:110101200001011234")));
        // The back button on that hint closes only the hint; the input window stays open.
        click(reconfirm, "返回重填");
        assertNull(reconfirm.getParent());
        assertNotNull(input());
    }

    @Test
    public void acceptedSubmitClosesTheInputWindowAndShowsSuccess() throws Exception {
        fillInput("Han Meimei", "110101200001011234");
        click((View) input(), "确定");
        click((View) hint(), "确认提交");
        // The submit is a form POST with the player, game, name and ID card number.
        awaitRequest("POST /user/addauth\nfpid=guest-player&game_id=wod&name=Han+Meimei&idcard=110101200001011234");
        // Once the server accepts, the input window closes and the success hint appears.
        Await.until(() -> input() == null);
        assertEquals(1, find((View) hint(), TextView.class, "防沉迷提示").size());
        // the not-verified notice under it is gone too
        click((View) hint(), "确认");
        assertNull(hint());
    }

    @Test
    public void refusedSubmitLeavesTheInputWindowOpen() throws Exception {
        // The GameServer refuses the number "123".
        fillInput("Han Meimei", "123");
        click((View) input(), "确定");
        click((View) hint(), "确认提交");
        awaitRequest("POST /user/addauth\nfpid=guest-player&game_id=wod&name=Han+Meimei&idcard=123");
        // The refusal callback must have run before the windows are checked.
        settle();
        assertNotNull(input());
        assertEquals(0, find((View) hint(), TextView.class, "防沉迷提示").size());
    }

    @Test
    public void storedPlayTimeIsUploadedAtInitAndRemovedOnceAccepted() throws Exception {
        // 120 stored seconds go up with the guest request made at init, and the key drops to 0
        // once accepted.
        SPUtil.putLong(KGTools.getActivity(), PLAY_DURATION, 120L);
        UnityBridge.initWithConfig(config("guest-player", "device-1"));
        awaitRequest("POST /user/guest\ndevice_id=device-1&game_id=wod&played_time=120");
        Await.until(() -> SPUtil.getLong(KGTools.getActivity(), PLAY_DURATION) == 0L);

        SPUtil.putLong(KGTools.getActivity(), PLAY_DURATION, 60L);
        // The server refuses uploads from "busy-device", so the stored 60 s are kept.
        UnityBridge.initWithConfig(config("guest-player", "busy-device"));
        awaitRequest("POST /user/guest\ndevice_id=busy-device");
        settle();
        assertEquals(60L, SPUtil.getLong(KGTools.getActivity(), PLAY_DURATION));
    }

    @Test
    public void playTimeCountsOnlyTheTimeInFront() {
        // 7 s in front plus 3 s after the return gives 10. The 2 s while stopped are not counted,
        // and the total is written on pause.
        UnityBridge.initWithConfig(config("verified-player", "device-1"));
        later(7000);
        game.pause().stop();
        later(2000);
        game.restart().start().resume();
        later(3000);
        game.pause();
        assertEquals(10L, SPUtil.getLong(KGTools.getActivity(), PLAY_DURATION));
        // a pause and resume adds only the time in between
        game.resume();
        game.pause();
        assertEquals(10L, SPUtil.getLong(KGTools.getActivity(), PLAY_DURATION));
        game.resume();
        // after a second init (its upload refused) the time counts once, not once per init
        UnityBridge.initWithConfig(config("verified-player", "busy-device"));
        later(4000);
        game.pause();
        // 10 + 4 = 14; the 4 s are added once even though init ran twice.
        assertEquals(14L, SPUtil.getLong(KGTools.getActivity(), PLAY_DURATION));
        game.resume();
    }

    @Test
    public void cleanAllUserVerifyWindowClosesThemAll() throws Exception {
        fillInput("Han Meimei", "110101200001011234");
        UnityBridge.cleanAllUserVerifyWindow();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(hint());
        assertNull(input());
    }

    @Test
    public void messagesBeforeInitAreReplayedAtInit() throws Exception {
        // LOG_LEVEL is static, so it is lowered to INFO to record the message log lines and
        // restored in finally.
        int level = KGLog.LOG_LEVEL;
        KGLog.LOG_LEVEL = Log.INFO;
        try {
            // An init with an empty config does not complete, so the next message is held rather
            // than handled.
            UnityBridge.initWithConfig("{}");
            UnityBridge.sendMessageToSdk("{\"event\":\"early\"}");
            UnityBridge.initWithConfig(config("verified-player", "device-1"));
            UnityBridge.sendMessageToSdk("{\"event\":\"late\"}");
            // The early message is logged twice, once when sent and once when replayed at the real
            // init. The late one is logged only once.
            assertEquals(2, count("{\"event\":\"early\"}"));
            assertEquals(1, count("{\"event\":\"late\"}"));
        } finally {
            KGLog.LOG_LEVEL = level;
        }
    }

    private static long count(String message) {
        // Counts log lines under the KGUserVerify tag that match the sendMessageToSdk entry for
        // this message.
        return ShadowLog.getLogsForTag(KGUserVerify._TAG).stream()
                .filter(l -> l.msg.equals("[KGUserVerify|sendMessageToSdk]==> jsonMessage: " + message)).count();
    }
}
