package com.vk.api.sdk.exceptions;

/** Stand-in for VK SDK's VKApiExecutionException: a call that VK answered with an error code. */
public class VKApiExecutionException extends VKApiException {

    public VKApiExecutionException(int code, String apiMethod, String message) {
        super(apiMethod + ": " + code + " " + message);
    }
}
