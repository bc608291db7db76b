/*
 * Static helpers for an SDK: hashing, HMAC and AES decryption with hex text conversion, posting
 * pushed notifications directly, scheduling local notifications as alarms that start
 * KGNotificationService, and binding to that service to tell it whether the app is in the
 * foreground. It also reads asset files, opens the app settings screen and queries the display
 * cutout. Several helpers take the current Activity from KGSDK.getInstance().getContext(), so that
 * must be set before they run. Scheduling and clearing alarms share the static REQUEST_CODE
 * counter. The binding helpers share isBindService and mService, which conn's callbacks set once
 * startLocalNotificationService has bound.
 */
package com.lorlabex.sdk.Utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.DisplayCutout;

import com.lorlabex.sdk.KGLogger;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.sdk.Service.KGNotificationService;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Map;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class KGUtils {
    private static final String LOG_TAG = KGUtils.class.getSimpleName();

    /**
     * Action on every service intent built here; clearing alarms depends on it, because
     * PendingIntent matching compares action and component but not extras.
     */
    public static final String LOCAL_NOTIFICATION_ACTION = "com.lorlabex.local.notification.action";
    /**
     * Set on the app's launch intent when a pushed notification is tapped, so the launched
     * activity can tell it apart from a normal start.
     */
    public static final String REMOTE_NOTIFICATION_ACTION = "com.lorlabex.remote.notification.action";

    /**
     * True only between conn's onServiceConnected and an unbind or disconnect; guards every use of
     * mService.
     */
    private static boolean isBindService;
    private static Messenger mService;

    private static final long[] VIBRATE_PATTERN = { 500 };

    private static boolean isEnableVibrate = false;
    /**
     * Request code for the next scheduled alarm, incremented once per displayLocalNotification
     * call; after three alarms it is 3 and codes 0 to 2 are in use.
     */
    private static int REQUEST_CODE = 0;

    /**
     * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
     * charset, or null if hashing fails.
     */
    public static String md5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            return toHex(md.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String createUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Base64-encodes the hex text of the MAC, not the raw MAC: 32 MAC bytes become 64 hex
     * characters, which encode to an 88-character string with no line breaks.
     */
    public static String encryptHmacSha256(String data ,String key) throws NoSuchAlgorithmException, InvalidKeyException{
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        sha256_HMAC.init(new SecretKeySpec(key.getBytes(), "HmacSHA256"));
        byte[] byteArray = sha256_HMAC.doFinal(data.getBytes());
        return Base64.encodeToString(toHex(byteArray).getBytes(), Base64.NO_WRAP);
    }

    /**
     * The AES key is the MD5 digest of the password.
     */
    public static String decryptAES(String data, String password) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // MD5 always yields 16 bytes, so the cipher gets a 128-bit AES key whatever the password's
        // length.
        byte[] keyData = password.getBytes("UTF-8");
        byte[] secretKey = MessageDigest.getInstance("MD5").digest(keyData);
        SecretKeySpec keySpec = new SecretKeySpec(secretKey, "AES");
        // Plain "AES" leaves mode and padding to the provider's defaults, so the data must have
        // been encrypted with the same defaults.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        // The ciphertext arrives as hex text and is turned into bytes by toByte before decryption.
        return new String(cipher.doFinal(toByte(data)));
    }

    /**
     * Reads the bytes as one positive number and zero-pads to two digits per byte, so leading zero
     * bytes stay: {0x0A, 0xFF} is 2815, formatted with "%04x" as "0aff".
     */
    private static String toHex(byte[] bytes) {
        BigInteger bi = new BigInteger(1, bytes);
        return String.format("%0" + (bytes.length << 1) + "x", bi);
    }

    /**
     * Inverse of toHex: each pair of hex digits becomes one byte, so "0aff" gives {0x0A, -1}; with
     * an odd length the last digit is dropped because len rounds down.
     */
    private static byte[] toByte(String hexString) {
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        return result;
    }

    /**
     * Posts a notification for a pushed message, but only when the message is non-empty and the
     * app is in the background; any exception while building or posting is logged, not thrown.
     */
    public static void displayRemoteNotification(String message, String soundName, @NonNull Map<String, String> data, Context context) {

        if (TextUtils.isEmpty(message)) {
            Log.w(LOG_TAG, "[displayRemoteNotification]==> message is empty");
            return;
        } else if (KGSDK.getInstance().isAppInForeground()) {
            Log.d(LOG_TAG, "isAppInForeground: true, don't show notification");
            return;
        }

        KGLog.i(LOG_TAG, "[displayRemoteNotification]==> msg->" + message + " & audio->" + soundName + " & data->" + data);

        PackageManager packageManager = context.getPackageManager();

        try {

            // Tapping opens the app's own launch activity; the extras and action are attached only
            // when the package has a launch intent.
            Intent notificationIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());

            if (null != notificationIntent) {
                JSONObject jsonObject = new JSONObject();
                // Every entry of the payload is copied into one JSON object and passed as the
                // "gcm_message" extra, so the activity gets it as a single string.
                for (String key: data.keySet()) {
                    try {
                        jsonObject.put(key, data.get(key));
                    } catch (JSONException e) {}
                }
                notificationIntent.putExtra("gcm_message", jsonObject.toString());
                notificationIntent.setAction(REMOTE_NOTIFICATION_ACTION);
            }

            // getIdentifier returns 0 when the app ships no drawable of that name, and the app
            // icon is used then.
            int icon = context.getResources().getIdentifier("kg_gcm_icon", "drawable", context.getPackageName());
            if (icon == 0) {
                icon = context.getApplicationInfo().icon;
            }
            // The title falls back in order: the payload's "title", the application label, the
            // string behind labelRes, then a fixed literal.
            String title = data.get("title");
            if (TextUtils.isEmpty(title)) {
                title = packageManager.getApplicationLabel(context.getApplicationInfo()).toString();
            }
            if (TextUtils.isEmpty(title)) {
                int labelRes = context.getApplicationInfo().labelRes;
                title = context.getString(labelRes);
            }
            if (TextUtils.isEmpty(title)) {
                title = "GCM Message";
            }

            // A custom sound is a raw resource named without its extension; an empty name selects
            // the system's default notification sound.
            Uri soundUri;
            if (TextUtils.isEmpty(soundName)) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            } else {
                soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundName);
            }

            // A random request code gives each notification its own PendingIntent, so
            // FLAG_ONE_SHOT on one does not cancel or reuse another's extras.
            PendingIntent contentIntent = PendingIntent.getActivity(context, UUID.randomUUID().hashCode(),
                    notificationIntent, PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Builder builder;

            // From API 26 the builder needs a channel id; it uses the package name, the same id
            // createChannelId registers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new NotificationCompat.Builder(context, context.getPackageName())

                    .setSmallIcon(icon)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        context.getApplicationInfo().icon))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setSound(soundUri)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(contentIntent)
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                ;
            }  else {
                builder = new NotificationCompat.Builder(context)

                    .setSmallIcon(icon)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                            context.getApplicationInfo().icon))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setSound(soundUri)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(contentIntent)
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
            }

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The channel is registered before each post; re-registering an existing id keeps its
            // first sound and importance, so a later soundName does not change a channel that
            // already exists.
            if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createChannelId(context, manager, soundUri);
            }

            if (manager != null) {
                // Using the current time as id keeps notifications posted in different
                // milliseconds from replacing one another.
                manager.notify((int) System.currentTimeMillis(), builder.build());
            }
        } catch (Exception e) {
            KGLog.w(LOG_TAG, "[displayRemoteNotification]", e);
        }
    }

    /**
     * Registers the high-importance channel whose id is the package name and whose name is the app
     * label; failures are logged.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createChannelId(Context context, @NonNull NotificationManager manager, Uri soundUri) {

        try {

            String packageName = context.getPackageName();
            // The label comes from the label resource, so an app whose label is not a resource
            // makes getString throw, and that is caught below.
            int labelRes = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.labelRes;
            String channelName = context.getResources().getString(labelRes);

            NotificationChannel channel = new NotificationChannel(packageName, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Sample Studio");
            channel.enableLights(true);
            channel.setLightColor(Color.WHITE);
            channel.setSound(soundUri, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            manager.createNotificationChannel(channel);

        } catch (Exception exception) {
            KGLog.w(LOG_TAG, "[KGUtils|createChannelId]==> create ChannelId failed", exception);
        }
    }

    /**
     * Schedules an alarm that, after the given number of seconds, starts KGNotificationService
     * with the notification's fields as extras and the "flag" extra set to "show"; the service
     * shows it.
     */
    public static void displayLocalNotification(String name, String title, String msg,
                                                String data, String soundName, int seconds) {
        KGLog.i(LOG_TAG, "[displayLocalNotification]==> " + name + " & " + title +
                " & " + msg + " & " + data + " & " + soundName);
        Activity activity = KGSDK.getInstance().getContext();

        Intent notificationIntent = new Intent(activity.getApplicationContext(), KGNotificationService.class);
        notificationIntent.setAction(LOCAL_NOTIFICATION_ACTION);
        notificationIntent.putExtra("flag", "show");
        notificationIntent.putExtra("name", name);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("message", msg);
        notificationIntent.putExtra("data", data);

        // strip the file extension from the sound name
        if (null != soundName && soundName.split("\\.").length == 2) {
            notificationIntent.putExtra("soundName", soundName.split("\\.")[0]);
        } else {
            notificationIntent.putExtra("soundName", soundName);
        }

        // The trigger time is wall-clock now plus seconds, matching RTC_WAKEUP, which also wakes
        // the device when the alarm fires.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, seconds);

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        // From API 19 set() may be deferred and batched, so setExact keeps the requested time
        // there.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    PendingIntent.getService(activity.getApplicationContext(), REQUEST_CODE++, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    PendingIntent.getService(activity.getApplicationContext(), REQUEST_CODE++, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * Stores the service's Messenger once bound and at once sends the current foreground state, so
     * the service knows it without waiting for the next change.
     */
    private static ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            isBindService = true;
            notifyIsAppInForegroundToLocalNotification(KGSDK.getInstance().isAppInForeground());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the binding state after the service's process is lost; the stale Messenger
            // must not be used.
            if (isBindService) {
                mService = null;
                isBindService = false;
            }
        }
    };

    /**
     * Starts the notification service, as a foreground service from API 26, and binds to it only
     * when no binding is active.
     */
    public static void startLocalNotificationService() {
        Activity activity = KGSDK.getInstance().getContext();
        Intent intent = new Intent(activity.getApplicationContext(), KGNotificationService.class);
        intent.setAction(LOCAL_NOTIFICATION_ACTION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(intent);
        } else {
            activity.startService(intent);
        }

        // isBindService turns true only in onServiceConnected, which runs later, so a second call
        // before the connection arrives binds again.
        if (!isBindService) {
            try {
                activity.bindService(intent, conn, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the foreground state to the bound service as arg1, 1 for foreground and 0 for
     * background; does nothing while unbound.
     */
    public static void notifyIsAppInForegroundToLocalNotification(boolean isAppInForeground) {
        if (isBindService) {
            Message message = Message.obtain();
            message.arg1 = isAppInForeground? 1 : 0;

            try {
                mService.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public static void unbindLocalNotification(Activity activity) {
        if (isBindService) {
            try {
                activity.unbindService(conn);
                // The flag is cleared only after unbindService succeeds, so a failed unbind leaves
                // the state unchanged.
                isBindService = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes every notification this app has posted, pushed or local.
     */
    public static void cancelAllNotification(Activity activity) {
        KGLog.i(LOG_TAG, "[cancelAllNotification]");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }

    /**
     * Cancels alarms for every request code from the current counter down to 0 and then resets the
     * counter; with REQUEST_CODE at 3 it cancels codes 3, 2, 1 and 0.
     */
    public static void clearAllNotificationAlarm() {
        KGLogger.i(LOG_TAG, "[clearAllNotificationAlarm]");
        Activity activity = KGSDK.getInstance().getContext();
        Intent notificationIntent = new Intent(activity, KGNotificationService.class);
        notificationIntent.setAction(LOCAL_NOTIFICATION_ACTION);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Each PendingIntent is rebuilt with the same component, action and request code, which is
        // enough for cancel to match, whatever extras the scheduled one carried.
        for (int i = REQUEST_CODE; i >= 0; i--) {
            alarmManager.cancel(PendingIntent.getService(activity.getApplicationContext(), i, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        REQUEST_CODE = 0;
    }

    /**
     * Same cancellation up to a caller-given request code, leaving REQUEST_CODE unchanged; this
     * reaches codes above the in-memory counter, which starts at 0 in each new process.
     */
    public static void clearAllNotificationAlarm(int maxNotificationId) {
        Activity activity = KGSDK.getInstance().getContext();
        Intent notificationIntent = new Intent(activity, KGNotificationService.class);
        notificationIntent.setAction(LOCAL_NOTIFICATION_ACTION);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        for (int i = maxNotificationId; i >= 0; i--) {
            alarmManager.cancel(PendingIntent.getService(activity.getApplicationContext(), i, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * Reads an asset file into one string with line breaks removed and surrounding whitespace
     * trimmed; a missing or unreadable file yields an empty string.
     */
    public static String getAssetsJsonConfig(String assetsName) {
        AssetManager assetManager = KGSDK.getInstance().getContext().getAssets();
        BufferedReader bf = null;
        StringBuilder json = new StringBuilder();
        try {
            bf = new BufferedReader(new InputStreamReader(assetManager.open(assetsName)));
            String s;
            while ((s = bf.readLine()) != null) {
                json.append(s);
            }
        } catch (IOException e) {
            KGLog.w(LOG_TAG, "[KGUtils|getAssetsJsonConfig]==> read config failed", e);
            // Drops any partly read text, so a failure never returns a truncated file.
            json.setLength(0);
        } finally {
            KGTools.closeIO(bf);
        }
        return json.toString().trim();
    }

    /**
     * Determine whether the user has enabled notifications
     */
    public static boolean isNotificationEnable(Context ctx) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(ctx);
        return manager.areNotificationsEnabled();
    }

    /**
     * enter system setting
     */
    public static void goToSetting(Context ctx) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From API 9 this opens the app's details screen; older versions address the settings
        // app's details activity by class name and pass the package as an extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setData(Uri.fromParts("package", ctx.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            localIntent.setAction(Intent.ACTION_VIEW);
            localIntent.setClassName("com.android.settings", "com.android.setting.InstalledAppDetails");
            localIntent.putExtra("com.android.settings.ApplicationPkgName", ctx.getPackageName());
        }
        ctx.startActivity(localIntent);
    }

    /**
     * True only on API 28 or later when the window reports a cutout; call it after the window is
     * attached, since the root insets come from the decor view.
     */
    public static boolean isNotchScreen(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            && activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout() != null;
    }

    /**
     * Returns the wider of the left and right safe insets, or 0 before API 28 or with no cutout;
     * left 0 and right 80 give 80, and a top cutout is not counted.
     */
    public static int getNotchWidth(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout displayCutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (displayCutout == null) {
                return 0;
            } else {
                return Math.max(displayCutout.getSafeInsetLeft(), displayCutout.getSafeInsetRight());
            }
        } else {
            return 0;
        }
    }

    /**
     * Asks, by reflection, a platform class that some system builds provide whether the package
     * was preinstalled.
     */
    public static boolean isMiuiPreinstallApp(String pkg) {
        try {
            Class<?> clazz = Class.forName("miui.os.MiuiInit");
            Method method = clazz.getMethod("isPreinstalledPAIPackage", String.class);
            return (boolean) method.invoke(null, pkg);

        } catch (Exception exception) {
            KGLog.w(LOG_TAG, "[KGUtils|isMiuiPreinstallApp]==> isPreinstalledPAIPackage failed", exception);
        }
        // Also reached when the class or method is missing or the call throws, so such devices
        // always report false.
        return false;
    }
}
