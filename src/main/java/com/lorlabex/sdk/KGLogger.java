package com.lorlabex.sdk;

import android.util.Log;

/**
 * The sdk's log, with its own switch (off until Unity or the config turns it on). Errors print
 * either way.
 */
public class KGLogger
{
    private static boolean logEnable = false;

    public static void setLogEnable(boolean enable)
    {
        logEnable = enable;
    }

    public static void i(String tag, String message)
    {
        if (logEnable)
        {
            Log.i(tag, message);
        }
    }

    public static void e(String tag, String message)
    {
        Log.e(tag, message);
    }
}
