/*
 * Logs events and screen views through the Analytics instance, with a parameter Bundle built on
 * each call.
 */
package com.renvarix.encuentra24.tracking;

import android.os.Bundle;

import com.zenmeren.commons.analytics.EventTracker;
import com.renvarix.encuentra24.Encuentra24Application;

import org.norvevik.analytics.Analytics;

public class HuaweiAnalyticsTracker implements EventTracker {


    @Override
    public void logEvent(String category, String eventName, String value, Long productId) {
        // Log event on analytics

        Bundle customParams = new Bundle();
        customParams.putString(Analytics.Param.getValue(), value);
        customParams.putString(Analytics.Param.getItemCategory(), category);

        //Replace hyphens with underscores in eventName
        eventName = eventName.replaceAll("-", "_");
        //Limit eventName to 40 characters
        if(eventName.length() > 40){
            // Hyphens are already replaced with underscores; a name of 45 characters keeps only
            // its first 40.
            eventName = eventName.substring(0,40);
        }
        // The item name parameter gets the adjusted name, so it matches the event name logged
        // below.
        customParams.putString(Analytics.Param.getItemName(), eventName);

        Analytics.getInstance(Encuentra24Application.getInstance()).logEvent(eventName, customParams);
    }

    @Override
    public void logScreen(String category, String screen) {
        // Log screen view on analytics

        Bundle customParams = new Bundle();
        customParams.putString(Analytics.Param.getValue(), category);
        customParams.putString(Analytics.Param.getItemName(), screen);

        // Screen views are logged under the fixed name screen_name, with the category as value and
        // the screen as item name.
        Analytics.getInstance(Encuentra24Application.getInstance()).logEvent("screen_name", customParams);
    }

}
