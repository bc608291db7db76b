/*
 * Watches an Activity's visible window height to detect the soft keyboard opening and reports the
 * height it takes. A global layout listener on the decor view records the first visible height as
 * the baseline; a drop of more than 200 pixels reports the difference and becomes the new
 * baseline, and a rise of more than 200 pixels resets the baseline. Smaller changes are ignored.
 * For example, with a baseline of 1920 a keyboard leaving 1100 visible reports 820, and hiding it
 * restores the baseline to 1920.
 */
package com.lorlabex.sdk.Utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyBoardListener {
    private OnKeyBoardChangeListener mKeyBoardChangeListener;
    private Rect rect = new Rect();
    private View rootView;
    /**
     * Last settled visible height in pixels; 0 means no layout has been measured yet.
     */
    private int rootViewVisibleHeight;

    public KeyBoardListener(Activity activity) {
        rootView = activity.getWindow().getDecorView();

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rect.setEmpty();
                rootView.getWindowVisibleDisplayFrame(rect);
                int visibleHeight = rect.height();

                // The first layout only sets the baseline, so no keyboard can be reported before
                // one measurement exists.
                if (rootViewVisibleHeight == 0) {
                    rootViewVisibleHeight = visibleHeight;
                    return;
                }

                if (rootViewVisibleHeight == visibleHeight) {
                    return;
                }

                // The 200-pixel threshold keeps small changes, such as a bar appearing, from
                // counting as a keyboard.
                if (rootViewVisibleHeight - visibleHeight > 200) {
                    if (mKeyBoardChangeListener != null) {
                        mKeyBoardChangeListener.keyBoardShow(rootViewVisibleHeight - visibleHeight);
                    }
                    rootViewVisibleHeight = visibleHeight;
                    return;
                }

                // The keyboard hid: the taller height is the new base for the next show.
                if (visibleHeight - rootViewVisibleHeight > 200) {
                    rootViewVisibleHeight = visibleHeight;
                }
            }
        });
    }


    /**
     * Set after the constructor has registered the layout listener; a layout that runs before then
     * updates the baseline but reports nothing.
     */
    private void setKeyBoardChangeListener(OnKeyBoardChangeListener listener) {
        mKeyBoardChangeListener = listener;
    }


    /**
     * The created instance is held only by the decor view's layout listener, so it lives as long
     * as that view and cannot be removed through this class.
     */
    public static void setListener(Activity activity, OnKeyBoardChangeListener listener) {
        KeyBoardListener keyBoardListener = new KeyBoardListener(activity);
        keyBoardListener.setKeyBoardChangeListener(listener);
    }

    public interface OnKeyBoardChangeListener {
        void keyBoardShow(int keyBoardHeight);
    }
}
