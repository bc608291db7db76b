/*
 * Connects a Unity game to the CMS SDK through static calls from the Unity side. initWithConfig
 * starts the SDK with the current activity and registers a callback. That callback serializes each
 * JSON result and sends it to the "nativeCMSCallback" method on the Unity object named in
 * setGameObject. sendMessageToSdk parses Unity's JSON string and forwards it to the SDK.
 */
package com.lorlabex.cms.unity;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.cms.OnCMSCallback;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class UnityBridge {
    /**
     * Read each time a callback fires rather than captured at init, so it must be set before
     * callbacks arrive, and calling setGameObject later redirects them.
     */
    private static String gameObject;
    public static void setGameObject(String gameObject) {
        UnityBridge.gameObject = gameObject;
    }

    public static void initWithConfig(String cmsConfig) {
        KGCMS.getInstance().initWithConfig(KGTools.getActivity(), cmsConfig, new OnCMSCallback() {
            @Override
            public void onCMSCallback(JSONObject data) {
                String fromSDK = data.toString();
                KGLog.i("[sdk-log-cms]", "[UnityBridge | onCMSCallback] ==> toUnity: " + fromSDK);
                UnityPlayer.UnitySendMessage(gameObject, "nativeCMSCallback", fromSDK);
            }
        });
    }

    public static void sendMessageToSdk(String jsonData) {
        KGLog.i("[sdk-log-cms]", "[UnityBridge | sendMessageToSdk] ==> fromUnity: " + jsonData);
        KGCMS.getInstance().sendMessageToCmsSdk(KGTools.getActivity(), JsonUtil.buildJSONObject(jsonData));
    }

    public static void cleanAllCMSWindow() {
        KGWindowManager.cleanAllNativeWindow();
    }
}
