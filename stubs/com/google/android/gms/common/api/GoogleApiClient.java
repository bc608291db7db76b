package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Play services' GoogleApiClient: a client for one API's options that connects at
 * once (sign-in itself happens in the sign-in screen).
 */
public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** Stand-in for Play services' PendingResult: the result is given on the main thread. */
    public static class PendingResult<R> {
        private final R result;

        PendingResult(R result) {
            this.result = result;
        }

        public void setResultCallback(final ResultCallback<? super R> callback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result);
                }
            });
        }
    }

    private boolean connected;

    GoogleApiClient() {
    }

    public void connect() {
        connected = true;
    }

    public PendingResult<Status> clearDefaultAccountAndReconnect() {
        if (!connected) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    public static PendingResult<Status> success() {
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        /** This client connects at once, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }

    /** Stand-in for Play services' Api: names an API a client is built for. */
    public static final class Api<O> {
        public Api(String name) {
        }
    }
}
