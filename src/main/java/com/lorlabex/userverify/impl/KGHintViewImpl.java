/*
 * Builds a centered dialog on a RelativeLayout: a background image, a title strip, a message area,
 * a horizontal divider and a bottom row for up to two buttons, all sized through realSize against
 * a 1280x720 design. initView creates the fixed parts. The chained setters fill in text and create
 * the two buttons lazily on first use, but those buttons join the button row only in layoutViews,
 * which centers a lone button or spaces a pair. Images load with the memory cache skipped, and the
 * loader's memory cache is cleared when the view detaches.
 */
package com.lorlabex.userverify.impl;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.userverify.views.KGHintView;

public class KGHintViewImpl extends KGHintView {

    private TextView tv_title;
    /**
     * Bottom row container; buttons are added to it only in layoutViews, never by the setters.
     */
    private RelativeLayout rl_btns;
    /**
     * Created lazily by createBtnView through any first-button setter; while null, layoutViews
     * places no first button.
     */
    private TextView tv_first;
    private TextView tv_second;
    private TextView tv_message;
    /**
     * Assigned only by createCloseButton, so it stays null until setCloseBtnClickListener is
     * called.
     */
    private ImageView iv_close;
    /**
     * 一套UI对应的设计稿尺寸
     */
    @Override
    public float calculateScale() {
        return UIUtil.calculateScale(new int[]{1280, 720});
    }

