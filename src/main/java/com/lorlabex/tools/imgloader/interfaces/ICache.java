package com.lorlabex.tools.imgloader.interfaces;

import android.graphics.Bitmap;

import com.lorlabex.tools.imgloader.Request;

import java.io.File;

/**
 * Memory cache of bitmaps and disk cache of downloaded files.
 */
public interface ICache {

    File findFileFromDisk(String fileKey);

    /**
     * Downloads into the disk cache and reports through the request's OnDownloadComplete.
     */
    void loadFileFromNet(Request request, String cacheKey);

    Bitmap loadBitmapFromDisk(Request request, String fileKey);

    void addToMemoryCache(String key, Bitmap bitmap);

    Bitmap getFromMemoryCache(String key);

    Bitmap removeFromMemoryCache(String key);

    void clearAllMemoryCache();

    File getDiskCacheDir();
}
