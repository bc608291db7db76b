package com.vk.api.sdk.auth;

/** Stand-in for VK SDK's VKScope: the access rights a login asks for. */
public enum VKScope {
    FRIENDS, WALL, EMAIL, PHONE, OFFLINE
}
