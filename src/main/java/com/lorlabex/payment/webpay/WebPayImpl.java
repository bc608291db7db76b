/*
 * Web payment channel: init turns the channel config into a page URL stored in a Bundle, and pay
 * adds the payment arguments and shows KGPayWebView with that Bundle on the UI thread.
 */
package com.lorlabex.payment.webpay;

import android.app.Activity;
import android.os.Bundle;

import com.lorlabex.payment.BasePayment;
import com.lorlabex.payment.KGPay;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WebPayImpl extends BasePayment {

    static final String _TAG = "[sdk-log-Pay_Web]";

    /**
     * KGPayConfig builds a new instance per payment, so this Bundle only carries one request.
     */
    private Bundle bundle;

    public WebPayImpl() {
        super("web_pay");

        KGLog.i(_TAG, "[" + getClass().getSimpleName() + " | res | build_code] ==> 19.07.06_18:06");
    }

    @Override
    protected void init(Activity activity, JSONObject config) {
        // A null config, when the type has no stored channel, skips setup and leaves open_url
        // unset.
        if (config != null) {
            if (bundle == null) {
                bundle = new Bundle();
            }

            try {
                // Example: baseUrl B, gameId 7, appServId 3, gameUid u1, lang en and fpid f give
                // B?gameid=7&appservid=3&uid=u1&lang=en&fpid=f&time_stamp= plus the current
                // milliseconds.
                String url = config.getString("baseUrl") + "?gameid=" + config.getString("gameId");
                url += "&appservid=" + config.getString("appServId");
                url += "&uid=" + config.getString("gameUid");
                url += "&lang=" + config.getString("lang");
                url += "&fpid=" + config.getString("fpid");
                url += "&time_stamp=" + System.currentTimeMillis();

                bundle.putString("open_url", url);
                bundle.putString("baseUrl", config.getString("baseUrl"));

                KGLog.i(_TAG, "[" + getClass().getSimpleName() + " | init] ==> " + getClass().getSimpleName() + " init succeed");
            } catch (JSONException e) {
                // Nothing is stored on failure; KGPay.pay still calls pay right after, since init
                // returns no result.
                KGLog.w(_TAG, "[" + getClass().getSimpleName() + " | init] ==> WebPayImpl init failed: " + config.toString(), e);

                if (KGPay.getInstance().getCallback() != null) {
                    JSONObject json = JsonUtil.put(null, "code", KGPay.PARSE_CONFIG_FAILED);
                    JsonUtil.put(json, "message", "WebPayImpl init failed: parse config failed");
                    KGPay.getInstance().getCallback().onPayCallback(json);
                }
            }
        }
    }

    @Override
    public void pay(final Activity activity, String payInfo, String throughCargo) {
        KGLog.i(_TAG, "[WebPayImpl | pay] ==> payInfo: " + payInfo + " ;throughCargo: " + throughCargo);
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (payInfo != null) {
            bundle.putString("pay_info_json", payInfo);
        }

        if (throughCargo != null) {
            bundle.putString("through_cargo", throughCargo);
        }

        // A new window opens only when the manager returns none for this class; runOnUiThread runs
        // the view creation on the UI thread, which view code requires.
        if (KGWindowManager.getNativeWindow(KGPayWebView.class) == null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    KGTools.showKGView(activity, new KGPayWebView(activity, bundle));
                }
            });
        }
    }
}
