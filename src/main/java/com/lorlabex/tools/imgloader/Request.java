/*
 * Describes one image load as a fluent builder: source path or resource id, target size, output
 * kind, placeholder and error images, bitmap config, transforms, retry budget and memory-cache
 * use. into(View) settles the size from explicit values, the view's measured size, its layout
 * params or a posted measurement, subtracts padding and submits to the shared worker.
 * into(SimpleTarget) submits with whatever size was set. Package-private helpers classify the
 * path, derive md5 cache keys and carry the retry flag and download callback used by Downloader.
 */
package com.lorlabex.tools.imgloader;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.StrUtil;
import com.lorlabex.tools.imgloader.interfaces.ITransformBitmap;
import com.lorlabex.tools.imgloader.interfaces.ITransformDrawable;
import com.lorlabex.tools.imgloader.interfaces.OnDownloadComplete;
import com.lorlabex.tools.imgloader.interfaces.SimpleTarget;

import java.io.File;

public final class Request {
    private static final int TYPE_BITMAP = 0;
    private static final int TYPE_DRAWABLE = 1;
    private static final int TYPE_FILE = 2;
    private static final int TYPE_GIF = 3;

    int width;
    int height;

    final Integer mImgId;
    final String mImgPath;
    Object mError;
    Object mPlaceholder;
    Bitmap.Config mBitmapConfig;

    SimpleTarget mSimpleTarget;
    private OnDownloadComplete mDownloadCompleteCallback;
    ITransformBitmap mTransformBitmap;
    ITransformDrawable mTransformDrawable;
    View mTargetView;
    /**
     * Defaults to 0, which is TYPE_BITMAP, so a request is a bitmap request unless another as...
     * method is called.
     */
    private int mCallbackType;

    private boolean isSkipMemoryCache;
    /**
     * Memoized by ramCacheKey on its first call.
     */
    private String ramCacheKey;
    /**
     * Raised by setRetryIfAllow and read and cleared by Downloader.
     */
    boolean mNeedRetry;
    private int mMaxRetryCount;

    public Request(String imgPath) {
        this.mImgPath = imgPath;
        mImgId = null;
    }

    public Request(int imgId) {
        mImgId = imgId;
        mImgPath = null;
    }

    public Request size(int length) {
        // Sets a square target, for example size(100) gives 100x100.
        height = length;
        width = length;

        return this;
    }

    public Request size(int width, int height) {
        this.width = width;
        this.height = height;

        return this;
    }

    // xxx --> file
    public Request asFile() {
        mCallbackType = TYPE_FILE;

        return this;
    }

    // xxx --> bitmap
    public Request asBitmap() {
        mCallbackType = TYPE_BITMAP;

        return this;
    }

    // xxx --> bitmap-->drawable
    public Request asDrawable() {
        mCallbackType = TYPE_DRAWABLE;

        return this;
    }

    // xxx --> gif
    public Request asGif() {
        mCallbackType = TYPE_GIF;

        return this;
    }

    public Request placeholder(String url) {
        mPlaceholder = url;

        return this;
    }

    public Request placeholder(File file) {
        mPlaceholder = file;

        return this;
    }

    public Request placeholder(Integer resId) {
        mPlaceholder = resId;

        return this;
    }

    public Request error(String url) {
        mError = url;

        return this;
    }

    public Request error(File file) {
        mError = file;

        return this;
    }

    public Request error(Integer resId) {
        mError = resId;

        return this;
    }

    public Request config(Bitmap.Config config) {
        mBitmapConfig = config;

        return this;
    }

    public Request skipMemoryCache() {
        isSkipMemoryCache = true;

        return this;
    }

    public Request retryCount(int retryCount) {
        // Each retry granted by setRetryIfAllow consumes one unit of this count.
        mMaxRetryCount = retryCount;

        return this;
    }

    public Request transformBitmap(ITransformBitmap transformBitmap) {
        mTransformBitmap = transformBitmap;

        return this;
    }

    public Request transformDrawable(ITransformDrawable transformDrawable) {
        mTransformDrawable = transformDrawable;

        return this;
    }

    public void into(View targetView) {
        if (targetView == null) {
            return;
        }

        mTargetView = targetView;
        // The view is tagged with this request.
        mTargetView.setTag(this);
        int paddingHor = targetView.getPaddingLeft() + targetView.getPaddingRight();
        int paddingVer = targetView.getPaddingTop() + targetView.getPaddingBottom();

        // An explicit size takes priority over anything measured from the view, but padding is
        // still subtracted from it.
        if (width > 0 && height > 0) {
            checkAndCalPaddingImpact(paddingHor, paddingVer);
            submit();

            return;
        }

        if (targetView.getWidth() > 0 && targetView.getHeight() > 0) {
            width = targetView.getWidth();
            height = targetView.getHeight();
            checkAndCalPaddingImpact(paddingHor, paddingVer);
            submit();

            return;
        }

        if (Util.isParamsValid(targetView.getLayoutParams())) {
            ViewGroup.LayoutParams params = targetView.getLayoutParams();
            int w = params.width;
            int h = params.height;

            // MATCH_PARENT and WRAP_CONTENT are negative, so such params fall through to measuring
            // after layout.
            if (w > 0 && h > 0) {
                width = w;
                height = h;

                checkAndCalPaddingImpact(paddingHor, paddingVer);
                submit();
            } else {
                postCalWidthHeightAndStartLoad(paddingHor, paddingVer);
            }
        } else {
            postCalWidthHeightAndStartLoad(paddingHor, paddingVer);
        }
    }

