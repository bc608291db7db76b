/*
 * Decodes bitmaps from a file descriptor, an asset or a resource, sampled to about the requested
 * size, and wraps a bitmap as a nine-patch drawable.
 */
package com.lorlabex.tools.imgloader.interfaces;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.io.FileDescriptor;

/**
 * Decodes images sampled down to about width x height.
 */
public interface IDecoder {

    Bitmap decodeFD(FileDescriptor fd, Bitmap.Config config, int width, int height);

    Bitmap decodeFromAssets(String assetsName, Bitmap.Config config, int width, int height);

    Bitmap decodeFromRes(int resId, Bitmap.Config config, int width, int height);

    /**
     * xDivs and yDivs mark the stretchable ranges along each axis; padding sets the content inset.
     */
    Drawable to9Patch(Resources resources, Bitmap bitmap, int[] xDivs, int[] yDivs, Rect padding);
}
