/*
 * Parses trimmed text into an int or a float. Any failure logs a warning and returns 0, so callers
 * need no exception handling.
 */
package com.lorlabex.tools;

public class NumberUtil {

    /**
     * 0 for null or text that is no number.
     */
    public static int toInt(String str) {
        try {
            // A null string fails at trim and is caught. " 42 " gives 42, while "4.5" or
            // "3000000000" (past int's range) gives 0.
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            KGLog.w(KGTools._TAG, "[NumberUtil|toInt]==> not a number: " + str);
            return 0;
        }
    }

    public static float toFloat(String str) {
        try {
            return Float.parseFloat(str.trim());
        } catch (Exception e) {
            KGLog.w(KGTools._TAG, "[NumberUtil|toFloat]==> not a number: " + str);
            return 0;
        }
    }
}
