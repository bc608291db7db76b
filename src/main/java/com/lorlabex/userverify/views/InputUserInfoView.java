/*
 * Base for a dialog-style view that asks for a user name and an ID card number and offers two
 * configurable buttons. The constructor attaches it to the current activity, makes it
 * non-cancelable, tags it with the user-verify window group and its own identifier, computes the
 * scale and builds the subclass views. show() lays the views out and then displays them. The
 * setters return the view so calls can be chained.
 */
package com.lorlabex.userverify.views;

import android.view.View;

import com.lorlabex.tools.ICalculateScale;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.userverify.KGUserVerify;

public abstract class InputUserInfoView extends KGViewGroup implements ICalculateScale {

    public InputUserInfoView() {
        super(KGTools.getActivity());
        setCancelable(false);
        setWindowGroup(KGUserVerify.class.getName());
        setWindowIdentifier(InputUserInfoView.class.getName());

        // The scale is set before initView so that realSize works while views are built; initView
        // runs inside this constructor, before any subclass field initializers.
        SCALE = calculateScale();
        initView();
    }

    protected float SCALE;

    @Override
    public int realSize(float size) {
        // The cast truncates toward zero, so a SCALE of 1.5 and a size of 15 give 22.5, returned
        // as 22.
        return (int)(SCALE * size);
    }

    @Override
    public float realSizeF(float size) {
        return SCALE * size;
    }

    protected abstract void initView();
    protected abstract void layoutViews();
    public abstract InputUserInfoView setFirstBtnBackground(String url);
    public abstract InputUserInfoView setSecondBtnBackground(String url);
    public abstract InputUserInfoView setFirstBtnText(String text);
    public abstract InputUserInfoView setSecondBtnText(String text);
    public abstract InputUserInfoView setFirstBtnClickListener(View.OnClickListener listener);
    public abstract InputUserInfoView setSecondBtnClickListener(View.OnClickListener listener);
    public abstract String getUserName();
    public abstract String getIdCardNum();

    public void show() {
        // Layout runs on every show, so setter changes made before showing are applied.
        layoutViews();
        KGTools.showKGView(this);
    }
}
