/*
 * RelativeLayout base for the SDK's full-screen windows. Attaching registers the window with
 * KGWindowManager and a pause callback with KGActivityLifecycle; detaching undoes both and then
 * runs the hooks. Closing, whether from a back press or closeCurrentWindow, removes the view from
 * its parent on the UI thread. onDestroy is guarded by a flag so it runs once per instance,
 * whether closing or another removal detaches the view first. onPause and onDetached are empty
 * hooks for subclasses.
 */
package com.lorlabex.tools.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.lorlabex.tools.KGActivityLifecycle;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.ThreadPools;

/**
 * A native window: registered with KGWindowManager while attached. Its identifier is its class
 * name until setWindowIdentifier.
 */
public class KGViewGroup extends RelativeLayout implements INativeWindow {

    private String mWindowGroup;
    /**
     * Null means the class name is used, so two windows of one class share an identifier until one
     * is set.
     */
    private String mWindowIdentifier;
    private boolean isCancelable = true;
    /**
     * True from detach until the next attach.
     */
    private boolean isDetached;
    /**
     * Never reset, so a window attached again is not destroyed a second time.
     */
    private boolean isDestroyed;

    /**
     * Kept in a field so the very object registered on attach can be unregistered on detach.
     */
    private final KGActivityLifecycle.LifecycleCallback mLifecycleCallback = new KGActivityLifecycle.LifecycleCallback() {
        @Override
        public void onPaused(Activity activity) {
            onPause();
        }
    };

    public KGViewGroup(Context context) {
        super(context);
    }

    public void setWindowGroup(String group) {
        mWindowGroup = group;
    }

    @Override
    public String getWindowGroup() {
        return mWindowGroup;
    }

    public void setWindowIdentifier(String identifier) {
        mWindowIdentifier = identifier;
    }

    @Override
    public String getWindowIdentifier() {
        return mWindowIdentifier == null ? getClass().getName() : mWindowIdentifier;
    }

    public void setCancelable(boolean cancelable) {
        isCancelable = cancelable;
    }

    @Override
    public boolean isCancelable() {
        return isCancelable;
    }

    @Override
    public boolean isBackPressedThrough() {
        return false;
    }

    @Override
    public View getRealView() {
        return this;
    }

    public boolean isDetached() {
        return isDetached;
    }

    @Override
    public void onBackPressed() {
        closeCurrentWindow();
    }

    /**
     * Removes the window from its parent, on the UI thread whatever thread calls it.
     */
    @Override
    public void closeCurrentWindow() {
        // On the main thread the removal runs at once. From any other thread it is posted, because
        // views may only change on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            removeSelf();
        } else {
            ThreadPools.postToUI(new Runnable() {
                @Override
                public void run() {
                    removeSelf();
                }
            });
        }
    }

    private void removeSelf() {
        // A window with no ViewGroup parent, such as one already removed, is left alone and not
        // destroyed here.
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            // destroyed first, while the children are still attached and can post their teardown
            destroyOnce();
            ((ViewGroup) parent).removeView(this);
        }
    }

    /**
     * Called by both removeSelf and onDetachedFromWindow; the flag turns the second call into a
     * no-op.
     */
    private void destroyOnce() {
        if (!isDestroyed) {
            isDestroyed = true;
            onDestroy();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Cleared so that a window added again counts as attached.
        isDetached = false;
        KGWindowManager.add(this);
        KGActivityLifecycle.instance().registerLifecycle(mLifecycleCallback);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Covers removal by other code that never goes through removeSelf. It runs before super,
        // while the children are still attached.
        destroyOnce();
        super.onDetachedFromWindow();
        isDetached = true;
        KGActivityLifecycle.instance().unregisterLifecycle(mLifecycleCallback);
        // Undoes the registration made in onAttachedToWindow, so each attach is paired with one
        // removal before onDetached runs.
        KGWindowManager.remove(this);
        onDetached();
    }

    /**
     * The activity is pausing.
     */
    protected void onPause() {
    }

    /**
     * The window closes; called once.
     */
    protected void onDestroy() {
    }

    /**
     * The window has left the screen.
     */
    protected void onDetached() {
    }
}
