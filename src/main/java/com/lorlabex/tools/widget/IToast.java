/*
 * Shows a short toast whose view is a TextView of centred white text over a background resource.
 * The view and the toast are created and shown inside a task posted with ThreadPools.postToUI.
 */
package com.lorlabex.tools.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlabex.tools.ThreadPools;
import com.lorlabex.tools.UIUtil;

/**
 * A short toast of white text on the given background; may be called from any thread.
 */
public class IToast {

    public static void show(final Context context, final CharSequence text, final int backgroundRes) {
        // Views and toasts are created on the UI thread. The parameters are final so the posted
        // task can capture them.
        ThreadPools.postToUI(new Runnable() {
            @Override
            public void run() {
                TextView tv = new TextView(context);
                tv.setText(text);
                tv.setTextColor(Color.WHITE);
                tv.setGravity(Gravity.CENTER);
                tv.setBackgroundResource(backgroundRes);
                int padding = UIUtil.dp2px(context, 12);
                // 12 dp on the sides and half that, 6 dp, above and below.
                tv.setPadding(padding, padding / 2, padding, padding / 2);
                Toast toast = new Toast(context.getApplicationContext());
                toast.setView(tv);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }
}
