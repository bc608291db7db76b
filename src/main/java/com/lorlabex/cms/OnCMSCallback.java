package com.lorlabex.cms;

import org.json.JSONObject;

/**
 * Stored by initWithConfig and returned by getKGCMSCallback.
 */
public interface OnCMSCallback {
    /**
     * cms回调，data 含 code、message 及 type 等数据
     */
    void onCMSCallback(JSONObject data);
}
