package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

/** Stand-in for Google sign-in's GoogleSignInResult: a status and, on success, the account. */
public class GoogleSignInResult {

    private final Status status;
    private final GoogleSignInAccount account;

    public GoogleSignInResult(Status status, GoogleSignInAccount account) {
        this.status = status;
        this.account = account;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isSuccess() {
        return status.isSuccess();
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }

    /** The screen's result: "googleSignInAccount" (a Bundle) on success, else "googleSignInStatus". */
    public static GoogleSignInResult fromIntent(android.content.Intent data) {
        if (data == null) {
            return null;
        }
        android.os.Bundle account = data.getBundleExtra("googleSignInAccount");
        if (account != null) {
            return new GoogleSignInResult(new Status(Status.SUCCESS), new GoogleSignInAccount(account));
        }
        // The status extra is read as an int code here, whereas Play services passes a Status
        // object; a missing one counts as cancelled.
        return new GoogleSignInResult(new Status(data.getIntExtra("googleSignInStatus", Status.SIGN_IN_CANCELLED)), null);
    }
}
