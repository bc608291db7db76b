/*
 * Robolectric tests cover push and local notifications between Android and Unity: device token
 * delivery, FCM messages, alarm-scheduled local notifications, and clicks that reopen MyActivity
 * and report to Unity. TestGame starts the activity and records the messages sent to Unity; await,
 * last and count read that record. Its notificationService stands in for the service that Android
 * starts when an alarm fires. The tests expect nothing to be shown while the game is in front and
 * each click message to reach Unity once. The helpers fetch the NotificationManager, require
 * exactly one shown notification, and replay a notification's content intent into the running
 * activity.
 */
package com.lorlabex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.lorlabex.sdk.FCM.KGFirebaseMessagingService;
import com.lorlabex.sdk.Utils.KGUtils;
import com.lorlabex.wod.MyActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Test
    public void pushTokenAndAPushShownThenClickedBackToUnity() throws Exception {
        ActivityController<MyActivity> game = TestGame.start(null);
        UnityBridge.setPushNotificationHandler();
        // Setting the handler makes a token arrive, and the length check only requires a
        // non-trivial token.
        assertTrue(TestGame.await("receivePushDeviceToken").length() > 10);

        // The game is sent to the background first, because a push that arrives while the game is
        // in front is not shown (see pushIsNotShownWhileTheGameIsInFront).
        game.pause().stop();
        Bundle push = new Bundle();
        push.putString("from", "sender-1");
        push.putString("message", "Your castle is under attack");
        push.putString("title", "wod");
        // The service is created directly and handed a RemoteMessage built from the Bundle, as FCM
        // would deliver it.
        Robolectric.buildService(KGFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        // The message reaches Unity on receipt, before any click.
        assertEquals("Your castle is under attack", new JSONObject(TestGame.last("receivePushNotificationMessage")).getString("message"));

        Notification shown = single(game.get());
        assertEquals("wod", shown.extras.getString(Notification.EXTRA_TITLE));
        click(game, shown);
        JSONObject clicked = new JSONObject(TestGame.last("receivePushNotificationMessage"));
        // The click is reported again, this time flagged isClickNotification.
        assertTrue(clicked.getBoolean("isClickNotification"));
        assertEquals("Your castle is under attack", clicked.getString("message"));
    }

    @Test
    public void aClickThatStartsTheGameWaitsForTheHandlerAndIsSentOnce() throws Exception {
        // Each pass uses a fresh game, once with a remote click and once with a local one.
        for (Intent click : clicks()) {
            // The game is launched by the click intent, as when a tap starts a game that is not
            // running.
            ActivityController<MyActivity> game = TestGame.start(click);
            UnityBridge.setPushNotificationHandler();
            // The click message is held until the handler is set and then delivered.
            assertTrue(new JSONObject(TestGame.await("receivePushNotificationMessage")).getBoolean("isClickNotification"));
            TestGame.await("receivePushDeviceToken");
            game.pause().resume();
            // Resuming again must not resend the click.
            assertEquals(1, TestGame.count("receivePushNotificationMessage"));
        }
    }

    @Test
    public void aClickOnTheRunningGameIsNotSentAgainWhenTheHandlerIsSetAgain() throws Exception {
        for (Intent click : clicks()) {
            ActivityController<MyActivity> game = TestGame.start(null);
            UnityBridge.setPushNotificationHandler();
            TestGame.await("receivePushDeviceToken");
            game.pause().stop();
            // setClass points the intent at MyActivity. newIntent followed by restart mimics a
            // click reaching the running activity.
            game.newIntent(click.setClass(game.get(), MyActivity.class)).restart().start().resume();
            // the game asks for the token again, which is delivered with any waiting message
            UnityBridge.setPushNotificationHandler();
            shadowOf(Looper.getMainLooper()).idle();
            // Setting the handler twice still leaves a single click message.
            assertEquals(1, TestGame.count("receivePushNotificationMessage"));
        }
    }

    @Test
    public void localNotificationIsNotShownWhileTheGameIsInFront() {
        ActivityController<MyActivity> game = TestGame.start(null);
        // The last argument is a delay in seconds, as the 60 to at least 59000 ms check in a later
        // test shows.
        UnityBridge.displayLocalNotification("daily", "Energy", "full", null, null, 1);
        shadowOf(Looper.getMainLooper()).idle();
        AlarmManager alarms = (AlarmManager) game.get().getSystemService(Context.ALARM_SERVICE);
        // Takes the intent saved in the alarm's PendingIntent and runs it through the service, as
        // Android would. The game is still in front, so nothing may be shown.
        TestGame.notificationService.onStartCommand(shadowOf(shadowOf(alarms).getScheduledAlarms().get(0).operation).getSavedIntent(), 0, 1);
        assertTrue(shadowOf(notifications(game.get())).getAllNotifications().isEmpty());
    }

    @Test
    public void pushIsNotShownWhileTheGameIsInFront() {
        ActivityController<MyActivity> game = TestGame.start(null);
        Bundle push = new Bundle();
        push.putString("message", "hello");
        // No handler is set and the game is in front, so the push must not post a notification.
        Robolectric.buildService(KGFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        assertTrue(shadowOf(notifications(game.get())).getAllNotifications().isEmpty());
    }

    @Test
    public void localNotificationScheduledFiredClickedAndCleared() throws Exception {
        ActivityController<MyActivity> game = TestGame.start(null);
        UnityBridge.setPushNotificationHandler();
        TestGame.await("receivePushDeviceToken");
        // The sound is given with a .wav extension, but the fired intent and the channel sound use
        // the bare name push_sound_1.
        UnityBridge.displayLocalNotification("daily", "Energy", "Your energy is full", "{\"tab\":\"camp\"}", "push_sound_1.wav", 60);
        AlarmManager alarms = (AlarmManager) game.get().getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // A 60-second delay must put the trigger at least 59000 ms ahead, which leaves 1 s for
        // time elapsed during the test.
        assertTrue(scheduled.get(0).getTriggerAtMs() >= System.currentTimeMillis() + 59000);

        // the game goes to the background; then the alarm fires and Android starts the service
        game.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        Intent fired = shadowOf(scheduled.get(0).operation).getSavedIntent();
        assertEquals("push_sound_1", fired.getStringExtra("soundName"));
        TestGame.notificationService.onStartCommand(fired, 0, 1);
        Notification shown = single(game.get());
        assertEquals("Energy", shown.extras.getString(Notification.EXTRA_TITLE));
        // The sound is checked on the notification's channel, resolved as a raw resource of the
        // app package.
        assertEquals("android.resource://com.lorlabex.wod/raw/push_sound_1",
                notifications(game.get()).getNotificationChannel(shown.getChannelId()).getSound().toString());

        click(game, shown);
        JSONObject clicked = new JSONObject(TestGame.last("receivePushNotificationMessage"));
        assertTrue(clicked.getBoolean("isClickNotification"));
        assertEquals("daily", clicked.getString("name"));
        // The data JSON comes back to Unity as a string.
        assertEquals("{\"tab\":\"camp\"}", clicked.getString("data"));
        // sent once, not again at each later resume
        game.pause().resume();
        assertEquals(1, TestGame.count("receivePushNotificationMessage"));

        UnityBridge.displayLocalNotification("later", "Energy", "again", null, null, 60);
        // Cleaning must cancel the still pending "later" alarm as well as remove the notification
        // already shown.
        UnityBridge.cleanAllNotification();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(notifications(game.get())).getAllNotifications().isEmpty());
    }

    @Test
    public void eachLocalNotificationOpensWithItsOwnData() throws Exception {
        ActivityController<MyActivity> game = TestGame.start(null);
        UnityBridge.setPushNotificationHandler();
        TestGame.await("receivePushDeviceToken");
        UnityBridge.displayLocalNotification("energy", "Energy full", "", "{\"tab\":\"camp\"}", null, 60);
        UnityBridge.displayLocalNotification("build", "Build done", "", "{\"tab\":\"city\"}", null, 120);
        game.pause().stop();
        AlarmManager alarms = (AlarmManager) game.get().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Advances the clock 60 s per alarm, which reaches the 60 s and 120 s triggers, then
            // fires each alarm's saved intent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            TestGame.notificationService.onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, 1);
        }
        for (Notification shown : shadowOf(notifications(game.get())).getAllNotifications()) {
            // Only "Build done" is clicked. Getting name "build" back shows that each
            // notification's intent carries its own data, not the last one scheduled.
            if ("Build done".equals(shown.extras.getString(Notification.EXTRA_TITLE))) {
                click(game, shown);
            }
        }
        assertEquals("build", new JSONObject(TestGame.last("receivePushNotificationMessage")).getString("name"));
    }

    /** A remote and a local notification's click. */
    private static Intent[] clicks() {
        // The remote click carries its payload as JSON in gcm_message, and the local click carries
        // the notification name.
        return new Intent[] {
                new Intent(KGUtils.REMOTE_NOTIFICATION_ACTION).putExtra("gcm_message", "{\"message\":\"gift\"}"),
                new Intent(KGUtils.LOCAL_NOTIFICATION_ACTION).putExtra("name", "daily")};
    }

    private static NotificationManager notifications(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification single(Context context) {
        List<Notification> all = shadowOf(notifications(context)).getAllNotifications();
        // Fails unless exactly one notification is shown.
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** Android opens the notification's intent in the running game (singleTask). */
    private static void click(ActivityController<MyActivity> game, Notification notification) {
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The content intent must target MyActivity, or the click would not reach the game.
        assertEquals(MyActivity.class.getName(), open.getComponent().getClassName());
        game.newIntent(open).restart().start().resume();
    }
}
