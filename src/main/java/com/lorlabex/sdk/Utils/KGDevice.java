/*
 * Collects device and app facts as strings: build fields, locale parts, the Android id, phone and
 * Wi-Fi identifiers, the time zone, the signing-certificate MD5 and a rough performance level.
 * Most getters read the platform directly, and the ones wrapped in try blocks fall back to
 * "unknown" when a call throws or returns empty. The advertising id is the one piece of shared
 * state. initializeGooglePlayAdId fetches it on a worker thread into a static field, and
 * getGooglePlayAdId returns whatever is there, which stays empty until that fetch has finished.
 * getAndroidKeyStoreMD5 and judgeDeviceLevel need KGSDK's activity to be set.
 */
package com.lorlabex.sdk.Utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lorlabex.sdk.KGLogger;
import com.lorlabex.sdk.KGSDK;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Device facts for the game. A value that cannot be read is "unknown" (the advertising id stays
 * empty until Google Play services has given it).
 */
public class KGDevice {
    private static final String LOG_TAG = KGDevice.class.getSimpleName();

    /**
     * Written by the worker thread in initializeGooglePlayAdId and read from any thread. volatile
     * makes the write visible to readers without locking. Empty means no id has been fetched yet.
     */
    private static volatile String googlePlayAdId = "";

    public static String getDeviceUUID(Context context) {
        return DeviceIdCreator.create(context);
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getAndroidDevice() {
        return Build.DEVICE;
    }

    public static String getOsName() {
        return "Android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getLanguage(Locale locale) {
        return locale.getLanguage();
    }

    public static String getCountryCode(Locale locale) {
        return locale.getCountry();
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Needs READ_PHONE_STATE, and from Android 10 a privileged app.
     */
    @SuppressWarnings("deprecation")
    public static String getAndroidIMEI(Context context) {
        try {
            String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            // getDeviceId throws SecurityException without the permission and can return null or
            // empty on a device with no phone. Each of these ends as "unknown".
            return TextUtils.isEmpty(imei) ? "unknown" : imei;
        } catch (Exception e) {
            return "unknown";
        }
    }

    @SuppressWarnings("deprecation")
    public static String getMacAddress(Context context) {
        try {
            // Any failure, such as a missing Wi-Fi service or a null connection info, is caught
            // below and gives "unknown".
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            return TextUtils.isEmpty(mac) ? "unknown" : mac;
        } catch (Exception e) {
            return "unknown";
        }
    }

    public static String getGooglePlayAdId(Context context) {
        // The context is not read. The value is "" until the thread started by
        // initializeGooglePlayAdId has stored an id.
        return googlePlayAdId;
    }

    /**
     * Asks Google Play services' advertising id service for the id, off the main thread; nothing
     * happens where Play services is not installed.
     */
    public static void initializeGooglePlayAdId(Context context) {
        // Nothing to do without a context or once an id is already held.
        if (context == null || !TextUtils.isEmpty(googlePlayAdId)) {
            return;
        }
        // Binding through the application context keeps the connection apart from the caller's
        // activity. The same context unbinds it in the worker's finally block.
        final Context appContext = context.getApplicationContext();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        // When no service in that package answers the action, binding could not succeed, so the
        // method stops here.
        if (appContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
            return;
        }
        appContext.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, final IBinder service) {
                final ServiceConnection connection = this;
                // ServiceConnection callbacks arrive on the main thread, and transact below blocks
                // on a cross-process call, so the read runs on its own thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Parcel data = Parcel.obtain();
                        Parcel reply = Parcel.obtain();
                        try {
                            // The remote side checks this interface token before answering. The
                            // first call transaction is sent, and the reply is read as the id
                            // string.
                            data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                            service.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                            // Throws if the service reported an exception, so a failed call lands
                            // in the catch and leaves the id empty.
                            reply.readException();
                            googlePlayAdId = reply.readString();
                        } catch (Exception e) {
                            KGLogger.e(LOG_TAG, "read advertising id failed: " + e);
                        } finally {
                            data.recycle();
                            reply.recycle();
                            // The parcels are returned to their pool and the service is unbound
                            // whether or not the read worked, so each bind that connected is
                            // released once.
                            appContext.unbindService(connection);
                        }
                    }
                }).start();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    public static String getCurrentTimeZone() {
        // The default zone's id, for example "UTC".
        return TimeZone.getDefault().getID();
    }

    /**
     * MD5 of the app's signing certificate, upper-case hex.
     */
    @SuppressWarnings("deprecation")
    public static String getAndroidKeyStoreMD5() {
        try {
            // Needs KGSDK's activity. A null activity, or a package with no signatures, throws
            // here and gives "unknown".
            Activity activity = KGSDK.getInstance().getContext();
            Signature[] signatures = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            StringBuilder hex = new StringBuilder();
            // Only the first signature is hashed. %02X pads each byte to two upper-case digits and
            // takes negative bytes as unsigned, so 0x0F gives "0F" and -1 gives "FF". The 16-byte
            // digest becomes 32 characters.
            for (byte b : MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray())) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * 2 high (6 GB memory and 8 cores or more), 1 middle (3 GB and 4 cores or more), 0 low.
     */
    public static int judgeDeviceLevel() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) KGSDK.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        // 1024L keeps the products below in long arithmetic: 6 * 2^30 is 6442450944, past int's
        // range.
        long gb = 1024L * 1024 * 1024;
        int cores = Runtime.getRuntime().availableProcessors();
        // Example: 8 GB with 8 cores gives 2; 8 GB with 6 cores falls through to 1; 2 GB with 8
        // cores gives 0.
        if (memoryInfo.totalMem >= 6 * gb && cores >= 8) {
            return 2;
        }
        return memoryInfo.totalMem >= 3 * gb && cores >= 4 ? 1 : 0;
    }
}
