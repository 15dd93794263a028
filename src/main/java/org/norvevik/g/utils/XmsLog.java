package org.norvevik.g.utils;

import android.util.Log;

/**
 * Logs the Google call each wrapper method makes; shown only when debug logging is on for the tag
 * ("adb shell setprop log.tag.XMSRouter DEBUG").
 */
public final class XmsLog {
    private XmsLog() {
    }

    public static void log(String tag, String message) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, message);
        }
    }
}
