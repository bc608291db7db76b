/*
 * Static helpers shared by the SDK. They remember the current Activity and package name, hold a
 * process-wide key/value property map, compute MD5 hex digests of strings and files, tear down web
 * views, add views over an Activity's content area, and reach classes or static fields by name
 * through reflection. All state lives in static fields, so init or setCurrentActivity has to run
 * before code reads pkgName or getActivity. The first setter creates the property map, and the
 * getters return null until then.
 */
package com.lorlabex.tools;

import android.app.Activity;
import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.lorlabex.tools.widget.KGWebView;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class KGTools {

    public static final String _TAG = "[sdk-log-tools]";
    static int scWidth, scHeight;
    private static Activity currentActivity; // 上一次传入的Activity
    public static String pkgName; // 包名
    private static ArrayMap<String, Object> properties; // 属性容器

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
        // The Activity replaces the stored one on every call, but pkgName is filled only when it
        // is still null.
        if (pkgName == null) {
            pkgName = activity.getPackageName();
        }
    }

    public static Activity getActivity() {
        return currentActivity;
    }

    public static void init(Context context, String lang) {
        init(context);
        setLang(lang);
    }

    public static void init(Context context) {
        KGLog.i(_TAG, "[KGTools|init] ==> build_name: ", "develop:3a68f422e055eabb7df85287cb3fcf095b93d76f");
        // Unlike setCurrentActivity, this overwrites any earlier pkgName.
        pkgName = context.getPackageName();
    }

    public static void setLang(String lang) {
        if (properties == null) {
            properties = new ArrayMap<>();
        }
        properties.put("lang", lang);
        // UIUtil.CURRENT_LOCALE is cleared after the new language is stored, so no locale from the
        // previous language is kept there.
        UIUtil.CURRENT_LOCALE = null;
    }

    public static void setProperties(String key, Object value) {
        if (properties == null) {
            properties = new ArrayMap<>();
        }
        properties.put(key, value);
    }

    public static Object getProperties(String key) {
        return properties == null ? null : properties.get(key);
    }

    public static Object removeProperties(String key) {
        return properties == null ? null : properties.remove(key);
    }

    public static String md5(String data) {
        // Null or empty input gives an empty string rather than the digest of zero bytes.
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Hashes the UTF-8 bytes into 32 lowercase hex characters; if MD5 or UTF-8 is
            // unavailable, the input is returned unchanged.
            return bytes2HexStr(md.digest(data.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            KGLog.w(KGLog._TAG, "[KGTools|md5]==> create md5 failed: " + data, e);
            return data;
        }
    }

    public static String md5(File updateFile) {
        FileInputStream input = null;
        try {
            input = new FileInputStream(updateFile);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Reads the file in 1024-byte blocks, so it is hashed without being loaded whole; any
            // failure, such as a missing file, returns an empty string.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = input.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return bytes2HexStr(digest.digest());
        } catch (Exception e) {
            KGLog.w(KGLog._TAG, "[KGTools|md5]==> The build file md5 failed", e);
            return "";
        } finally {
            // closeIO skips the null stream left behind when opening the file failed.
            closeIO(input);
        }
    }

    public static String bytes2HexStr(byte[] b) {

        char[] hexChar = "0123456789abcdef".toCharArray();
        StringBuilder builder = new StringBuilder(b.length * 2);
        for (byte value : b) {
            // Shifting a negative byte right carries the sign bit, so the 0x0F mask keeps only the
            // high four bits. For byte -1 (0xFF), -1 >> 4 is -1 and & 0x0F gives 15, which prints
            // "ff"; byte 0x1A prints "1a".
            builder.append(hexChar[(value >> 4) & 0x0F]);
            builder.append(hexChar[value & 0x0F]);
        }
        return builder.toString();
    }

    public static KGWebView destroyWebView(final ViewGroup container, final KGWebView webView) {
        try {
            if (container != null) {
                // Both teardowns are posted to the views' message queues, so they run later on the
                // UI thread, after this method has returned.
                container.post(new Runnable() {
                    @Override
                    public void run() {
                        container.removeAllViews();
                    }
                });
            }
            if (webView != null) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Loading is stopped and the view is cleared before destroy, which comes
                        // last because a destroyed WebView should not be called again.
                        webView.stopLoading();
                        webView.onPause();
                        webView.clearHistory();
                        webView.destroyDrawingCache();
                        webView.removeAllViews();
                        webView.destroy();
                    }
                });
            }
        } catch (Exception e) {
            KGLog.w(_TAG, "[KGTools | destroyWebView] ==> destroy webview failed", e);
        }
        // Always returns null, so a caller can write webView = destroyWebView(container, webView)
        // and drop its reference in the same statement.
        return null;
    }

    public static ViewGroup getActivityContentView(Activity act) {
        // android.R.id.content is the frame that holds the Activity's layout, so views added to it
        // sit on top of that layout.
        return (ViewGroup) act.findViewById(android.R.id.content);
    }

    public static void closeIO(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        try {
            // Closes each non-null item in argument order; a null array is a no-op.
            for (Closeable closeable : closeables) {
                if (closeable != null) {
                    closeable.close();
                }
            }
        } catch (IOException e) {
            KGLog.w(KGTools._TAG, "[KGTools | closeIO] ==> close stream failed", e);
        }
    }

    @Deprecated
    public static void resetAndRecycle(final Context cxt) {
    }

    @Deprecated
    public static String getResPrefix(String gameId) {
        // Only the first group of ids maps to "gog__"; every other id, listed or not, falls
        // through to the default "koa__".
        switch (gameId) {
            case "2064":
            case "2065":
            case "2067":
            case "2070":
            case "2071":
                return "gog__";
            case "3":
            case "2031":
            case "2062":
            case "2063":
            default:
                return "koa__";
        }
    }

    @Deprecated
    public static void showKGView(Activity act, View view) {

        if (act == null || view == null) {
            return;
        }

        ViewGroup container = KGTools.getActivityContentView(act);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            // Existing params are changed in place, so this overload always makes the view fill
            // the container.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        // addView throws IllegalStateException when the view already has a parent, so a view must
        // be detached before it is shown again.
        container.addView(view, params);
    }

    // NOTE: 保留 view 已有的 LayoutParams，没有时铺满父容器
    public static void showKGView(View view) {

        if (currentActivity == null || view == null) {
            return;
        }

        ViewGroup container = KGTools.getActivityContentView(currentActivity);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // The same rule holds here: a view that still has a parent cannot be added again.
        container.addView(view, params);
    }

    public static Object getField(String className, String fieldName) {
        try {

            Class<?> clz = Class.forName(className);
            // Class.getField finds only public fields, and get(null) reads a static value, so
            // fieldName must name a public static field. Lookup failures are logged and the method
            // returns null.
            Field field = clz.getField(fieldName);
            return field.get(null);
        } catch (ClassNotFoundException e) {
            KGLog.w(_TAG, "[KGTools | getField-1] ==> getField failed: className="
                    + className + " ;fieldName=" + fieldName, e);
        } catch (NoSuchFieldException e) {
            KGLog.w(_TAG, "[KGTools | getField-2] ==> getField failed: className="
                    + className + " ;fieldName=" + fieldName, e);
        } catch (IllegalAccessException e) {
            KGLog.w(_TAG, "[KGTools | getField-3] ==> getField failed: className="
                    + className + " ;fieldName=" + fieldName, e);
        }
        return null;
    }

    public static Object create(String className) {
        Object object = null;
        try {
            // newInstance needs an accessible no-argument constructor; on each of the three caught
            // failures the method logs a warning and returns null.
            object = Class.forName(className).newInstance();
        } catch (ClassNotFoundException e) {
            KGLog.w(_TAG, "[KGTools|create]==> create instance failed: " + className, e);
        } catch (IllegalAccessException e) {
            KGLog.w(_TAG, "[KGTools|create]==> create instance failed: " + className, e);
        } catch (InstantiationException e) {
            KGLog.w(_TAG, "[KGTools|create]==> create instance failed: " + className, e);
        }
        return object;
    }
}
