/*
 * Fans Activity lifecycle events out to registered listeners through one shared instance. Each onX
 * method, such as onCreateBefore() or onCreated(), copies the listener list under its lock and
 * then calls every listener in registration order outside the lock. Listeners come and go through
 * registerLifecycle() and unregisterLifecycle(), and may subclass LifecycleCallback to override
 * only the events they need.
 */
package com.lorlabex.tools;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

public class KGActivityLifecycle {

    /**
     * Guarded by its own monitor, and registration order is call order. The same callback added
     * twice is called twice, and remove() drops only its first occurrence.
     */
    private final ArrayList<ILifecycleCallback> mLifecycleCallbacks = new ArrayList<>();

    private KGActivityLifecycle(){}

    private static KGActivityLifecycle INSTANCE;
    /**
     * Lazy singleton with double-checked locking: the class lock is taken only while INSTANCE is
     * still null, and the second check stops two threads that both saw null from making two
     * instances.
     */
    public static KGActivityLifecycle instance(){
        if (INSTANCE == null){
            synchronized (KGActivityLifecycle.class){
                if (INSTANCE == null){
                    INSTANCE = new KGActivityLifecycle();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * A registration made during a dispatch takes effect from the next event, because dispatch
     * works on a copy.
     */
    public void registerLifecycle(ILifecycleCallback callback){
        synchronized (mLifecycleCallbacks){
            mLifecycleCallbacks.add(callback);
        }
    }

    /**
     * Removing a callback that isn't registered does nothing.
     */
    public void unregisterLifecycle(ILifecycleCallback callback){
        synchronized (mLifecycleCallbacks){
            mLifecycleCallbacks.remove(callback);
        }
    }

    /**
     * Calls each listener outside the lock, so a listener may register or unregister itself
     * without a ConcurrentModificationException or waiting on the lock; an exception from one
     * listener ends the loop, so later listeners miss that event. The other eleven dispatch
     * methods follow the same pattern.
     */
    public void onCreateBefore(Activity activity, Bundle savedInstanceState) {
        Object[] callbacks = collectLifecycleCallbacks();
        if (callbacks == null) return;
        for (int i = 0; i < callbacks.length; i++) {
            ((ILifecycleCallback)callbacks[i]).onCreateBefore(activity, savedInstanceState);
        }
    }

    public void onCreated(Activity activity, Bundle savedInstanceState) {
        Object[] callbacks = collectLifecycleCallbacks();
        if (callbacks == null) return;
        for (int i = 0; i < callbacks.length; i++) {
            ((ILifecycleCallback)callbacks[i]).onCreated(activity, savedInstanceState);
        }
    }

    public void onStartBefore(Activity activity) {
        Object[] callbacks = collectLifecycleCallbacks();
        if (callbacks == null) return;
        for (int i = 0; i < callbacks.length; i++) {
            ((ILifecycleCallback)callbacks[i]).onStartBefore(activity);
        }
    }

    public void onStarted(Activity activity) {
        Object[] callbacks = collectLifecycleCallbacks();
        if (callbacks == null) return;
        for (int i = 0; i < callbacks.length; i++) {
            ((ILifecycleCallback)callbacks[i]).onStarted(activity);
        }
    }

    public void onResumeBefore(Activity activity) {
        Object[] callbacks = collectLifecycleCallbacks();
        if (callbacks == null) return;
        for (int i = 0; i < callbacks.length; i++) {
            ((ILifecycleCallback)callbacks[i]).onResumeBefore(activity);
        }
    }

    public void onResumed(Activity activity) {
        Object[] callbacks = collectLifecycleCallbacks();
        if (callbacks == null) return;
        for (int i = 0; i < callbacks.length; i++) {
            ((ILifecycleCallback)callbacks[i]).onResumed(activity);
        }
    }

    public void onPauseBefore(Activity activity) {
        Object[] callbacks = collectLifecycleCallbacks();
        if (callbacks == null) return;
        for (int i = 0; i < callbacks.length; i++) {
            ((ILifecycleCallback)callbacks[i]).onPauseBefore(activity);
        }
    }

    public void onPaused(Activity activity) {
        Object[] callbacks = collectLifecycleCallbacks();
        if (callbacks == null) return;
        for (int i = 0; i < callbacks.length; i++) {
            ((ILifecycleCallback)callbacks[i]).onPaused(activity);
        }
    }

    public void onStopBefore(Activity activity) {
        Object[] callbacks = collectLifecycleCallbacks();
        if (callbacks == null) return;
        for (int i = 0; i < callbacks.length; i++) {
            ((ILifecycleCallback)callbacks[i]).onStopBefore(activity);
        }
    }

    public void onStopped(Activity activity) {
        Object[] callbacks = collectLifecycleCallbacks();
        if (callbacks == null) return;
        for (int i = 0; i < callbacks.length; i++) {
            ((ILifecycleCallback)callbacks[i]).onStopped(activity);
        }
    }

    public void onDestroyBefore(Activity activity) {
        Object[] callbacks = collectLifecycleCallbacks();
        if (callbacks == null) return;
        for (int i = 0; i < callbacks.length; i++) {
            ((ILifecycleCallback)callbacks[i]).onDestroyBefore(activity);
        }
    }

    public void onDestroyed(Activity activity) {
        Object[] callbacks = collectLifecycleCallbacks();
        if (callbacks == null) return;
        for (int i = 0; i < callbacks.length; i++) {
            ((ILifecycleCallback)callbacks[i]).onDestroyed(activity);
        }
    }

    /**
     * Returns a snapshot array, or null when nothing is registered so dispatch skips the loop
     * without allocating; the array holds ILifecycleCallback objects typed as Object, hence the
     * casts in callers.
     */
    private Object[] collectLifecycleCallbacks() {
        synchronized (mLifecycleCallbacks) {
            if (mLifecycleCallbacks.size() > 0) {
                return mLifecycleCallbacks.toArray();
            }
        }
        return null;
    }

    /**
     * Twelve events, a before/after pair for each of create, start, resume, pause, stop and
     * destroy; only the create pair receives the saved-instance Bundle.
     */
    public interface ILifecycleCallback{
        void onCreateBefore(Activity activity, Bundle savedInstanceState);
        void onCreated(Activity activity, Bundle savedInstanceState);
        void onStartBefore(Activity activity);
        void onStarted(Activity activity);
        void onResumeBefore(Activity activity);
        void onResumed(Activity activity);
        void onPauseBefore(Activity activity);
        void onPaused(Activity activity);
        void onStopBefore(Activity activity);
        void onStopped(Activity activity);
        void onDestroyBefore(Activity activity);
        void onDestroyed(Activity activity);
    }

    /**
     * No-op adapter implementing every event with an empty body, so a listener overrides only the
     * events it cares about.
     */
    public static class LifecycleCallback implements ILifecycleCallback{

        @Override
        public void onCreateBefore(Activity activity, Bundle savedInstanceState) { }

        @Override
        public void onCreated(Activity activity, Bundle savedInstanceState) { }

        @Override
        public void onStartBefore(Activity activity) { }

        @Override
        public void onStarted(Activity activity) { }

        @Override
        public void onResumeBefore(Activity activity) { }

        @Override
        public void onResumed(Activity activity) { }

        @Override
        public void onPauseBefore(Activity activity) { }

        @Override
        public void onPaused(Activity activity) { }

        @Override
        public void onStopBefore(Activity activity) { }

        @Override
        public void onStopped(Activity activity) { }

        @Override
        public void onDestroyBefore(Activity activity) { }

        @Override
        public void onDestroyed(Activity activity) { }
    }
}
