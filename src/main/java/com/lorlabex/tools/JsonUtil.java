/*
 * Builds and fills org.json objects without letting parse or put errors escape: bad input yields
 * an empty container, and failed puts are printed and skipped.
 */
package com.lorlabex.tools;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    /**
     * Null, empty or malformed text all give a new empty JSONObject, so callers never get null.
     */
    public static JSONObject buildJSONObject(String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                return new JSONObject(content);
            } catch (JSONException e) {
                KGLog.e("[sdk-log-tools]", "[JsonUtil | buildJSONObject] ==> build jsonObject failed:", e);
            }
        }
        return new JSONObject();
    }

    /**
     * Same fallback as buildJSONObject, giving an empty JSONArray.
     */
    public static JSONArray buildJSONArray(String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                return new JSONArray(content);
            } catch (JSONException e) {
                KGLog.e("[sdk-log-tools]", "[JsonUtil | buildJSONObject] ==> build jsonArray failed:", e);
            }
        }
        return new JSONArray();
    }

    /**
     * putOpt() adds nothing when the name or value is null, so put("a", null) returns an empty
     * object.
     */
    public static JSONObject put(String name, Object value) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Changes and returns the object passed in, or a new one when it is null, so calls can be
     * chained.
     */
    public static JSONObject put(JSONObject jsonObject, String name, Object value) {
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        try {
            jsonObject.putOpt(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Deprecated
    public static JSONObject putType(String value) {
        return putType(new JSONObject(), value);
    }

    /**
     * Same as put(jsonObject, "type", value).
     */
    @Deprecated
    public static JSONObject putType(JSONObject jsonObject, String value) {
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        try {
            jsonObject.putOpt("type", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
