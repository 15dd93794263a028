package com.renvarix.encuentra24.tracking;

import android.os.Bundle;

import com.zenmeren.commons.analytics.EventTracker;
import com.renvarix.encuentra24.Encuentra24Application;

import org.norvevik.analytics.a_2;

public class HuaweiAnalyticsTracker implements EventTracker {


    @Override
    public void logEvent(String category, String eventName, String value, Long productId) {
        // Log event on analytics

        Bundle customParams = new Bundle();
        customParams.putString(a_2.a_3.c(), value);
        customParams.putString(a_2.a_3.a(), category);

        //Replace hyphens with underscores in eventName
        eventName = eventName.replaceAll("-", "_");
        //Limit eventName to 40 characters
        if(eventName.length() > 40){
            // Keeps only the first 40 characters, so a 45-character name loses its last 5.
            eventName = eventName.substring(0,40);
        }
        // Stores the cleaned name, the same one passed to the logging call below.
        customParams.putString(a_2.a_3.b(), eventName);

        a_2.a(Encuentra24Application.getInstance()).a(eventName, customParams);
    }

    @Override
    public void logScreen(String category, String screen) {
        // Log screen view on analytics

        Bundle customParams = new Bundle();
        customParams.putString(a_2.a_3.c(), category);
        customParams.putString(a_2.a_3.b(), "screen_name");

        a_2.a(Encuentra24Application.getInstance()).a("screen_name", customParams);
    }

}
