package com.vk.api.sdk.auth;

import android.os.Bundle;

/**
 * Stand-in for VK SDK's VKAccessToken, read from the login screen's answer ("access_token",
 * "user_id", "email", "created" in ms, "expires_in" in s, 0 for a token that never expires).
 */
public class VKAccessToken {

    private final Bundle bundle;

    public VKAccessToken(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getAccessToken() {
        return bundle.getString("access_token");
    }

    public Integer getUserId() {
        return bundle.containsKey("user_id") ? bundle.getInt("user_id") : null;
    }

    public String getEmail() {
        return bundle.getString("email");
    }

    public boolean isValid() {
        long expiresIn = bundle.getLong("expires_in");
        return getAccessToken() != null
                && (expiresIn <= 0 || bundle.getLong("created") + expiresIn * 1000 > System.currentTimeMillis());
    }

    @Override
    public String toString() {
        return "VKAccessToken{userId=" + getUserId() + ", valid=" + isValid() + "}";
    }
}
