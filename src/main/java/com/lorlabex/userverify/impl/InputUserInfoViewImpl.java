/*
 * Builds a centred real-name dialog entirely in code. It has a stretched background image, a title
 * and a message. It has two input rows, for the name and the ID number, and each row has a left
 * icon, a vertical divider, a clear button and a red hint line below it. A row below holds up to
 * two buttons. initView creates the fixed views and wires text watchers that show or hide each
 * clear button; the button setters create the two button views lazily, and layoutViews then places
 * whichever exist into rl_btns. Every size goes through realSize or realSizeF, and the getters
 * return the trimmed field text to the caller that submits it.
 */
package com.lorlabex.userverify.impl;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;
import com.lorlabex.userverify.views.InputUserInfoView;

public class InputUserInfoViewImpl extends InputUserInfoView {

    /**
     * These views are kept as fields because the setters, layoutViews, the getters and the text
     * watchers reach them after initView returns; tv_first and tv_second stay null until a setter
     * for that button runs.
     */
    private TextView         tv_message;
    private EditText         et_name;
    private EditText         et_id_card;
    private TextView         tv_name_hint;
    private TextView         tv_id_card_hint;
    private ImageView        iv_clear_name;
    private ImageView        iv_clear_id_card;
    private TextView         tv_first;
    private TextView         tv_second;
    private RelativeLayout   rl_btns;


    @Override
    public float calculateScale() {
        return UIUtil.calculateScale(new int[]{1280,720});
    }

    @Override
    protected void initView() {
        // The background is the anchor for the layout: the title and the button row align to its
        // id, so it must be added and given an id before them.
        ImageView bg = new ImageView(getContext());
        bg.setId(VTools.getId());
        bg.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(realSize(684), realSize(443));
        bgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(bg, bgParams);
        // The pop-up background is loaded with skipMemoryCache and stretched as a nine-patch to
        // exactly the 684 by 443 box the bg params hold.
        ImgLoader.load("android_asset://kg-user-verify/sdk__pop_window_bg.png")
                .skipMemoryCache()
                .asDrawable()
                .size(bgParams.width, bgParams.height)
                .transformDrawable(new TransformTo9Patch(SCALE) {
                    @Override
                    public int[] getDivX(int w) {
                        // Picks the centre pixel pair as the stretch span; for w = 684 this
                        // returns {342, 343}, and getDivY applies the same rule to the height.
                        int l = w / 2;
                        return new int[]{l, l + 1};
                    }

                    @Override
                    public int[] getDivY(int h) {
                        int l = h / 2;
                        return new int[]{l, l + 1};
                    }
                }).into(bg);

        // The title sits 6 units below the background's top and is 52 tall; margin_other trims the
        // message width to leave 10 on each side.
        int margin_title_top        = realSize(6);
        int margin_other            = realSize(10);
        int height_title            = realSize(52);

        TextView tv_title = new TextView(getContext());
        tv_title.setId(VTools.getId());
        tv_title.setSingleLine();
        tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(32));
        tv_title.setTextColor(Color.rgb(0xE6, 0xD8, 0xBC));
        tv_title.setGravity(Gravity.CENTER_VERTICAL);
        // The title height (52) doubles as left and right padding, which keeps the text clear of
        // both ends of the row.
        tv_title.setPadding(height_title, 0, height_title, 0);
        RelativeLayout.LayoutParams tvp0 = new RelativeLayout.LayoutParams(bgParams.width, height_title);
        tvp0.addRule(RelativeLayout.ALIGN_LEFT, bg.getId());
        tvp0.addRule(RelativeLayout.ALIGN_TOP, bg.getId());
        tvp0.topMargin = margin_title_top;
        addView(tv_title, tvp0);
        tv_title.setText("实名认证");

