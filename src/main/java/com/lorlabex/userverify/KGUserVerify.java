/*
 * A lazily created singleton holding the current KGConfig, the caller's callback and the play-time
 * ActionController. initWithConfig rebuilds all three, parses the JSON config, replays messages
 * queued before initialization, installs the readiness listener and starts the play-time upload
 * and both server queries. KGApi reads the config back through get().getConfig(), so it is only
 * usable after initWithConfig has run.
 */
package com.lorlabex.userverify;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public final class KGUserVerify {

    private static KGUserVerify INSTANCE;

    public static final String _TAG = "[sdk-log-user-verify]";

    private boolean initialized;

    private OnUserVerifyCallback mCallback;
    private ActionController mController;
    private KGConfig mConfig;
    private ConcurrentLinkedQueue<JSONObject> mRunDelayedMessage;

    private KGUserVerify() {
        KGLog.i(_TAG, "[KGUserVerify]==> build_name: ", "dev/user_verify:4c36dd3cd6dd5ac46e480a63ace0c54d7836d3d3");
    }

    public static KGUserVerify get() {
        if (INSTANCE == null) {
            INSTANCE = new KGUserVerify();
        }

        return INSTANCE;
    }

    /**
     * @param config (baseUrl, userInfo)
     */
    public void initWithConfig(String config, OnUserVerifyCallback requestSDKCallback) {
        KGLog.i(_TAG, "[KGUserVerify|initWithConfig]==> config: ", config);
        // Cleared first so that messages arriving during re-initialization are queued rather than
        // handled against a half-built config.
        initialized = false;
        mCallback = requestSDKCallback;
        mConfig = new KGConfig();

        // The old controller is released so its pending foreground seconds are stored and its
        // lifecycle callback is unregistered before the new one starts counting.
        if (mController != null) {
            mController.release();
        }
        mController = new ActionController();

        try {
            // Any missing required key makes getString or getDouble throw into the catch. In that
            // case initialized stays false, queued messages remain queued and no requests are
            // sent.
            JSONObject configJson = JsonUtil.buildJSONObject(config);
            mConfig.baseUrl = configJson.getString("baseUrl");
            
            JSONObject userInfo = configJson.getJSONObject("userInfo");
            mConfig.userInfo.gameId = userInfo.getString("gameId");
            mConfig.userInfo.fpid = userInfo.getString("fpid");
            mConfig.userInfo.serverId = userInfo.getString("serverId");
            mConfig.userInfo.gameUid = userInfo.getString("gameUid");
            mConfig.userInfo.lang = userInfo.getString("lang");
            mConfig.userInfo.monthPay = userInfo.getDouble("monthPay");
            mConfig.userInfo.pkgChannel = userInfo.getString("pkgChannel");
            mConfig.userInfo.deviceId = userInfo.getString("deviceId");
            // isCompleteGuide is the only optional field, and it defaults to true.
            mConfig.userInfo.isCompleteGuide = userInfo.optBoolean("isCompleteGuide", true);

            initialized = true;

            // The queue is drained in arrival order. Because initialized is now true, the replayed
            // messages are not re-queued.
            while (mRunDelayedMessage != null) {
                JSONObject msgJson = mRunDelayedMessage.poll();
                if (msgJson == null) {
                    break;
                }
                sendMessageToSdk(msgJson);
            }
            mRunDelayedMessage = null;

            // Installed before the queries start, so the listener is in place before the fourth
            // response can arrive.
            setCheckApiStatusListener();

            // Any previously stored foreground seconds are reported, and they are deducted only
            // after the server accepts them.
            mController.uploadPlayDurationIfNeed(KGTools.getActivity());

            KGApi api = new KGApi();
            api.queryGameConfig();
            api.queryUserAuthInfo();
        } catch (Exception e) {
            KGLog.w("[sdk-log]", "[KGUserVerify|initWithConfig]==> init failed ", e);
        }
    }

    public void sendMessageToSdk(JSONObject jsonMessage) {
        KGLog.i(_TAG, "[KGUserVerify|sendMessageToSdk]==> jsonMessage: ", jsonMessage);

        // Before initialization, messages are kept in a queue that is created on first use.
        if (!initialized) {
            if (mRunDelayedMessage == null) {
                mRunDelayedMessage = new ConcurrentLinkedQueue<>();
            }
            mRunDelayedMessage.offer(jsonMessage);
        }
    }

    public KGConfig getConfig() {
        return mConfig;
    }

    public OnUserVerifyCallback getCallback() {
        return mCallback;
    }

    /** 设置检测防沉迷api请求状态监听 */
    private void setCheckApiStatusListener() {
        // With the guide incomplete no listener is set, so the age check never runs for this
        // config.
        if (!mConfig.userInfo.isCompleteGuide) {
            return;
        }

        mConfig.setApiReadyCallback(new KGConfig.OnApiReadyCallback() {
            @Override
            public void onReady() {
                int age = mConfig.getUserAgeRange();

                if (age == KGConfig.AGE_18_UP) {

                } else if (age == KGConfig.AGE_16_18) {

                } else if (age == KGConfig.AGE_8_16) {

                } else if (age == KGConfig.AGE_0_8) {

                } else if (age == KGConfig.NO_AUTH) {
                    // An unauthenticated user is shown the not-authenticated hint five seconds
                    // later.
                    mController.actionNotAuth();
                }
            }
        });
    }
}
