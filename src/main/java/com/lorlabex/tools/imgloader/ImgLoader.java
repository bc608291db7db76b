/*
 * Holds the process-wide worker, cache, decoder and downloader, together with two task limiters,
 * all created in the instance initializer the first time the lazily built singleton is needed. The
 * static load methods create Request objects without touching the singleton. Request, Downloader
 * and other package code reach the shared parts through the package-private accessors and through
 * startLoad and startDownload.
 */
package com.lorlabex.tools.imgloader;

import com.lorlabex.tools.imgloader.interfaces.ICache;
import com.lorlabex.tools.imgloader.interfaces.IDecoder;
import com.lorlabex.tools.imgloader.interfaces.IDownloader;
import com.lorlabex.tools.imgloader.interfaces.IWorker;
import com.lorlabex.tools.limiter.TaskLimiter;

public class ImgLoader {
    /**
     * Volatile so that the double-checked locking in instance publishes a fully constructed object
     * to other threads.
     */
    private static volatile ImgLoader INSTANCE;

    private                IWorker        mWorker;
    private                ICache         mCache;
    private                IDecoder       mDecoder;
    private                IDownloader    mDownloader;
    private                TaskLimiter    mTaskLimiter;
    /**
     * Downloads go to their own limiter through startDownload, separate from the loads queued
     * through startLoad.
     */
    private                TaskLimiter    mDownloadTaskLimiter;

    {
        mWorker = new Worker();
        mCache = new CacheImpl();
        mDecoder = new Decoder();
        mDownloader = new Downloader();
        mTaskLimiter = new TaskLimiter(3);
        mDownloadTaskLimiter = new TaskLimiter(3);
    }

    private ImgLoader() {

    }

    private static ImgLoader instance() {
        if (INSTANCE == null) {
            synchronized (ImgLoader.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // building an instance.
                if (INSTANCE == null) {
                    INSTANCE = new ImgLoader();
                }
            }
        }

        return INSTANCE;
    }

    public static Request load(String url) {
        return new Request(url);
    }

    public static Request load(int resId) {
        return new Request(resId);
    }

    static void startLoad(Runnable command) {
        instance().mTaskLimiter.execute(command);
    }

    static void startDownload(Runnable command) {
        instance().mDownloadTaskLimiter.execute(command);
    }

    static IWorker getWorker() {
        return instance().mWorker;
    }

    static IDownloader getDownloader() {
        return instance().mDownloader;
    }

    public static ICache getCache() {
        return instance().mCache;
    }

    public static IDecoder getDecoder() {
        return instance().mDecoder;
    }
}
