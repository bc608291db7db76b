package com.lorlabex.tools;

import android.text.TextUtils;

public class StrUtil {

    public static final String EMPTY = "";

    /**
     * Null and "" count as blank. Only the ASCII space counts as blank; tabs, newlines and other
     * whitespace count as content.
     */
    public static boolean isBlank(CharSequence cs) {
        if (TextUtils.isEmpty(cs)) {
            return true;
        }

        for (int i = 0; i < cs.length(); i++) {
            if (cs.charAt(i) != ' ') {
                return false;
            }
        }

        return true;
    }

    /**
     * Null gives 0 instead of throwing.
     */
    public static int length(CharSequence cs) {
        return cs == null ? 0 : cs.length();
    }

    public static String toString(Object var) {
        if (var == null) {
            if (KGLog.isLogD()) {
                KGLog.d("[sdk-log]", "[StrUtil|toString]==> obj is null");
            }
            return null;
        }
        return var.toString();
    }

    public static String toString(Object var, String defVal) {
        if (var == null) {
            if (KGLog.isLogD()) {
                KGLog.d("[sdk-log]", "[StrUtil|toString]==> obj is null, return defVal: " + defVal);
            }
            return defVal;
        }
        return var.toString();
    }

    /**
     * 字符串格式化，把 text 中的 target 替换成 replacement
     */
    public static String format(String text, String target, String replacement) {
        // Empty text or empty target returns text unchanged; null text stays null. Only the first
        // occurrence of target is replaced, e.g. ("a%sb%s", "%s", "X") gives "aXb%s".
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(target)) {
            return StrUtil.toString(text);
        }

        int i = text.indexOf(target);
        if (i < 0) {
            return text;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(text, 0, i);
        builder.append(replacement);
        builder.append(text, i + target.length(), text.length());

        return builder.toString();
    }

    /**
     * 字符串格式化，将 text 中的指定字符串替换成 args
     * @param text 待格式化的字符串
     * @param placeholders 占位符集合
     * @param args 替换内容
     */
    public static String format(String text,
                                String[] placeholders,
                                String... args) {
        // A length mismatch or no args returns text unchanged.
        if (TextUtils.isEmpty(text) || args.length == 0 || placeholders.length != args.length) {
            return StrUtil.toString(text);
        }
        StringBuilder builder = new StringBuilder();

        int start = 0;
        for (int i = 0; i < placeholders.length; i++) {
            String placeholder = placeholders[i];
            // Each placeholder is searched from the end of the previous match, and only that
            // occurrence is replaced, so placeholders are taken in array order. A placeholder that
            // is not found there is skipped, and its arg is dropped.
            int index = text.indexOf(placeholder, start);
            if (index >= 0) {
                builder.append(text, start, index);
                start = index + placeholder.length();
                builder.append(args[i]);
            }
        }

        builder.append(text, start, text.length());
        return builder.toString();
    }

    /**
     * 字符串格式化，args会按照顺序依次替换text中的"{xxx}"
     */
    public static String formatStr(String text, Object... args) {
        // Returns text as is, so null stays null.
        if (TextUtils.isEmpty(text) || args.length == 0) {
            return text;
        }

        int last = 0,
                start = -1,
                end = 0,
                placeholderCount = 0,
                argCount = 0;

        StringBuilder builder = new StringBuilder();

        // Each "{...}" pair takes the next arg in order, and the name inside the braces is
        // ignored. For example, ("Hi {name}, lv {n}", "Bo", 3) gives "Hi Bo, lv 3".
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            if (c == '{') {
                start = i;
            } else if (c == '}') {
                placeholderCount++;
                end = i;
            }

            // end > start ensures that this '}' closes the most recent '{', and start >= last that
            // this '{' is not one already replaced. Placeholders beyond the args stay as they are.
            if (placeholderCount > 0 && end > start && start >= last && argCount < args.length) {
                builder.append(text, last, start);
                builder.append(args[argCount++]);
                last = end + 1;
                placeholderCount = 0;
            }
        }

        builder.append(text, last, text.length());
        return builder.toString();
    }
}
