/*
 * Decodes bitmaps from a file descriptor, an asset or a resource id, each in two passes: a
 * bounds-only pass fills outWidth and outHeight, calInSampleSize turns those into a whole-number
 * downscale factor against the requested width and height, and a second pass decodes the pixels at
 * that factor. Decode failures are logged and returned as null rather than thrown. to9Patch is
 * separate: it packs caller-given divisions and padding into a byte chunk in native byte order and
 * wraps the bitmap in a NinePatchDrawable.
 */
package com.lorlabex.tools.imgloader;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.imgloader.interfaces.IDecoder;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Decoder implements IDecoder {
    @Override
    public Bitmap decodeFD(FileDescriptor fdAssets, Bitmap.Config config, int width, int height) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = config;
            options.inJustDecodeBounds = true;

            // With inJustDecodeBounds set, this pass returns no pixels and only fills
            // options.outWidth and options.outHeight for calInSampleSize.
            BitmapFactory.decodeFileDescriptor(fdAssets, null, options);
            options.inSampleSize = calInSampleSize(options, width, height);
            options.inJustDecodeBounds = false;

            // The same descriptor is decoded again with bounds-only mode off, so the real decode
            // uses the computed sample size and the requested config.
            return BitmapFactory.decodeFileDescriptor(fdAssets, null, options);
        } catch (Exception e) {
            // Any exception becomes a null return, so callers must treat null as a failed decode.
            KGLog.w("[sdk-log]", "[Decoder|decodeFD]==> decode failed", e);
            return null;
        }
    }

    @Override
    public Bitmap decodeFromAssets(String assetsName, Bitmap.Config config, int width, int height) {
        // A null or empty name returns null before the asset manager is touched.
        if (TextUtils.isEmpty(assetsName)) {
            return null;
        }

        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        InputStream stream = null, secondStream = null;
        try {
            stream = KGTools.getActivity().getAssets().open(assetsName, AssetManager.ACCESS_RANDOM);
            if (stream.markSupported()) {
                // The bounds pass consumes the stream, so it is marked with a read limit of its
                // available bytes so that reset can rewind to the start for the pixel pass.
                stream.mark(stream.available());
            } else {
                // the first stream cannot be rewound, so a second one is opened for the real decode
                secondStream = KGTools.getActivity().getAssets().open(assetsName);
            }

            BitmapFactory.decodeStream(stream, null, options);

            options.inSampleSize = calInSampleSize(options, width, height);
            // The config is set only now because the bounds pass allocates no pixels.
            options.inPreferredConfig = config;
            options.inJustDecodeBounds = false;
            if (stream.markSupported()) {
                stream.reset();
                bitmap = BitmapFactory.decodeStream(stream, null, options);
            } else {
                bitmap = BitmapFactory.decodeStream(secondStream, null, options);
            }
        } catch (Exception e) {
            KGLog.w("[sdk-log-tools]", "[Decoder|decodeFromAssets]==> decode stream failed", e);
        } finally {
            // Both streams are closed on every path, including a failed open; secondStream stays
            // null when mark is supported.
            KGTools.closeIO(stream, secondStream);
        }

        if (bitmap == null) {
            KGLog.v("[sdk-log-tools]", "[Decoder|decodeFromAssets]==> bitmap is null");
        } else if (KGLog.isLogV()) {
            // Logged in whole kilobytes, for example a 200x100 ARGB_8888 bitmap holds 80000 bytes
            // and logs 78; the size is computed only when verbose logging is on.
            int bmpByteCount = bitmap.getByteCount() / 1024;
            KGLog.v("[sdk-log-tools]", "[Decoder|decodeFromAssets]==> bmpByteCount(kb) = ", bmpByteCount);
        }

        return bitmap;
    }

    @Override
    public Bitmap decodeFromRes(int resId, Bitmap.Config config, int width, int height) {
        // Zero is never a valid Android resource id, so it is rejected without decoding.
        if (resId == 0) {
            return null;
        }

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            Resources resources = KGTools.getActivity().getResources();
            BitmapFactory.decodeResource(resources, resId, options);

            options.inSampleSize = calInSampleSize(options, width, height);
            options.inPreferredConfig = config;
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, options);

            if (bitmap == null) {
                return null;
            }

            if (KGLog.isLogV()) {
                int bmpByteCount = bitmap.getByteCount() / 1024;
                KGLog.v("[sdk-log-tools]", "[Decoder|decodeFromRes]==> bmpByteCount(kb) = ", bmpByteCount);
            }

            return bitmap;
        } catch (Exception e) {
            KGLog.w("[sdk-log]", "[Decoder|decodeFromRes]==> decode failed", e);

            return null;
        }
    }

    @Override
    public Drawable to9Patch(Resources resources, Bitmap bitmap, int[] xDivs, int[] yDivs, Rect padding) {
        // xDivs and yDivs must be non-null; each div adds 4 bytes, the fixed 32 bytes cover the
        // four header bytes and seven leading ints, and 36 covers the nine trailing ints, so the
        // array is filled exactly.
        ByteBuffer buffer = ByteBuffer.allocate(xDivs.length * 4 + yDivs.length * 4 + 36 + 32).order(ByteOrder.nativeOrder());
        buffer.put((byte) 1);//was translated
        buffer.put((byte) xDivs.length);//div x
        buffer.put((byte) yDivs.length);//div y
        buffer.put((byte) 9);//color count

        buffer.putInt(0);//always zero
        buffer.putInt(0);//always zero
        // A null padding writes zeros here and is also passed as null to NinePatchDrawable.
        if (padding == null) {
            buffer.putInt(0);
            buffer.putInt(0);
            buffer.putInt(0);
            buffer.putInt(0);
        } else {
            buffer.putInt(padding.left);
            buffer.putInt(padding.right);
            buffer.putInt(padding.top);
            buffer.putInt(padding.bottom);
        }

        buffer.putInt(0);

        for (int xDiv : xDivs) {
            buffer.putInt(xDiv);
        }
        for (int yDiv : yDivs) {
            buffer.putInt(yDiv);
        }

        // Writes one int per entry of the count byte put in the header, nine in all.
        for (int i = 0; i < 9; ++i) {
            buffer.putInt(1);
        }

        byte[] chunk = buffer.array();

        return new NinePatchDrawable(resources, bitmap, chunk, padding, null);
    }

    /**
     * Returns the truncated smaller of the two width and height ratios, or 1 when the image
     * already fits; for a 1000x800 image and a 300x300 target the ratios are 3.33 and 2.67, so 2
     * is returned. A zero target dimension makes its ratio infinite, so the other axis decides.
     */
    private int calInSampleSize(BitmapFactory.Options options, int width, int height) {
        int outWidth = options.outWidth;
        int outHeight = options.outHeight;
        int inSampleSize = 1;

        if (outWidth > width || outHeight > height) {
            inSampleSize = (int) Math.min(outWidth / (float) width, outHeight / (float) height);
        }

        return inSampleSize;
    }
}
