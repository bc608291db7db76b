/*
 * Fetches the source file for a Request on the download limiter: the disk cache is checked by the
 * request's source key, a miss goes to the cache's network loader with a completion callback, and
 * a hit or a completed fetch both end in downloadFileComplete. That method restarts the whole
 * download while the request's retry flag is set, and otherwise hands the file, possibly null, to
 * the target.
 */
package com.lorlabex.tools.imgloader;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.imgloader.interfaces.IDownloader;
import com.lorlabex.tools.imgloader.interfaces.OnDownloadComplete;
import com.lorlabex.tools.imgloader.interfaces.SimpleTarget;

import java.io.File;

public class Downloader implements IDownloader {

    @Override
    public void download(final Request request, final SimpleTarget<File> simpleTarget) {
        ImgLoader.startDownload(new Runnable() {
            @Override
            public void run() {
                // The source key depends only on the path or id, so requests for different sizes
                // share one disk entry.
                final String sourceKey = request.sourceKey();

                File downloadFile = ImgLoader.getCache().findFileFromDisk(sourceKey);
                if (downloadFile == null) {
                    // setOnDownloadComplete returns the same request, so the request passed to
                    // loadFileFromNet carries the callback that leads back to
                    // downloadFileComplete.
                    ImgLoader.getCache().loadFileFromNet(request.setOnDownloadComplete(new OnDownloadComplete() {
                        @Override
                        public void complete(Request request, File downloadFile) {
                            downloadFileComplete(request, downloadFile, simpleTarget);
                        }
                    }), sourceKey);
                } else {
                    downloadFileComplete(request, downloadFile, simpleTarget);
                }
            }
        });
    }

    private boolean checkIsNeedRetry(Request request, SimpleTarget<File> simpleTarget) {
        // The flag is raised by Request.setRetryIfAllow; clearing it before re-dispatching means
        // the next completion is delivered unless the flag is raised again.
        boolean isNeedRetry = request.mNeedRetry;
        if (isNeedRetry) {
            request.mNeedRetry = false;
            ImgLoader.getDownloader().download(request, simpleTarget);
        }

        return isNeedRetry;
    }

    @Override
    public void downloadFileComplete(Request request, File downloadFile, SimpleTarget<File> simpleTarget) {
        // When a retry was started, the target is not notified on this pass and hears only from
        // the retried download.
        if (checkIsNeedRetry(request, simpleTarget)) {
            return;
        }

        // Sources that are not valid, such as a resource id of zero, fail without a warning.
        if (downloadFile == null && request.isValidSource()) {
            KGLog.w("[sdk-log]", "[Downloader|downloadFileComplete]==> download file failed: " + request.mImgPath);
        }

        if (simpleTarget != null) {
            // The file passed on is null when the download failed.
            simpleTarget.onReady(downloadFile, request.mImgPath);
        }
    }
}
