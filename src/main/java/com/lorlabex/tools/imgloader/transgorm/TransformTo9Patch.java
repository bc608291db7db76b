package com.lorlabex.tools.imgloader.transgorm;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.Request;
import com.lorlabex.tools.imgloader.interfaces.ITransformDrawable;

public abstract class TransformTo9Patch implements ITransformDrawable {

    private final float scale;

    public TransformTo9Patch(float scale) {
        this.scale = scale;
    }

    @Override
    public Drawable transform(Request request, Bitmap src) {

        // Only scales above 1.05 take this branch; a scale of 1.03, or any scale below 1.0, uses
        // the source bitmap unscaled.
        if (scale - 1.0f > 0.05) { // with scale >1.0

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            Bitmap bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
            // Divs are computed from the scaled size, so getDivX sees 200 for a 100-pixel source
            // at scale 2.0.
            int[] divX = getDivX(bitmap.getWidth());
            int[] divY = getDivY(bitmap.getHeight());
            Drawable drawable = ImgLoader.getDecoder().to9Patch(KGTools.getActivity().getResources(), bitmap, divX, divY, null);

            // when the source Bitmap is NOT memory cached, recycle it.
            // otherwise, it is shared by the memory cache
            if (!src.isRecycled()) {
                // The source is recycled only when the memory cache holds no bitmap under this
                // request's key, so a cached bitmap stays usable.
                Bitmap bitmapFromMemoryCache = ImgLoader.getCache().getFromMemoryCache(request.ramCacheKey());
                if (bitmapFromMemoryCache == null) {
                    src.recycle(); // free memory
                }
            }
            return drawable;

        } else { // just without scale
            int[] divX = getDivX(src.getWidth());
            int[] divY = getDivY(src.getHeight());
            return ImgLoader.getDecoder().to9Patch(KGTools.getActivity().getResources(), src, divX, divY, null);
        }
    }

    @Override
    public String getKey(Request request) {
        // Scale is part of the key, so results at different scales are kept apart.
        return "transform2drawable&scale=" + scale;
    }

    /**
     * the first value is the X axis of the first drawing area
     * the second value is the X axis of the second blank area
     *
     * @return int[] divX
     */
    public abstract int[] getDivX(int width);

    /**
     * the first value is the Y axis of the first drawing area
     * the second value is the y axis of the second blank area
     *
     * @return int[] divY
     */
    public abstract int[] getDivY(int height);


}
