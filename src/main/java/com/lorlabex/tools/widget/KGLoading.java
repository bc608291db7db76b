/*
 * Shows the loading image spinning around its centre, one turn per second without end. The
 * animation is tied to visibility so that it runs only while the view is visible.
 */
package com.lorlabex.tools.widget;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.lorlabex.tools.R;

/**
 * A spinner: kg_tools__loading, turning while visible.
 */
public class KGLoading extends ImageView {

    private final Animation mRotate;

    public KGLoading(Context context) {
        super(context);
        setImageResource(R.drawable.kg_tools__loading);
        // The pivot at half width and half height turns the image about its own centre.
        mRotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotate.setDuration(1000);
        mRotate.setRepeatCount(Animation.INFINITE);
        // A linear rate keeps the speed even across each repeat, with no slowdown at the end of a
        // turn.
        mRotate.setInterpolator(new LinearInterpolator());
        startAnimation(mRotate);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // a running animation would keep an invisible view drawn
        if (mRotate == null) {
            return;
        }
        if (visibility == VISIBLE) {
            startAnimation(mRotate);
        } else {
            clearAnimation();
        }
    }
}
