/*
 * Passes each debug, info and error message, with its tag, unchanged to the matching
 * android.util.Log level.
 */
package com.android.mltcode.blecorelib.utils;

import android.util.Log;

/**
 * Library log, written to logcat.
 */
public class DebugLogger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
