package com.lorlabex.wod;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lorlabex.sdk.Service.KGNotificationService;
import com.lorlabex.sdk.Utils.KGUtils;
import com.lorlabex.stubserver.GameServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * Plays Unity's part: starts the stand-in game server and the game's activity, then runs the
 * script named by -Dscript. Each line is "CLASS METHOD [json args]" (a bridge's static method;
 * CLASS may leave out "com.lorlabex.") or "activity METHOD [json args]" (a method of the running
 * activity; a Context parameter gets the activity), called on the main thread with each return
 * value printed; "wait N" lets N ms of background work, delayed posts and due alarms run (the
 * notification service, which Robolectric does not run, is played here); "#" starts a
 * comment. "${server}" in a line becomes the game server's base URL. Activities the game starts
 * and toasts are printed too, and the log with -Dlogcat. Not part of the test run:
 * mvn -B -q test -Dtest=ExampleRunner -Dscript=examples/sdk.txt
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        if (script == null) {
            throw new IllegalArgumentException("name the script: -Dscript=examples/sdk.txt");
        }
        List<String> lines = Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8);
        if (System.getProperty("logcat") != null) {
            ShadowLog.stream = System.out;
        }
        GameServer server = new GameServer(new File("stubs/gameserver"));
        String base = server.start();
        System.out.println("game server at " + base);
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, KGNotificationService.class).setAction(KGUtils.LOCAL_NOTIFICATION_ACTION);
        notificationService = Robolectric.buildService(KGNotificationService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, KGNotificationService.class), notificationService.onBind(bind));
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        int toasts = 0;
        try {
            for (String line : lines) {
                line = line.trim().replace("${server}", base);
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                String[] parts = line.split("\\s+", 3);
                if (parts[0].equals("wait")) {
                    waitFor(Long.parseLong(parts[1]));
                    continue;
                }
                try {
                    Object result = call(activity, parts[0], parts[1], new JSONArray(parts.length > 2 ? parts[2] : "[]"));
                    if (result != null) {
                        System.out.println("  = " + result);
                    }
                } catch (Exception e) {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    System.out.println("  ! " + cause);
                }
                shadowOf(Looper.getMainLooper()).idle();
                for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                    System.out.println("  started " + started);
                }
                if (ShadowToast.shownToastCount() > toasts) {
                    toasts = ShadowToast.shownToastCount();
                    // a toast with its own view (IToast) has its text in that view
                    View view = ShadowToast.getLatestToast().getView();
                    System.out.println("  toast \"" + (view instanceof TextView ? ((TextView) view).getText()
                            : ShadowToast.getTextOfLatestToast()) + "\"");
                }
            }
        } finally {
            server.stop();
        }
    }

    private static KGNotificationService notificationService;

    private static Object call(MyActivity activity, String target, String name, JSONArray args) throws Exception {
        Object receiver = null;
        Class<?> type;
        if (target.equals("activity")) {
            receiver = activity;
            type = activity.getClass();
        } else {
            type = Class.forName(target.startsWith("com.") ? target : "com.lorlabex." + target);
        }
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length()) {
                    method.setAccessible(true);
                    return method.invoke(receiver, convert(activity, method.getParameterTypes(), args));
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name + " with " + args.length() + " arguments");
    }

    private static Object[] convert(MyActivity activity, Class<?>[] types, JSONArray args) throws Exception {
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object arg = args.isNull(i) ? null : args.get(i);
            Class<?> t = types[i];
            if (Context.class.isAssignableFrom(t)) {
                values[i] = activity;
            } else if (t == int.class || t == Integer.class) {
                values[i] = args.getInt(i);
            } else if (t == long.class || t == Long.class) {
                values[i] = args.getLong(i);
            } else if (t == boolean.class || t == Boolean.class) {
                values[i] = args.getBoolean(i);
            } else if (t == double.class || t == Double.class) {
                values[i] = args.getDouble(i);
            } else if (t == float.class || t == Float.class) {
                values[i] = (float) args.getDouble(i);
            } else {
                values[i] = arg == null ? null : arg.toString();
            }
        }
        return values;
    }

    /** Lets background threads work and the main looper's posts, delayed ones included, run. */
    private static void waitFor(long millis) throws Exception {
        for (long waited = 0; waited < millis; waited += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Application app = RuntimeEnvironment.getApplication();
            AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
                if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                    alarmManager.cancel(alarm.operation);
                    alarm.operation.send();
                }
            }
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (new ComponentName(app, KGNotificationService.class).equals(started.getComponent())) {
                    notificationService.onStartCommand(started, 0, 1);
                }
            }
        }
    }
}
