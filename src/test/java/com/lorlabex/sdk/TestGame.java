/*
 * Starts MyActivity for tests and reads what the SDK sent to Unity. start clears the SDK
 * singletons, static flags and recorded Unity messages by reflection, so nothing from an earlier
 * start leaks into the next one. It then registers the notification service binder, sets the
 * activity up and names the Unity game object. await, last and count scan UnityPlayer.getMessages,
 * reading entry [1] as the method name and [2] as the payload.
 */
package com.lorlabex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.lorlabex.sdk.Payment.KGGooglePlayIAP;
import com.lorlabex.sdk.Service.KGNotificationService;
import com.lorlabex.sdk.Social.KGGooglePlusHelper;
import com.lorlabex.sdk.Social.KGVKHelper;
import com.lorlabex.sdk.Social.KGWechatHelper;
import com.lorlabex.sdk.Utils.KGUtils;
import com.lorlabex.wod.MyActivity;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Starts the game as Android would, with the sdk's singletons fresh, and waits for its answers. */
public final class TestGame {

    /**
     * Public so tests can reach the notification service built by the latest start.
     */
    public static KGNotificationService notificationService;

    public static ActivityController<MyActivity> start(Intent launch) {
        for (Class<?> c : new Class<?>[] {KGSDK.class, KGGooglePlusHelper.class, KGVKHelper.class,
                KGWechatHelper.class, KGGooglePlayIAP.class}) {
            // Clears the static instance field of each listed class, so singletons from an earlier
            // test are not reused.
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        ReflectionHelpers.setStaticField(KGUtils.class, "isBindService", false);
        ReflectionHelpers.setStaticField(KGUtils.class, "REQUEST_CODE", 0);
        ReflectionHelpers.setStaticField(KGWechatHelper.class, "wechatAppID", null);
        ReflectionHelpers.setStaticField(KGWechatHelper.class, "wechatAppSecret", null);
        // Clearing the messages makes last and count see only what was sent after this start; the
        // restart in the subscription test depends on it.
        UnityPlayer.clearMessages();
        // Android binds the notification service; Robolectric needs to be given its binder
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, KGNotificationService.class).setAction(KGUtils.LOCAL_NOTIFICATION_ACTION);
        notificationService = Robolectric.buildService(KGNotificationService.class, bind).create().get();
        // Robolectric does not bind services by itself, so bindService for this intent is wired to
        // the service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, KGNotificationService.class), notificationService.onBind(bind));
        // A launch intent is optional; the deep-link test passes one.
        ActivityController<MyActivity> game = launch == null ? Robolectric.buildActivity(MyActivity.class)
                : Robolectric.buildActivity(MyActivity.class, launch);
        // setup takes the activity through create, start and resume.
        game.setup();
        UnityBridge.setGameObjectName("Game");
        return game;
    }

    /** The last message sent to Unity's method, waiting up to 5 s for background work; null if none. */
    public static String await(String method) {
        // 500 rounds of 10 ms give at least 5 s. Each round advances the main looper 10 ms and
        // runs due tasks, then sleeps so background threads get real time. The first payload found
        // is returned, and it is the latest one for that method.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            String last = last(method);
            if (last != null) {
                return last;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /**
     * Keeps overwriting with each match, so the result is the last payload sent to the method, or
     * null when there is none.
     */
    public static String last(String method) {
        String last = null;
        for (String[] message : UnityPlayer.getMessages()) {
            if (message[1].equals(method)) {
                last = message[2];
            }
        }
        return last;
    }

    public static int count(String method) {
        int n = 0;
        for (String[] message : UnityPlayer.getMessages()) {
            n += message[1].equals(method) ? 1 : 0;
        }
        return n;
    }
}
