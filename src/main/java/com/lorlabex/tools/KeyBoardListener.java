/*
 * Detects the soft keyboard opening and closing by measuring the window's visible frame height on
 * every global layout of the decor view. The first layout only records a baseline height. Later
 * drops or rises of more than 200 pixels are reported to the registered OnKeyBoardChangeListener
 * and become the new baseline. Registering attaches the layout listener and unregistering detaches
 * it, so the two calls must be paired.
 */
package com.lorlabex.tools;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyBoardListener {

    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;
    private OnKeyBoardChangeListener mKeyBoardChangeListener;
    /**
     * Baseline visible height in pixels, where 0 means no layout has been seen yet. It is not
     * reset on unregister, so a later registration keeps the old baseline.
     */
    private int rootViewVisibleHeight;
    private View rootView;
    /**
     * Reused on every layout pass, so no new Rect is created each time.
     */
    private Rect rect = new Rect();

    public KeyBoardListener(Activity activity) {

        this.rootView = activity.getWindow().getDecorView();
        this.mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rect.setEmpty();
                //获取root在窗体的可视区域
                rootView.getWindowVisibleDisplayFrame(rect);
                //获取root在窗体的可视区域高度
                int visibleHeight = rect.height();
                //首次回调时只记录可视高度
                if (rootViewVisibleHeight == 0) {
                    rootViewVisibleHeight = visibleHeight;
                    return;
                }
                //可视高度没有变化则直接返回
                if (rootViewVisibleHeight == visibleHeight) {
                    return;
                }
                //可视高度减少超过200，视为键盘弹出
                if (rootViewVisibleHeight - visibleHeight > 200) {
                    if (mKeyBoardChangeListener != null) {
                        mKeyBoardChangeListener.keyBoardShow(rootViewVisibleHeight - visibleHeight);
                    }
                    rootViewVisibleHeight = visibleHeight;
                } else if (visibleHeight - rootViewVisibleHeight > 200) {
                    //可视高度增加超过200，视为键盘收起
                    if (mKeyBoardChangeListener != null) {
                        mKeyBoardChangeListener.keyBoardHide(visibleHeight - rootViewVisibleHeight);
                    }
                    rootViewVisibleHeight = visibleHeight;
                }
            }
        };

    }

    private void setKeyBoardChangeListener(OnKeyBoardChangeListener keyBoardChangeListener) {
        this.mKeyBoardChangeListener = keyBoardChangeListener;
        // Each call adds the layout listener again, and it stays attached until
        // unRegisterKeyBoardChangeListener removes it.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    //注册软键盘变化监听器
    public void registerKeyBoardChangeListener(OnKeyBoardChangeListener keyBoardChangeListener) {
        setKeyBoardChangeListener(keyBoardChangeListener);
    }

    //注销软键盘变化监听器
    public void unRegisterKeyBoardChangeListener() {
        mKeyBoardChangeListener = null;
        // removeOnGlobalLayoutListener exists from API 16 on; older versions only have the
        // removeGlobalOnLayoutListener name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
        } else {
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
        }
    }

    public interface OnKeyBoardChangeListener {

        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }
}
