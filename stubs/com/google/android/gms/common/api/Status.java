package com.google.android.gms.common.api;

/** Stand-in for Play services' Status: a status code, 0 for success. */
public class Status {

    public static final int SUCCESS = 0;
    /** Google sign-in's code for a sign-in the user cancelled. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
