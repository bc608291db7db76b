package com.vk.api.sdk;

import com.vk.api.sdk.exceptions.VKApiExecutionException;

/** Stand-in for VK SDK's VKApiCallback: the answer of VK.execute, on the main thread. */
public interface VKApiCallback<T> {
    void success(T result);

    void fail(VKApiExecutionException error);
}
