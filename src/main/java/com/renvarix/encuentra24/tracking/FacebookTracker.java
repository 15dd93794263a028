/*
 * Sends events and screen views to the Facebook app events logger, putting the category and value
 * into a parameter Bundle.
 */
package com.renvarix.encuentra24.tracking;

import android.os.Bundle;

import com.zenmeren.commons.analytics.EventTracker;
import com.facebook.appevents.AppEventsLogger;
import com.renvarix.encuentra24.Encuentra24Application;

public class FacebookTracker implements EventTracker {

    private final AppEventsLogger facebookLogger;

    public FacebookTracker(){
        facebookLogger = AppEventsLogger.newLogger(Encuentra24Application.getContext());
    }

    @Override
    public void logEvent(String eventName, String category, String value, Long productId) {
        // Log events on Facebook

        if(facebookLogger != null) {
            Bundle params = new Bundle();
            // The category and value map to the content type and content id keys; productId is not
            // sent.
            params.putString("fb_content_type", category);
            params.putString("fb_content_id", value);
            facebookLogger.logEvent(eventName, params);
        }
    }

    @Override
    public void logScreen(String category, String screen) {
        // Log screen view on Facebook
        if(facebookLogger != null) {
            Bundle params = new Bundle();
            params.putString("fb_content_type", category);

            // Every screen is logged under the same event name with only the category; the screen
            // argument is not sent.
            facebookLogger.logEvent("screen_name", params);
        }
    }
}
