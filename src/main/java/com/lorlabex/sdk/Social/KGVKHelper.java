/*
 * Wraps the VK SDK for social login and reports results as JSON strings to a
 * KGSDK.SocialAuthHandler. vkHelperInit must run first to initialise VK and register this object
 * as the SDK's activity callback. vkLogin then logs out and starts VK login, and onActivityResult
 * hands the result to VK, which calls back with a token. With a valid token, a users.get request
 * fetches the name before the success object is sent. A failed login reports 43001; an invalid
 * token or failed request reports 43002.
 */
package com.lorlabex.sdk.Social;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import com.lorlabex.sdk.IActivityCallback;
import com.lorlabex.sdk.KGLogger;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.StrUtil;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKApiCallback;
import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKApiResponseParser;
import com.vk.api.sdk.VKMethodCall;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKApiExecutionException;
import com.vk.api.sdk.internal.ApiCommand;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * VK帮助类
 */

public class KGVKHelper implements IActivityCallback {
    
    private final static String LOG_TAG = KGVKHelper.class.getSimpleName();
    // 实例
    private static KGVKHelper instance = null;
    
    /**
     * Set on each vkLogin call and read by the callbacks; the null checks below skip delivery when
     * no login has set it.
     */
    private KGSDK.SocialAuthHandler socialAuthHandler = null;
    
    /**
     * Becomes true after VK.initialize, and vkLogin refuses to run until then.
     */
    private boolean isVKHelperInit = false;
    
    /**
     * Private so instances come only from getInstance.
     */
    private KGVKHelper() {
    }
    
    public static KGVKHelper getInstance() {
        if (instance == null) {
            instance = new KGVKHelper();
        }
        return instance;
    }
    
    /**
     * Scopes passed to VK.login on every login attempt.
     */
    private final List<VKScope> SCOPES = Arrays.asList(
            VKScope.FRIENDS,
            VKScope.WALL,
            VKScope.EMAIL,
            VKScope.PHONE,
            VKScope.OFFLINE
    );
    
    /**
     * 初始化VK
     */
    public void vkHelperInit(Activity activity) {
        // Once init has run, later calls return at once and the first activity stays the one VK
        // was initialised with.
        if (isVKHelperInit)
            return;
        KGSDK.getInstance().setActivityCallback(this);
        
        VK.initialize(activity);
        isVKHelperInit = true;
        KGLog.d("[sdk-log]", "[KGVKHelper|vkHelperInit]==> vk init");
    }
    
    /**
     * VK 登录
     */
    public void vkLogin(KGSDK.SocialAuthHandler socialAuthHandler) {
        KGLogger.i(LOG_TAG, "[KGVKHelper]: vkLogin");
        // Without init, no handler is stored and nothing is reported; the call only logs.
        if (!isVKHelperInit) {
            Log.e(LOG_TAG, "[KGVKHelper]: VKSDK not been init !");
            return;
        }
        // Logging out first drops any saved VK session, so each login starts fresh.
        VK.logout();
        this.socialAuthHandler = socialAuthHandler;
        // The result returns through the host activity's onActivityResult, which KGSDK forwards
        // here because init registered this helper.
        VK.login(KGSDK.getInstance().getContext(), SCOPES);
    }
    
    /**
     * These lifecycle callbacks are required by IActivityCallback and do nothing here; only
     * onActivityResult is used.
     */
    @Override
    public void onResume() {
    
    }
    
    @Override
    public void onStart() {
    
    }
    
    @Override
    public void onStop() {
    
    }
    
    @Override
    public void onRestart() {
    
    }
    
    @Override
    public void onNewIntent(Intent intent) {
    
    }
    
