package com.lorlabex.tools.widget;

import android.content.Context;

import com.lorlabex.tools.R;
import com.lorlabex.tools.UIUtil;

/**
 * The spinner on a dark translucent square, for light pages.
 */
public class KGLoading2 extends KGLoading {

    public KGLoading2(Context context) {
        super(context);
        int padding = UIUtil.dp2px(context, 8);
        setPadding(padding, padding, padding, padding);
        setBackgroundColor(getResources().getColor(R.color.kg_tools__translucent));
    }
}
