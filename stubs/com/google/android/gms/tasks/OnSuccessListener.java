package com.google.android.gms.tasks;

/** Stand-in for Play services' tasks OnSuccessListener. */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
