/*
 * Base for a non-cancelable hint dialog with a title, a message whose gravity can be set, two
 * buttons and a close button. Construction follows the same steps as the user-info view: it binds
 * to the current activity, joins the same user-verify window group under its own identifier,
 * computes the scale and then builds the subclass views. show() lays the views out before they are
 * displayed, and the chainable setters configure it beforehand.
 */
package com.lorlabex.userverify.views;

import android.view.View;

import com.lorlabex.tools.ICalculateScale;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.userverify.KGUserVerify;

public abstract class KGHintView extends KGViewGroup implements ICalculateScale {

    public KGHintView() {
        super(KGTools.getActivity());
        setCancelable(false);
        setWindowGroup(KGUserVerify.class.getName());
        setWindowIdentifier(KGHintView.class.getName());

        // The scale must exist before initView, which calls into the subclass while it is still
        // being constructed.
        SCALE = calculateScale();
        initView();
    }

    protected float SCALE;

    @Override
    public int realSize(float size) {
        // Fractions are dropped, so a SCALE of 0.75 and a size of 10 give 7.
        return (int)(SCALE * size);
    }

    @Override
    public float realSizeF(float size) {
        return SCALE * size;
    }

    protected abstract void initView();
    protected abstract void layoutViews();
    public abstract KGHintView setMessageGravity(int gravity);
    public abstract KGHintView setFirstBtnBackground(String url);
    public abstract KGHintView setSecondBtnBackground(String url);
    public abstract KGHintView setMessage(CharSequence message);
    public abstract KGHintView setTitleText(String title);
    public abstract KGHintView setFirstBtnText(String text);
    public abstract KGHintView setSecondBtnText(String text);
    public abstract KGHintView setFirstBtnClickListener(View.OnClickListener listener);
    public abstract KGHintView setSecondBtnClickListener(View.OnClickListener listener);
    public abstract KGHintView setCloseBtnClickListener(View.OnClickListener listener);

    public void show() {
        // Layout comes first so that the view is complete when it is handed over for display.
        layoutViews();
        KGTools.showKGView(this);
    }
}
