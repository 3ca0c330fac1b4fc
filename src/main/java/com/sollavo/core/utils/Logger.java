/*
 * Static wrappers over android.util.Log at the debug, error and verbose levels, all under one
 * fixed tag so the app's lines can be filtered together.
 */
package com.sollavo.core.utils;

import android.util.Log;

/** Writes the app's log messages to android.util.Log under one tag. */
public final class Logger {
    private static final String TAG = "Sollavo";

    private Logger() {
    }

    public static void logD(String message) {
        Log.d(TAG, message);
    }

    public static void logE(String message) {
        Log.e(TAG, message);
    }

    public static void logV(String message) {
        Log.v(TAG, message);
    }
}
