/*
 * Checks layout params for the image loader; only null counts as invalid.
 */
package com.lorlabex.tools.imgloader;

import android.view.ViewGroup;

final class Util {

    static boolean isParamsValid(ViewGroup.LayoutParams params) {
        return params != null;
    }
}
