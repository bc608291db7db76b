/*
 * Receives Firebase Cloud Messaging events and relays them to the SDK. A token refresh is
 * forwarded to the push handler registered on KGSDK. Each incoming message goes two ways: its data
 * payload is passed to that handler as a JSON string, and it is shown as a system notification
 * through KGUtils.
 */
package com.lorlabex.sdk.FCM;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.sdk.Utils.KGUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * 向Firebase注册application并获取token
 */

public class KGFirebaseMessagingService extends FirebaseMessagingService {

    private final static String LOG_TAG = KGFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        // Reads the current token from the instance-ID task rather than using newToken. The
        // listener runs only if that task succeeds, so a failed lookup forwards nothing.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String token = instanceIdResult.getToken();
                Log.d(LOG_TAG,"[onNewToken] refreshedToken = " + token);
                // Forwards only when a push handler is registered and the SDK already holds a
                // device token.
                if (KGSDK.getInstance().getPushNotificationHandler() != null && KGSDK.getInstance().getPushDeviceToken() != null) {
                    KGSDK.getInstance().getPushNotificationHandler().receivePushDeviceToken(token);
                }
            }
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.w(LOG_TAG, "[onMessageReceived] From = " + remoteMessage.getFrom());

        Map<String, String> data = remoteMessage.getData();

        try {
            if (KGSDK.getInstance().getPushNotificationHandler() != null && data != null) {

                JSONObject notifyMessageObj = new JSONObject();
                // Copies every data pair into a flat JSON object; for example {message=hi,
                // audio_file_name=coin} becomes {"message":"hi","audio_file_name":"coin"}.
                for (String key : data.keySet()) {
                    notifyMessageObj.put(key, data.get(key));
                }
                KGSDK.getInstance().getPushNotificationHandler().receivePushNotificationMessage(notifyMessageObj.toString());
            }
        } catch (Exception ex) {
            // A handler or JSON failure is only logged, so the notification below is still shown.
            Log.w(LOG_TAG, "[onMessageReceived]", ex);
        }

        Context context = getApplicationContext();

        if (data != null) {
            // The notification is shown whether or not a handler exists; a missing "message" or
            // "audio_file_name" key arrives here as null from the map.
            KGUtils.displayRemoteNotification(data.get("message"), data.get("audio_file_name"), data,context);
        } else {
            Log.w(LOG_TAG,  "[onMessageReceived]==> data is null");
        }
    }

}
