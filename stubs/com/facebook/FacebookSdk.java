/*
 * Stand-in for com.facebook.FacebookSdk (Facebook SDK, whose service can't be reached here): there
 * is nothing to set up.
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
