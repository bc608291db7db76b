package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Play services' Auth entry point: the sign-in API and its sign-in screen. The
 * screen is Play services' (action com.google.android.gms.auth.GOOGLE_SIGN_IN); its answer comes
 * back as the activity result, read by getSignInResultFromIntent.
 */
public final class Auth {

    public static final GoogleApiClient.Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new GoogleApiClient.Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static final class SignInApi {

        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                    .setPackage("com.google.android.gms");
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            return GoogleSignInResult.fromIntent(data);
        }

        public GoogleApiClient.PendingResult<Status> signOut(GoogleApiClient client) {
            return GoogleApiClient.success();
        }
    }
}
