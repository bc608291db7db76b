/*
 * Common base for payment channels: each instance is bound to one type string at construction,
 * which isSupportPayType compares against a request, and subclasses supply pay.
 */
package com.lorlabex.payment;

import android.app.Activity;

import com.lorlabex.tools.KGLog;

import org.json.JSONObject;

/**
 * <b>类    描 述:</b><br>充值方式基类
 */
public abstract class BasePayment {
    private final String mPayType;

    public BasePayment(String payType) {
        mPayType = payType;
    }

    protected void init(Activity activity, JSONObject config) { }

    /**
     * Exact, case-sensitive match; a null bound type never matches.
     */
    protected boolean isSupportPayType(String payType) {
        if (mPayType != null) {
            final boolean result = mPayType.equals(payType);
            KGLog.d(KGPay._TAG, "[" + getClass().getSimpleName() + " | isSupportPayType] ==> curPayType = " + mPayType + " & needPayType = " + payType);
            return result;
        }
        return false;
    }

    public abstract void pay(Activity activity, String payInfo, String throughCargo);
}