    @Override
    protected void initView() {
        // 中央弹窗背景
        ImageView iv_bg = new ImageView(getContext());
        // Generated ids let the title, button row and divider anchor to the background and to each
        // other through ALIGN, ABOVE and BELOW rules.
        iv_bg.setId(VTools.getId());
        iv_bg.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams bg_lr = new RelativeLayout.LayoutParams(realSize(684), realSize(416));
        bg_lr.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(iv_bg, bg_lr);
        // Decoded at exactly the background's layout size, and FIT_XY stretches it to fill the
        // view.
        ImgLoader.load("android_asset://kg-user-verify/sdk__pop_window_bg.png").skipMemoryCache().size(bg_lr.width, bg_lr.height).into(iv_bg);

        final int margin_top_title = realSize(6), margin_lr = realSize(10), margin_bottom = realSize(10);
        final int height_title = realSize(52);
        // 弹窗标题
        tv_title = new TextView(getContext());
        tv_title.setId(VTools.getId());
        tv_title.setSingleLine();
        tv_title.setTextColor(Color.rgb(230, 216, 188));
        tv_title.setGravity(Gravity.CENTER_VERTICAL);
        tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(32));
        // Horizontal padding equal to the title height keeps the text clear of a square at each
        // end; createCloseButton puts a close button of that size in the right one.
        tv_title.setPadding(height_title, 0, height_title, 0);
        RelativeLayout.LayoutParams title_lr = new RelativeLayout.LayoutParams(bg_lr.width, height_title);
        title_lr.addRule(RelativeLayout.ALIGN_LEFT, iv_bg.getId());
        title_lr.addRule(RelativeLayout.ALIGN_TOP, iv_bg.getId());
        title_lr.topMargin = margin_top_title;
        addView(tv_title, title_lr);
        tv_title.setText("实名认证");
        // 按钮容器
        final int height_btn = realSize(72);
        rl_btns = new RelativeLayout(getContext());
        rl_btns.setId(VTools.getId());
        RelativeLayout.LayoutParams btns_lr = new RelativeLayout.LayoutParams(bg_lr.width, height_btn);
        btns_lr.addRule(RelativeLayout.ALIGN_BOTTOM, iv_bg.getId());
        btns_lr.addRule(RelativeLayout.ALIGN_LEFT, iv_bg.getId());
        // Lifts the row 35 design units (10 plus 25) above the background's bottom edge.
        btns_lr.bottomMargin = margin_bottom + realSize(25);
        addView(rl_btns, btns_lr);
        // 横线
        View v_line_hor = new View(getContext());
        v_line_hor.setId(VTools.getId());
        // The divider spans the background width minus 40 design units, is centered horizontally
        // and sits directly above the button row.
        RelativeLayout.LayoutParams line_hor_lr = new RelativeLayout.LayoutParams(bg_lr.width - margin_lr * 4, realSize(54));
        line_hor_lr.addRule(RelativeLayout.CENTER_HORIZONTAL);
        line_hor_lr.addRule(RelativeLayout.ABOVE, rl_btns.getId());
        addView(v_line_hor, line_hor_lr);
        ImgLoader.load("android_asset://kg-user-verify/sdk__line_hor.png").skipMemoryCache().asDrawable().size(line_hor_lr.width, line_hor_lr.height).into(v_line_hor);
        // 文本内容
        tv_message = new TextView(getContext());
        tv_message.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        tv_message.setTextColor(Color.rgb(173, 164, 147));
        int padding_txt = realSize(50);
        tv_message.setPadding(padding_txt, 0, padding_txt, 0);
        // Height is the background height minus the title, button row, divider and their margins;
        // in design units 416 - 6 - 10 - 52 - 6 - 72 - 35 - 54 = 181.
        RelativeLayout.LayoutParams msg_lr = new RelativeLayout.LayoutParams(bg_lr.width - margin_lr * 2,
                bg_lr.height - margin_top_title - margin_bottom - title_lr.height - title_lr.topMargin - title_lr.bottomMargin -
                        btns_lr.height - btns_lr.topMargin - btns_lr.bottomMargin - line_hor_lr.height - line_hor_lr.topMargin - line_hor_lr.bottomMargin);
        msg_lr.addRule(RelativeLayout.CENTER_HORIZONTAL);
        msg_lr.addRule(RelativeLayout.BELOW, tv_title.getId());
        msg_lr.addRule(RelativeLayout.ABOVE, v_line_hor.getId());
        addView(tv_message, msg_lr);
    }

    @Override
    public KGHintView setTitleText(String title) {
        tv_title.setText(title);
        return this;
    }

    @Override
    public KGHintView setMessage(CharSequence text) {
        // Text size is set through the paint at 28 design units on every call, and the text starts
        // left-aligned and vertically centered until setMessageGravity changes it.
        tv_message.getPaint().setTextSize(realSizeF(28));
        tv_message.setText(text);
        return this;
    }

    @Override
    public KGHintView setMessageGravity(int gravity) {
        tv_message.setGravity(gravity);
        return this;
    }

    @Override
    public KGHintView setFirstBtnText(String txt) {
        // Any of the three first-button setters may run first, so each creates the button if it is
        // absent, and later calls reuse the same view.
        if (tv_first == null) {
            tv_first = createBtnView();
        }
        ViewGroup.LayoutParams lp = tv_first.getLayoutParams();
        // TvUtil.autoFitText receives the button's fixed layout box, 312x72 design units from
        // createBtnView.
        TvUtil.autoFitText(tv_first, txt, lp.width, lp.height);
        return this;
    }

    @Override
    public KGHintView setFirstBtnBackground(String bgPath) {
        if (tv_first == null) {
            tv_first = createBtnView();
        }
        ViewGroup.LayoutParams lr = tv_first.getLayoutParams();
        // The background drawable is decoded at the button's layout size and set on the button
        // view.
        ImgLoader.load(bgPath).skipMemoryCache()
                .asDrawable().size(lr.width, lr.height)
                .into(tv_first);
        return this;
    }

    @Override
    public KGHintView setFirstBtnClickListener(View.OnClickListener listener) {
        if (tv_first == null) {
            tv_first = createBtnView();
        }
        tv_first.setOnClickListener(listener);
        return this;
    }

    @Override
    public KGHintView setSecondBtnText(String txt) {
        // Mirrors the first-button setters, creating the second button on first use.
        if (tv_second == null) {
            tv_second = createBtnView();
        }
        ViewGroup.LayoutParams lp = tv_second.getLayoutParams();
        TvUtil.autoFitText(tv_second, txt, lp.width, lp.height);
        return this;
    }

    @Override
    public KGHintView setSecondBtnBackground(String bgPath) {
        if (tv_second == null) {
            tv_second = createBtnView();
        }
        ViewGroup.LayoutParams lr = tv_second.getLayoutParams();
        ImgLoader.load(bgPath).skipMemoryCache()
                .asDrawable().size(lr.width, lr.height)
                .into(tv_second);
        return this;
    }

    @Override
    public KGHintView setSecondBtnClickListener(View.OnClickListener listener) {
        if (tv_second == null) {
            tv_second = createBtnView();
        }
        tv_second.setOnClickListener(listener);
        return this;
    }

    @Override
    public KGHintView setCloseBtnClickListener(View.OnClickListener listener) {
        // createCloseButton must run first because it is what assigns iv_close.
        createCloseButton();
        iv_close.setOnClickListener(listener);
        return this;
    }

    @Override
    protected void layoutViews() {
        // Only buttons created through a setter exist here, so this picks a layout for two, one or
        // none.
        if (tv_first != null && tv_second != null) {
            RelativeLayout.LayoutParams first_lr = (RelativeLayout.LayoutParams) tv_first.getLayoutParams();
            RelativeLayout.LayoutParams second_lr = (RelativeLayout.LayoutParams) tv_second.getLayoutParams();
            // 容器内剩余的空间
            int free_space = rl_btns.getLayoutParams().width - realSize(10) - first_lr.width - second_lr.width;
            first_lr.leftMargin = free_space / 2;
            first_lr.rightMargin = realSize(10) / 2;
            rl_btns.addView(tv_first, first_lr);

            // ALIGN_PARENT_RIGHT pins the second button to the row's right edge, so its right
            // margin mirrors the first button's left margin.
            second_lr.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            second_lr.leftMargin = realSize(10) / 2;
            second_lr.rightMargin = free_space / 2;
            rl_btns.addView(tv_second, second_lr);
        } else if (tv_first != null) {
            RelativeLayout.LayoutParams first_lp = (RelativeLayout.LayoutParams) tv_first.getLayoutParams();
            // A single button is centered in the row; with neither button created, the row stays
            // empty.
            first_lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            rl_btns.addView(tv_first, first_lp);
        } else if (tv_second != null) {
            RelativeLayout.LayoutParams second_lp = (RelativeLayout.LayoutParams) tv_second.getLayoutParams();
            second_lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            rl_btns.addView(tv_second, second_lp);
        }
    }

    @Override
    protected void onDetached() {
        super.onDetached();
        // Clears the loader's whole memory cache, not only the entries for this dialog.
        ImgLoader.getCache().clearAllMemoryCache();
    }

    /**
     * Returns a detached button whose layout params are already set, so setters can read its
     * 312x72-unit size before layoutViews adds it; the bottom padding is 5 units larger than the
     * top.
     */
    private TextView createBtnView() {
        TextView view = new TextView(getContext());
        view.setId(VTools.getId());
        view.setSingleLine();
        view.setIncludeFontPadding(false);
        view.setTextColor(Color.rgb(235, 229, 217));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(28));
        view.setGravity(Gravity.CENTER);
        int pad_top = realSize(10), pad_bot = realSize(15), pad_lr = realSize(10);
        view.setPadding(pad_lr, pad_top, pad_lr, pad_bot);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(realSize(312), realSize(72));
        view.setLayoutParams(params);
        return view;
    }

    private void createCloseButton() {
        iv_close = new ImageView(getContext());
        iv_close.setScaleType(ImageView.ScaleType.FIT_XY);
        int icon_size = realSize(36);
        ViewGroup.LayoutParams lp = tv_title.getLayoutParams();
        // Centers the 36-unit icon in a square as tall as the title: (52 - 36) / 2 = 8 design
        // units of padding on each side.
        int offset = (lp.height - icon_size) / 2;
        iv_close.setPadding(offset, offset, offset, offset);
        RelativeLayout.LayoutParams cls_lp = new RelativeLayout.LayoutParams(lp.height, lp.height);
        cls_lp.addRule(RelativeLayout.ALIGN_TOP, tv_title.getId());
        // Aligned to the title's top-right corner, then moved 10 units in from the right edge.
        cls_lp.addRule(RelativeLayout.ALIGN_RIGHT, tv_title.getId());
        cls_lp.rightMargin = realSize(10);
        addView(iv_close, cls_lp);
        ImgLoader.load("android_asset://kg-user-verify/sdk__pop_close.png")
                .skipMemoryCache()
                .size(cls_lp.width, cls_lp.height)
                .into(iv_close);
    }

}
