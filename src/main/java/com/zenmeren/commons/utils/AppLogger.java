/*
 * Writes debug and error messages to logcat under one tag; String.valueOf turns a null message
 * into "null" instead of failing.
 */
package com.zenmeren.commons.utils;

import android.util.Log;

/**
 * Logging facade of the app.
 */
public final class AppLogger {

    private static final String TAG = "App";

    private AppLogger() {
    }

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
