/*
 * Fallback channel bound to the test type whose pay only logs its arguments; KGPayConfig returns
 * it whenever no other implementation is found or loaded.
 */
package com.lorlabex.payment;

import android.app.Activity;

import com.lorlabex.tools.KGLog;

/**
 * <b>类    描 述:</b><br>默认充值方式，仅作测试及客户端屏蔽官方不支持的充值方式！！！
 */
final class DefaultPayImpl extends BasePayment {
    DefaultPayImpl() { super(KGPay.TYPE_DEFAULT); }

    @Override
    public void pay(Activity activity, String payInfo, String throughCargo) {
        KGLog.d(KGPay._TAG, "[" + getClass().getSimpleName() + " | pay] ==> 调用[支付接口]成功 & payInfo: " + payInfo + " & throughCargo: " + throughCargo);
    }
}
