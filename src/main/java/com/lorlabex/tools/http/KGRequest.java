package com.lorlabex.tools.http;

import java.util.ArrayList;

/**
 * Fluent HTTP request: set it up, then start() it (or hand it to KGHttp.add). A request that
 * names no method is sent as POST.
 */
public class KGRequest {

    String url;
    String requestMethod;
    KGRequestBody requestBody;
    int timeout;
    ArrayList<String> headers;
    boolean isUseEncode = true;
    boolean isOnWorkThread;
    Callback callback;
    // -1 until build() gives it the default; retries count it down to 0
    int maxRetryCount = -1;

    public KGRequest url(String url) {
        this.url = url;
        return this;
    }

    public KGRequest get() {
        requestMethod = "GET";
        return this;
    }

    public KGRequest post() {
        requestMethod = "POST";
        return this;
    }

    public KGRequest body(KGRequestBody body) {
        requestBody = body;
        return this;
    }

    public KGRequest timeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public KGRequest callback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public void start() {
        KGHttp.add(this);
    }

    /**
     * Fills the defaults; runs again on every (re)send, so it keeps what is already set.
     */
    KGRequest build() {
        if (requestBody == null)
            requestBody = new KGRequestBody();
        requestBody.build();
        if (requestMethod == null)
            requestMethod = "POST";
        if (timeout <= 0)
            timeout = 10 * 1000;
        if (maxRetryCount < 0)
            maxRetryCount = 2;
        return this;
    }
}
