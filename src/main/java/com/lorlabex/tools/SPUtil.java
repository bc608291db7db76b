/*
 * Reads and writes long values in the private "kg_tools" preferences file, looked up afresh on
 * every call through the given context.
 */
package com.lorlabex.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own shared preferences.
 */
public class SPUtil {

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences("kg_tools", Context.MODE_PRIVATE);
    }

    public static long getLong(Context context, String key) {
        // Gives 0 both for a missing key and for a stored 0.
        return sp(context).getLong(key, 0L);
    }

    public static void putLong(Context context, String key, long value) {
        // apply updates the in-memory values at once and writes to disk in the background.
        sp(context).edit().putLong(key, value).apply();
    }

    public static void remove(Context context, String key) {
        sp(context).edit().remove(key).apply();
    }
}
