/*
 * Builds a modal hint popup over an activity's content view: a translucent full-screen layer
 * holding a centred panel with a title strip, a close icon, a message and up to two text buttons.
 * Callers chain the setters, which return the view itself, and then call show(). The button
 * setters create buttons lazily, but the buttons are only placed into the panel by layoutButtons()
 * during show(). The one-shot flags affect only the next show(), and isShowing blocks a second
 * show() until closeCurrentWindow() resets it and notifies the closed listener.
 */
package com.lorlabex.cms.views;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.OnKGViewClosedListener;

public class KGHintView extends KGViewGroup {

    /**
     * Kept so show() can look up this activity's content view and attach the popup to it.
     */
    private Activity                activity;
    private final TextView          tv_title;
    private final ImageView         iv_close;
    private final TextView          tv_message;
    private final LinearLayout      ll_btn_container;
    private TextView                tv_first;
    private TextView                tv_second;
    /**
     * One-shot flags set by setOnlyOneButton and setHideCloseButton. layoutButtons reads them and
     * then clears them, so they must be set again before each show() that needs them.
     */
    private boolean                 onlyOneButton;
    private boolean                 hideCloseButton;
    private OnKGViewClosedListener  mClosedListener;

    /**
     * True from show() until closeCurrentWindow(). It stops the popup from being attached twice.
     */
    private boolean isShowing;

