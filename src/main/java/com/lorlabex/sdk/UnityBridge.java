/*
 * Static entry points for Unity into the Android side of the SDK: device queries go to KGDevice,
 * utility calls to KGUtils, and setup calls to the KGSDK singleton, whose Activity is the context
 * for most calls. Results that arrive later (deep links, push, SDK logs, social login, purchases,
 * keyboard height) go back through UnityPlayer.UnitySendMessage to the object named by
 * setGameObjectName, so that name should be set before any handler is registered. Keyboard height
 * can also be polled: getKeyBoardHeight starts a retrying measurement and returns a positive value
 * once, then resets so the next call measures again.
 */
package com.lorlabex.sdk;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.lorlabex.sdk.Payment.KGGooglePlayIAP;
import com.lorlabex.sdk.Social.KGGooglePlusHelper;
import com.lorlabex.sdk.Social.KGVKHelper;
import com.lorlabex.sdk.Social.KGWechatHelper;
import com.lorlabex.sdk.Utils.KGDevice;
import com.lorlabex.sdk.Utils.KGUtils;
import com.lorlabex.tools.KeyBoardListener;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

import me.drakeet.materialdialog.MaterialDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 *     KGSDK Android Bridge For Unity User
 * </p>
 */
public class UnityBridge {
    private final static String LOG_TAG = UnityBridge.class.getSimpleName();

    /**
     * Target of every UnitySendMessage in this class. Callbacks read it when they fire, not when
     * they are registered, so setting a new name also redirects handlers already installed.
     */
    private static String gameObject;

    public static void setGameObjectName(String objectName) {
        gameObject = objectName;
    }

    public static String getDeviceId() {
        return KGDevice.getDeviceUUID(KGSDK.getInstance().getContext());
    }

    public static String getDeviceName() {
        return KGDevice.getDeviceName();
    }

    public static String getAndroidDevice() {
        return KGDevice.getAndroidDevice();
    }

    public static String getOsName() {
        return KGDevice.getOsName();
    }

    public static String getOsVersion() {
        return KGDevice.getOsVersion();
    }

    public static String getDeviceLanguage() {
        // The default locale is read on each call, so a locale change made while the app runs
        // shows up on the next call.
        return KGDevice.getLanguage(Locale.getDefault());
    }

    public static String getCountryCode() {
        return KGDevice.getCountryCode(Locale.getDefault());
    }

    public static String getAndroidId() {
        return KGDevice.getAndroidId(KGSDK.getInstance().getContext());
    }

    public static String getAndroidIMEI() {
        return KGDevice.getAndroidIMEI(KGSDK.getInstance().getContext());
    }

    public static String getMacAddress() {
        return KGDevice.getMacAddress(KGSDK.getInstance().getContext());
    }

    public static String getAndroidGAID() {
        return KGDevice.getGooglePlayAdId(KGSDK.getInstance().getContext());
    }

    public static String getCurrentTimeZone() {
        return KGDevice.getCurrentTimeZone();
    }

    public static String getAndroidKeyStoreMD5() {
        return KGDevice.getAndroidKeyStoreMD5();
    }

    public static int judgeDeviceLevel() {
        return KGDevice.judgeDeviceLevel();
    }

