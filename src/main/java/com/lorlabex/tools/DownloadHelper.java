/*
 * Downloads one URL to a local file through a builder-style setup: url(), output(), before() and
 * doneListener() store settings, then start() checks them and skips the fetch when the file
 * already exists. If not, start() runs the before hook on the calling thread and hands the
 * transfer to ThreadPools. The listener gets true with the file on success, or false after a
 * failed transfer has deleted it. cancel() only suppresses that report and does not stop the
 * transfer.
 */
package com.lorlabex.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadHelper {

    private String srcUrl;

    private File output;

    private Runnable threadBefore;

    /**
     * One-element flag array shared with the Runnable built by the latest start(); each start()
     * makes a new array, so cancel() only reaches the most recent download.
     */
    private boolean[] cancelSwitch;

    private DownloadDoneListener listener;

    public DownloadHelper url(String srcUrl) {
        this.srcUrl = srcUrl;
        return this;
    }

    public DownloadHelper output(File output) {
        this.output = output;
        return this;
    }

    public DownloadHelper doneListener(DownloadDoneListener listener) {
        this.listener = listener;
        return this;
    }

    public DownloadHelper before(Runnable before) {
        this.threadBefore = before;
        return this;
    }


    public void start() {

        if (srcUrl == null)
            throw new NullPointerException("srcUrl == null");

        if (output == null)
            throw new NullPointerException("output == null");

        boolean[] cancelSwitch = {false};
        this.cancelSwitch = cancelSwitch;

        // An existing regular file counts as done: the listener gets true synchronously from
        // start(), before() is not run and nothing is fetched.
        if (FileUtil.isExistsFile(output)) {
            KGLog.d("[sdk-log-tools]",
                    "[DownloadHelper | start] ==> already existing this image file");
            if (listener != null && !cancelSwitch[0])
                listener.onThreadDownloadDone(true, output);
            return;
        }

        if (threadBefore != null)
            threadBefore.run();

        ThreadPools.getInstance().start(new Runnable() {
            @Override
            public void run() {
                // Creates missing parent folders first, so the FileOutputStream below can open.
                FileUtil.createFile(output);
                HttpURLConnection connection = null;
                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                try {
                    connection = (HttpURLConnection) new URL(srcUrl).openConnection();
                    // 5000 ms applies to connecting only; the copy loop then reads 1024 bytes at a
                    // time until read() returns -1.
                    connection.setConnectTimeout(5 * 1000);
                    inputStream = connection.getInputStream();
                    outputStream = new FileOutputStream(output);
                    byte[] b = new byte[1024];
                    int len;
                    while ((len = inputStream.read(b)) != -1) {
                        outputStream.write(b, 0, len);
                    }
                    KGLog.d("[sdk-log-tools]",
                            "[DownloadHelper | start] ==> Image download success");
                    if (listener != null && !cancelSwitch[0])
                        listener.onThreadDownloadDone(true, output);
                } catch (Exception e) {
                    KGLog.w("[sdk-log-tools]",
                            "[DownloadHelper | start] ==> Image download failed", e);
                    // An empty or partial file would pass as done on the next start.
                    output.delete();
                    if (listener != null && !cancelSwitch[0])
                        listener.onThreadDownloadDone(false, output);
                } finally {
                    KGTools.closeIO(inputStream, outputStream);
                    if (connection != null)
                        connection.disconnect();
                }
            }
        });
    }

    public void cancel() {
        if (cancelSwitch != null)
            cancelSwitch[0] = true;
    }

    public interface DownloadDoneListener {
        void onThreadDownloadDone(boolean isOk, File file);
    }
}
