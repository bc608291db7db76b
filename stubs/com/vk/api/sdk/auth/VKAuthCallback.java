package com.vk.api.sdk.auth;

/** Stand-in for VK SDK's VKAuthCallback: the answer of a login. */
public interface VKAuthCallback {
    /** The error code of a login the user cancelled. */
    int AUTH_CANCELED = 1;

    void onLogin(VKAccessToken token);

    void onLoginFailed(int errorCode);
}
