/*
 * Resolves an image request into a Bitmap, Drawable or GIF Movie and posts the result to the
 * request's target view. startWork either hands file requests straight to the downloader or checks
 * the memory cache and then queues handleDiffTypeImage through ImgLoader.startLoad. That method
 * picks the GIF path or the bitmap path. Each path tries local sources, the disk cache or a
 * download, and falls back to the request's error image. It ends in a runnable posted through
 * ThreadPools.postToUI. The runnable writes to the view only while the view's tag is still the
 * same Request object, so results for a reused view are dropped.
 */
package com.lorlabex.tools.imgloader;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadPools;
import com.lorlabex.tools.imgloader.interfaces.IWorker;
import com.lorlabex.tools.imgloader.interfaces.SimpleTarget;
import com.lorlabex.tools.imgloader.widget.GifImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Worker implements IWorker {
    public Worker() {
    }

    /**
     * The memory cache is checked before anything is queued, so a hit completes at once with no
     * background work and no transform or re-caching.
     */
    public void startWork(final Request request) {
        if (request.isAsFile()) {
            ImgLoader.getDownloader().download(request, request.mSimpleTarget);
        } else {
            if (request.isUseRAMCache()) {
                Bitmap bitmap = ImgLoader.getCache().getFromMemoryCache(request.ramCacheKey());
                if (null != bitmap) {
                    loadBitmapComplete(request, bitmap);
                    return;
                }
            }
            ImgLoader.startLoad(new Runnable() {
                public void run() {
                    Worker.this.handleDiffTypeImage(request);
                }
            });
        }
    }

    private void handleDiffTypeImage(Request request) {
        // All four conditions must hold for the GIF path. The ".gif" suffix test is
        // case-sensitive, so for example "a.GIF" takes the bitmap path. When getMovieIfFromSrcPath
        // returns a Movie, this method does nothing more and posts nothing.
        if (request.isAsGif() && null != request.mImgPath && request.mImgPath.endsWith(".gif") && request.mTargetView instanceof GifImageView) {
            Movie movie = ((GifImageView)request.mTargetView).getMovieIfFromSrcPath(request.mImgPath);
            if (null == movie) {
                this.loadSrcGifOnThread(request);
            }
        } else {
            this.loadSrcImageOnThread(request);
        }

    }

    /**
     * Source order is memory cache, then a local id or path, then the disk cache under sourceKey,
     * then the network. Every branch ends in loadSrcImageComplete or loadBitmapComplete.
     */
    public void loadSrcImageOnThread(Request request) {
        if (request.isUseRAMCache()) {
            Bitmap bitmap = ImgLoader.getCache().getFromMemoryCache(request.ramCacheKey());
            if (null != bitmap) {
                this.loadBitmapComplete(request, bitmap);
                return;
            }
        }

        if (!request.isFromNet(request.mImgPath)) {
            // A non-null mImgId wins over mImgPath, even when a path is also set.
            Bitmap bitmap = null != request.mImgId ? this.loadLocalId(request, request.mImgId) : this.loadLocalResource(request, request.mImgPath);
            this.loadSrcImageComplete(request, bitmap);
        } else {
            String key = request.sourceKey();
            Bitmap bitmap = ImgLoader.getCache().loadBitmapFromDisk(request, key);
            if (null != bitmap) {
                this.loadSrcImageComplete(request, bitmap);
            } else {
                // show the placeholder while the image is being downloaded
                if (request.mPlaceholder != null && !TextUtils.isEmpty(request.mImgPath)) {
                    String placeholderKey = request.placeholderKey();
                    bitmap = this.loadPlaceholder(request, placeholderKey);
                    this.deliveryPlaceholderToUIThread(request, bitmap);
                }
                ImgLoader.getDownloader().download(request, new SimpleTarget<File>() {
                    public void onReady(File file, String atPath) {
                        // A null file means the download failed. Completing with null lets
                        // loadSrcImageComplete substitute the error image.
                        if (null == file) {
                            Worker.this.loadSrcImageComplete(request, null);
                        } else {
                            Bitmap bitmap = Worker.this.loadLocalFile(request, file.getPath());
                            Worker.this.loadSrcImageComplete(request, bitmap);
                        }
                    }
                });
            }
        }
    }

    /**
     * Applies, in order: retry check, error fallback, bitmap transform, memory cache, delivery.
     * Because the fallback runs before the transform and the cache step, an error image is also
     * transformed and stored under ramCacheKey.
     */
    public void loadSrcImageComplete(Request request, Bitmap bitmap) {
        // When a retry starts, this result is discarded and nothing is posted for it.
        if (checkIsNeedRetry(request)) return;

        if (null == bitmap && request.isValidSource() && KGLog.isLogI()) {
            KGLog.i("[sdk-log]", "[Worker|loadSrcImageComplete]==> the original image could not be loaded: ", request);
        }
        // mError must be an Integer id, a File or a String path. Any other type fails the final
        // String cast.
        if (null == bitmap && request.mError != null) {
            if (request.isFromId(request.mError)) {
                bitmap = this.loadLocalId(request, (Integer)request.mError);
            } else if (request.isFile(request.mError)) {
                bitmap = this.loadLocalFile(request, ((File)request.mError).getPath());
            } else {
                bitmap = this.loadLocalResource(request, (String)request.mError);
            }
        }
        if (null != bitmap && null != request.mTransformBitmap) {
            bitmap = request.mTransformBitmap.transform(request, bitmap);
        }
        if (null != bitmap && request.isUseRAMCache()) {
            ImgLoader.getCache().addToMemoryCache(request.ramCacheKey(), bitmap);
        }
        this.loadBitmapComplete(request, bitmap);
    }

    /**
     * Drawable mode uses mTransformDrawable when set, else a plain BitmapDrawable built with the
     * activity's resources. A null bitmap still posts a null image so the view is cleared, and
     * both branches clear the tag.
     */
    public void loadBitmapComplete(Request request, Bitmap bitmap) {
        if (request.isAsDrawable()) {
            Drawable drawable = null;
            if (bitmap != null) {
                drawable = request.mTransformDrawable == null ? new BitmapDrawable(KGTools.getActivity().getResources(), bitmap) : request.mTransformDrawable.transform(request, bitmap);
            }
            ThreadPools.postToUI(new UpdateViewRunnable(request.mTargetView, drawable, request, true));
        } else {
            ThreadPools.postToUI(new UpdateViewRunnable(request.mTargetView, bitmap, request, true));
        }
    }

    /**
     * Network GIFs are looked up on disk by sourceKey and downloaded on a miss. Other paths are
     * decoded from assets or a file.
     */
    private void loadSrcGifOnThread(final Request request) {
        if (request.isFromNet(request.mImgPath)) {
            String key = request.sourceKey();
            File file = ImgLoader.getCache().findFileFromDisk(key);
            if (file != null) {
                Movie gif = this.loadGifFromDisk(request, file);
                this.loadSrcGifComplete(request, gif);
            } else {
                ImgLoader.getDownloader().download(request, new SimpleTarget<File>() {
                    public void onReady(File file, String atPath) {
                        if (null == file) {
                            // A failed GIF download completes through the bitmap path, so the
                            // target gets an UpdateViewRunnable with the error bitmap rather than
                            // a GIF update.
                            Worker.this.loadSrcImageComplete(request, null);
                        } else {
                            Movie gif = Worker.this.loadGifFromDisk(request, file);
                            Worker.this.loadSrcGifComplete(request, gif);
                        }
                    }
                });
            }
        } else {
            Movie gif = this.loadLocalGif(request);
            this.loadSrcGifComplete(request, gif);
        }
    }

    /**
     * Unlike the bitmap path, the error bitmap here is neither transformed nor put in the memory
     * cache. The target is cast to GifImageView, which handleDiffTypeImage already checked.
     */
    private void loadSrcGifComplete(Request request, Movie movie) {

        if (this.checkIsNeedRetry(request)) return;


        Bitmap bitmap = null;
        if (null == movie && request.mError != null) {
            if (request.isFromId(request.mError)) {
                bitmap = this.loadLocalId(request, (Integer)request.mError);
            } else if (request.isFile(request.mError)) {
                bitmap = this.loadLocalFile(request, ((File)request.mError).getPath());
            } else {
                bitmap = this.loadLocalResource(request, (String)request.mError);
            }
        }
        ThreadPools.postToUI(new UpdateGifViewRunnable((GifImageView)request.mTargetView, movie, bitmap, request));
    }

    private Movie loadGifFromDisk(Request request, File file) {
        try {
            FileInputStream in = new FileInputStream(file);
            // The stream is closed by loadGifFromInputStream, not here.
            return this.loadGifFromInputStream(request, in);
        } catch (FileNotFoundException e) {
            KGLog.w("[sdk-log]", "[Worker|loadGifFromDisk]==> open file failed from disk: " + file);
            return null;
        }
    }

    /**
     * If the path is neither an asset nor a file, or opening fails, inputStream stays null and is
     * still passed on. loadGifFromInputStream catches any decoding exception and returns null.
     */
    private Movie loadLocalGif(Request request) {
        InputStream inputStream = null;
        if (request.isFromAssets(request.mImgPath)) {
            String assetsName = request.toAssetsName(request.mImgPath);
            try {
                inputStream = KGTools.getActivity().getAssets().open(assetsName, AssetManager.ACCESS_RANDOM);
            } catch (IOException e) {
                KGLog.w("[sdk-log]", "[Worker|loadLocalGif]==> open assets failed: " + request.mImgPath);
            }
        } else if (request.isFromFile(request.mImgPath)) {
            String fileName = request.toFileName(request.mImgPath);
            try {
                inputStream = new FileInputStream(fileName);
            } catch (Exception e) {
                KGLog.w("[sdk-log]", "[Worker|loadLocalGif]==> open file failed: " + request.mImgPath);
            }
        }

        return this.loadGifFromInputStream(request, inputStream);
    }

    /**
     * Only asset and file paths are handled. Any other path, such as a network URL, returns null.
     */
    private Bitmap loadLocalResource(Request request, String imgPath) {
        Bitmap bitmap = null;
        if (request.isFromAssets(imgPath)) {
            String assetsName = request.toAssetsName(imgPath);
            // Decoding uses the request's bitmap config and its width and height.
            bitmap = ImgLoader.getDecoder().decodeFromAssets(assetsName, request.mBitmapConfig, request.width, request.height);
        } else if (request.isFromFile(imgPath)) {
            String fileName = request.toFileName(imgPath);
            bitmap = this.loadLocalFile(request, fileName);
        }
        return bitmap;
    }

    private Bitmap loadLocalFile(Request request, String name) {
        Bitmap bitmap = null;
        // An empty or null name returns null without touching the file system.
        if (!TextUtils.isEmpty(name)) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(name);
                // The decoder reads through the file descriptor, so the stream must stay open
                // until decodeFD returns. The finally block closes it only afterwards.
                bitmap = ImgLoader.getDecoder().decodeFD(in.getFD(), request.mBitmapConfig, request.width, request.height);
            } catch (Exception e) {
                KGLog.w("[sdk-log]", "[Worker|loadLocalFile]==> load file failed: " + request, e);
            } finally {
                KGTools.closeIO(in);
            }
        }

        return bitmap;
    }

    private Movie loadGifFromInputStream(Request request, InputStream is) {
        Movie movie = null;
        try {
            // Any decode failure is logged and yields null. The stream is closed on both outcomes.
            movie = Movie.decodeStream(is);
        } catch (Exception e) {
            KGLog.w("[sdk-log]", "[Worker|loadGifFromInputStream]==> load gif failed: " + request, e);
        } finally {
            KGTools.closeIO(is);
        }
        return movie;
    }

    private Bitmap loadLocalId(Request request, Integer resId) {
        return ImgLoader.getDecoder().decodeFromRes(resId, request.mBitmapConfig, request.width, request.height);
    }

    /**
     * The placeholder has its own cache key, so it is cached apart from the real image and can be
     * shared by requests with the same key. Like mError, mPlaceholder must be an Integer, a File
     * or a String. Any exception, including a failed cast, is logged and gives null.
     */
    private Bitmap loadPlaceholder(Request request, String key) {
        Bitmap bitmap;

        try {
            if (request.isUseRAMCache()) {
                bitmap = ImgLoader.getCache().getFromMemoryCache(key);
                if (bitmap == null) {
                    if (request.isFromId(request.mPlaceholder)) {
                        bitmap = this.loadLocalId(request, (Integer)request.mPlaceholder);
                    } else if (request.isFile(request.mPlaceholder)) {
                        bitmap = this.loadLocalFile(request, ((File)request.mPlaceholder).getPath());
                    } else {
                        bitmap = this.loadLocalResource(request, (String)request.mPlaceholder);
                    }
                    // Only successful loads are cached, so a missing placeholder is retried on
                    // each request.
                    if (null != bitmap) {
                        ImgLoader.getCache().addToMemoryCache(key, bitmap);
                    }
                }
            } else {
                if (request.isFromId(request.mPlaceholder)) {
                    bitmap = this.loadLocalId(request, (Integer)request.mPlaceholder);
                } else if (request.isFile(request.mPlaceholder)) {
                    bitmap = this.loadLocalFile(request, ((File)request.mPlaceholder).getPath());
                } else {
                    bitmap = this.loadLocalResource(request, (String)request.mPlaceholder);
                }
            }
        } catch (Exception e) {
            KGLog.w("[sdk-log]", "[Worker|loadPlaceholder]==> load placeholder failed, placeholder: " + request.mPlaceholder, e);
            bitmap = null;
        }

        return bitmap;
    }

    // restarts the request once if a retry was requested; returns true when restarted
    private boolean checkIsNeedRetry(Request request) {
        // The flag is cleared before restarting. The restarted request therefore completes
        // normally unless something sets mNeedRetry again. The restart goes through
        // ImgLoader.getWorker(), which need not be this instance.
        if (request.mNeedRetry) {
            request.mNeedRetry = false;
            ImgLoader.getWorker().startWork(request);
            return true;
        }
        return false;
    }

    private void deliveryPlaceholderToUIThread(Request request, Bitmap placeholder) {
        if (request.mTargetView == null) return;

        // ImageView targets get the bitmap itself. Other views get it wrapped as a background
        // drawable.
        if (request.mTargetView instanceof ImageView) {
            // isClearTag is false so the tag stays on the view. The final result, posted later
            // with the same Request, then still passes the tag check.
            ThreadPools.postToUI(new UpdateViewRunnable(request.mTargetView, placeholder, request, false));
        } else {
            Drawable drawable = new BitmapDrawable(request.mTargetView.getResources(), placeholder);
            ThreadPools.postToUI(new UpdateViewRunnable(request.mTargetView, drawable, request, false));
        }
    }

    private static class UpdateGifViewRunnable implements Runnable {
        private final GifImageView target;
        private final Movie movie;
        private final Bitmap error;
        private final Request tag;

        private UpdateGifViewRunnable(GifImageView target, Movie movie, Bitmap error, Request tag) {
            this.target = target;
            this.movie = movie;
            this.error = error;
            this.tag = tag;
        }

        public void run() {
            // Identity comparison: a view that was rebound to another Request since this was
            // posted is left untouched. Clearing the tag afterwards drops any later post for this
            // request.
            if (null != this.target && this.target.getTag() == this.tag) {
                this.target.setTag(null);
                this.target.setGifResource(this.movie, this.tag.mImgPath, this.error, this.tag.width, this.tag.height);
            }
        }
    }

    /**
     * Holds exactly one of bitmap or drawable. isBitmap records which constructor was used.
     */
    private static class UpdateViewRunnable implements Runnable {
        private final View target;
        private final Bitmap bitmap;
        private final Drawable drawable;
        private final Request tag;
        private final boolean isBitmap;
        private final boolean isClearTag;

        private UpdateViewRunnable(View target, Bitmap bitmap, Request tag, boolean isClearTag) {
            this.target = target;
            this.bitmap = bitmap;
            this.drawable = null;
            this.tag = tag;
            this.isBitmap = true;
            this.isClearTag = isClearTag;
        }

        private UpdateViewRunnable(View target, Drawable drawable, Request tag, boolean isClearTag) {
            this.target = target;
            this.bitmap = null;
            this.drawable = drawable;
            this.tag = tag;
            this.isBitmap = false;
            this.isClearTag = isClearTag;
        }

        public void run() {
            // Same identity check as the GIF runnable. Placeholders skip the tag clear so the real
            // image can still arrive.
            if (null != this.target && this.target.getTag() == this.tag) {
                if (this.isClearTag) this.target.setTag(null);

                // Drawables go to setImageDrawable on an ImageView and to setBackground on any
                // other view.
                if (!this.isBitmap) {
                    if (target instanceof ImageView) {
                        ((ImageView)target).setImageDrawable(this.drawable);
                    } else {
                        this.target.setBackground(this.drawable);
                    }
                } else {
                    ((ImageView)this.target).setImageBitmap(this.bitmap);
                }
                // A warning is logged only when the request had a valid source but nothing, not
                // even an error image, could be loaded.
                if (bitmap == null && drawable == null && tag.isValidSource()) {
                    KGLog.w("[sdk-log]", "[Worker|NotFoundResource]==> " + this);
                }
            }
        }

        public String toString() {
            return "UpdateViewRunnable {bitmap=" + this.bitmap + ", drawable=" + this.drawable + ", tag=" + this.tag + ", isBitmap=" + this.isBitmap + ", isClearTag=" + this.isClearTag + "}";
        }
    }
}
