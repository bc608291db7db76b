package com.lorlabex.tools.widget;

import android.app.Activity;

import com.lorlabex.tools.R;

/**
 * A full-screen window with a spinner that blocks touches while something loads.
 */
public class KGLoadingView extends KGViewGroup {

    public KGLoadingView(Activity activity) {
        super(activity);
        setClickable(true);
        setBackgroundColor(getResources().getColor(R.color.kg_tools__transparent_150));
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(new KGLoading(activity), params);
    }
}
