/*
 * Sends the user-verification HTTP requests against config.baseUrl, reading the current KGConfig
 * from the KGUserVerify singleton each time. queryGameConfig and queryUserAuthInfo feed their
 * results into KGConfig setters; each setter call counts toward the four arrivals that fire the
 * config's ready callback. submitAuthInfo opens the success window when the server accepts the
 * data, and submitAndGetPlayTime reports its outcome through a LoadCallback. Every request is
 * asynchronous and returns right after start().
 */
package com.lorlabex.userverify;

import android.os.SystemClock;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGRequestBody;
import com.lorlabex.tools.http.KGResponse;

import org.json.JSONObject;

public final class KGApi {

    public void queryGameConfig() {
        final KGConfig config = KGUserVerify.get().getConfig();

        KGRequestBody body = new KGRequestBody()
                .add("game_id", config.userInfo.gameId);

        // Taken on the elapsed-realtime clock so the round trip can be measured without depending
        // on wall-clock changes.
        final long sentTimeMillis = SystemClock.elapsedRealtime();

        new KGRequest().url(config.baseUrl + "/user/gameinfo")
                .get()
                .body(body)
                .callback(new Callback() {
                    @Override
                    public void onResponse(KGResponse response) {
                        KGLog.i(KGUserVerify._TAG, "[KGApi|queryGameConfig]==> response: ", response.string());
                        try {
                            long receivedTimeMillis = SystemClock.elapsedRealtime();
                            JSONObject responseJson = response.toJSONObject();
                            // Any missing code counts as -1, so only an explicit zero is treated
                            // as success.
                            if (responseJson.optInt("code", -1) == 0) {
                                JSONObject ret = responseJson.getJSONObject("ret");
                                // server_time is in seconds; if it is missing, the device clock in
                                // seconds is used instead.
                                long timestamp = ret.optLong("server_time", System.currentTimeMillis() / 1000L);
                                long duration = receivedTimeMillis - sentTimeMillis;
                                // The whole round trip is added to the server time. For example,
                                // with server_time 1000, sent at elapsed 5000 ms and received at
                                // 5300 ms, serverTimeMillis is 1,000,300, pinned to elapsed 5300.
                                long serverTimeMillis = timestamp * 1000L + duration;

                                config.setServerTime(serverTimeMillis, receivedTimeMillis);

                                // Each setter adds one to the config's ready count. If a later key
                                // is missing, getJSONObject throws into the catch below, so the
                                // rules already set stay and their counts stay too.
                                config.setGameRule_0_8(ret.getJSONObject("0-8"));
                                config.setGameRule_8_16(ret.getJSONObject("8-16"));
                                config.setGameRule_16_18(ret.getJSONObject("16-18"));
                            } else {
                                KGLog.w(KGUserVerify._TAG, "[KGApi|queryGameConfig]==> data error: " + response);
                            }
                        } catch (Exception e) {
                            KGLog.w(KGUserVerify._TAG, "[KGApi|queryGameConfig]==> data parsing failed: " + response, e);
                        }
                    }

                    @Override
                    public void onError(KGResponse response) {
                        KGLog.w(KGUserVerify._TAG,"[KGApi|queryGameConfig|onError]==> " + response);
                    }
                }).start();
    }

    public void queryUserAuthInfo() {
        final KGConfig config = KGUserVerify.get().getConfig();

        KGRequestBody body = new KGRequestBody()
                .add("fpid", config.userInfo.fpid)
                .add("game_id", config.userInfo.gameId);

        new KGRequest().url(config.baseUrl + "/user/authinfo")
                .get()
                .body(body)
                .callback(new Callback() {
                    @Override
                    public void onResponse(KGResponse response) {
                        KGLog.i(KGUserVerify._TAG, "[KGApi|queryUserAuthInfo]==> response: ", response.string());
                        // The whole response is passed on without checking its code, so the
                        // auth-info setter is called, and counted, on every successful transport.
                        config.setAuthInfo(response.toJSONObject());
                    }

                    @Override
                    public void onError(KGResponse response) {
                        KGLog.w(KGUserVerify._TAG, "[KGApi|queryUserAuthInfo|onError]==> " + response);
                    }
                }).start();
    }

    /**
     * name and idCard are sent as given. On success the same values are handed to the success
     * window, not values echoed back by the server.
     */
    public void submitAuthInfo(final String name, final String idCard) {
        final KGConfig config = KGUserVerify.get().getConfig();

        KGRequestBody body = new KGRequestBody()
                .add("fpid", config.userInfo.fpid)
                .add("game_id", config.userInfo.gameId)
                .add("name", name)
                .add("idcard", idCard);

        new KGRequest().url(config.baseUrl + "/user/addauth")
                .post()
                .body(body)
                .callback(new Callback() {
                    @Override
                    public void onResponse(KGResponse response) {
                        KGLog.i(KGUserVerify._TAG, "[KGApi|submitAuthInfo]==> response: ", response.string());
                        JSONObject responseJson = response.toJSONObject();
                        if (responseJson.optInt("code", -1) == 0) {
                            // The helper is obtained by class name through KGTools.create and cast
                            // to IKGHelper.
                            IKGHelper helper = (IKGHelper) KGTools.create("com.lorlabex.userverify.impl.KGHelper");
                            helper.showAuthSucceedWindow(config.userInfo.fpid, name, idCard);
                        }
                    }

                    @Override
                    public void onError(KGResponse response) {
                        KGLog.i(KGUserVerify._TAG,"[KGApi|submitAuthInfo|onError]==> " + response);
                    }
                }).start();
    }


    /**
     * duration is sent as a decimal string in played_time. The callback's onSucceed gets the ret
     * object, which is null if the reply has none.
     */
    public void submitAndGetPlayTime(long duration, final LoadCallback callback) {
        final KGConfig config = KGUserVerify.get().getConfig();

        KGRequestBody body = new KGRequestBody()
                .add("device_id", config.userInfo.deviceId)
                .add("game_id", config.userInfo.gameId)
                .add("played_time", Long.toString(duration));

        new KGRequest().url(config.baseUrl + "/user/guest")
                .post()
                .body(body)
                .callback(new Callback() {
                    @Override
                    public void onResponse(KGResponse response) {
                        KGLog.i("[sdk-log-user-verify]", "[KGApi|submitAndGetPlayTime]==> response: ", response.string());
                        JSONObject json = response.toJSONObject();
                        if (json.optInt("code", -1) == 0) {
                            callback.onSucceed(json.optJSONObject("ret"));
                        } else {
                            // optString yields an empty string when the reply has no msg.
                            callback.onError(json.optString("msg"));
                        }
                    }

                    @Override
                    public void onError(KGResponse response) {
                        // For transport failures the error text is the response's toString, which
                        // is also what gets logged.
                        String msg = response.toString();
                        KGLog.w("[sdk-log]", "[KGApi|submitAndGetPlayTime|onError]==> " + msg);
                        callback.onError(msg);
                    }
                }).start();
    }

    /**
     * The T type of the ret payload is not enforced, because submitAndGetPlayTime takes the raw
     * type.
     */
    public interface LoadCallback<T> {
        /** 请求成功  */
        void onSucceed(T data);
        /** 请求失败 */
        void onError(String errorMsg);
    }
}
