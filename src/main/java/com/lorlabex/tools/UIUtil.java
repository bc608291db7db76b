/*
 * Looks up resources by name under KGTools.pkgName, falling back to a transparent drawable, 0 or
 * "" when a name is missing. Strings, text and HTML are read from the application Resources after
 * their configuration locale is set from the "lang" property. Also caches the activity content
 * view's size into KGTools fields, converts dp and sp to pixels, and computes view sizes that keep
 * an aspect ratio inside a bound.
 */
package com.lorlabex.tools;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.ViewGroup;

import java.util.Locale;

/**
 * Description: UI工具类，所有与界面显示相关都可放在此类中；
 */
public class UIUtil {

    public static Drawable getDrawable(Context con, String res) {
        Resources resources = con.getApplicationContext().getResources();
        // getIdentifier returns 0 when no resource matches, which triggers the bundled transparent
        // fallback.
        int id = resources.getIdentifier(res, "drawable", KGTools.pkgName);
        if (id <= 0) {
            KGLog.w("[sdk-log-tools]", "[UIUtil | getDrawable] ==> not found drawable: " + res);
            id = R.drawable.kg_tools__transparent;
        }
        return resources.getDrawable(id);
    }

    public static int getDrawableId(Context con, String res) {
        Resources resources = con.getApplicationContext().getResources();
        int id = resources.getIdentifier(res, "drawable", KGTools.pkgName);
        if (id <= 0) {
            KGLog.w("[sdk-log-tools]", "[UIUtil | getDrawableId] ==> not found drawable: " + res);
            id = R.drawable.kg_tools__transparent;
        }
        return id;
    }

    public static int getColor(Context con, String res) {
        Resources resources = con.getApplicationContext().getResources();
        int id = resources.getIdentifier(res, "color", KGTools.pkgName);
        if (id <= 0) {
            KGLog.w("[sdk-log-tools]", "[UIUtil | getColor] ==> not found color: " + res);
            // Returns 0 when the name is missing, which as an ARGB color is fully transparent, so
            // callers cannot tell a missing color from a transparent one.
            return 0;
        }
        return resources.getColor(id);
    }

    public static int getId(Context con, String res) {
        Resources resources = getResourcesByLangCode(con);
        int id = resources.getIdentifier(res, "id", KGTools.pkgName);
        if (id <= 0) {
            // Unlike the drawable lookups, this has no fallback; the unmatched id is still
            // returned, so callers must check it.
            KGLog.w("[sdk-log-tools]", "[UIUtil | getId] ==> not found id: " + res);
        }
        return id;
    }

    public static String getString(Context con, String res) {
        Resources resources = getResourcesByLangCode(con);
        // Looked up in the Resources whose locale has been set from the "lang" property, so the
        // string comes out in that language.
        int id = resources.getIdentifier(res, "string", KGTools.pkgName);
        if (id <= 0) {
            KGLog.w("[sdk-log-tools]", "[UIUtil | getString] ==> not found string: " + res);
            return "";
        }
        return getString(con, id);
    }

    static Locale CURRENT_LOCALE = null;

    public static int scWidth() {
        // A width of 0, e.g. read before the content view has been laid out, is measured again on
        // the next call. Both width and height are refreshed together.
        if (KGTools.scWidth == 0) {
            ViewGroup vg = KGTools.getActivityContentView(KGTools.getActivity());
            KGTools.scWidth = vg.getWidth();
            KGTools.scHeight = vg.getHeight();
        }
        return KGTools.scWidth;
    }

    public static int scHeight() {
        if (KGTools.scHeight == 0) {
            ViewGroup vg = KGTools.getActivityContentView(KGTools.getActivity());
            KGTools.scWidth = vg.getWidth();
            KGTools.scHeight = vg.getHeight();
        }
        return KGTools.scHeight;
    }

    public static Locale getLocaleByLangCode() {
        String code = (String) KGTools.getProperties("lang");
        // When the "lang" property is not set, the device default locale is used.
        if (code == null) {
            return Locale.getDefault();
        }

        Locale locale;

        switch (code) {
            case "de":
                locale = Locale.GERMAN;
                break;
            case "en":
                locale = Locale.ENGLISH;
                break;
            case "fr":
                locale = Locale.FRENCH;
                break;
            // Java's Locale uses the legacy code "in" for Indonesian, so "id" is mapped to it.
            case "id":
                locale = new Locale("in");
                break;
            case "ja":
                locale = Locale.JAPANESE;
                break;
            case "ko":
                locale = Locale.KOREAN;
                break;
            case "pt":
                locale = new Locale("pt");
                break;
            case "it":
                locale = Locale.ITALIAN;
                break;
            case "ru":
                locale = new Locale("ru");
                break;
            case "th":
                locale = new Locale("th");
                break;
            case "tr":
                locale = new Locale("tr");
                break;
            case "es":
                locale = new Locale("es");
                break;
            // Underscore and hyphen forms, in lower and upper case, all select the same locale.
            case "zh_cn":
            case "zh-cn":
            case "zh_CN":
            case "zh-CN":
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case "zh_tw":
            case "zh-tw":
            case "zh_TW":
            case "zh-TW":
                locale = Locale.TRADITIONAL_CHINESE;
                break;
            case "ar":
                locale = new Locale("ar");
                break;
            case "nl":
                locale = new Locale("nl");
                break;
            case "pl":
                locale = new Locale("pl");
                break;
            case "sv":
                locale = new Locale("sv");
                break;
            case "vi":
                locale = new Locale("vi");
                break;
            // Unlisted codes fall back to the device default, as when "lang" is unset.
            default:
                locale = Locale.getDefault();
        }

        return locale;
    }

