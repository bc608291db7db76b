/*
 * Maps pay types to implementations and holds each channel's JSON config. getPayImpl builds a new
 * BasePayment per call, by reflection for web_pay and DefaultPayImpl otherwise; putImplConfig and
 * getImplConfig store and fetch configs keyed by type.
 */
package com.lorlabex.payment;

import android.text.TextUtils;
import android.util.Log;

import com.lorlabex.tools.KGLog;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * <b>类    描 述:</b><br>配置信息提供者
 */
class KGPayConfig {
    /**
     * Created on the first put; until then every lookup returns null.
     */
    private Map<String, JSONObject> childConfig;

    BasePayment getPayImpl(String type) {
        Log.d(KGPay._TAG, "[" + getClass().getSimpleName() + " | getPayImpl] ==> get pay impl type: " + type);

        String className = null;

        // Only web_pay maps to a class; any other type, null included, gets DefaultPayImpl.
        if ("web_pay".equals(type)) {
            className = "com.lorlabex.payment.webpay.WebPayImpl";
        }

        if (TextUtils.isEmpty(className)) {
            KGLog.w(KGPay._TAG, "[" + getClass().getSimpleName() + " | getPayImpl] ==> not support channel type: " + type);
            return new DefaultPayImpl();
        }

        try {
            // Loaded by name and built with its no-argument constructor; each listed failure is
            // logged and ends in the DefaultPayImpl below.
            return ((BasePayment) Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ClassNotFoundException e) {
            KGLog.w(KGPay._TAG, "[PayFactory | getPayImpl | 1] ==> reflection pay impl failed", e);
        } catch (IllegalAccessException e) {
            KGLog.w(KGPay._TAG, "[PayFactory | getPayImpl | 2] ==> reflection pay impl failed", e);
        } catch (NoSuchMethodException e) {
            KGLog.w(KGPay._TAG, "[PayFactory | getPayImpl | 3] ==> reflection pay impl failed", e);
        } catch (InvocationTargetException e) {
            KGLog.w(KGPay._TAG, "[PayFactory | getPayImpl | 4] ==> reflection pay impl failed", e);
        } catch (InstantiationException e) {
            KGLog.w(KGPay._TAG, "[PayFactory | getPayImpl | 5] ==> reflection pay impl failed", e);
        }
        return new DefaultPayImpl();
    }

    void putImplConfig(String type, JSONObject config) {
        if (childConfig == null) {
            childConfig = new HashMap<>();
        }
        childConfig.put(type, config);
    }

    /**
     * Null for an unknown type; WebPayImpl.init then skips setup.
     */
    JSONObject getImplConfig(String type) {
        return childConfig == null ? null : childConfig.get(type);
    }
}
