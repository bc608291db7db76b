/*
 * Builds a popup that offers the payment channels listed in the CMS config as tappable tiles and
 * reports the one the user picks. The constructor lays out a translucent layer with a centred
 * horizontal panel, a raised title strip and a close icon. It then adds a tile through
 * addChannelView for each "wechat" or "alipay" entry in supportPayChannel. Tapping a tile runs
 * clickItem, which plays a short scale pulse, passes the channel string to the closed listener and
 * closes the view 200 ms later.
 */
package com.lorlabex.cms.views;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.cms.R;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.OnKGViewClosedListener;

import java.util.List;

public class KGPayChannelView extends KGViewGroup {

    private Activity                            activity;
    private LinearLayout                        ll_icon_panel;
    /**
     * Only clickItem calls this listener, with the chosen channel string. Closing with the icon
     * does not call it.
     */
    private OnKGViewClosedListener              mClosedListener;

    public KGPayChannelView(Activity activity) {
        super(activity);

        this.activity = activity;

        setBackgroundColor(UIUtil.getColor(activity, "kg_tools__translucent"));

        int pxGap = UIUtil.dp2px(activity, 50);
        int leftRight = UIUtil.dp2px(activity, 35);
        int w_icon = UIUtil.dp2px(activity, 90);
        int w_image = UIUtil.dp2px(activity, 50);
        // The panel is 2·90 + 6·35 = 390dp wide and 3·50 + 90 = 240dp tall. That is room for two
        // 90dp tiles with 35dp side margins and 50dp top and bottom margins. A third tile would
        // need 3·90 + 6·35 = 480dp.
        int panelw = w_icon*2 + leftRight *6;

        int pxOffset= UIUtil.dp2px(activity, 35);

        ll_icon_panel = new LinearLayout(activity);
        ll_icon_panel.setId(UIUtil.getId(activity, "kg_tools__message_panel"));
        ll_icon_panel.setOrientation(LinearLayout.HORIZONTAL);
        ll_icon_panel.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(panelw, pxGap * 3 + w_icon);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(ll_icon_panel, params);
        ll_icon_panel.setBackgroundResource(UIUtil.getDrawableId(activity, "kg_cms__popup_bg"));

        TextView tv_title = new TextView(activity);
        tv_title.setBackgroundDrawable(null);
        tv_title.setTextColor(Color.WHITE);
        tv_title.setTextSize(14);
        tv_title.setEllipsize(TextUtils.TruncateAt.END);
        tv_title.setGravity(Gravity.CENTER);
        tv_title.setSingleLine();
        final RelativeLayout.LayoutParams params_title = new RelativeLayout.LayoutParams(panelw, UIUtil.dp2px(activity, 40));
        params_title.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params_title.addRule(RelativeLayout.ALIGN_TOP, ll_icon_panel.getId());
        // The −35dp margin lifts the 40dp title so it overlaps the panel's top edge by 5dp. The
        // close icon copies this margin so it sits level with the title.
        params_title.topMargin = -pxOffset;
        addView(tv_title, params_title);
        tv_title.setBackgroundResource(UIUtil.getDrawableId(activity, "kg_cms__popup_title_bg"));
        tv_title.setText(R.string.kg_cms__pay_channel_title);

        ImageView iv_close = new ImageView(activity);
        int padding = UIUtil.dp2px(activity, 1);
        iv_close.setPadding(padding, padding, padding, padding);
        iv_close.setBackgroundDrawable(null);
        int px_close = UIUtil.dp2px(activity, 40);
        RelativeLayout.LayoutParams params_close = new RelativeLayout.LayoutParams(px_close, px_close);
        params_close.addRule(RelativeLayout.ALIGN_TOP, ll_icon_panel.getId());
        params_close.addRule(RelativeLayout.ALIGN_RIGHT, ll_icon_panel.getId());
        params_close.topMargin = params_title.topMargin;
        params_close.rightMargin=padding;
        addView(iv_close, params_close);
        iv_close.setImageResource(UIUtil.getDrawableId(activity, "kg_cms__btn_popup_close"));
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCurrentWindow();
            }
        });

        // add channel name panel
        List<String> supportPayChannel = KGCMS.getInstance().getCmsConfig().supportPayChannel;
        // Entries other than "wechat" and "alipay" add no tile, and tiles appear in list order.
        for (int i = 0; i < supportPayChannel.size(); i++) {
            String channel = supportPayChannel.get(i);
            if ("wechat".equals(channel)) {
                addChannelView(w_icon, w_image, leftRight, pxGap, "kg_cms__wechat", R.string.kg_cms__wechat_zh);
            }
            else if ("alipay".equals(channel)) {
                addChannelView(w_icon, w_image, leftRight, pxGap, "kg_cms__alipay", R.string.kg_cms__alipay);
            }
        }
    }

    /**
     * Builds one square tile of w_icon: a vertical container with the channel background, a
     * w_image square icon looked up by drawable name, and a label. Because the tile is appended to
     * ll_icon_panel, its child index equals the number of tiles added before it.
     */
    private void addChannelView(int w_icon, int w_image, int leftRight, int pxGap,
                                String drawableName, int strId) {

        // container
        LinearLayout ll_container = new LinearLayout(activity);
        ll_container.setOrientation(LinearLayout.VERTICAL);
        ll_container.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params_container = new LinearLayout.LayoutParams(w_icon, w_icon);
        params_container.rightMargin = leftRight;
        params_container.leftMargin = leftRight;
        params_container.bottomMargin = pxGap;
        params_container.topMargin = pxGap;
        ll_icon_panel.addView(ll_container, params_container);
        ll_container.setBackgroundResource(UIUtil.getDrawableId(activity, "kg_cms__icon_pay_channel_bg"));

        // icon
        ImageView iv_icon = new ImageView(activity);
        iv_icon.setBackgroundDrawable(null);
        iv_icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ll_container.addView(iv_icon, new LinearLayout.LayoutParams(w_image, w_image));
        iv_icon.setImageResource(UIUtil.getDrawableId(activity, drawableName));

        // name
        TextView tv = new TextView(activity);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(12);
        tv.setText(strId);
        ll_container.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ll_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickItem(v);
            }
        });
    }

    /**
     * The listener is told the choice at once. Only the close is delayed, and the delay is longer
     * than the 100 ms pulse.
     */
    private void clickItem(final View v) {
        // Clearing first lets a repeated tap restart the pulse from normal size.
        v.clearAnimation();
        // Grows the tile to 105% around its centre over 100 ms. setFillAfter(false) returns it to
        // normal size when the animation ends.
        ScaleAnimation sa = new ScaleAnimation(1.0f, 1.05f, 1.0f, 1.05f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa.setDuration(100);
        sa.setFillAfter(false);
        v.startAnimation(sa);

        if (mClosedListener != null) {
            int index = -1;
            // Finds the tile's position among the panel's children and uses it as an index into
            // supportPayChannel. The tile and the channel match only while every list entry has
            // produced a tile, in the same order.
            for (int i = 0; i < ll_icon_panel.getChildCount(); i++) {
                if (ll_icon_panel.getChildAt(i) == v) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                String channel = KGCMS.getInstance().getCmsConfig().supportPayChannel.get(index);
                mClosedListener.onClosed(channel);
            }
        }

        // 延迟关闭，保证点击时候的动画能显示
        postDelayed(new Runnable() {
            @Override
            public void run() {
                closeCurrentWindow();
            }
        }, 200);
    }

    /**
     * Returns this so the call can be chained before the view is shown.
     */
    public KGPayChannelView setOnKGViewClosedListener(OnKGViewClosedListener listener) {
        this.mClosedListener = listener;
        return this;
    }

}
