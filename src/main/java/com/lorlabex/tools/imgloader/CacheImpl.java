/*
 * A two-level image cache: an in-memory LruCache of Bitmaps sized in kilobytes, and a DiskLruCache
 * of downloaded files in an app cache directory. loadFileFromNet runs on a worker thread. It
 * groups concurrent requests for the same URL in currentNetTasks so that only the first one
 * downloads, writing straight into a disk-cache editor. Every request in the group then gets the
 * resulting file, or null, through its download-complete callback. loadBitmapFromDisk decodes a
 * cached file at the requested size, and the memory methods store, look up and drop bitmaps,
 * treating recycled ones as missing. If the disk cache fails to open, each disk or network method
 * returns null or reports a null file.
 */
package com.lorlabex.tools.imgloader;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.lorlabex.tools.FileUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.imgloader.cache.DiskLruCache;
import com.lorlabex.tools.imgloader.interfaces.ICache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class CacheImpl implements ICache {
    // 内存缓存
    private LruCache<String, Bitmap> memoryCache;
    // 磁盘缓存
    private DiskLruCache diskCache;
    // 需要从网络下载的图片，包括已经添加到task queue和正在下载的
    private LinkedHashMap<String, List<Request>> currentNetTasks;

    CacheImpl() {
        try {
            // On failure diskCache stays null, and every disk and network method below checks for
            // that.
            diskCache = DiskLruCache.open(FileUtil.getAppCacheDir(KGTools.getActivity(), "kg-tools-image"), "1.1.0", Long.MAX_VALUE);
        } catch (IOException e) {
            KGLog.w("[sdk-log]", "[CacheImpl]==> create disk cache failed", e);
        }

        // The limit is one eighth of the heap limit, in KB. For example, a 256 MB maxMemory gives
        // 262144 KB / 8 = 32768 KB. sizeOf also counts kilobytes, so the units match.
        int memorySize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(memorySize){
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    @Override
    public File findFileFromDisk(String fileKey) {
        if (diskCache != null && !TextUtils.isEmpty(fileKey))
            return diskCache.getFile(fileKey);

        KGLog.w("[sdk-log]", "[CacheImpl|findFileFromDisk]==> not found file from disk");
        return null;
    }

    @WorkerThread
    @Override
    public void loadFileFromNet(@NonNull Request request, String cacheKey) {
        // This early exit still calls complete with a null file, so the caller's request is never
        // left waiting.
        if (diskCache == null || TextUtils.isEmpty(request.mImgPath) || TextUtils.isEmpty(cacheKey)) {
            KGLog.w("[sdk-log]", "[CacheImpl|loadFileFromNet]==> unable load file from net, url: " + request.mImgPath);
            request.downloadCompleteCallback().complete(request, null);
            return;
        }

        // A repeat request for a URL that is already pending is only added to that URL's list. It
        // is completed when the first download calls dispenseDownloadResult.
        if (!checkIsNewTaskAndAddToList(request)) {
            // 已添加过此请求到下载队列，则不再重复下载
            return;
        }

        try {
            DiskLruCache.Editor editor = diskCache.edit(cacheKey);
            // A null editor is handled like a failed download: the request is flagged for retry
            // and gets a null file.
            if (editor == null) {
                KGLog.d("[sdk-log]", "[CacheImpl|loadFileFromNet]==> read disk cache failed: " + request.mImgPath);
                request.setRetryIfAllow();
            } else {
                OutputStream out = editor.newOutputStream(0);
                // getStreamFromUrl closes out itself before commit or abort runs.
                boolean isSuccess = getStreamFromUrl(request.mImgPath, out);
                if (isSuccess) {
                    editor.commit();
                } else {
                    editor.abort();
                    request.setRetryIfAllow();
                }
                diskCache.flush();
            }

            File result = null;
            // The file is handed out only when an editor existed and mNeedRetry is false.
            // Otherwise every waiting request for this URL gets null.
            if (!request.mNeedRetry && editor != null) {
                result = editor.getOutputFile(0);
            }
            dispenseDownloadResult(request.mImgPath, result);
        } catch (Exception e) {
            KGLog.w("[sdk-log]", "[CacheImpl|loadFileFromNet]==> " + request.toString(), e);
            // The catch still clears the pending group, so duplicate requests are completed too.
            dispenseDownloadResult(request.mImgPath, null);
        }
    }

    /**
     * Shares the lock on this with dispenseDownloadResult, so adding to a URL's group and removing
     * that group cannot interleave. Returns true only for the first request of a URL; the map is
     * created on first use.
     */
    private synchronized boolean checkIsNewTaskAndAddToList(Request request) {
        if (currentNetTasks == null) {
            currentNetTasks = new LinkedHashMap<>();
        }

        boolean newTask = false;
        List<Request> tasks = currentNetTasks.get(request.mImgPath);
        if (tasks == null) {
            List<Request> requests = new ArrayList<>();
            requests.add(request);
            currentNetTasks.put(request.mImgPath, requests);
            newTask = true;
        } else {
            tasks.add(request);
        }
        return newTask;
    }

    private void dispenseDownloadResult(String path, File file) {
        synchronized (this) {
            if (currentNetTasks != null) {
                // The whole group is removed before notifying, so a request for the same URL that
                // arrives afterwards starts a new download. The callbacks run while this thread
                // still holds the lock.
                List<Request> requests = currentNetTasks.remove(path);
                if (requests == null || requests.isEmpty()) {
                    KGLog.w("[sdk-log]", "[CacheImpl|dispenseDownloadResult]==> not found task queue: " + path);
                    return;
                }
                for (Request request : requests) {
                    request.downloadCompleteCallback().complete(request, file);
                }
            }
        }
    }

    @Override
    public Bitmap loadBitmapFromDisk(@NonNull Request request, @Nullable String fileKey) {
        if (diskCache != null && !TextUtils.isEmpty(fileKey)) {
            Bitmap bitmap = null;
            File cacheFile = diskCache.getFile(fileKey);
            if (cacheFile != null) {
                try {
                    FileInputStream fis = new FileInputStream(cacheFile);
                    // Decodes through the file descriptor with the request's bitmap config and
                    // target width and height. Any failure gives null instead of throwing.
                    bitmap = ImgLoader.getDecoder().decodeFD(fis.getFD(), request.mBitmapConfig, request.width, request.height);
                    KGTools.closeIO(fis);
                } catch (Exception e) {
                    bitmap = null;
                    KGLog.w("[sdk-log]", "[CacheImpl|loadBitmapFromDisk]==> decode failed: " + request, e);
                }
            }
            return bitmap;
        }
        KGLog.w("[sdk-log]", "[CacheImpl|loadBitmapFromDisk]==> unable load bitmap from disk cache, url: " + request.mImgPath);
        return null;
    }

    @Override
    public void addToMemoryCache(String key, Bitmap bitmap) {
        // An existing valid entry is kept, not replaced. A recycled entry counts as absent,
        // because getFromMemoryCache removes it.
        if (!TextUtils.isEmpty(key) && bitmap != null && getFromMemoryCache(key) == null) {
            memoryCache.put(key, bitmap);
        }
    }

    @Override
    public Bitmap getFromMemoryCache(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        Bitmap bitmap = memoryCache.get(key);
        // A recycled bitmap can no longer be drawn, so it is evicted and reported as a miss.
        if (bitmap != null && bitmap.isRecycled()) {
            removeFromMemoryCache(key);
            return null;
        }
        return bitmap;
    }

    @Override
    public Bitmap removeFromMemoryCache(String key) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(key)) {
            bitmap = memoryCache.remove(key);
        }
        return bitmap;
    }

    @Override
    public void clearAllMemoryCache() {
        if (memoryCache != null) {
            memoryCache.evictAll();
        }
    }

    @Override
    public File getDiskCacheDir() {
        if (diskCache == null) {
            KGLog.w("[sdk-log]", "[CacheImpl|getDiskCacheDir]==> diskCache init failed");
            return null;
        }
        return diskCache.getDirectory();
    }

    /**
     * Copies imageUrl into outputStream and returns true only after the full body of a 200
     * response has been copied. A 302 is followed once, to its Location header. Any other code, a
     * missing Location, a non-200 after the redirect, or an IOException returns false.
     * HttpURLConnection follows same-protocol redirects itself, so a 302 usually reaches this
     * branch only on an http/https switch.
     */
    private boolean getStreamFromUrl(String imageUrl, OutputStream outputStream) {
        HttpURLConnection connection = null;
        BufferedInputStream in = null;
        InputStream inputStream = null;
        BufferedOutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            setConnection(connection);
            // getInputStream is called before the status is read, so an error status of 400 or
            // above throws here and ends in the IOException catch.
            inputStream = connection.getInputStream();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = new BufferedInputStream(inputStream, 4 * 1024);
                out = new BufferedOutputStream(outputStream, 4 * 1024);

                int len;
                byte[] buff = new byte[2 * 1024];
                while ((len = in.read(buff)) != -1) {
                    out.write(buff, 0, len);
                }
                // out is not flushed here; closing it in the finally block writes its buffered
                // bytes through to the editor stream.
                return true;
            } else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                String location = connection.getHeaderField("Location");
                // The first connection and its stream are released before the redirect target is
                // opened.
                connection.disconnect();
                KGTools.closeIO(inputStream);
                if (TextUtils.isEmpty(location)) {
                    return false;
                }
                URL url = new URL(location);
                connection = (HttpURLConnection) url.openConnection();
                setConnection(connection);
                inputStream = connection.getInputStream();

                responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    in = new BufferedInputStream(inputStream, 4 * 1024);
                    out = new BufferedOutputStream(outputStream, 4 * 1024);

                    int len;
                    byte[] buff = new byte[2 * 1024];
                    while ((len = in.read(buff)) != -1) {
                        out.write(buff, 0, len);
                    }
                    return true;
                } else {
                    KGLog.w("[sdk-log]", "[CacheImpl|getStreamFromUrl]==> redirect code: " + responseCode + " ;url: " + url);
                }
            } else {
                KGLog.w("[sdk-log]", "[CacheImpl|getStreamFromUrl]==> responseCode: " + responseCode + " :url: " + imageUrl);
            }
        } catch (IOException e) {
            KGLog.w("[sdk-log]", "[CacheImpl|getStreamFromUrl]==> download failed: " + imageUrl, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // The caller's outputStream is closed here as well, whether or not the download
            // succeeded.
            KGTools.closeIO(in, out, outputStream, inputStream);
        }
        return false;
    }

    /**
     * Sets up a GET with 7000 ms connect and read timeouts, then connects, so the caller can read
     * the response straight away.
     */
    private void setConnection(HttpURLConnection connection) throws IOException {
        connection.setRequestMethod("GET");
        connection.setReadTimeout(7000);
        connection.setConnectTimeout(7000);
        connection.connect();
    }
}