    @Override
    public void onBackPressed() {
    
    }
    
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    
    }
    
    @Override
    public void onDestroy() {
    
    }
    
    @Override
    public void onPause() {
    
    }
    
    @Override
    public void onCreate() {
    
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        KGLog.d("[sdk-log]", "[KGVKHelper|onActivityResult]");
        // VK decides whether the result belongs to its login and calls back; the request code is
        // not checked here.
        VK.onActivityResult(requestCode, resultCode, data, new VKAuthCallback() {
            @Override
            public void onLogin(@NotNull VKAccessToken vkAccessToken) {
                if (vkAccessToken.isValid()) {
                    String email = vkAccessToken.getEmail();
                    String accessToken = vkAccessToken.getAccessToken();
                    Integer userId = vkAccessToken.getUserId();
                    // A missing user id becomes -1, which matches no user in the parser below.
                    int id = userId == null ? -1 : userId;
                    VKApiResponseParser<JSONObject> parser = new VKApiResponseParser<JSONObject>() {
                        @Override
                        public JSONObject parse(String res) {
                            // Picks the entry of the "response" array whose id equals the
                            // logged-in user. Example:
                            // {"response":[{"id":5,"first_name":"Ann","last_name":""}]} with id 5
                            // returns that entry. With no match or no array, an empty object comes
                            // back and the success path sends no socialName.
                            JSONObject response = JsonUtil.buildJSONObject(res);
                            JSONArray userArray = response.optJSONArray("response");
                            if (userArray != null && userArray.length() > 0) {
                                for (int i = 0; i < userArray.length(); i++) {
                                    JSONObject userObj = userArray.optJSONObject(i);
                                    if (userObj != null && userObj.optInt("id") == id) {
                                        return userObj;
                                    }
                                }
                            }
                            return new JSONObject();
                        }
                    };
                    VK.execute(new ApiCommand<JSONObject>() {
                        @Override
                        protected JSONObject onExecute(@NotNull VKApiManager vkApiManager) throws InterruptedException, IOException, VKApiException {
                            // No user ids are given, so VK answers for the user the token belongs
                            // to, using the API version from the VK config.
                            return vkApiManager.execute(new VKMethodCall.Builder()
                                    .method("users.get")
                                    .version(vkApiManager.getConfig().getVersion())
                                    .build(), parser);
                        }
                    }, new VKApiCallback<JSONObject>() {
                        @Override
                        public void success(JSONObject object) {
                            KGLog.i("[sdk-log]", "[KGVKHelper|onActivityResult|success]==> json: " + StrUtil.toString(object));
                            String firstName = object.optString("first_name");
                            String lastName = object.optString("last_name");
                            JSONObject authResultObj = new JSONObject();
                            JsonUtil.put(authResultObj, "errorCode", 0);
                            JsonUtil.put(authResultObj, "socialId", id);
                            JsonUtil.put(authResultObj, "socialEmail", email);
                            JsonUtil.put(authResultObj, "socialToken", accessToken);
                            // socialName is set only when either part is non-empty; trimming turns
                            // "Ann " into "Ann".
                            if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName))
                                JsonUtil.put(authResultObj, "socialName", (firstName + " " + lastName).trim());
                            if (socialAuthHandler != null) {
                                socialAuthHandler.socialAuthFinish(StrUtil.toString(authResultObj));
                            }
                        }
                        
                        @Override
                        public void fail(@NotNull VKApiExecutionException e) {
                            // A failed users.get reports the whole login as failed with 43002,
                            // even though a token was obtained.
                            KGLog.w("[sdk-log]", "[KGVKHelper|onActivityResult|fail]==> " + e.toString(), e);
                            JSONObject authResultObj = new JSONObject();
                            JsonUtil.put(authResultObj, "errorCode", 43002);
                            JsonUtil.put(authResultObj, "errorMessage", e.toString());
                            if (socialAuthHandler != null) {
                                socialAuthHandler.socialAuthFinish(StrUtil.toString(authResultObj));
                            }
                        }
                    });
                } else {
                    // An invalid token reports 43002 without calling the API.
                    KGLog.w("[sdk-log]", "[KGVKHelper|onActivityResult|onLogin]==> vkAccessToken is invalid: " + vkAccessToken.toString());
                    JSONObject authResultObj = new JSONObject();
                    JsonUtil.put(authResultObj, "errorCode", 43002);
                    JsonUtil.put(authResultObj, "errorMessage", "VK auth error: vkAccessToken invalid");
                    if (socialAuthHandler != null) {
                        socialAuthHandler.socialAuthFinish(StrUtil.toString(authResultObj));
                    }
                }
            }
            
            @Override
            public void onLoginFailed(int errorCode) {
                // VK's own error code is only logged; the handler receives 43001 regardless of its
                // value.
                KGLog.w("[sdk-log]", "[KGVKHelper|onLoginFailed]==> errorCode = " + errorCode);
                JSONObject authResultObj = new JSONObject();
                JsonUtil.put(authResultObj, "errorCode", 43001);
                JsonUtil.put(authResultObj, "errorMessage", "VK auth error: login failed");
                if (socialAuthHandler != null) {
                    socialAuthHandler.socialAuthFinish(StrUtil.toString(authResultObj));
                }
            }
        });
    }
}
