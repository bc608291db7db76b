package com.lorlabex.tools.http;

/**
 * Result of a KGRequest: onResponse for status 200, onError once the retries are used up.
 */
public interface Callback {

    void onResponse(KGResponse response);

    void onError(KGResponse response);
}
