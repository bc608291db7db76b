package com.google.android.gms.common;

/** Stand-in for Play services' ConnectionResult: why a client's connection failed. */
public class ConnectionResult {
}
