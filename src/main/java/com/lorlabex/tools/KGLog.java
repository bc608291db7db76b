/*
 * Wraps android.util.Log with two gates, the DEBUG switch and the minimum level LOG_LEVEL, and
 * copies debug, info, warning and error messages to an optional file writer created by reflection.
 * Every v/d/i/w/e overload checks both gates first. It then writes to Logcat and, except for
 * verbose, passes the same text to logToFile, which does nothing when no IWriteLogToFile instance
 * could be created. Info messages are printed to Logcat in slices of at most CHUNK_SIZE
 * characters, while the file writer gets the whole text once. format builds a message from a
 * format string and sends it by level to the same methods under the shared _TAG.
 */
package com.lorlabex.tools;

import android.util.Log;

import org.json.JSONObject;

public class KGLog {

    /**
     * Info messages at least this long go to Logcat in slices of this many characters; the copy
     * sent to the file writer is never split.
     */
    private static final int CHUNK_SIZE = 4000;
    public static final String _TAG = "[sdk-log]";
    /**
     * Master switch read by every logging method and by the isLog* checks; setDebug(false)
     * silences everything, warnings and errors included.
     */
    private static boolean DEBUG = true;
    /**
     * A call prints only when its Android level constant is >= this value. With the default WARN
     * (5), verbose (2), debug (3) and info (4) calls are dropped, and only w and e get through.
     */
    public static int LOG_LEVEL = Log.WARN; // 日志等级

    /**
     * Reports only the DEBUG switch, not LOG_LEVEL, so a true result does not guarantee that a v
     * call will print; callers use it to skip building messages.
     */
    public static boolean isLogV() {
        return DEBUG;
    }

    public static boolean isLogD() {
        return DEBUG;
    }

    public static boolean isLogI() {
        return DEBUG;
    }

    @Deprecated
    public static void setLogLevel(int level) {
        LOG_LEVEL = level;
    }

    public static void setDebug(boolean debug) {
        DEBUG = debug;
    }

    /**
     * Verbose output goes to Logcat only and is never passed to logToFile.
     */
    public static void v(String TAG, String msg) {
        if (DEBUG && Log.VERBOSE >= LOG_LEVEL) {
            Log.v(TAG, msg);
        }
    }

    public static void v(String TAG, String msg1, Object msg2) {
        if (DEBUG && Log.VERBOSE >= LOG_LEVEL) {
            // The StringBuilder concatenation runs only after both gates pass, so a disabled call
            // builds no string.
            Log.v(TAG, new StringBuilder(128).append(msg1).append(msg2).toString());
        }
    }

    public static void v(String TAG, String msg1, Object msg2, Object msg3) {
        if (DEBUG && Log.VERBOSE >= LOG_LEVEL) {
            Log.v(TAG, new StringBuilder(128).append(msg1).append(msg2).append(msg3).toString());
        }
    }

    public static void d(String TAG, String msg) {
        if (DEBUG && Log.DEBUG >= LOG_LEVEL) {
            Log.d(TAG, msg);

            // The file writer gets the message after Logcat, with the same tag and level.
            logToFile(Log.DEBUG, TAG, msg, null);
        }
    }

    public static void d(String TAG, String msg, Exception e) {
        if (DEBUG && Log.DEBUG >= LOG_LEVEL) {
            Log.d(TAG, msg, e);

            logToFile(Log.DEBUG, TAG, msg, e);
        }
    }

    public static void i(String TAG, String msg) {
        if (DEBUG && Log.INFO >= LOG_LEVEL) {
            // The full message goes to the file writer before the Logcat split, so the file copy
            // stays in one piece.
            logToFile(Log.INFO, TAG, msg, null);

            // 长消息不能一次性打印，按 CHUNK_SIZE 分段输出
            int strLength = StrUtil.length(msg);
            boolean fitsOneChunk = strLength < CHUNK_SIZE;

            if (fitsOneChunk) {
                Log.i(TAG, msg);
            } else {
                if (msg == null) {
                    return;
                }
                // Worked example: a 9000-character message prints [0,4000), [4000,8000) and
                // [8000,9000). startIndex then reaches 12000, which is past lastIndex, and the
                // loop returns.
                int startIndex = 0, lastIndex = strLength;
                while (true) {
                    if (lastIndex <= startIndex) {
                        return;
                    }

                    try {
                        int endIndex = startIndex
                                + Math.min(strLength - startIndex, CHUNK_SIZE);
                        Log.i(TAG, msg.substring(startIndex, endIndex));

                        startIndex += CHUNK_SIZE;
                    } catch (Exception e) {
                        Log.w(TAG, "[KGLog|i|1]==> print log info failed", e);
                        break;
                    }
                }
            }
        }
    }

