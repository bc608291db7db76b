/*
 * Returns a device ID that is computed once and cached in private preferences, so later calls
 * return the stored value. The ID is KGUtils.md5 of the IMEI, the Android ID and several build
 * properties. When neither identifier is usable, a random UUID is put in place of the Android ID.
 */
package com.lorlabex.sdk.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

public class DeviceIdCreator {
    /**
     * 创建设备的唯一标识ID
     */
    public static String create(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.lorlabex.sdk", Context.MODE_PRIVATE);

        String deviceId = preferences.getString("kg_device_uuid_2", null);
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }

        String imei = KGDevice.getAndroidIMEI(context);
        String androidId = KGDevice.getAndroidId(context);

        // An IMEI of "unknown", or an empty one, counts as absent.
        if ("unknown".equals(imei) || TextUtils.isEmpty(imei)) {
            imei = "";
        }

        // An empty Android ID, or one equal to the listed constant, is discarded.
        if (TextUtils.isEmpty(androidId) || "9774d56d682e549c".equals(androidId)) {
            androidId = "";
        }

        // A random value makes the result differ each time the cached entry is cleared and this
        // runs again.
        if (TextUtils.isEmpty(imei) && TextUtils.isEmpty(androidId)) {
            androidId = KGUtils.createUuid();
        }

        StringBuilder raw = new StringBuilder();
        raw.append(imei);
        raw.append(androidId);
        raw.append(Build.FINGERPRINT);
        raw.append(Build.HARDWARE);
        raw.append(Build.HOST);
        raw.append(Build.MANUFACTURER);
        raw.append(Build.TIME);

        deviceId = KGUtils.md5(raw.toString());

        // apply writes in the background; the same key is read at the top of the method.
        preferences.edit().putString("kg_device_uuid_2", deviceId).apply();
        return deviceId;
    }
}
