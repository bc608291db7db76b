package com.vk.api.sdk.exceptions;

/** Stand-in for VK SDK's VKApiException: a failed API call. */
public class VKApiException extends Exception {
    public VKApiException(String message) {
        super(message);
    }
}
