package com.lorlabex.tools;

import android.widget.ImageView;

/**
 * Short forms of the image loader (com.lorlabex.tools.imgloader.ImgLoader).
 */
public class ImgLoader {

    /**
     * Loads the file of that name from the assets into the view.
     */
    public static void loadAsset(String assetName, ImageView view) {
        com.lorlabex.tools.imgloader.ImgLoader.load("android_asset://" + assetName).into(view);
    }

    public static void load(int resId, ImageView view) {
        com.lorlabex.tools.imgloader.ImgLoader.load(resId).into(view);
    }
}
