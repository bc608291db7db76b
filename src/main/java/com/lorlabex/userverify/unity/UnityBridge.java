/*
 * Lets Unity drive the user-verify module through static calls. Unity names a GameObject, then
 * passes the init config and later messages as JSON strings. Each SDK callback comes back as a
 * JSON string sent to that object's nativeUserVerifyCallback method.
 */
package com.lorlabex.userverify.unity;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.userverify.KGUserVerify;
import com.lorlabex.userverify.OnUserVerifyCallback;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class UnityBridge {

    /**
     * Read each time a callback fires, not when initWithConfig runs, so the target can be set or
     * changed after init.
     */
    private static String gameObject;


    /**
     * 初始化 get 中的信息 播报 to unity 的消息<br>
     * @param gameObject gameObject
     */
    public static void setGameObject(String gameObject) {
        KGLog.i("[sdk-log-user-verify]","[UnityBridge|setGameObject]==> gameObject: ", gameObject);
        UnityBridge.gameObject = gameObject;
    }


    /**
     * 初始化配置信息<br>
     * @param json json
     */
    public static void initWithConfig(String json){
        KGLog.i("[sdk-log-user-verify]","[UnityBridge|initWithConfig|from unity]==> ", json);
        KGUserVerify.get().initWithConfig(json, new OnUserVerifyCallback() {
            @Override
            public void onUserVerifyCallback(JSONObject json) {
                String data2unity = json.toString();
                KGLog.i("[sdk-log-user-verify]", "[UnityBridge|to unity]==> " + data2unity);
                UnityPlayer.UnitySendMessage(gameObject,"nativeUserVerifyCallback",data2unity);
            }
        });
    }


    /**
     * unity 中的信息 发送到<br>
     * @param json json
     */
    public static void sendMessageToSdk(String json){
        KGLog.i("[sdk-log-user-verify]","[UnityBridge|sendMessageToSdk|from unity]==> ", json);
        // JsonUtil turns the raw string into a JSONObject before it reaches the SDK.
        KGUserVerify.get().sendMessageToSdk(JsonUtil.buildJSONObject(json));
    }


    /**
     * 清理所有弹窗<br>
     */
    public static void cleanAllUserVerifyWindow(){
        // Windows are grouped under KGUserVerify's class name, so this closes the windows opened
        // under that group.
        KGWindowManager.closeWindowsByGroup(KGUserVerify.class.getName());
    }
}
