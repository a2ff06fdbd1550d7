/*
 * Sends messages to Android's Log under one fixed tag. logStackTrace writes an exception's class
 * and then at most its top MAX_DEPTH frames as error lines.
 */
package com.galsara.common;

import android.util.Log;

/**
 * Utility for Logger
 */
public class L {
    private static final String TAG = "reMind";
    /**
     * Example: a 10-frame trace is logged as its class line plus frames 0 and 1.
     */
    private static final int MAX_DEPTH = 2;

    public static int v(String msg) {
        return Log.v(TAG, msg);
    }

    public static int i(String msg) {
        return Log.i(TAG, msg);
    }

    public static int d(String msg) {
        return Log.d(TAG, msg);
    }

    public static int e(String msg) {
        return Log.e(TAG, msg);
    }

    public static int w(String msg) {
        return Log.w(TAG, msg);
    }

    public static void exception(Exception e) {
        // Goes to standard error, not through Log or TAG.
        e.printStackTrace();
    }

    public static void logStackTrace(String tag, Exception e) {
        if (e != null) {
            Log.e(tag, e.getClass().toString());

            StackTraceElement[] trace = e.getStackTrace();
            if (trace != null) {
                for (int i = 0; i < trace.length && i < MAX_DEPTH; ++i) {
                    Log.e(tag, trace[i].toString());
                }
            }
        }
    }

    public static void logStackTrace(Exception e) {
       logStackTrace(TAG, e);
    }
}
