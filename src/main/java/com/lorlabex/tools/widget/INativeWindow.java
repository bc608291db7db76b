package com.lorlabex.tools.widget;

import android.view.View;

/**
 * A native window over the Unity view, stacked in KGWindowManager.
 */
public interface INativeWindow {

    String getWindowGroup();

    String getWindowIdentifier();

    View getRealView();

    boolean isCancelable();

    boolean isBackPressedThrough();

    void onBackPressed();

    void closeCurrentWindow();
}
