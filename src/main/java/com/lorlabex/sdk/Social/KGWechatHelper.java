/*
 * Runs WeChat login and payment for the SDK through one shared instance. wechatHelperInit must run
 * first: it reads the app ID and secret from the SDK config, then creates and registers the WeChat
 * API object that login and pay both use. Login sends an OAuth request, and the response passed to
 * onWechatAuthFinish leads to onReceivedWechatAuthCode, an HTTP token exchange and then a
 * user-info request. Every outcome reaches the stored static handler as a JSON string with an
 * errorCode. Payment builds a PayReq from a JSON order and sends it to the WeChat app.
 */
package com.lorlabex.sdk.Social;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.widget.Toast;

import com.lorlabex.sdk.IActivityCallback;
import com.lorlabex.sdk.KGLogger;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGResponse;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class KGWechatHelper implements IActivityCallback {
    private final static String LOG_TAG = KGWechatHelper.class.getSimpleName();
    private static KGWechatHelper instance;
    /**
     * Static, so results go to the handler from the latest wechatLogin call; socialAuthCallback
     * reports nothing while it is null.
     */
    private static KGSDK.SocialAuthHandler socialAuthHandler;
    private static String wechatAppSecret;
    private static String wechatAppID;

    /**
     * Sent as the OAuth state and compared with the state in the response; a mismatch ends login
     * with error 45001.
     */
    public static String Wechat_Request_State = "kg_wechat_sdk";

    public IWXAPI wxAPI = null;

    private String authCode = null;
    private String authToken = null;
    private String authOpenId = null;

    /**
     * Set only after the API object is created and registered, so a repeated init returns early
     * and wechatLogin does nothing before a successful init.
     */
    private boolean isWechatHelperInit = false;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static KGWechatHelper getInstance() {
        if (instance == null) {
            instance = new KGWechatHelper();
        }
        return instance;
    }

    /**
     * 初始化 IWXAPI
     */
    public void wechatHelperInit(Activity activity) {
        if (isWechatHelperInit) {
            return;
        }

        // This registration happens whether or not the IDs below are found.
        KGSDK.getInstance().setActivityCallback(this);
        if (KGSDK.getInstance().getConfig() != null) {
            wechatAppID = KGSDK.getInstance().getConfig().getWechatAppId();
            wechatAppSecret = KGSDK.getInstance().getConfig().getWechatAppSecret();
        }
        KGLogger.i(LOG_TAG, "[KGWechatHelper] wechatAppID = " + wechatAppID + " wechatAppSecret set = " + (wechatAppSecret != null));

        // Both values must be present; if either is missing the flag stays false, so a later call
        // runs the whole init again.
        if (wechatAppID != null && wechatAppSecret != null) {
            wxAPI = WXAPIFactory.createWXAPI(KGSDK.getInstance().getContext(), wechatAppID);
            wxAPI.registerApp(wechatAppID);
            isWechatHelperInit = true;
        } else {
            Log.e(LOG_TAG, "[KGWechatHelper] wechatHelperInit: WechatSDK not been init !");
        }
    }

    /**
     * 进行微信登录
     */
    public void wechatLogin(KGSDK.SocialAuthHandler authHandler) {
        if (!isWechatHelperInit) {
            Log.e(LOG_TAG, "[KGWechatHelper] wechatLogin: WechatSDK not been init !");
            return;
        }
        socialAuthHandler = authHandler;

        // Without the app installed, only a toast is shown and no result reaches the handler.
        if (!wxAPI.isWXAppInstalled()) {
            Toast.makeText(KGSDK.getInstance().getContext(), "请安装微信客户端", Toast.LENGTH_LONG).show();
        } else {
            // send oauth request
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = Wechat_Request_State;
            wxAPI.sendReq(req);
        }
    }

    public void onWechatAuthFinish(BaseResp resp) {
        // Maps the app's response to a result: denial and any unlisted code give 45001, cancel
        // gives 45003, and success continues to the token exchange.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
            default:
                socialAuthCallback(45001, "wechat connect error");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                socialAuthCallback(45003, "wechat user cancel");
                break;
            case BaseResp.ErrCode.ERR_OK:
                // On success the response is cast to the auth response type to read its code and
                // state.
                SendAuth.Resp authResp = (SendAuth.Resp) resp;
                String code = authResp.code;
                String state = authResp.state;
                KGLogger.i("WXEntryActivity", "WXEntryActivity onResp code = " + code + " state = " + state + " url = " + authResp.url + " lang = " + authResp.lang + " country = " + authResp.country);
                // Only a matching state with a non-null code proceeds; the break inside then skips
                // the error report below.
                if (Wechat_Request_State.equals(state)) {
                    if (code != null) {
                        onReceivedWechatAuthCode(code);
                        break;
                    }
                }
                // an answer with no code, or to another request, ends the login as an error
                socialAuthCallback(45001, "wechat connect error");
                break;
        }
    }

    /**
     * 处理微信授权回调Code
     *
     * @param code 微信授权登录后回调的 code
     *             该方法没有做第二次 token 刷新
     */
    public void onReceivedWechatAuthCode(String code) {
        KGLogger.i(LOG_TAG, "setWechatAuthCode code = " + code);
        authCode = code;

        // A null code is stored but starts no request, so the handler is not called.
        if (authCode != null) {
            requestWechatTokenWithCode(code);
        }
    }

    public void requestWechatTokenWithCode(String code) {
        // The app ID, secret and code are concatenated into the query as they are.
        String tokenUrl = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + wechatAppID + "&secret=" + wechatAppSecret + "&code=" + code + "&grant_type=authorization_code";
        KGLogger.i(LOG_TAG, "requestWechatTokenWithCode appid = " + wechatAppID);

        // Runs asynchronously: a response goes to getWechatUserInfo, and a request error reports
        // 45002.
        new KGRequest().get().url(tokenUrl).callback(new Callback() {
            @Override
            public void onResponse(KGResponse response) {
                KGLogger.i(LOG_TAG, "requestWechatTokenWithCode response received");
                getWechatUserInfo(response.toJSONObject());
            }

            @Override
            public void onError(KGResponse response) {
                socialAuthCallback(45002, "wechat get user info error");
            }
        }).start();
    }

    /**
     * 获取微信用户数据
     *
     * @param json 微信 token 数据
     */
    public void getWechatUserInfo(JSONObject json) {
        try {
            // getString throws if access_token or openid is missing, and the outer catch reports
            // 45002.
            authToken = json.getString("access_token");
            authOpenId = json.getString("openid");
            // The token is kept in a field because the success result below includes it.
            String userInfoUrl = "https://api.weixin.qq.com/sns/userinfo?openid=" + authOpenId + "&access_token=" + authToken;
            KGLogger.i(LOG_TAG, "getWechatUserInfo openid = " + authOpenId);
            new KGRequest().get().url(userInfoUrl).callback(new Callback() {
                @Override
                public void onResponse(KGResponse response) {
                    try {
                        String responseString = response.string();
                        KGLogger.i(LOG_TAG, "getWechatUserInfo response = " + responseString);

                        // Both openid and nickname must be present, since getString throws
                        // otherwise and the catch reports 45002.
                        JSONObject resJson = new JSONObject(responseString);
                        String openId = resJson.getString("openid");
                        String nickname = resJson.getString("nickname");
                        // The success result looks like
                        // {"errorCode":0,"socialId":"o1","socialName":"Ann","socialToken":"t1"}.
                        JSONObject json = new JSONObject();
                        json.put("errorCode", 0);
                        if (openId != null) {
                            json.put("socialId", openId);
                        }
                        if (nickname != null) {
                            json.put("socialName", nickname);
                        }
                        if (authToken != null) {
                            json.put("socialToken", authToken);
                        }
                        socialAuthHandler.socialAuthFinish(json.toString());
                    } catch (Exception e) {
                        socialAuthCallback(45002, "wechat get user info error");
                    }
                }

                @Override
                public void onError(KGResponse response) {
                    socialAuthCallback(45002, "wechat get user info error");
                }
            }).start();
        } catch (Exception e) {
            socialAuthCallback(45002, "wechat get user info error");
        }
    }

    /**
     * Builds the failure JSON; for example, 45003 gives {"errorCode":45003,"errorMessage":"wechat
     * user cancel"}.
     */
    private void socialAuthCallback(int errorCode, String errorMessage) {
        try {
            JSONObject json = new JSONObject();
            json.put("errorCode", errorCode);
            json.put("errorMessage", errorMessage);
            if (socialAuthHandler != null) {
                socialAuthHandler.socialAuthFinish(json.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the app is missing or below the supported API level. orderInfo must be
     * JSON with appid, partnerid, prepayid, noncestr, timestamp, package and sign; if any key is
     * missing, the error is logged and no request is sent.
     */
    public void pay(String orderInfo, final String extData) {
        if (!IsPaymentSupported()) {
            return;
        }

        try {
            JSONObject json = new JSONObject(orderInfo);
            String timeStamp = "" + (new Date().getTime() / 1000);

            Log.d(LOG_TAG, "TimeStamp:" + timeStamp);

            PayReq req = new PayReq();
            req.appId = json.getString("appid");
            req.partnerId = json.getString("partnerid");
            req.prepayId = json.getString("prepayid");
            req.nonceStr = json.getString("noncestr");
            req.timeStamp = json.getString("timestamp");
            req.packageValue = json.getString("package");
            req.sign = json.getString("sign");
            req.extData = extData;

            wxAPI.sendReq(req);

        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    /**
     * 检测是否支持微信支付
     */
    public boolean IsPaymentSupported() {
        // 检测是否安装
        boolean isInstalled = wxAPI.isWXAppInstalled();
        if (!isInstalled) {
            Toast.makeText(KGSDK.getInstance().getContext(), "请安装微信客户端", Toast.LENGTH_LONG).show();
            return false;
        }

        // 检测版本号
        boolean isPaySupported = isInstalled && wxAPI.getWXAppSupportAPI() >= 570425345;
        // The installed app's supported API level must reach the threshold above; falling short is
        // only logged, with no toast.
        if (!isPaySupported) {
            Log.d(LOG_TAG, "api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT returned false");
            return false;
        }

        return isPaySupported;
    }

    public void onWechatPurchaseFinish(BaseResp resp) {
        PayResp payResp = (PayResp) resp;
        Map<String, String> map = new HashMap<>();
        map.put("errCode", payResp.errCode + "");
        map.put("errStr", payResp.errStr);
        map.put("prepayId", payResp.prepayId);
        map.put("transaction", payResp.transaction != null ? payResp.transaction : "invalid");
    }

    /**
     * Every activity lifecycle hook that the interface requires is left empty here.
     */
    @Override
    public void onCreate() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }
}
