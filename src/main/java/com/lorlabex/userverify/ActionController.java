package com.lorlabex.userverify;

import android.app.Activity;
import android.os.SystemClock;

import com.lorlabex.tools.KGActivityLifecycle;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.SPUtil;
import com.lorlabex.tools.ThreadPools;

import org.json.JSONObject;

public class ActionController {

    private static final String KEY_PLAY_DURATION = "com.lorlabex.userverify.play_duration";

    private long startTime;

    /**
     * Accumulates foreground seconds. onResumed stamps a start time unless one is pending.
     * onPaused adds the seconds since that stamp to the stored total and clears the stamp.
     */
    private KGActivityLifecycle.LifecycleCallback lifecycleCallback = new KGActivityLifecycle.LifecycleCallback() {
        @Override
        public void onResumed(Activity activity) {
            if (startTime == 0) {
                startTime = SystemClock.elapsedRealtime();
            }
        }

        @Override
        public void onPaused(Activity activity) {
            if (startTime == 0) {
                return;
            }
            // Integer division drops partial seconds, e.g. 2500 ms adds 2.
            long newDuration = (SystemClock.elapsedRealtime() - startTime) / 1000L;
            long duration = SPUtil.getLong(activity, KEY_PLAY_DURATION) + newDuration;
            startTime = 0L;
            SPUtil.putLong(activity, KEY_PLAY_DURATION, duration);
        }

        @Override
        public void onDestroyed(Activity activity) {
            KGActivityLifecycle.instance().unregisterLifecycle(lifecycleCallback);
        }
    };


    /**
     * Stamping here means the first pause counts time since construction. Each instance registers
     * its own lifecycle callback.
     */
    public ActionController() {
        startTime = SystemClock.elapsedRealtime();
        KGActivityLifecycle.instance().registerLifecycle(lifecycleCallback);
    }

    /**
     * Adds the time since the stamp and stops counting, for a controller that a new init replaces.
     */
    public void release() {
        lifecycleCallback.onPaused(KGTools.getActivity());
        KGActivityLifecycle.instance().unregisterLifecycle(lifecycleCallback);
    }

    /**
     * Nothing is sent when the stored total is zero. The uploaded seconds are taken off only after
     * a successful reply, so a failed upload keeps them for the next call, and time added while the
     * request runs stays.
     */
    public void uploadPlayDurationIfNeed(final Activity activity) {
        long duration = SPUtil.getLong(KGTools.getActivity(), KEY_PLAY_DURATION);

        if (duration == 0L) {
            return;
        }

        KGApi api = new KGApi();
        api.submitAndGetPlayTime(duration, new KGApi.LoadCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject object) {
                SPUtil.putLong(activity, KEY_PLAY_DURATION, SPUtil.getLong(activity, KEY_PLAY_DURATION) - duration);
            }

            @Override
            public void onError(String msg) {

            }
        });
    }

    /**
     * Shows the not-authenticated hint on the main thread after a 5-second delay.
     */
    public void actionNotAuth() {
        ThreadPools.getInstance().getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((IKGHelper)KGTools.create("com.lorlabex.userverify.impl.KGHelper")).showNotAuthHintView();
            }
        }, 5 * 1000L);
    }
}