    public static Spanned getHtml(Context con, int id) {
        Resources resources = getResourcesByLangCode(con);
        // The localized string is parsed as HTML, so tags in the resource turn into spans.
        return Html.fromHtml(resources.getString(id));
    }

    public static CharSequence getText(Context con, int id) {
        return getResourcesByLangCode(con).getText(id);
    }

    public static String getString(Context con, int id) {
        return getResourcesByLangCode(con).getString(id);
    }

    private static Resources getResourcesByLangCode(Context con) {
        Resources resources;

        // While CURRENT_LOCALE stays null, the locale update runs on every call.
        if (CURRENT_LOCALE == null) {
            resources = con.getApplicationContext().getResources();
            // A copy of the current configuration with its locale replaced. updateConfiguration
            // then changes the application-wide Resources, so every later lookup on them sees this
            // locale.
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.locale = getLocaleByLangCode();
            // 更新配置
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }

        // The same application Resources are returned either way; the locale change comes from the
        // update above.
        return con.getApplicationContext().getResources();
    }

    /**
     * 将dp值转换为px值，
     * 保证尺寸大小不变
     *
     * @param dpValue
     *         dp值
     *
     * @return px值
     */
    public static int dp2px(Context con, float dpValue) {
        // The cast truncates, e.g. 1.5dp at density 2.75 gives 4.125, which becomes 4.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dpValue,
                con.getApplicationContext().getResources().getDisplayMetrics());
    }

    /**
     * 将sp值转换为px值，
     * 保证文字大小不变
     *
     * @param spValue
     *         sp值
     *
     * @return px值
     */
    public static float sp2px(Context con, float spValue) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                spValue,
                con.getApplicationContext().getResources().getDisplayMetrics());
    }

    /**
     * 计算适合的view宽高尺寸
     * |                           |
     * |___|_________________|_____|
     * |   |    视图部分      |     |
     * |   |    w = s * sc   |     |
     * | m |    h = w / r    |  0  |
     * |   |                 |     |
     * |___|_________________|_____|
     * |                           |
     * |                           |
     *
     * @param s
     *         参考边：w || h
     * @param max
     *         最大边：w || h
     * @param m
     *         下方距离：w || h
     * @param sc
     *         缩放比例：w || h
     * @param r
     *         宽高比：w / h
     *
     * @return w, h
     */
    @Deprecated
    public static int[] calculateViewSize(final int s, final int max, final int m, final float sc, final float r) {
        // Width is s * sc and height is width / r. If h + m exceeds max, it retries with sc
        // lowered by 0.07. Example: s=1000, sc=0.8, r=1.6, max=550, m=100 gives h=500 and space
        // -50, then h=456 and space -6, then w=660, h=412, space 38, which is accepted.
        int w = (int) (s * sc);
        int h = (int) (w / r);

        int heightLeft = max - h;
        int space = heightLeft - m;
        KGLog.d("[sdk-log-tools]", "[UIUtil | calculateViewSize] ==> space = " + space);
        int[] size;
        if (space < 0) {
            size = calculateViewSize(s, max, m, sc - 0.07f, r);
        } else {
            size = new int[]{w, h};
        }
        return size;
    }

    public static int[] calculateViewSize(int mw, int mh, float r) {
        // Fits the width first, then clamps the height, e.g. mw=1000, mh=400, r=2 gives h=500 >
        // 400, so the size becomes 800x400.
        int w = mw, h = (int) (mw / r);
        if (h > mh) {
            h = mh;
            w = (int) (mh * r);
        }
        return new int[]{w, h};
    }

    /** 获取图片的尺寸与原图的尺寸屏宽比例，来设置尺寸不变 */
    public static int getRatioWidth(Drawable d, int specHeight) {
        // Integer math multiplies before dividing to keep precision, e.g. a 200x100 drawable at
        // specHeight 50 gives 200*50/100 = 100. A minimum height of 0 throws ArithmeticException.
        return d.getMinimumWidth() * specHeight / d.getMinimumHeight();
    }

    /** 获取图片的尺寸与原图的尺寸屏宽比例，来设置尺寸不变 */
    @Deprecated
    public static int getRatioHeight(Drawable d, int specWidth) {
        return d.getMinimumHeight() * specWidth / d.getMinimumWidth();
    }

    public static float calculateScale(int[] max) {
        ViewGroup vg = KGTools.getActivityContentView(KGTools.getActivity());
        float scaleX = vg.getWidth() * 1.0f / max[0];
        float scaleY = vg.getHeight() * 1.0f / max[1];
        // Takes the smaller ratio so both sides fit, e.g. a 1080x1920 content view with max {540,
        // 1280} gives 2.0 and 1.5, so the result is 1.5.
        return scaleX > scaleY ? scaleY : scaleX;
    }

}
