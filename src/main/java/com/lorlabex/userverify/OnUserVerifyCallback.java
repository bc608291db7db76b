/*
 * Receives anti-addiction results from the SDK as a JSON object.
 */
package com.lorlabex.userverify;

import org.json.JSONObject;

public interface OnUserVerifyCallback {
    /**
     * 防沉迷回调
     * @param jsonData
     */
    void onUserVerifyCallback(JSONObject jsonData);
}
