package com.lorlabex.tools.widget;

import android.app.Activity;

import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.R;

/**
 * A full-screen window that blocks touches, e.g. while a payment goes on.
 */
public class KGMaskView extends KGViewGroup {

    private final Activity mActivity;

    public KGMaskView(Activity activity) {
        super(activity);
        mActivity = activity;
        setClickable(true);
        setBackgroundColor(getResources().getColor(R.color.kg_tools__transparent_180));
    }

    /**
     * Shows the mask and closes it after that many seconds.
     */
    public void showAndAutoClose(long seconds) {
        KGTools.showKGView(mActivity, this);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                closeCurrentWindow();
            }
        }, seconds * 1000);
    }
}
