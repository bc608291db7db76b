/*
 * Static Unity-facing bridge: forwards init and pay calls to the KGPay singleton with the current
 * activity, and sends every callback JSON back to Unity as a string.
 */
package com.lorlabex.payment.unity;

import com.lorlabex.payment.KGPay;
import com.lorlabex.payment.OnPayCallback;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class UnityBridge {

    /**
     * Read when each callback fires, so it must be set before results arrive; it names the Unity
     * object that receives thirdPartyPaymentCallback.
     */
    private static String gameObject;

    public static void setGameObject(String name) {
        gameObject = name;
    }

    public static void initWithConfig(String configJsonStr) {
        // Each call creates a new callback that replaces the previous one held by KGPay.
        KGPay.getInstance().initWithConfig(KGTools.getActivity(), configJsonStr, new OnPayCallback() {
            @Override
            public void onPayCallback(JSONObject json) {
                final String data = json.toString();
                KGLog.i(KGPay._TAG, "[" + UnityBridge.class.getSimpleName() + " | onPayCallback] ==> toUnity: " + data);
                UnityPlayer.UnitySendMessage(gameObject, "thirdPartyPaymentCallback", data);
            }
        });
    }

    public static void pay(String type, String payInfo, String throughCargo) {
        KGLog.i(KGPay._TAG, "[" + UnityBridge.class.getSimpleName() + " | pay] ==> fromUnity: type=" + type + " & info=" + payInfo + " & throughCargo=" + throughCargo);
        KGPay.getInstance().pay(KGTools.getActivity(), type, payInfo, throughCargo);
    }
}
