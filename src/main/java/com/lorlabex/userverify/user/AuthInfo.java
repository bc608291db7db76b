/*
 * Holds a verified identity parsed from a response and reports whether all three fields are
 * filled.
 */
package com.lorlabex.userverify.user;

import android.text.TextUtils;

import com.lorlabex.tools.KGLog;

import org.json.JSONObject;

public class AuthInfo {

    public String name;
    public String idcard;
    public String birthday;


    public void parseJsonObject(JSONObject data) {
        // A missing code counts as -1, so only code 0 updates the fields; any other code keeps the
        // earlier values.
        int code = data.optInt("code", -1);

        if (code == 0) {
            try {
                JSONObject ret = data.getJSONObject("ret");
                name = ret.getString("name");
                idcard = ret.getString("idcard");
                birthday = ret.getString("birthday");
            } catch (Exception e) {
                KGLog.w("[sdk-log]", "[AuthInfo|parseJsonObject]==> parse failed: " + data, e);
            }
        }
    }


    public boolean isAuth() {
        return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(idcard) && !TextUtils.isEmpty(birthday);
    }

}