    public void into(SimpleTarget<?> simpleTarget) {
        this.mSimpleTarget = simpleTarget;

        // No size is derived here, so width and height stay 0 unless size was called.
        submit();
    }

    public void submit() {
        ImgLoader.getWorker().startWork(this);
    }

    public String ramCacheKey() {
        // Computed once and cached; changes to size, placeholder, error or transforms made after
        // the first call are not reflected, so configure the request first. Absent fields are
        // appended as the text "null".
        if (ramCacheKey == null) {
            StringBuilder builder = new StringBuilder(512);
            builder.append(mImgPath);
            builder.append('&');
            builder.append(mImgId);
            builder.append('&');
            builder.append(width);
            builder.append('*');
            builder.append(height);
            builder.append('&');
            builder.append(mPlaceholder);
            builder.append('&');
            builder.append(mError);

            if (mTransformBitmap != null) {
                builder.append('&');
                builder.append(mTransformBitmap.getKey(this));
            }

            if (mTransformDrawable != null) {
                builder.append('&');
                builder.append(mTransformDrawable.getKey(this));
            }

            ramCacheKey = KGTools.md5(builder.toString());
        }

        return ramCacheKey;
    }

    private void checkAndCalPaddingImpact(int paddingHor, int paddingVer) {
        // Padding is removed only when both sizes exceed it: 200x100 with padding 20 and 10
        // becomes 180x90, but a width of 15 against 20 of horizontal padding leaves both sizes
        // unchanged.
        if (width > paddingHor && height > paddingVer) {
            width -= paddingHor;
            height -= paddingVer;
        }
    }

    private void postCalWidthHeightAndStartLoad(final int paddingHor, final int paddingVer) {
        if (mTargetView != null) {
            // The runnable runs later on the view's message queue; if the view still has no size
            // then, zeros are submitted.
            mTargetView.post(new Runnable() {
                @Override
                public void run() {
                    width = mTargetView.getWidth();
                    height = mTargetView.getHeight();
                    checkAndCalPaddingImpact(paddingHor, paddingVer);
                    submit();
                }
            });
        }
    }

    boolean isFromNet(String imgPath) {
        // The "http" prefix also matches https URLs.
        return imgPath != null && imgPath.startsWith("http");
    }

    boolean isFromAssets(String imgPath) {
        return imgPath != null && imgPath.startsWith("android_asset://");
    }

    boolean isFromFile(String imgPath) {
        return imgPath != null && imgPath.startsWith("file://");
    }

    boolean isFile(Object obj) {
        return obj instanceof File;
    }

    String toAssetsName(String imgPath) {
        try {
            return imgPath.substring(16);
        } catch (Exception e) {
            KGLog.w("[sdk-log]", "[Request|toAssetsName]==> not found assets file: " + imgPath, e);
        }

        return null;
    }

    String toFileName(String imgPath) {
        try {
            return imgPath.substring(7);
        } catch (Exception e) {
            KGLog.w("[sdk-log]", "[Request|toFileName]==> not found file: " + imgPath, e);
        }

        return null;
    }

    boolean isFromId(Object obj) {
        return obj instanceof Integer;
    }

    String sourceKey() {
        // A resource id takes precedence over the path whenever it is set.
        return KGTools.md5(mImgId != null ? mImgId.toString() : mImgPath);
    }

    String placeholderKey() {
        return KGTools.md5(StrUtil.toString(mPlaceholder));
    }

    boolean isAsBitmap() {
        return mCallbackType == TYPE_BITMAP;
    }

    boolean isAsDrawable() {
        return mCallbackType == TYPE_DRAWABLE;
    }

    boolean isAsGif() {
        return mCallbackType == TYPE_GIF;
    }

    boolean isAsFile() {
        return mCallbackType == TYPE_FILE;
    }

    void setRetryIfAllow() {
        // retryCount(2) allows two retries; zero or a negative count allows none.
        if (mMaxRetryCount > 0) {
            --mMaxRetryCount;
            mNeedRetry = true;
        }
    }

    boolean isValidSource() {
        // Any non-null path counts as valid, even an empty one, while an id must be positive.
        if (mImgPath != null) {
            return true;
        }

        return mImgId != null && mImgId > 0;
    }

    boolean isUseRAMCache() {
        return !isSkipMemoryCache;
    }

    Request setOnDownloadComplete(OnDownloadComplete complete) {
        mDownloadCompleteCallback = complete;

        return this;
    }

    OnDownloadComplete downloadCompleteCallback() {
        return mDownloadCompleteCallback;
    }

    @Override
    public String toString() {
        return "Request {" +
               "width=" + width +
               ", height=" + height +
               ", mImgId=" + mImgId +
               ", mImgPath='" + mImgPath + '\'' +
               ", mError=" + mError +
               ", mPlaceholder=" + mPlaceholder +
               ", isSkipMemoryCache=" + isSkipMemoryCache +
               ", mCallbackType=" + mCallbackType +
               ", ramCacheKey=" + ramCacheKey +
               ", mNeedRetry=" + mNeedRetry +
               '}';
    }
}
