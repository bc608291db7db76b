package com.lorlabex.tools.imgloader.interfaces;

/**
 * Receives a loaded image (or file) instead of a view; resource is null when loading failed.
 */
public interface SimpleTarget<T> {

    void onReady(T resource, String atPath);
}