    public KGHintView(Activity activity) {

        super(activity);

        this.activity = activity;

        setBackgroundColor(UIUtil.getColor(activity, "kg_tools__translucent"));

        // The panel is 55% of UIUtil.scWidth() wide. layoutButtons repeats the same 0.55f factor
        // to size the buttons, so change both together.
        int pxWidth = (int) (UIUtil.scWidth() * 0.55f);
        int pxOffset= UIUtil.dp2px(activity, 0);

        LinearLayout ll_msg_panel = new LinearLayout(activity);
        // The id is needed because the title and close icon position themselves with ALIGN_TOP and
        // ALIGN_RIGHT rules that reference this panel.
        ll_msg_panel.setId(UIUtil.getId(activity, "kg_tools__message_panel"));
        ll_msg_panel.setOrientation(LinearLayout.VERTICAL);
        ll_msg_panel.setBackgroundDrawable(null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pxWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(ll_msg_panel, params);
        ll_msg_panel.setBackgroundResource(UIUtil.getDrawableId(activity, "kg_cms__popup_bg"));

        tv_title = new TextView(activity);
        tv_title.setTextColor(Color.WHITE);
        tv_title.setTextSize(14);
        tv_title.setEllipsize(TextUtils.TruncateAt.END);
        tv_title.setGravity(Gravity.CENTER);
        tv_title.setSingleLine();
        // The title is as wide as the panel and 40dp tall. It is laid over the panel's top edge
        // rather than inside it, and it is added after the panel so it draws above it.
        RelativeLayout.LayoutParams params_title = new RelativeLayout.LayoutParams(pxWidth, UIUtil.dp2px(activity, 40));
        params_title.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params_title.addRule(RelativeLayout.ALIGN_TOP, ll_msg_panel.getId());
        // The title's top margin is the negative of pxOffset, and the close icon copies this
        // margin, so changing pxOffset moves both together.
        params_title.topMargin = -pxOffset;
        addView(tv_title, params_title);
        tv_title.setBackgroundResource(UIUtil.getDrawableId(activity, "kg_cms__popup_title_bg"));

        iv_close = new ImageView(activity);
        iv_close.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int padding = UIUtil.dp2px(activity, 1);
        iv_close.setPadding(padding, padding, padding, padding);
        iv_close.setBackgroundDrawable(null);
        int px_close = UIUtil.dp2px(activity, 40);
        RelativeLayout.LayoutParams params_close = new RelativeLayout.LayoutParams(px_close, px_close);
        params_close.addRule(RelativeLayout.ALIGN_RIGHT, ll_msg_panel.getId());
        params_close.addRule(RelativeLayout.ALIGN_TOP, ll_msg_panel.getId());
        params_close.rightMargin= UIUtil.dp2px(activity, 2);
        params_close.topMargin = params_title.topMargin;
        addView(iv_close, params_close);
        iv_close.setImageResource(UIUtil.getDrawableId(activity, "kg_cms__btn_popup_close"));
        // This is the default close action. setOnCloseBtnClickListener replaces it, and after that
        // the icon no longer closes the popup unless the new listener does so.
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCurrentWindow();
            }
        });

        tv_message = new TextView(activity);
        tv_message.setTextSize(13);
        tv_message.setTextColor(Color.WHITE);
        tv_message.setGravity(Gravity.CENTER);
        tv_message.setLineSpacing(UIUtil.dp2px(activity, 2), 1f);
        tv_message.setMinHeight(UIUtil.dp2px(activity, 60));
        padding = UIUtil.dp2px(activity, 20);
        // The 85dp top padding keeps the message clear of the title strip and close icon that
        // overlap the panel's top. The 35dp bottom padding separates it from the buttons.
        tv_message.setPadding(padding, UIUtil.dp2px(activity, 85), padding, UIUtil.dp2px(activity, 35));
        LinearLayout.LayoutParams params_msg = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params_msg.leftMargin = params_msg.rightMargin = UIUtil.dp2px(activity, 15);
        ll_msg_panel.addView(tv_message, params_msg);

        // Stays empty until show() calls layoutButtons, which fills it with the buttons the
        // setters have created.
        ll_btn_container = new LinearLayout(activity);
        ll_btn_container.setBackgroundDrawable(null);
        ll_btn_container.setGravity(Gravity.CENTER_HORIZONTAL);
        padding = UIUtil.dp2px(activity, 15);
        ll_btn_container.setPadding(padding, 0, padding, 0);
        LinearLayout.LayoutParams params_btn_panel = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params_btn_panel.bottomMargin = UIUtil.dp2px(activity, 28);
        ll_msg_panel.addView(ll_btn_container, params_btn_panel);

        ll_msg_panel.setBackgroundResource(UIUtil.getDrawableId(activity, "kg_cms__popup_bg"));
    }

    /**
     * The listener is called with null from closeCurrentWindow(), since a hint has no result to
     * pass.
     */
    public KGHintView setOnKGViewClosedListener(OnKGViewClosedListener listener) {
        this.mClosedListener = listener;
        return this;
    }

    public KGHintView setTitleText(int strId) {
        tv_title.setText(UIUtil.getText(getContext(), strId));
        return this;
    }

    public KGHintView setTitleText(CharSequence title) {
        tv_title.setText(title);
        return this;
    }

    public KGHintView setMessage(int strId) {
        tv_message.setText(UIUtil.getText(getContext(), strId));
        return this;
    }

    public KGHintView setMessage(CharSequence msg) {
        tv_message.setText(msg);
        return this;
    }

    /**
     * Every button setter first creates its button if it is missing, so text, background and click
     * listener can be set in any order.
     */
    public KGHintView setFirstBtnBackground(int resId) {
        createFirstButton();
        tv_first.setBackgroundResource(resId);
        return this;
    }

    public KGHintView setFirstBtnBackground(Drawable drawable) {
        createFirstButton();
        tv_first.setBackgroundDrawable(drawable);
        return this;
    }

    public KGHintView setSecondBtnBackground(int resId) {
        createSecondButton();
        tv_second.setBackgroundResource(resId);
        return this;
    }

    public KGHintView setSecondBtnBackground(Drawable drawable) {
        createSecondButton();
        tv_second.setBackgroundDrawable(drawable);
        return this;
    }

    public KGHintView setFirstBtnText(int strId) {
        createFirstButton();
        tv_first.setText(UIUtil.getText(getContext(), strId));
        return this;
    }

    public KGHintView setFirstBtnText(CharSequence title) {
        createFirstButton();
        tv_first.setText(title);
        return this;
    }

    public KGHintView setSecondBtnText(int strId) {
        createSecondButton();
        tv_second.setText(UIUtil.getText(getContext(), strId));
        return this;
    }

    public KGHintView setSecondBtnText(CharSequence title) {
        createSecondButton();
        tv_second.setText(title);
        return this;
    }

    public KGHintView setOnFirstBtnClickListener(View.OnClickListener listener) {
        createFirstButton();
        tv_first.setOnClickListener(listener);
        return this;
    }

    public KGHintView setOnSecondBtnClickListener(View.OnClickListener listener) {
        createSecondButton();
        tv_second.setOnClickListener(listener);
        return this;
    }

    /**
     * On the next show(), only the first button is laid out, and a second button left from an
     * earlier show is removed.
     */
    public KGHintView setOnlyOneButton() {
        onlyOneButton = true;
        return this;
    }

    /**
     * The icon is made INVISIBLE on the next show(). Nothing in this class makes it visible again.
     */
    public KGHintView setHideCloseButton() {
        hideCloseButton = true;
        return this;
    }

    public KGHintView setOnCloseBtnClickListener(View.OnClickListener listener) {
        iv_close.setOnClickListener(listener);
        return this;
    }

    /**
     * Puts the lazily created buttons into ll_btn_container according to the flags. It uses the
     * current child count to add only what is missing, so repeated show and close cycles never add
     * the same view twice.
     */
    private void layoutButtons() {

        int pxGap = UIUtil.dp2px(getContext(), 10);
        int pad = ll_btn_container.getPaddingLeft() + ll_btn_container.getPaddingRight();
        // Worked example: scWidth 1080 px with dp2px scaling by 3 gives 594 − 90 (two 15dp
        // paddings) − 120 (four 10dp gaps) = 384, so each button is 192 px. Two buttons plus 30 px
        // margins on both sides fill 2·192 + 4·30 = 504 px, which is exactly the container's inner
        // width.
        int pxWBtn = (int) (UIUtil.scWidth() * 0.55f) - pad - pxGap * 4;
        int w_btn = pxWBtn / 2;
        int h_btn = UIUtil.dp2px(getContext(), 35);

        int childCount = ll_btn_container.getChildCount();

        if (onlyOneButton) {
            // In single-button mode, a missing first button only logs, and the row stays empty.
            if (tv_first == null) {
                KGLog.v("[sdk-log-cms]", "[KGHintView | layoutButtons] ==> not create left button");
            } else {
                if (childCount == 0) {
                    LinearLayout.LayoutParams params_btn = new LinearLayout.LayoutParams(w_btn, h_btn);
                    params_btn.rightMargin = pxGap;
                    params_btn.leftMargin = pxGap;
                    ll_btn_container.addView(tv_first, params_btn);
                } else if (childCount == 2) {
                    ll_btn_container.removeViewAt(1);
                }
            }
        } else {
            // Two-button mode needs both buttons to exist. If either is missing, it only logs a
            // warning and adds neither.
            if (tv_first == null) {
                KGLog.w("[sdk-log-cms]", "[KGHintView | layoutButton] ==> not create left button");
            } else if (tv_second == null) {
                KGLog.w("[sdk-log-cms]", "[KGHintView | layoutButton] ==> not create right button");
            } else {
                if (childCount == 0) {
                    LinearLayout.LayoutParams params_btn = new LinearLayout.LayoutParams(w_btn, h_btn);
                    params_btn.rightMargin = pxGap;
                    params_btn.leftMargin = pxGap;
                    ll_btn_container.addView(tv_first, params_btn);

                    LinearLayout.LayoutParams params_btn2 = new LinearLayout.LayoutParams(w_btn, h_btn);
                    params_btn2.rightMargin = pxGap;
                    params_btn2.leftMargin = pxGap;
                    ll_btn_container.addView(tv_second, params_btn2);
                } else if (childCount == 1) {

                    LinearLayout.LayoutParams params_btn2 = new LinearLayout.LayoutParams(w_btn, h_btn);
                    params_btn2.rightMargin = pxGap;
                    params_btn2.leftMargin = pxGap;
                    ll_btn_container.addView(tv_second, params_btn2);
                }
            }
        }

        if (hideCloseButton) {
            iv_close.setVisibility(View.INVISIBLE);
        }

        // Cleared so the next show() defaults to two buttons and a visible close icon unless the
        // setters are called again.
        onlyOneButton = false;
        hideCloseButton=false;
    }

    /**
     * Creates the first button once with white, 14sp, centred text. Later calls keep the existing
     * instance and everything already set on it.
     */
    private void createFirstButton() {
        if (tv_first == null) {
            tv_first = new TextView(getContext());
            tv_first.setTextSize(14);
            tv_first.setTextColor(Color.WHITE);
            tv_first.setGravity(Gravity.CENTER);
            KGLog.v("[sdk-log-cms]", "[KGHintView | createFirstButton] ==> create first button");
        }
    }

    private void createSecondButton() {
        if (tv_second == null) {
            tv_second = new TextView(getContext());
            tv_second.setTextSize(14);
            tv_second.setTextColor(Color.WHITE);
            tv_second.setGravity(Gravity.CENTER);
            KGLog.v("[sdk-log-cms]", "[KGHintView | createSecondButton] ==> create second button");
        }
    }


    public void show() {

        if (isShowing) {
            return;
        }

        isShowing = true;

        // The buttons are placed before the popup is attached, so it appears with its final row.
        layoutButtons();

        ViewGroup contentView = KGTools.getActivityContentView(activity);
        // addView is posted to the content view's message queue, so the popup appears after show()
        // returns. isShowing is already true, so a second show() in the meantime returns early.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                contentView.addView(getRealView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }

    public void close() {
        closeCurrentWindow();
    }

    @Override
    public void closeCurrentWindow() {
        // isShowing is reset before the super call so a later show() can attach the popup again.
        // The listener runs last, after the view has been closed.
        isShowing = false;
        super.closeCurrentWindow();
        if (mClosedListener != null)
            mClosedListener.onClosed(null);
    }
}
