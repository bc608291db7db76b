/*
 * Wraps Google Sign-In through GoogleApiClient for social login and reports results as JSON
 * strings to a KGSDK.SocialAuthHandler. googlePlusHelperInit must run first: it registers this
 * object as the SDK's activity callback and connects the client. googleLogin then starts the
 * sign-in activity, and onActivityResult turns its result into a success or error object.
 * Connection or launch problems use code 42001, and a failed sign-in uses 42002.
 */
package com.lorlabex.sdk.Social;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.lorlabex.sdk.IActivityCallback;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.StrUtil;

import org.json.JSONObject;

/**
 * 登录google plus帮助类
 */

public class KGGooglePlusHelper implements GoogleApiClient.OnConnectionFailedListener, IActivityCallback {

	private final static String LOG_TAG = KGGooglePlusHelper.class.getSimpleName();

	// 实例
	private static KGGooglePlusHelper instance = null;

	/**
	 * onActivityResult matches this request code to recognise the sign-in result; any other
	 * request code is ignored.
	 */
	private static final int RC_SIGN_IN = 9001;

    /**
     * Set by googleLogin and used by every later callback, so a callback that arrives before the
     * first login has no handler to call.
     */
    private KGSDK.SocialAuthHandler socialAuthHandler = null;

	/**
	 * Becomes true only after the client was built and connect() returned without an exception, so
	 * a failed init can be retried.
	 */
	private boolean isGooglePlusHelperInit = false;
    private GoogleApiClient googleApiClient;

    /**
     * Lazily creates one shared instance on first call.
     */
    public static KGGooglePlusHelper getInstance() {
		if (instance == null) {
			instance = new KGGooglePlusHelper();
		} 
		return instance;
	}

    /**
     * 初始化Google+
     */
	public void googlePlusHelperInit(Activity activity) {
		if (isGooglePlusHelperInit) {
			return;
		}
		// Registering here routes the host activity's onActivityResult to this helper, which the
		// login flow relies on.
		KGSDK.getInstance().setActivityCallback(this);
        try {
            KGLog.i(LOG_TAG, "[KGGooglePlusHelper|googlePlusHelperInit]==> clientId= ",KGSDK.getInstance().getConfig().getGoogleClientId());
            // Requests an ID token for the configured client id plus the email; onActivityResult
            // copies both into the result.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(KGSDK.getInstance().getConfig().getGoogleClientId())
                    .requestEmail()
                    .build();

            googleApiClient = new GoogleApiClient.Builder(activity).addApi(Auth.GOOGLE_SIGN_IN_API, gso).addOnConnectionFailedListener(this).build();
			googleApiClient.connect();
            isGooglePlusHelperInit = true;
        } catch (Exception e) {
            KGLog.e(LOG_TAG, "[KGGooglePlusHelper|googlePlusHelperInit]==> googlePlusHelperInit error !!!", e);
        }
	}
    
    /**
     * KGGooglePlusHelper 登录
     */
    public void googleLogin(KGSDK.SocialAuthHandler socialAuthHandler) {
		KGLog.i(LOG_TAG, "[KGGooglePlusHelper|googleLogin]");
		this.socialAuthHandler = socialAuthHandler;
		try {
			// Clearing the default account makes the account picker appear instead of reusing the
			// last account.
			googleApiClient.clearDefaultAccountAndReconnect();
			Intent signinIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
			// Launched from the SDK's context activity so the result returns through
			// onActivityResult with RC_SIGN_IN.
			KGSDK.getInstance().getContext().startActivityForResult(signinIntent, RC_SIGN_IN);
		} catch (Exception e) {
			// If the client was never built or the launch throws, the handler receives error 42001
			// at once.
			KGLog.w(LOG_TAG, "[KGGooglePlusHelper|googleLogin]==> startActivityForResult failed", e);
            try {
                JSONObject authResultObj = new JSONObject();
                authResultObj.put("errorCode", 42001);
                authResultObj.put("errorMessage", "GooglePlus: connection error.");
                this.socialAuthHandler.socialAuthFinish(authResultObj.toString());
            } catch (Exception ex) {
                KGLog.e(LOG_TAG, "[KGGooglePlusHelper|googleLogin]==> callback auth failed", ex);
            }
        }
    }

    /**
     * KGGooglePlusHelper 登出
     */
    public void googleLogout() {
        // Signs out the default account; the result callback ignores the status.
        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {

            }
        });
	}
    
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        try {
            JSONObject authResultObj = new JSONObject();
            authResultObj.put("errorCode", 42001);
            authResultObj.put("errorMessage", "GooglePlus: connection error.");
            // A connection failure reports the same 42001 error to the handler set by the last
            // login.
            this.socialAuthHandler.socialAuthFinish(authResultObj.toString());
        } catch (Exception e) {
            KGLog.e(LOG_TAG, "[KGGooglePlusHelper|onConnectionFailed]", e);
        }
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
		    JSONObject authResultObj = new JSONObject();
            if (requestCode == RC_SIGN_IN) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result == null) {
                    KGLog.w(LOG_TAG, "[KGGooglePlusHelper|onActivityResult]==> result is null");
                } else {
                    KGLog.i(LOG_TAG, "[KGGooglePlusHelper|onActivityResult]==> status: ", result.getStatus());
                }
                // Success needs a non-null result, a successful status and an account; a cancelled
                // sign-in, for example, fails the status check and yields 42002.
                if (result != null && result.isSuccess() && result.getSignInAccount() != null) {
                    GoogleSignInAccount acct = result.getSignInAccount();
                    authResultObj.put("errorCode", 0);
                    authResultObj.put("socialName", acct.getDisplayName());
                    authResultObj.put("socialEmail", acct.getEmail());
                    authResultObj.put("socialId", acct.getId());
                    authResultObj.put("socialToken", acct.getIdToken());
                } else {
                    authResultObj.put("errorCode", 42002);
                    authResultObj.put("errorMessage", "GooglePlus: authorization error.");
                }
                this.socialAuthHandler.socialAuthFinish(authResultObj.toString());
            }
        } catch (Exception ex) {
            KGLog.e(LOG_TAG, "[KGGooglePlusHelper|onActivityResult]==> " + StrUtil.toString(data.getExtras()), ex);
        }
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
}
