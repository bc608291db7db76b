/*
 * Process-wide hub that a host activity drives through its lifecycle: each on* method stores the
 * current activity, does SDK work, then passes the event to the registered IActivityCallback
 * listeners in the order they were added. initWithConfig parses a JSON string into a KGSDKConfig
 * and starts the social helpers with whatever activity is stored at that moment. onResume reads
 * deep links and notification-click payloads from the activity's intent. Each is delivered at once
 * if a handler is set; otherwise it stays in a field until a handler is set or Firebase returns a
 * device token. All fields are plain, unsynchronized state shared by these methods.
 */
package com.lorlabex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.lorlabex.sdk.Social.KGGooglePlusHelper;
import com.lorlabex.sdk.Social.KGVKHelper;
import com.lorlabex.sdk.Social.KGWechatHelper;
import com.lorlabex.sdk.Utils.KGDevice;
import com.lorlabex.sdk.Utils.KGUtils;
import com.lorlabex.tools.KGLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KGSDK
{
    private static final String                           LOG_TAG = "KGSDK";
    /**
     * Created lazily by getInstance and never reset in this class, so its state persists across
     * activities.
     */
    private static KGSDK                                  instance;

    /**
     * Most recent activity passed to setContext or a lifecycle method; Firebase init, ad ID setup
     * and the Firebase success listener all use it.
     */
    private Activity context;
    /**
     * Holds at most one pending task, set when a push handler arrives before any activity exists;
     * a later such call replaces it, and setContext runs it once on the UI thread.
     */
    private Runnable delayedTask;
    private KGSDKConfig       config;

    public interface DeepLinkHandler
    {
        void receiveDeepLinkMessage(String deepLinkUrl);
    }
    private DeepLinkHandler deepLinkHandler = null;

    public interface PushNotificationHandler
    {
        void receivePushDeviceToken(String deviceToken);

        void receivePushNotificationMessage(String notificationJson);
    }
    private PushNotificationHandler mPushNotificationHandler = null;


    public interface KGSDKLogHandler
    {
        void sdkLogCallback(String newMessage);
    }
    private KGSDKLogHandler kgsdkLogHandler = null;

    // Current deep link url
    private String currentIntentDataString = null;
    /**
     * Filled by setPushDeviceToken or by the Firebase instance-ID result.
     */
    private String pushDeviceToken = null;
    /**
     * JSON of a notification-click intent waiting for a push handler; reset to null once
     * delivered.
     */
    private String launchIntentData = null;
    /**
     * Raw or annotated gcm_message extra waiting for a push handler; reset to null once delivered.
     */
    private String gcmPushMessage   = null;

    /**
     * Set true in onResume and false in onPause, and passed to the local notification code each
     * time.
     */
    private boolean isAppInForeground = false;

    /**
     * Listeners notified by every lifecycle method; setActivityCallback keeps null and duplicate
     * entries out of this list.
     */
    private List<IActivityCallback> activityCallbacks = new ArrayList<>(1);

    private KGSDK() {}

    public static KGSDK getInstance()
    {
        if (instance == null)
        {
            instance = new KGSDK();
        }
        return instance;
    }

    /**
     * Builds a fresh config from only the keys present, so absent keys leave their setters
     * uncalled. Malformed JSON throws in the constructor and is caught below. The error is then
     * reported to the log handler and the previous config stays in place.
     */
    public void initWithConfig(String kgsdkConfig)
    {
        try
        {
            KGSDKConfig kgConfig = new KGSDKConfig();
            JSONObject kgsdkConfigJSON = new JSONObject(kgsdkConfig);

            if (kgsdkConfigJSON.has("gcmSenderId"))
            {
                kgConfig.setGcmSenderId(kgsdkConfigJSON.getString("gcmSenderId"));
            }

            if (kgsdkConfigJSON.has("googleClientId"))
            {
                kgConfig.setGoogleClientId(kgsdkConfigJSON.getString("googleClientId"));
            }

            if (kgsdkConfigJSON.has("googlePlayIAPBase64Key"))
            {
                kgConfig.setGooglePlayIAPBase64Key(kgsdkConfigJSON.getString("googlePlayIAPBase64Key"));
            }

            if (kgsdkConfigJSON.has("vkAppId"))
            {
                kgConfig.setVkAppId(kgsdkConfigJSON.getString("vkAppId"));
            }

            if (kgsdkConfigJSON.has("wechatAppId"))
            {
                kgConfig.setWechatAppId(kgsdkConfigJSON.getString("wechatAppId"));
            }

            if (kgsdkConfigJSON.has("wechatAppSecret"))
            {
                kgConfig.setWechatAppSecret(kgsdkConfigJSON.getString("wechatAppSecret"));
            }

            // Has its own try so that a non-integer logEnable loses only the log setting, not the
            // rest of the config. Example: 1 gives VERBOSE logging, while 0 or 2 give WARN.
            try
            {
                if (kgsdkConfigJSON.has("logEnable"))
                {
                    int logEnabled = kgsdkConfigJSON.getInt("logEnable");
                    KGLogger.setLogEnable(logEnabled == 1);
                    KGLog.setLogLevel(logEnabled == 1 ? Log.VERBOSE : Log.WARN);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Stored before the helpers run, so if a helper throws, this config is still active
            // while the outer catch reports the error.
            this.config = kgConfig;

            // The helpers receive the activity stored right now, which is null if neither
            // setContext nor a lifecycle method has run yet.
            KGGooglePlusHelper.getInstance().googlePlusHelperInit(context);
            KGVKHelper.getInstance().vkHelperInit(context);
            KGWechatHelper.getInstance().wechatHelperInit(context);
            KGLogger.i(LOG_TAG, "[KGSDK] initWithConfig this.config = " + this.config.toString());

            if (kgsdkLogHandler != null)
            {
                kgsdkLogHandler.sdkLogCallback("native sdk init success.");
            }

        }
        catch (Exception e)
        {
            KGLog.w("[sdk-log]", "[KGSDK|initWithConfig]==> parse failed", e);

            if (kgsdkLogHandler != null)
            {
                kgsdkLogHandler.sdkLogCallback(e.toString());
            }
        }
    }

    public void setLogEnable(boolean logEnable)
    {
        KGLogger.setLogEnable(logEnable);
        KGLog.setLogLevel(
                logEnable ? Log.VERBOSE : Log.WARN);
    }

    public void setContext(final Activity activity)
    {
        this.context = activity;

        // Runs a deferred push-handler task once an activity is known, then drops it so later
        // calls do not repeat it.
        if (this.delayedTask != null) {
            this.context.runOnUiThread(delayedTask);
            this.delayedTask = null;
        }
    }

    public Activity getContext()
    {
        return context;
    }

    public void setActivityCallback(IActivityCallback activityCallback)
    {
        // contains uses equals, so a listener equal to one already registered is not added again;
        // null is ignored.
        if (activityCallbacks.contains(activityCallback) || activityCallback == null)
        {
            return;
        }
        activityCallbacks.add(activityCallback);
    }

    public void setConfig(KGSDKConfig config)
    {
        this.config = config;
    }

    public KGSDKConfig getConfig()
    {
        return config;
    }

    public void setPushDeviceToken(String deviceToken)
    {
        this.pushDeviceToken = deviceToken;
    }

    public String getPushDeviceToken()
    {
        return pushDeviceToken;
    }

    public boolean isAppInForeground() {
        return isAppInForeground;
    }

    public void setDeepLinkHandler(DeepLinkHandler deepLinkHandler)
    {
        this.deepLinkHandler = deepLinkHandler;

        // Replays the last deep link read from an intent, so a handler set after onResume still
        // receives it.
        if (deepLinkHandler != null && currentIntentDataString != null)
        {
            deepLinkHandler.receiveDeepLinkMessage(currentIntentDataString);
        }
    }

    public DeepLinkHandler getDeepLinkHandler()
    {
        return deepLinkHandler;
    }

    public void setPushNotificationHandler(PushNotificationHandler pushNotificationHandler)
    {
        this.mPushNotificationHandler = pushNotificationHandler;

        // Firebase needs an activity, so without one the fetch waits until setContext supplies it.
        if (context == null) {
            delayedTask = new Runnable() {
                @Override
                public void run() {
                    KGSDK.this.callbackPushNotificationInfo();
                }
            };
        } else {
            callbackPushNotificationInfo();
        }
    }

    /**
     * Initializes Firebase with the stored activity and requests the instance ID asynchronously.
     * The success listener is bound to that activity, so it is removed if the activity stops
     * before the result arrives.
     */
    private void callbackPushNotificationInfo() {
      try {
        FirebaseApp firebaseApp = FirebaseApp.initializeApp(context);
        if (firebaseApp == null) {
          KGLog.w("[sdk-log]", "[KGSDK|callbackPushNotificationInfo]==> FirebaseApp is null");
          return;
        }
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(context, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        // The token is stored even when no handler is set; an empty token is
                        // stored but not delivered.
                        pushDeviceToken = instanceIdResult.getToken();

                        if (mPushNotificationHandler != null && !TextUtils.isEmpty(pushDeviceToken)) {
                            mPushNotificationHandler.receivePushDeviceToken(pushDeviceToken);
                        }

                        // Flushes payloads that onResume captured before a handler existed, then
                        // strips them from the intent so a later resume with the same intent does
                        // not deliver them again.
                        if (mPushNotificationHandler != null && launchIntentData != null) {
                            mPushNotificationHandler.receivePushNotificationMessage(launchIntentData);
                            launchIntentData = null;
                            removeNotificationClick(context.getIntent());
                        }

                        if (mPushNotificationHandler != null && gcmPushMessage != null) {
                            mPushNotificationHandler.receivePushNotificationMessage(gcmPushMessage);
                            gcmPushMessage = null;
                            context.getIntent().removeExtra("gcm_message");
                        }
                    }
                });
      } catch (Exception e) {
        KGLog.e("[sdk-log]", "[KGSDK|callbackPushNotificationInfo]==> firebaseApp init failed", e);
      }
    }

    public void setKGSDKLogHandler(KGSDKLogHandler logHandler)
    {
        this.kgsdkLogHandler = logHandler;
    }

    public KGSDKLogHandler getKGSDKLogHandler()
    {
        return kgsdkLogHandler;
    }

    public PushNotificationHandler getPushNotificationHandler()
    {
        return mPushNotificationHandler;
    }

    public interface PaymentHandler
    {
        void initFinish(String paramsJson);
        void payFinish(String paramsJson);
        void consumePuchaseFinish(String paramsJson);
    }

    public interface SocialAuthHandler
    {
        void socialAuthFinish(String socialAuthData);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (activityCallbacks != null)
        {
            // Listeners run in registration order; the same pattern is used by every forwarding
            // method below.
            for (IActivityCallback activityCallback : activityCallbacks)
            {
                activityCallback.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void onBackPressed()
    {
        if (activityCallbacks != null)
        {
            for (IActivityCallback activityCallback : activityCallbacks)
            {
                activityCallback.onBackPressed();
            }
        }
    }

    public void onCreate(Activity activity)
    {
        // Storing the activity first also runs any deferred push task before ad ID setup uses the
        // activity.
        setContext(activity);

        KGDevice.initializeGooglePlayAdId(context);

        if (activityCallbacks != null)
        {
            for (IActivityCallback activityCallback : activityCallbacks)
            {
                activityCallback.onCreate();
            }
        }
    }

    public void onStart(Activity activity)
    {
        setContext(activity);

        if (activityCallbacks != null)
        {
            for (IActivityCallback activityCallback : activityCallbacks)
            {
                activityCallback.onStart();
            }
        }

        KGUtils.startLocalNotificationService();

        String intentAction = activity.getIntent().getAction();
        KGLogger.i(LOG_TAG, "onStart activity intentAction = " + intentAction);
    }

    public void onPause(Activity activity)
    {
        setContext(activity);
        // The foreground flag changes before listeners run, so they already see the new state.
        isAppInForeground = false;
        KGUtils.notifyIsAppInForegroundToLocalNotification(isAppInForeground);

        if (activityCallbacks != null)
        {
            for (IActivityCallback activityCallback : activityCallbacks)
            {
                activityCallback.onPause();
            }
        }
    }

    public void onResume(Activity activity)
    {
        setContext(activity);
        isAppInForeground = true;
        KGUtils.notifyIsAppInForegroundToLocalNotification(isAppInForeground);
        // Entering the foreground clears shown notifications and pending notification alarms.
        KGUtils.cancelAllNotification(activity);
        KGUtils.clearAllNotificationAlarm();

        // The data string is not removed from the intent, so the same link is delivered on each
        // resume until the intent changes.
        currentIntentDataString = activity.getIntent().getDataString();
        if (deepLinkHandler != null && currentIntentDataString != null)
        {
            deepLinkHandler.receiveDeepLinkMessage(currentIntentDataString);
        }

        JSONObject oIntentData = null;
        Bundle bundle = activity.getIntent().getExtras();
        // Any non-empty bundle starts an object, but org.json's put with a null value removes the
        // key, so missing extras add nothing. Example: a bundle holding only gcm_message yields an
        // empty object, which is discarded below.
        if (bundle != null && !bundle.isEmpty())
        {
            try
            {
                oIntentData = new JSONObject();
                oIntentData.put("name", bundle.getString("name"));
                oIntentData.put("title", bundle.getString("title"));
                oIntentData.put("message", bundle.getString("message"));
                String intentData = bundle.getString("data");
                oIntentData.put("data", intentData);
                KGLogger.i(LOG_TAG, "onResume activity intentData = " + intentData);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        String intentAction = activity.getIntent().getAction();
        // A local notification click adds the flag even when no other extras exist, giving the
        // payload {"isClickNotification":true}.
        if (KGUtils.LOCAL_NOTIFICATION_ACTION.equals(intentAction))
        {
            KGLogger.i(LOG_TAG, "onResume activity ==> from click LocalNotification");

            try
            {
                oIntentData = (oIntentData != null) ? oIntentData : new JSONObject();
                oIntentData.put("isClickNotification", true);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        if (oIntentData != null && oIntentData.length() == 0)
        {
            oIntentData = null;
        }

        // Recomputed on every resume, replacing any earlier payload that was never delivered.
        launchIntentData = oIntentData != null ? oIntentData.toString() : null;

        // Extras and action are removed only after delivery, so resuming again with the same intent
        // does not resend them. If there is no handler yet, they stay and launchIntentData waits for
        // callbackPushNotificationInfo, which removes them in turn.
        if (mPushNotificationHandler != null && launchIntentData != null) {
            mPushNotificationHandler.receivePushNotificationMessage(launchIntentData);
            launchIntentData = null;
            removeNotificationClick(activity.getIntent());
        }

        // intentAction was read before removeNotificationClick cleared the action, so the remote
        // check below still sees the original action.
        String gcmMessage = activity.getIntent().getStringExtra("gcm_message");
        // Only remote-notification clicks get the flag. A non-JSON message is passed on unchanged,
        // and a gcm_message under any other action is delivered as is.
        if (gcmMessage != null && KGUtils.REMOTE_NOTIFICATION_ACTION.equals(intentAction)) {
            KGLogger.i(LOG_TAG, "onResume activity ==> from click RemoteNotification");

            try {
                JSONObject result = new JSONObject(gcmMessage);
                result.put("isClickNotification", true);
                gcmMessage = result.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                KGLogger.e(LOG_TAG, "gcm_message is not json format, cannot parsed");
            }
        }

        KGLogger.i(LOG_TAG, "onResume activity gcmMessage = " + gcmMessage);
        // Overwrites any earlier undelivered message, including with null when the intent has no
        // gcm_message.
        gcmPushMessage = gcmMessage;

        if (mPushNotificationHandler != null && gcmPushMessage != null) {
            mPushNotificationHandler.receivePushNotificationMessage(gcmPushMessage);
            gcmPushMessage = null;
            activity.getIntent().removeExtra("gcm_message");
        }

        if (activityCallbacks != null)
        {
            // Listeners run only after the SDK has handled deep links and push payloads.
            for (IActivityCallback activityCallback : activityCallbacks)
            {
                activityCallback.onResume();
            }
        }
    }

    /**
     * Clears only the click-related action and extras; gcm_message is removed separately by its
     * own delivery path.
     */
    private static void removeNotificationClick(Intent intent)
    {
        intent.setAction(null);
        intent.removeExtra("data");
        intent.removeExtra("name");
        intent.removeExtra("title");
        intent.removeExtra("message");
    }

    public void onNewIntent(Intent intent)
    {
        // The stored activity is not updated here. Deep links are delivered from the new intent,
        // and onResume later reads the activity's intent again.
        KGDevice.initializeGooglePlayAdId(context);

        currentIntentDataString = intent.getDataString();
        if (deepLinkHandler != null && currentIntentDataString != null)
        {
            deepLinkHandler.receiveDeepLinkMessage(currentIntentDataString);
        }

        if (activityCallbacks != null)
        {
            for (IActivityCallback activityCallback : activityCallbacks)
            {
                activityCallback.onNewIntent(intent);
            }
        }
    }

    public void onStop(Activity activity)
    {
        setContext(activity);

        if (activityCallbacks != null)
        {
            for (IActivityCallback activityCallback : activityCallbacks)
            {
                activityCallback.onStop();
            }
        }
    }

    public void onDestroy(Activity activity)
    {
        setContext(activity);

        // Local notification is unbound from the activity before the listeners see destroy.
        KGUtils.unbindLocalNotification(activity);

        if (activityCallbacks != null)
        {
            for (IActivityCallback activityCallback : activityCallbacks)
            {
                activityCallback.onDestroy();
            }
        }
    }

    public void onRestart(Activity activity)
    {
        setContext(activity);

        if (activityCallbacks != null)
        {
            for (IActivityCallback activityCallback : activityCallbacks)
            {
                activityCallback.onRestart();
            }
        }
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        if (activityCallbacks != null)
        {
            for (IActivityCallback activityCallback : activityCallbacks)
            {
                activityCallback.onConfigurationChanged(newConfig);
            }
        }
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (activityCallbacks != null)
        {
            for (IActivityCallback activityCallback : activityCallbacks)
            {
                activityCallback.onRequestPermissionResult(requestCode, permissions, grantResults);
            }
        }
    }
}