    /**
     * The OK listener reads this field at click time, so it dismisses whichever dialog was created
     * most recently.
     */
    private static MaterialDialog materialDialog;
    public static void showMessageBox(final String title, final String message, final String okButtonTitle, final String cancelButtonTitle) {
        final Activity activity = KGSDK.getInstance().getContext();
        // Views must be created on the UI thread, so the dialog is built and shown inside
        // runOnUiThread. This method returns before the dialog appears.
        KGSDK.getInstance().getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                materialDialog = new MaterialDialog(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(okButtonTitle, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                materialDialog.dismiss();
                            }
                        });
                materialDialog.show();
            }
        });
    }

    public static boolean isNotificationEnable() {
        return KGUtils.isNotificationEnable(KGSDK.getInstance().getContext());
    }

    public static void openNotificationSetting() {
        KGUtils.goToSetting(KGSDK.getInstance().getContext());
    }

    public static String getAssetsJsonConfig(String assetName) {
        // A null name returns null to the caller at once and is never passed on to KGUtils.
        if (assetName != null) {
            return KGUtils.getAssetsJsonConfig(assetName);
        }
        return null;
    }

    public static boolean isMiuiPreinstallApp() {
        return KGUtils.isMiuiPreinstallApp(KGSDK.getInstance().getContext().getPackageName());
    }

    public static void initNativeSDK(String config) {
        KGSDK.getInstance().initWithConfig(config);
    }

    public static void setLogEnable(boolean open) {
        KGSDK.getInstance().setLogEnable(open);
    }

    public static void setDeepLinkHandler() {
        KGLogger.i(LOG_TAG, "setDeepLinkHandler");

        // Each deep link string is forwarded unchanged to the Unity method receiveDeepLinkMessage
        // on the current gameObject.
        KGSDK.getInstance().setDeepLinkHandler(new KGSDK.DeepLinkHandler() {
            @Override
            public void receiveDeepLinkMessage(String deepLinkMessage) {
                KGLogger.i(LOG_TAG, "receiveDeepLinkMessage deepLinkMessage = " + deepLinkMessage);
                UnityPlayer.UnitySendMessage(gameObject, "receiveDeepLinkMessage", deepLinkMessage);
            }
        });
    }

    public static void setPushNotificationHandler() {
        KGLogger.i(LOG_TAG, "setPushNotificationHandler");
        // Message text and device token reach Unity under two different method names, so the C#
        // side needs a receiver for each.
        KGSDK.getInstance().setPushNotificationHandler(new KGSDK.PushNotificationHandler() {
            @Override
            public void receivePushNotificationMessage(String pushMessage) {
                KGLogger.i(LOG_TAG, "receivePushNotificationMessage pushMessage = " + pushMessage);
                UnityPlayer.UnitySendMessage(gameObject, "receivePushNotificationMessage", pushMessage);
            }

            @Override
            public void receivePushDeviceToken(String deviceToken) {
                KGLogger.i(LOG_TAG, "receivePushDeviceToken deviceToken = " + deviceToken);
                UnityPlayer.UnitySendMessage(gameObject, "receivePushDeviceToken", deviceToken);
            }
        });
    }

    public static void setKGSDKLogHandler() {
        KGLogger.i(LOG_TAG, "setKGSDKLogHandler");
        // Native SDK log lines are echoed to the local log and also sent to Unity as
        // nativeSDKLogCallback.
        KGSDK.getInstance().setKGSDKLogHandler(new KGSDK.KGSDKLogHandler() {
            @Override
            public void sdkLogCallback(String sdkLogMessage) {
                KGLogger.i(LOG_TAG, "sdkLogCallback sdkLogMessage = " + sdkLogMessage);
                UnityPlayer.UnitySendMessage(gameObject, "nativeSDKLogCallback", sdkLogMessage);
            }
        });
    }

    public static void displayLocalNotification(String name, String title, String message, String data, String soundName, int seconds) {
        KGLogger.i(LOG_TAG, "displayLocalNotification");
        KGUtils.displayLocalNotification(name, title, message, data, soundName, seconds);
    }

    public static void socialAuth(String socialType) {
        KGLogger.i(LOG_TAG, "socialAuth");

        // One handler serves all three providers, so Unity gets socialAuthCallback with the
        // provider's result string whichever login ran.
        KGSDK.SocialAuthHandler socialAuthHandler = new KGSDK.SocialAuthHandler() {
            @Override
            public void socialAuthFinish(String authResult) {
                UnityPlayer.UnitySendMessage(gameObject, "socialAuthCallback", authResult);
            }
        };

        // The match is exact and case-sensitive. A null, empty or unknown type such as "Google"
        // starts no login, and Unity gets no callback.
        if (socialType != null && !socialType.isEmpty()) {
            switch (socialType) {
                case "google":
                    KGGooglePlusHelper.getInstance().googleLogin(socialAuthHandler);
                    break;
                case "vk":
                    KGVKHelper.getInstance().vkLogin(socialAuthHandler);
                    break;
                case "wechat":
                    KGWechatHelper.getInstance().wechatLogin(socialAuthHandler);
                    break;
            }
        }
    }

    public static void paymentInit(String paymentConfig) {
        KGLogger.i(LOG_TAG, "paymentInit");
        // A null or empty config skips setup entirely, so paymentInitFinishCallback is never sent.
        if (paymentConfig != null && !paymentConfig.isEmpty()) {
            // The three callbacks map to paymentInitFinishCallback, payFinishCallback and
            // consumePuchaseFinishCallback. Those Unity method names keep the same spelling as the
            // handler method.
            KGSDK.PaymentHandler paymentHandler = new KGSDK.PaymentHandler() {
                @Override
                public void initFinish(String resultJsonString) {
                    KGLogger.i(LOG_TAG, "payment initFinish resultJsonString = " + resultJsonString);
                    UnityPlayer.UnitySendMessage(gameObject, "paymentInitFinishCallback", resultJsonString);
                }

                @Override
                public void payFinish(String resultJsonString) {
                    KGLogger.i(LOG_TAG, "payment payFinish resultJsonString = " + resultJsonString);
                    UnityPlayer.UnitySendMessage(gameObject, "payFinishCallback", resultJsonString);
                }

                @Override
                public void consumePuchaseFinish(String resultJsonString) {
                    KGLogger.i(LOG_TAG, "payment consumePuchaseFinish resultJsonString = " + resultJsonString);
                    UnityPlayer.UnitySendMessage(gameObject, "consumePuchaseFinishCallback", resultJsonString);
                }
            };

            // The config must parse as a JSON array of products. If parsing or init throws, the
            // stack trace is printed and Unity hears nothing back.
            try {
                JSONArray productJsons = new JSONArray(paymentConfig);
                KGGooglePlayIAP.getInstance().googlePlayIAPInit(productJsons, paymentHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void pay(String productId, String extInfo) {
        KGLogger.i(LOG_TAG, "pay");
        KGGooglePlayIAP.getInstance().pay(productId, extInfo);
    }

    /**
     * The purchase must be a JSON object string. A parse failure, including null input, is caught
     * and printed, and no consume callback reaches Unity.
     */
    public static void consumePurchase(String purchase) {
        KGLogger.i(LOG_TAG, "consumePurchase");
        try {
            JSONObject purchaseJson = new JSONObject(purchase);
            KGGooglePlayIAP.getInstance().consumePurchase(purchaseJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isNotchScreen() {
        KGLogger.i(LOG_TAG, "isNotchScreen");
        return KGUtils.isNotchScreen(KGSDK.getInstance().getContext());
    }

    public static int getNotchWidth() {
        KGLogger.i(LOG_TAG, "getNotchWidth");
        return KGUtils.getNotchWidth(KGSDK.getInstance().getContext());
    }

    /**
     * Returns the platform API level as an integer, for example 29 on Android 10.
     */
    public static int getAndroidVersion() {
        KGLogger.i(LOG_TAG, "getAndroidVersion = " + android.os.Build.VERSION.SDK_INT);
        return android.os.Build.VERSION.SDK_INT;
    }

    public static void cleanAllNotification() {
        KGLogger.i(LOG_TAG, "cleanAllNotification");
        // Shown notifications are cancelled first, then the scheduled notification alarms are
        // cleared.
        KGUtils.cancelAllNotification(KGSDK.getInstance().getContext());
        KGUtils.clearAllNotificationAlarm();
    }

    public static void setKeyBoardHeightHandler() {
        // Only show events are forwarded; the height goes to Unity as a decimal string, for
        // example 840 becomes "840". Hide events are ignored.
        new KeyBoardListener(KGSDK.getInstance().getContext()).registerKeyBoardChangeListener(new KeyBoardListener.OnKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                KGLogger.i(LOG_TAG, "keyboard show: height = " + height);
                UnityPlayer.UnitySendMessage(gameObject, "keyBoardHeightCallback", Integer.toString(height));
            }

            @Override
            public void keyBoardHide(int height) {
            }
        });
    }

    /**
     * Last measured height. It stays 0 until a measurement is positive and is reset to 0 once
     * getKeyBoardHeight hands it out. These fields are volatile so that writes from the posted
     * runnable are seen by the thread that calls getKeyBoardHeight.
     */
    private static volatile int KEYBOARD_HEIGHT = 0;
    /**
     * Attempts made in the current measurement run.
     */
    private static volatile int KEYBOARD_HEIGHT_CALCULATE_COUNT = 0;
    /**
     * True while a run is active. It stops getKeyBoardHeight from starting a second chain of
     * retries.
     */
    private static volatile boolean START_CALCULATE_KEYBOARD_HEIGHT = false;
    // Measures the keyboard height; retries every 100 ms up to 10 times while it is still 0
    private static Runnable CALCULATE_KEYBOARD_HEIGHT = new Runnable() {
        @Override
        public void run() {
            // The count goes up before measuring, so the first attempt counts as 1. Attempts 1 to
            // 9 that read 0 repost and attempt 10 stops, so there are at most ten measurements
            // about 900 ms apart in total.
            KEYBOARD_HEIGHT_CALCULATE_COUNT++;
            Activity activity = KGSDK.getInstance().getContext();
            ViewGroup rootView = activity.findViewById(android.R.id.content);
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            // Screen height minus the visible window frame. For example, heightPixels 2340 with a
            // visible frame 1500 high gives 840.
            int heightDiff = displayMetrics.heightPixels - r.height();

            KEYBOARD_HEIGHT = heightDiff;
            KGLogger.i(LOG_TAG, "calculate keyboard height = " + KEYBOARD_HEIGHT);
            // A positive result ends the chain but leaves the start flag set. getKeyBoardHeight
            // clears the flag when it takes the value.
            if (heightDiff <= 0) {
                if (KEYBOARD_HEIGHT_CALCULATE_COUNT < 10) {
                    KGLogger.i(LOG_TAG, "keyboard height = 0, recalculate after 100 milliseconds");
                    rootView.postDelayed(this, 100);
                } else {
                    // Giving up clears the flag, so the next getKeyBoardHeight call starts a fresh
                    // run of ten attempts.
                    KEYBOARD_HEIGHT = 0;
                    START_CALCULATE_KEYBOARD_HEIGHT = false;
                    KGLogger.i(LOG_TAG, "calculate count = 10, height = 10, stop calculate");
                }
            }
        }
    };

    /**
     * Unity polls this method. The first call measures at once, and later calls return the height
     * only once a retry has stored a positive value. Reading a positive value resets all state, so
     * each keyboard appearance needs its own round of polling.
     */
    public static int getKeyBoardHeight() {
        if (!START_CALCULATE_KEYBOARD_HEIGHT) {
            START_CALCULATE_KEYBOARD_HEIGHT = true;
            KEYBOARD_HEIGHT_CALCULATE_COUNT = 0;
            // The first attempt runs directly on the calling thread. Retries are posted to the
            // root view and run on its UI thread.
            CALCULATE_KEYBOARD_HEIGHT.run();
        }

        // A positive height is handed out once and then cleared, so a repeat call starts a new
        // measurement instead of returning a stale value.
        if (KEYBOARD_HEIGHT > 0) {
            START_CALCULATE_KEYBOARD_HEIGHT = false;
            KEYBOARD_HEIGHT_CALCULATE_COUNT = 0;
            int height = KEYBOARD_HEIGHT;
            KEYBOARD_HEIGHT = 0;
            KGLogger.i(LOG_TAG, "[UnityBridge | getKeyBoardHeight] ==> keyboard height = " + height);
            return height;
        }

        KGLogger.i(LOG_TAG, "[UnityBridge | getKeyBoardHeight] ==> keyboard height = " + KEYBOARD_HEIGHT);
        // Here the value is 0 or below, meaning the height is not known yet; the caller should
        // poll again.
        return KEYBOARD_HEIGHT;
    }
}
