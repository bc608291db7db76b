package com.lorlabex.payment;

import org.json.JSONObject;

/**
 * Receives every KGPay result as JSON with "code" and "message".
 */
public interface OnPayCallback {
    void onPayCallback(JSONObject json);
}
