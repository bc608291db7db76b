/*
 * Tests UnityBridge entry points on a game started by TestGame. These cover SDK init and the log
 * switch, device information, the notch, asset config, a message box, notification settings, deep
 * links and keyboard height. Each result is checked through the Unity messages TestGame records,
 * through Robolectric shadows for logs, dialogs, started activities and the display, or through
 * KGLog's level.
 */
package com.lorlabex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.lorlabex.tools.KGLog;
import com.lorlabex.wod.MyActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    @Test
    public void initReportsToTheLogCallbackAndKeepsTheConfig() throws Exception {
        TestGame.start(null);
        // Set before init so the init outcome reaches nativeSDKLogCallback.
        UnityBridge.setKGSDKLogHandler();
        UnityBridge.initNativeSDK("{\"googleClientId\":\"client-1\",\"wechatAppId\":\"wx1\",\"logEnable\":1}");
        assertEquals("native sdk init success.", TestGame.last("nativeSDKLogCallback"));
        assertEquals("client-1", KGSDK.getInstance().getConfig().getGoogleClientId());
        // logEnable 1 in the config sets the SDK log level to VERBOSE.
        assertEquals(Log.VERBOSE, KGLog.LOG_LEVEL);

        // a config that is not JSON: the error goes to the callback, the old config stays
        UnityBridge.initNativeSDK("{bad");
        // The callback gets the exception text, which starts with its class name, and the earlier
        // config stays in place.
        assertTrue(TestGame.last("nativeSDKLogCallback").startsWith("org.json.JSONException"));
        assertEquals("client-1", KGSDK.getInstance().getConfig().getGoogleClientId());
    }

    @Test
    public void logSwitchTurnsTheSdkLogOnAndOff() {
        TestGame.start(null);
        UnityBridge.setLogEnable(false);
        // Clears earlier output so only logs from the call below count.
        ShadowLog.clear();
        UnityBridge.isNotchScreen();
        // isNotchScreen logs its own name under the UnityBridge tag when logging is on. With
        // logging off nothing appears, and the level is WARN.
        assertTrue(ShadowLog.getLogsForTag("UnityBridge").isEmpty());
        assertEquals(Log.WARN, KGLog.LOG_LEVEL);

        UnityBridge.setLogEnable(true);
        UnityBridge.isNotchScreen();
        assertEquals("isNotchScreen", ShadowLog.getLogsForTag("UnityBridge").get(0).msg);
    }

    @Test
    public void deviceInfo() {
        TestGame.start(null);
        String id = UnityBridge.getDeviceId();
        // Expected as 32 lowercase hex digits, the same on every call.
        assertTrue(id.matches("[0-9a-f]{32}"));
        assertEquals(id, UnityBridge.getDeviceId());
        assertEquals("Android", UnityBridge.getOsName());
        assertEquals(35, UnityBridge.getAndroidVersion());
        Locale before = Locale.getDefault();
        // The default locale is changed for the checks and restored in finally so later tests keep
        // theirs.
        Locale.setDefault(Locale.JAPAN);
        try {
            assertEquals("ja", UnityBridge.getDeviceLanguage());
            assertEquals("JP", UnityBridge.getCountryCode());
        } finally {
            Locale.setDefault(before);
        }
        // no READ_PHONE_STATE grant here
        assertEquals("unknown", UnityBridge.getAndroidIMEI());
        assertFalse(UnityBridge.getDeviceName().isEmpty());
        assertFalse(UnityBridge.getCurrentTimeZone().isEmpty());
        int level = UnityBridge.judgeDeviceLevel();
        // The device level is expected to lie in 0 to 2.
        assertTrue(level >= 0 && level <= 2);
    }

    @Test
    public void notchIsReportedAbsentWithoutCutout() {
        TestGame.start(null);
        assertFalse(UnityBridge.isNotchScreen());
        // With no display cutout the notch is absent and its width is 0.
        assertEquals(0, UnityBridge.getNotchWidth());
    }

    @Test
    public void assetConfigIsRead() throws Exception {
        TestGame.start(null);
        assertEquals(1, new JSONObject(UnityBridge.getAssetsJsonConfig("kgsdk_config.json")).getInt("logEnable"));
        // A missing asset gives an empty string, and a null name gives null.
        assertEquals("", UnityBridge.getAssetsJsonConfig("missing.json"));
        assertNull(UnityBridge.getAssetsJsonConfig(null));
    }

    @Test
    public void messageBoxShowsAndItsButtonCloses() {
        TestGame.start(null);
        UnityBridge.showMessageBox("Notice", "Maintenance at 10:00", "OK", "Cancel");
        // Runs the main looper so the dialog posted there is shown.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Finds the button by its exact text in the dialog's view tree.
        View ok = findText(dialog.getWindow().getDecorView(), "OK");
        assertTrue(findText(dialog.getWindow().getDecorView(), "Maintenance at 10:00") != null);
        ok.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void notificationSwitchAndSettings() {
        MyActivity activity = TestGame.start(null).get();
        assertTrue(UnityBridge.isNotificationEnable());
        UnityBridge.openNotificationSetting();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals(Uri.parse("package:com.lorlabex.wod"), settings.getData());
    }

    @Test
    public void deepLinkOnStartAndOnNewIntent() {
        // a link from outside opens the game
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("wod://gift?code=1")).addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest must route this browsable link to MyActivity.
        assertEquals(MyActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        ActivityController<MyActivity> game = TestGame.start(link);
        // The link arrived at launch but is only sent once the handler is set, so the SDK keeps it
        // until then.
        UnityBridge.setDeepLinkHandler();
        assertEquals("wod://gift?code=1", TestGame.last("receiveDeepLinkMessage"));

        // Paused first, as Android pauses a running activity before handing it a new intent.
        game.pause();
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("wod://event/7")));
        assertEquals("wod://event/7", TestGame.last("receiveDeepLinkMessage"));
    }

    @Test
    public void keyboardHeightIsPushedEachTimeAndPolled() {
        MyActivity activity = TestGame.start(null).get();
        View decor = activity.getWindow().getDecorView();
        UnityBridge.setKeyBoardHeightHandler();
        // A one-element array lets the lambda count calls.
        final int[] shows = {0};
        com.lorlabex.sdk.Utils.KeyBoardListener.setListener(activity, height -> shows[0]++);
        // A first layout with no keyboard gives the listener its baseline.
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        // Two show and hide cycles: heights 800, 0, 800, 0 yield two "800" callbacks and two
        // listener calls, so hiding sends neither.
        for (int i = 0; i < 2; i++) {
            keyboard(decor, 800);
            keyboard(decor, 0);
        }
        assertEquals(2, TestGame.count("keyBoardHeightCallback"));
        assertEquals(2, shows[0]);
        assertEquals("800", TestGame.last("keyBoardHeightCallback"));

        keyboard(decor, 700);
        // The polled height follows the latest shown keyboard.
        assertEquals(700, UnityBridge.getKeyBoardHeight());
    }

    /** Shows a keyboard of this height over the window (0 hides it). */
    private static void keyboard(View decor, int height) {
        int screen = decor.getResources().getDisplayMetrics().heightPixels;
        // The display is shrunk by the keyboard height below the screen height, so 0 restores the
        // full height; the layout event then lets the SDK measure it.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(screen - height);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    private static View findText(View view, String text) {
        // Depth-first search; returns the first TextView whose text equals the given text exactly,
        // or null.
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