    public static void i(String TAG, String msg1, Object msg2) {
        if (DEBUG && Log.INFO >= LOG_LEVEL) {
            // StringBuilder.append turns a null part into the text "null", so the joined message
            // is never null.
            String totalMsg = new StringBuilder(256).append(msg1).append(msg2).toString();
            logToFile(Log.INFO, TAG, totalMsg, null);

            // 长消息不能一次性打印，按 CHUNK_SIZE 分段输出
            int strLength = StrUtil.length(totalMsg);
            boolean fitsOneChunk = strLength < CHUNK_SIZE;

            if (fitsOneChunk) {
                Log.i(TAG, totalMsg);
            } else {
                // Same slicing as the single-message overload; no null check is needed because
                // totalMsg comes from toString.
                int startIndex = 0, lastIndex = strLength;
                while (true) {
                    if (lastIndex <= startIndex) {
                        return;
                    }

                    try {
                        int endIndex = startIndex
                                + Math.min(strLength - startIndex, CHUNK_SIZE);
                        Log.i(TAG, totalMsg.substring(startIndex, endIndex));

                        startIndex += CHUNK_SIZE;
                    } catch (Exception e) {
                        Log.w(TAG, "[KGLog|i|2]==> print log info failed", e);
                        break;
                    }
                }
            }
        }
    }

    public static void i(String TAG, String msg1, Object msg2, Object msg3) {
        if (DEBUG && Log.INFO >= LOG_LEVEL) {
            String totalMsg = new StringBuilder(256).append(msg1)
                    .append(msg2).append(msg3).toString();
            logToFile(Log.INFO, TAG, totalMsg, null);

            // 长消息不能一次性打印，按 CHUNK_SIZE 分段输出
            int strLength = StrUtil.length(totalMsg);
            boolean fitsOneChunk = strLength < CHUNK_SIZE;

            if (fitsOneChunk) {
                Log.i(TAG, totalMsg);
            } else {
                int startIndex = 0, lastIndex = strLength;
                while (true) {
                    if (lastIndex <= startIndex) {
                        return;
                    }

                    try {
                        int endIndex = startIndex
                                + Math.min(strLength - startIndex, CHUNK_SIZE);
                        Log.i(TAG, totalMsg.substring(startIndex, endIndex));

                        startIndex += CHUNK_SIZE;
                    } catch (Exception e) {
                        Log.w(TAG, "[KGLog|i|3]==> print log info failed", e);
                        break;
                    }
                }
            }
        }
    }

    public static void w(String TAG, String msg) {
        if (DEBUG && Log.WARN >= LOG_LEVEL) {
            Log.w(TAG, msg);

            logToFile(Log.WARN, TAG, msg, null);
        }
    }

    public static void w(String TAG, String msg, Exception e) {
        if (DEBUG && Log.WARN >= LOG_LEVEL) {
            Log.w(TAG, msg, e);

            logToFile(Log.WARN, TAG, msg, e);
        }
    }

    public static void e(String TAG, String msg) {
        if (DEBUG && Log.ERROR >= LOG_LEVEL) {
            Log.e(TAG, msg);

            logToFile(Log.ERROR, TAG, msg, null);
        }
    }

    public static void e(String TAG, String msg, Exception e) {
        if (DEBUG && Log.ERROR >= LOG_LEVEL) {
            Log.e(TAG, msg, e);

            logToFile(Log.ERROR, TAG, msg, e);
        }
    }

    // 采用 StringFormat 的方式格式化后按等级输出
    public static void format(int level, String format, Object... args) {
        // A level outside VERBOSE to ERROR matches no case and is dropped. A matched case still
        // passes the LOG_LEVEL check inside the method it calls, but the string is formatted
        // before that check, so a suppressed level still pays for formatting.
        if (DEBUG) {
            switch (level) {
                case Log.VERBOSE:
                    v(_TAG, StrUtil.formatStr(format, args));
                    break;
                case Log.DEBUG:
                    d(_TAG, StrUtil.formatStr(format, args));
                    break;
                case Log.INFO:
                    i(_TAG, StrUtil.formatStr(format, args));
                    break;
                case Log.WARN:
                    w(_TAG, StrUtil.formatStr(format, args));
                    break;
                case Log.ERROR:
                    e(_TAG, StrUtil.formatStr(format, args));
                    break;
            }
        }
    }

    public static void json(JSONObject jsonObject) {
    }

    public static void json(String jsonStr) {
    }

    private static StringBuilder getFileNameAndMethodName() {
        final StackTraceElement[] stackTraceElements = new Exception().getStackTrace();
        final StackTraceElement currentElement = stackTraceElements[2];

        String fileName = currentElement.getFileName();
        fileName = fileName.substring(0, fileName.length() - 5);
        return new StringBuilder().append('[').append(fileName).append('|').append(currentElement.getMethodName()).append("] ==>\n");
    }

    public static void logToFile(int type, String TAG, CharSequence msg, Throwable e) {

        // Null when reflective creation failed; file logging is then a silent no-op.
        if (LOG_PRINTER == null) {
            return;
        }

        LOG_PRINTER.log(type, TAG, msg, e);
    }

    /**
     * Created once during class initialisation from a class name; KGTools.create returns null when
     * that class is missing or cannot be instantiated. DEBUG and LOG_LEVEL are declared earlier,
     * so they are already set if create logs a warning back through KGLog. That warning reaches
     * Logcat only, because this field is still null at that point.
     */
    private static IWriteLogToFile LOG_PRINTER = (IWriteLogToFile) KGTools.create("com.lorlabex.tools.LogIO");

    /**
     * Receives each non-verbose message that passed both gates, with its Android level, tag, text
     * and optional throwable.
     */
    public interface IWriteLogToFile {
        void log(int type, String TAG, CharSequence msg, Throwable e);
    }
}