        tv_message = new TextView(getContext());
        tv_message.setId(VTools.getId());
        tv_message.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        tv_message.setTextColor(Color.rgb(0xAD, 0xA4, 0x93));
        tv_message.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(23));
        int messageP = realSize(10);
        int messageP_r = realSize(50);
        tv_message.setPadding(messageP_r, messageP, messageP_r, messageP);
        // The message box is the background width minus 10 per side (684 - 20 = 664 before
        // scaling) and 90 tall, with 50 of side padding and 10 above and below.
        RelativeLayout.LayoutParams message_p = new RelativeLayout.LayoutParams(bgParams.width - margin_other * 2, realSize(90));
        message_p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        message_p.addRule(RelativeLayout.BELOW, tv_title.getId());
        addView(tv_message, message_p);
        tv_message.setText("根据国家规定,自1月1日开启实名制,请尽快完成实名认证.");


        // Input rows are 530 by 60. Where realSize(n) gives n, the left text padding is 60 + 5 + 5
        // + (60 - 52) / 2 + 4 = 78, which clears the icon and divider, and the right padding is 5
        // + 60 = 65, which clears the clear button.
        int input_width = realSize(530);
        int input_height = realSize(60);
        int margin_input_icon_r = realSize(5);
        // icon width + gaps + icon padding + divider width
        int padding_input_L = input_height + margin_input_icon_r + margin_input_icon_r
                + (input_height - realSize(52)) / 2 + realSize(4);
        int padding_input_R = margin_input_icon_r + input_height;
        et_name = new EditText(getContext());
        et_name.setId(VTools.getId());
        et_name.setSingleLine();
        et_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(27));
        et_name.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // IME_FLAG_NO_EXTRACT_UI stops the keyboard from replacing the screen with its full-screen
        // edit box in landscape, so the dialog stays visible while typing.
        et_name.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        et_name.setTextColor(Color.rgb(0xCB, 0xC1, 0xAD));
        et_name.setHintTextColor(Color.rgb(0x6b, 0x68, 0x62));
        // The ID row and both input backgrounds take their size from these params, so changing
        // them resizes both rows.
        RelativeLayout.LayoutParams etName_p = new RelativeLayout.LayoutParams(input_width, input_height);
        etName_p.addRule(RelativeLayout.BELOW, tv_message.getId());
        etName_p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(et_name, etName_p);

        ImageView iv_user_icon = new ImageView(getContext());
        iv_user_icon.setId(VTools.getId());
        iv_user_icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Pads the 60-unit square so the icon fills the central 52 units: where realSize(n) gives
        // n, that is (60 - 52) / 2 = 4 on each side. The ID icon reuses the same value.
        int icon_padding = (etName_p.height - realSize(52)) / 2;
        iv_user_icon.setPadding(icon_padding, icon_padding, icon_padding, icon_padding);
        // The icon is laid over the EditText rather than placed inside it; the text padding
        // computed above is what keeps typed text from running under it.
        RelativeLayout.LayoutParams iv_p = new RelativeLayout.LayoutParams(input_height, input_height);
        iv_p.leftMargin = margin_input_icon_r;
        iv_p.addRule(RelativeLayout.ALIGN_LEFT, et_name.getId());
        iv_p.addRule(RelativeLayout.ALIGN_TOP, et_name.getId());
        addView(iv_user_icon, iv_p);
        ImgLoader.load("android_asset://kg-user-verify/sdk__user_name.png")
                .size(input_height)
                .into(iv_user_icon);

        View line = new View(getContext());
        RelativeLayout.LayoutParams line_p = new RelativeLayout.LayoutParams(realSize(4), realSize(40));
        line_p.addRule(RelativeLayout.RIGHT_OF, iv_user_icon.getId());
        line_p.addRule(RelativeLayout.ALIGN_TOP, et_name.getId());
        // Centres the 40-tall divider in the 60-tall row: (60 - 40) / 2 = 10.
        line_p.topMargin = (etName_p.height - line_p.height) / 2;
        addView(line, line_p);
        ImgLoader.load("android_asset://kg-user-verify/sdk__line_ver.png")
                .asDrawable()
                .size(line_p.width, line_p.height)
                .into(line);

        // The clear buttons get no id because no layout rule anchors to them.
        iv_clear_name = new ImageView(getContext());
        iv_clear_name.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Leaves a 36-unit image area: (60 - 36) / 2 = 12 of padding per side.
        int clear_padding = (etName_p.height - realSize(36)) / 2;
        iv_clear_name.setPadding(clear_padding, clear_padding, clear_padding, clear_padding);
        RelativeLayout.LayoutParams iv_p_1 = new RelativeLayout.LayoutParams(input_height, input_height);
        iv_p_1.rightMargin = margin_input_icon_r;
        iv_p_1.addRule(RelativeLayout.ALIGN_TOP, et_name.getId());
        iv_p_1.addRule(RelativeLayout.ALIGN_RIGHT, et_name.getId());
        addView(iv_clear_name, iv_p_1);
        // The button starts hidden until the watcher below sees text. A click sets the text to
        // null, which fires that watcher with an empty Editable and hides the button again.
        iv_clear_name.setVisibility(View.INVISIBLE);
        iv_clear_name.setOnClickListener(v -> et_name.setText(null));
        ImgLoader.load("android_asset://kg-user-verify/sdk__clear.png")
                .size(input_height)
                .into(iv_clear_name);

        // A right-aligned red line under the name field. No text is set here, but its 35-unit
        // height still reserves space, because the ID row is placed BELOW it.
        tv_name_hint = new TextView(getContext());
        tv_name_hint.setIncludeFontPadding(false);
        tv_name_hint.setId(VTools.getId());
        tv_name_hint.setSingleLine();
        tv_name_hint.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(20));
        tv_name_hint.setTextColor(Color.rgb(0xe2, 0x48, 0x47));
        tv_name_hint.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams p_hint_1 = new RelativeLayout.LayoutParams(etName_p.width, realSize(35));
        p_hint_1.addRule(RelativeLayout.ALIGN_RIGHT, et_name.getId());
        p_hint_1.addRule(RelativeLayout.BELOW, et_name.getId());
        addView(tv_name_hint, p_hint_1);

        et_id_card = new EditText(getContext());
        et_id_card.setId(VTools.getId());
        et_id_card.setSingleLine();
        et_id_card.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(27));
        et_id_card.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        et_id_card.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        et_id_card.setTextColor(Color.rgb(0xCB, 0xC1, 0xAD));
        et_id_card.setHintTextColor(Color.rgb(0x6b, 0x68, 0x62));
        // Copies the size from the name row's params instead of sharing that object, because each
        // child needs its own set of rules.
        RelativeLayout.LayoutParams etId_p = new RelativeLayout.LayoutParams(etName_p.width, etName_p.height);
        etId_p.addRule(RelativeLayout.BELOW, tv_name_hint.getId());
        etId_p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(et_id_card, etId_p);

        ImageView iv_id_icon = new ImageView(getContext());
        iv_id_icon.setId(VTools.getId());
        iv_id_icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv_id_icon.setPadding(icon_padding, icon_padding, icon_padding, icon_padding);
        RelativeLayout.LayoutParams iv_p_2 = new RelativeLayout.LayoutParams(iv_p.width, iv_p.height);
        iv_p_2.leftMargin = iv_p.leftMargin;
        iv_p_2.addRule(RelativeLayout.ALIGN_LEFT, et_id_card.getId());
        iv_p_2.addRule(RelativeLayout.ALIGN_TOP, et_id_card.getId());
        addView(iv_id_icon, iv_p_2);
        ImgLoader.load("android_asset://kg-user-verify/sdk__id_card.png")
                .size(iv_p_2.width, iv_p_2.height)
                .into(iv_id_icon);

        View line_2 = new View(getContext());
        RelativeLayout.LayoutParams line_p2 = new RelativeLayout.LayoutParams(line_p.width, line_p.height);
        line_p2.addRule(RelativeLayout.RIGHT_OF, iv_id_icon.getId());
        line_p2.addRule(RelativeLayout.ALIGN_TOP, et_id_card.getId());
        line_p2.topMargin = line_p.topMargin;
        addView(line_2, line_p2);
        ImgLoader.load("android_asset://kg-user-verify/sdk__line_ver.png")
                .asDrawable()
                .size(line_p2.width, line_p2.height)
                .into(line_2);

        iv_clear_id_card = new ImageView(getContext());
        iv_clear_id_card.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv_clear_id_card.setPadding(clear_padding, clear_padding, clear_padding, clear_padding);
        RelativeLayout.LayoutParams iv_p_3 = new RelativeLayout.LayoutParams(iv_p_1.width, iv_p_1.height);
        iv_p_3.rightMargin = iv_p_1.rightMargin;
        iv_p_3.addRule(RelativeLayout.ALIGN_TOP, et_id_card.getId());
        iv_p_3.addRule(RelativeLayout.ALIGN_RIGHT, et_id_card.getId());
        addView(iv_clear_id_card, iv_p_3);
        iv_clear_id_card.setVisibility(View.INVISIBLE);
        iv_clear_id_card.setOnClickListener(v -> et_id_card.setText(null));
        ImgLoader.load("android_asset://kg-user-verify/sdk__clear.png")
                .size(iv_p_3.width, iv_p_3.height)
                .into(iv_clear_id_card);

        tv_id_card_hint = new TextView(getContext());
        tv_id_card_hint.setId(VTools.getId());
        tv_id_card_hint.setSingleLine();
        // Takes gravity, colour, font padding and size from the name hint. getTextSize returns
        // pixels, hence COMPLEX_UNIT_PX, so the two hints match even after scaling.
        tv_id_card_hint.setGravity(tv_name_hint.getGravity());
        tv_id_card_hint.setTextColor(tv_name_hint.getTextColors());
        tv_id_card_hint.setIncludeFontPadding(tv_name_hint.getIncludeFontPadding());
        tv_id_card_hint.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv_name_hint.getTextSize());
        RelativeLayout.LayoutParams tvp2 = new RelativeLayout.LayoutParams(p_hint_1.width, p_hint_1.height);
        tvp2.addRule(RelativeLayout.ALIGN_RIGHT, et_id_card.getId());
        tvp2.addRule(RelativeLayout.BELOW, et_id_card.getId());
        addView(tv_id_card_hint, tvp2);

        rl_btns = new RelativeLayout(getContext());
        rl_btns.setId(VTools.getId());
        // The button row spans the background width and aligns left with it, which lets
        // layoutViews centre the buttons from this width.
        RelativeLayout.LayoutParams rlGroup_p = new RelativeLayout.LayoutParams(bgParams.width, realSize(72));
        rlGroup_p.topMargin = realSize(10);
        rlGroup_p.addRule(RelativeLayout.BELOW, tv_id_card_hint.getId());
        rlGroup_p.addRule(RelativeLayout.ALIGN_LEFT, bg.getId());
        addView(rl_btns, rlGroup_p);

        et_name.setPadding(padding_input_L, 0, padding_input_R, 0);
        et_id_card.setPadding(padding_input_L, 0, padding_input_R, 0);

        // Each field gets its own load of the input background, stretched by the same centre-pixel
        // rule to the 530 by 60 box.
        ImgLoader.load("android_asset://kg-user-verify/sdk__input_bg.png")
                .asDrawable()
                .size(etName_p.width, etName_p.height)
                .transformDrawable(new TransformTo9Patch(SCALE) {
                    @Override
                    public int[] getDivX(int w) {
                        int l = w / 2;
                        return new int[]{l, l + 1};
                    }

                    @Override
                    public int[] getDivY(int h) {
                        int l = h / 2;
                        return new int[]{l, l + 1};
                    }
                })
                .into(et_name);

        ImgLoader.load("android_asset://kg-user-verify/sdk__input_bg.png")
                .asDrawable()
                .size(etName_p.width, etName_p.height)
                .transformDrawable(new TransformTo9Patch(SCALE) {
                    @Override
                    public int[] getDivX(int w) {
                        int l = w / 2;
                        return new int[]{l, l + 1};
                    }

                    @Override
                    public int[] getDivY(int h) {
                        int l = h / 2;
                        return new int[]{l, l + 1};
                    }
                })
                .into(et_id_card);

        et_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text hides the button with GONE; otherwise the button is set VISIBLE only
                // when it is not already, which skips a redundant call on every keystroke.
                if (s.length() == 0) iv_clear_name.setVisibility(View.GONE);
                else {
                    if (iv_clear_name.getVisibility() != View.VISIBLE)
                        iv_clear_name.setVisibility(View.VISIBLE);
                }
            }
        });
        et_id_card.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Applies the same show or hide rule to the ID field's clear button.
                if (s.length() == 0) iv_clear_id_card.setVisibility(View.GONE);
                else {
                    if (iv_clear_id_card.getVisibility() != View.VISIBLE)
                        iv_clear_id_card.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public InputUserInfoView setFirstBtnText(String content) {
        // Any of the three first-button setters creates the view on first use, so they can be
        // called in any order. createBtnView attaches layout params to the view, which is why
        // getLayoutParams is non-null here.
        if (tv_first == null) {
            tv_first = createBtnView();
        }
        ViewGroup.LayoutParams p = tv_first.getLayoutParams();
        // Fits the text to the fixed 312 by 72 button box through TvUtil.autoFitText.
        TvUtil.autoFitText(tv_first, content, p.width, p.height);
        return this;
    }

    @Override
    public InputUserInfoView setFirstBtnBackground(String picUrl) {
        if (tv_first == null) {
            tv_first = createBtnView();
        }
        ViewGroup.LayoutParams p = tv_first.getLayoutParams();
        // Button art is loaded at exactly the button's size and skips the memory cache, like the
        // dialog background.
        ImgLoader.load(picUrl)
                .skipMemoryCache()
                .asDrawable()
                .size(p.width, p.height)
                .into(tv_first);
        return this;
    }

    @Override
    public InputUserInfoView setFirstBtnClickListener(View.OnClickListener clickListener) {
        if (tv_first == null) {
            tv_first = createBtnView();
        }
        tv_first.setOnClickListener(clickListener);
        return this;
    }

    @Override
    public InputUserInfoView setSecondBtnText(String content) {
        // Mirrors the first-button setters for tv_second.
        if (tv_second == null) {
            tv_second = createBtnView();
        }
        ViewGroup.LayoutParams p = tv_second.getLayoutParams();
        TvUtil.autoFitText(tv_second, content, p.width, p.height);
        return this;
    }

    @Override
    public InputUserInfoView setSecondBtnBackground(String picUrl) {
        if (tv_second == null) {
            tv_second = createBtnView();
        }
        ViewGroup.LayoutParams p = tv_second.getLayoutParams();
        ImgLoader.load(picUrl)
                .skipMemoryCache()
                .asDrawable()
                .size(p.width, p.height)
                .into(tv_second);
        return this;
    }

    @Override
    public InputUserInfoView setSecondBtnClickListener(View.OnClickListener clickListener) {
        if (tv_second == null) {
            tv_second = createBtnView();
        }
        tv_second.setOnClickListener(clickListener);
        return this;
    }

    /**
     * Places only the buttons created so far. With both present they are spaced as a centred pair;
     * with one, it is centred alone; with none, the row stays empty.
     */
    @Override
    protected void layoutViews() {
        if (tv_first != null && tv_second != null) {
            RelativeLayout.LayoutParams p_first = (RelativeLayout.LayoutParams) tv_first.getLayoutParams();
            RelativeLayout.LayoutParams p_second = (RelativeLayout.LayoutParams) tv_second.getLayoutParams();
            int group_width = rl_btns.getLayoutParams().width;
            int gap = realSize(10);
            int half_gap = gap / 2;

            // The outer margin splits the space left by the two buttons and the gap: for a 684
            // row, two 312 buttons and a 10 gap, (684 - 10 - 312 - 312) / 2 = 25, with 5 on each
            // inner side.
            p_first.leftMargin = (group_width - gap - p_first.width - p_second.width) / 2;
            p_first.rightMargin = half_gap;
            rl_btns.addView(tv_first, p_first);

            // The second button is pinned to the right edge with the same 25 margin as the first,
            // so the pair sits centred with 10 between them.
            p_second.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            p_second.leftMargin = half_gap;
            p_second.rightMargin = p_first.leftMargin;
            rl_btns.addView(tv_second, p_second);
        } else if (tv_first != null) {
            RelativeLayout.LayoutParams p_first = (RelativeLayout.LayoutParams) tv_first.getLayoutParams();
            p_first.addRule(RelativeLayout.CENTER_IN_PARENT);
            rl_btns.addView(tv_first, p_first);
        } else if (tv_second != null) {
            RelativeLayout.LayoutParams p_second = (RelativeLayout.LayoutParams) tv_second.getLayoutParams();
            p_second.addRule(RelativeLayout.CENTER_IN_PARENT);
            rl_btns.addView(tv_second, p_second);
        }
    }

    @Override
    protected void onDetached() {
        super.onDetached();
        // Clears every entry in ImgLoader's shared memory cache, not only this dialog's images,
        // once the view detaches.
        ImgLoader.getCache().clearAllMemoryCache();
    }

    @Override
    public String getUserName() {
        // The text is trimmed, so leading or trailing spaces are not returned; an empty field
        // yields an empty string.
        return et_name.getText().toString().trim();
    }

    @Override
    public String getIdCardNum() {
        return et_id_card.getText().toString().trim();
    }

    /**
     * Both buttons share this style: 312 by 72, centred single-line text, and a bottom padding of
     * 15 against 10 elsewhere, which lifts the text slightly. The params are set on the view so
     * the setters can read its size before layoutViews adds it to rl_btns.
     */
    private TextView createBtnView() {
        TextView tv = new TextView(getContext());
        tv.setId(VTools.getId());
        tv.setSingleLine();
        tv.setIncludeFontPadding(false);
        tv.setTextColor(Color.rgb(0xEB, 0xE5, 0xD9));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(28));
        tv.setGravity(Gravity.CENTER);
        int padding = realSize(10);
        tv.setPadding(padding, padding, padding, realSize(15));
        RelativeLayout.LayoutParams tp = new RelativeLayout.LayoutParams(realSize(312), realSize(72));
        tv.setLayoutParams(tp);
        return tv;
    }

}
