package com.lorlabex.tools;

import android.view.View;

public class VTools {

    /**
     * A new view id on each call.
     */
    public static int getId() {
        return View.generateViewId();
    }
}
