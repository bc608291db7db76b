/*
 * Runs a foreground service that posts local notifications from intents while the app is in the
 * background. A bound client reports foreground state through the Messenger. Each start either
 * stops the service when the installed version differs from the one read at creation, builds a
 * notification from a "show" intent, or re-enters the foreground. Posted notifications use the
 * package-name channel with a chosen sound; the service's own notice uses a separate silent
 * channel.
 */
package com.lorlabex.sdk.Service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.lorlabex.sdk.Utils.KGUtils;
import com.lorlabex.tools.KGLog;

public class KGNotificationService extends Service {

    private static final String LOG_TAG = KGNotificationService.class.getSimpleName();
    //当前进程id
    private final int PID = android.os.Process.myPid();

    /**
     * 判断app是否在前台
     */
    private boolean isAppInForeground;
    /**
     * Read once in onCreate; onStartCommand compares it with a fresh read to detect an app update
     * while this instance kept running.
     */
    private String mAppVersionName;

    /**
     * Bound clients send the foreground flag in arg1: 1 means foreground, any other value means
     * background. Binding is the only way this flag changes.
     */
    @SuppressLint("HandlerLeak")
    private Messenger mMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            isAppInForeground = msg.arg1 == 1;
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground();
        mAppVersionName = getVersionName();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG, "[onDestroy]");
    }


    private String getVersionName() {
        // Falls back to "0.0.0" if the package lookup fails, so the comparison in onStartCommand
        // still has a string to compare.
        String versionName = "0.0.0";
        try {
            versionName = this.getApplication().getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            KGLog.w(LOG_TAG, "[getVersionName]==> get version name failed", e);
        }
        return versionName;
    }

    private void startForeground() {

        //兼容8.0以上版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A silent channel of its own: the package name's channel, with sound, is the one
            // that createNotification and push notifications post on.
            String NOTIFICATION_CHANNEL_ID = getPackageName() + ".service";
            String channelName;
            // labelRes is 0 when the manifest label is a plain string, and getString(0) throws, so
            // the catch falls back to the package name as channel name.
            try {
                PackageManager packageManager = getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                int labelRes = packageInfo.applicationInfo.labelRes;
                channelName = getResources().getString(labelRes);
            } catch (Exception e) {
                channelName = getPackageName();
                Log.w(LOG_TAG, "[startForeground]==> channelName: " + channelName, e);
            }
            // 兼容id获取不到
            int icoId = getResources().getIdentifier("kg_gcm_icon", "drawable", getPackageName());
            // getIdentifier returns 0 when the app has no kg_gcm_icon drawable, so the application
            // icon is used instead.
            if (icoId == 0) {
                icoId = this.getApplication().getApplicationInfo().icon;
            }
            try {
                // Only 8.1 and later build a channel and notification here; on 8.0 itself an empty
                // Notification is passed to startForeground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.setDescription(NOTIFICATION_CHANNEL_ID);
                    // Sound is cleared so the persistent service notice never plays a tone.
                    notificationChannel.setSound(null, null);
                    notificationChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(notificationChannel);
                    Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID).setSmallIcon(icoId).setPriority(Notification.PRIORITY_DEFAULT).build();
                    startForeground(PID, notification);
                } else {
                    startForeground(PID, new Notification());
                }
            } catch (Exception e) {
                // A failure to enter the foreground is only logged; the service keeps running.
                Log.e(LOG_TAG, "[startForeground]==> startForeground failed", e);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // version change, the service needs to stop itself
        String currentAppVersion = this.getVersionName();
        Log.i(LOG_TAG, "[onStartCommand]==> app version: " + mAppVersionName + " & current version: " + currentAppVersion);
        // Example: the service was created while 1.2.0 was installed and the app is now 1.3.0, so
        // this instance stops itself instead of handling the intent.
        if (!currentAppVersion.equals(mAppVersionName)) {
            // version mismatch, the running service is the old version one, stop self
            this.stopSelf();
        } else if (intent != null && "show".equals(intent.getStringExtra("flag"))) {
            // Only intents whose "flag" extra is "show" post a notification. Any other start,
            // including a null intent after a sticky restart, just refreshes the foreground
            // notice.
            parseIntent(intent);
        } else {
            this.startForeground();
        }
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent.
        return START_STICKY;
    }

    private void parseIntent(Intent intent) {
        // While a bound client reports foreground, nothing is posted.
        if (this.isAppInForeground) {
            Log.d(LOG_TAG, "[parseIntent]==> isAppInForeground: true, don't show notification");
            return;
        }
        Log.i(LOG_TAG, "start parse intent");
        PackageManager manager = this.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = manager.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            KGLog.w(LOG_TAG, "[parseIntent]==> get applicationInfo failed", e);
            return;
        }
        // Null when the app has no launcher activity; the steps below then skip setting the action
        // and extras.
        Intent appIntent = manager.getLaunchIntentForPackage(applicationInfo.packageName);
        Bundle bundle = intent.getExtras();
        if (appIntent != null) {
            appIntent.setAction(intent.getAction());
        }
        String title, msg, sound;
        // All extras are copied onto the launch intent so the opened activity receives the push
        // data. Title, message and sound come from the "title", "message" and "soundName" keys.
        if (bundle != null) {
            if (appIntent != null) {
                appIntent.putExtras(bundle);
            }
            title = bundle.getString("title");
            msg = bundle.getString("message");
            sound = bundle.getString("soundName");
        } else {
            //兼容 msginfo 为空的时候
            title = manager.getApplicationLabel(this.getApplicationInfo()).toString();
            msg = "";
            sound = "";

        }
        // An empty title falls back first to the application label, then to the string behind
        // labelRes.
        if (TextUtils.isEmpty(title)) {

            title = manager.getApplicationLabel(this.getApplicationInfo()).toString();
        }

        //兼容 title 为空的时候
        if (TextUtils.isEmpty(title)) {
            title = this.getString(this.getApplicationInfo().labelRes);
        }
        // A millisecond-based id gives each notification its own slot and its own content intent.
        // Two posted in the same millisecond replace each other.
        int id = (int) System.currentTimeMillis();
        // FLAG_ONE_SHOT lets the pending intent fire once, and the id used as request code keeps
        // each notification's intent distinct.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, appIntent, PendingIntent.FLAG_ONE_SHOT);
        Notification notification = createNotification(this, pendingIntent, title, msg, sound);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(id, notification);
        }
    }

    /**
     * 创建一个notification
     */
    @SuppressWarnings("all")
    private Notification createNotification(Context context, PendingIntent pendingIntent, String title, String message, String soundName) {
        KGLog.i(LOG_TAG, "[createNotification]==> title->" + title + " & msg->" + message + " & sound->" + soundName);
        Uri soundUri;
        if (TextUtils.isEmpty(soundName)) {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundName);
        }
        NotificationCompat.Builder builder;
        int icoId = context.getResources().getIdentifier("kg_gcm_icon", "drawable", context.getPackageName());
        if (icoId == 0) {
            icoId = this.getApplicationInfo().icon;
        }
        // On 8.0 and later the builder targets the channel whose id is the package name; the older
        // branch builds the same notification without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, getPackageName())
                    .setSmallIcon(icoId)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getApplicationInfo().icon))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setSound(soundUri)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntent)
                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        } else {
            builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(icoId)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getApplicationInfo().icon))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setSound(soundUri)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntent)
                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        }

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            // The channel is created with the chosen sound before the notification is returned and
            // posted, because on 8.0 and later a notification needs an existing channel to appear.
            KGUtils.createChannelId(this, manager, soundUri);
        }
        return builder.build();
    }
}
