/*
 * Stand-in for com.facebook.appevents.AppEventsLogger (Facebook SDK app events; an analytics
 * service that can't be reached here): events are accepted and dropped.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

public class AppEventsLogger {

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
    }
}
