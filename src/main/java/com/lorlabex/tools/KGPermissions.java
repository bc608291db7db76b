/*
 * Handles runtime permission requests and their results in one place. isNeedRequestPermissions
 * asks the system for the given permissions when any of them is missing.
 * onRequestPermissionsResult passes a result to every registered callback, so callbacks hear about
 * results only when something calls this class's method with them. The callback list is static: it
 * is created on the first registration and set back to null when the last callback is removed.
 */
package com.lorlabex.tools;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback;

import java.util.ArrayList;
import java.util.List;

public class KGPermissions {

    private static List<OnRequestPermissionsResultCallback> callbacks;

    /**
     * Returns true only when a request was started, which happens on API 23+ when at least one
     * permission is not granted. The whole array is then requested, including permissions already
     * granted. Below API 23 it returns false, because permissions are granted at install time.
     */
    public static boolean isNeedRequestPermissions(Activity activity, String[] permissions, int requestCode) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean needRequest = false;
            for (String permission : permissions) {
                int res = ActivityCompat.checkSelfPermission(activity, permission);
                if (res != PackageManager.PERMISSION_GRANTED) {
                    needRequest = true;
                    break;
                }
            }

            if (needRequest) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return true;
            }

        }

        return false;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Does nothing while no callback is registered; otherwise each callback receives the same
        // arguments, in registration order.
        if (callbacks != null && !callbacks.isEmpty()) {
            for (OnRequestPermissionsResultCallback callback : callbacks) {
                callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    public static void registerRequestPermissionsResultCallback(OnRequestPermissionsResultCallback callback) {
        KGLog.d("[sdk-log-tools]", "[KGPermissions | registerRequestPermissionsResultCallback]");
        if (callbacks == null) {
            callbacks = new ArrayList<OnRequestPermissionsResultCallback>();
        }
        // Duplicates are not filtered, so a callback registered twice receives each result twice.
        callbacks.add(callback);
    }

    public static void unregisterRequestPermissionsResultCallback(OnRequestPermissionsResultCallback callback) {
        KGLog.d("[sdk-log-tools]", "[KGPermissions | unregisterRequestPermissionsResultCallback]");
        if (callback != null && callbacks != null) {
            callbacks.remove(callback);
            // Setting the empty list to null returns the class to its initial state, which the
            // null checks in the other methods handle.
            if (callbacks.isEmpty()) {
                callbacks = null;
            }
        }
    }
}
