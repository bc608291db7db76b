/*
 * Parses a JSON config into per-channel settings and dispatches pay requests to a channel
 * implementation. initWithConfig must succeed before pay does anything: it stores the callback,
 * sets initialized and fills a fresh KGPayConfig. pay gets a new implementation from KGPayConfig,
 * checks it accepts the type, then calls its init with that channel's config and then its pay.
 * Failures go to the stored callback as JSON with code and message.
 */
package com.lorlabex.payment;

import android.app.Activity;
import android.text.TextUtils;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>类    描 述:</b><br>Payment提供者
 */
public final class KGPay {
    public static final String _TAG = "[sdk-log-Pay]";
    private final static String SDK_VERSION = "1.1.0";

    /**
     * Values of the code field in callback JSON; INIT_FAILED is sent for both empty and unparsable
     * config.
     */
    public final static int INIT_FAILED = 1001;
    public final static int NOT_SUPPORT_PAY_TYPE = 1002;
    public final static int PARSE_CONFIG_FAILED = 1003;

    static final String TYPE_DEFAULT = "test_pay";

    /**
     * True only after a full parse; while false, pay only logs.
     */
    private boolean initialized;
    private OnPayCallback mCallback;
    private KGPayConfig mConfig;

    private static KGPay INSTANCE;

    public static KGPay getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new KGPay();
        }
        return INSTANCE;
    }

    private KGPay() {
        KGLog.i(_TAG, "[" + getClass().getSimpleName() + "] ==> sdk_version=" + SDK_VERSION + " & build_code=19.07.06_18:06");
    }

    public void initWithConfig(Activity activity, String json, OnPayCallback callback) {
        KGLog.i(_TAG, "[" + getClass().getSimpleName() + " | initWithConfig] ==> configJsonStr: " + json);
        // Stored before validation, so a later failed call still replaces the earlier callback and
        // channel configs.
        mCallback = callback;
        mConfig = new KGPayConfig();

        if (TextUtils.isEmpty(json)) {
            KGLog.w(_TAG, "[" + getClass().getSimpleName() + " | initWithConfig] ==> load init config is empty");
            initialized = false;

            if (callback != null) {
                JSONObject data = JsonUtil.put(null, "code", INIT_FAILED);
                JsonUtil.put(data, "message", "init failed: config is empty");
                callback.onPayCallback(data);
            }
            return;
        }

        try {
            JSONObject root = new JSONObject(json);
            // A missing userInfo or any of its five fields throws into the catch below, leaving
            // initialized false.
            JSONObject joUserInfo = root.getJSONObject("userInfo");
            String gameId = joUserInfo.getString("gameId");
            String paymentId = joUserInfo.getString("paymentId");
            String gameUid = joUserInfo.getString("gameUid");
            String fpid = joUserInfo.getString("fpid");
            String lang = joUserInfo.getString("lang");

            // Runs before the channel loop, so it has already happened if a channel entry then
            // fails.
            KGTools.init(activity, lang);

            JSONArray payChannels = root.optJSONArray("payChannelInfo");
            if (payChannels != null) {
                final int size = payChannels.length();
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        JSONObject child = payChannels.getJSONObject(i);
                        // Each channel gets the shared user fields; paymentId goes in under
                        // appServId, the key WebPayImpl reads.
                        child.put("gameId", gameId);
                        child.put("appServId", paymentId);
                        child.put("gameUid", gameUid);
                        child.put("fpid", fpid);
                        child.put("lang", lang);

                        // An entry without payChannel aborts the whole parse; a repeated
                        // payChannel keeps only the later entry.
                        final String type = child.getString("payChannel");
                        mConfig.putImplConfig(type, child);
                    }
                }
            }

            initialized = true;
            KGLog.i(_TAG, "[" + getClass().getSimpleName() + " | initWithConfig] ==> KGPayment init succeed");
        } catch (JSONException e) {
            KGLog.w(_TAG, "[" + getClass().getSimpleName() + " | initWithConfig] ==> parse config failed", e);
            initialized = false;

            if (mCallback != null) {
                JSONObject data = JsonUtil.put(null, "code", INIT_FAILED);
                JsonUtil.put(data, "message", "init failed: config is empty");
                callback.onPayCallback(data);
            }
        }
    }

    /**
     * Example: a null type becomes test_pay, which DefaultPayImpl accepts and only logs; card gets
     * DefaultPayImpl, which rejects it, so NOT_SUPPORT_PAY_TYPE is sent.
     */
    public void pay(final Activity activity, String type, String payInfo, String throughCargo) {
        if (initialized) {
            if (type == null) {
                type = TYPE_DEFAULT;
            }
            final BasePayment impl = mConfig.getPayImpl(type);
            if (impl.isSupportPayType(type)) {
                impl.init(activity, mConfig.getImplConfig(type));
                impl.pay(activity, payInfo, throughCargo);
            } else {
                if (mCallback != null) {
                    JSONObject data = JsonUtil.put(null, "code", NOT_SUPPORT_PAY_TYPE);
                    JsonUtil.put(data, "message", "not support pay type");
                    mCallback.onPayCallback(data);
                }
            }
        } else {
            // No callback is sent here, so the caller only sees this log.
            KGLog.w(_TAG, "[" + getClass().getSimpleName() + " | pay] ==> payment initialize failed");
        }
    }

    public OnPayCallback getCallback() { return mCallback; }
}
