package com.vk.api.sdk;

/** Stand-in for VK SDK's VKApiResponseParser: turns a response text into a result. */
public interface VKApiResponseParser<T> {
    T parse(String response);
}
