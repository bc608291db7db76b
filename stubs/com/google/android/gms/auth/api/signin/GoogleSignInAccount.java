package com.google.android.gms.auth.api.signin;

import android.os.Bundle;

/**
 * Stand-in for Google sign-in's GoogleSignInAccount, read from the Bundle that the sign-in
 * screen returns (keys "displayName", "email", "id", "idToken").
 */
public class GoogleSignInAccount {

    private final Bundle bundle;

    GoogleSignInAccount(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getDisplayName() {
        return bundle.getString("displayName");
    }

    public String getEmail() {
        return bundle.getString("email");
    }

    public String getId() {
        return bundle.getString("id");
    }

    public String getIdToken() {
        return bundle.getString("idToken");
    }
}
