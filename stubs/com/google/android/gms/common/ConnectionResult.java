package com.google.android.gms.common;

/** Stand-in for Play services' ConnectionResult: why a client's connection failed. */
public class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
