/*
 * Reports events and screen views to Google Ads remarketing with a map of custom parameters built
 * on each call.
 */
package com.renvarix.encuentra24.tracking;

import com.zenmeren.commons.analytics.EventTracker;
import com.google.ads.conversiontracking.AdWordsRemarketingReporter;
import com.renvarix.encuentra24.Encuentra24Application;

import java.util.HashMap;
import java.util.Map;

public class GoogleAdsTracker implements EventTracker {
    public GoogleAdsTracker(){

    }

    @Override
    public void logEvent(String category, String screenName , String value, Long productId) {
        // Report event to Google Ads conversion tracking
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("action_type", screenName);
        customParams.put("product_id", value);

        // The category argument is passed where the reporter takes the conversion id, with
        // screenName and value as custom parameters; productId is not used.
        AdWordsRemarketingReporter.reportWithConversionId(Encuentra24Application.getContext(), category, customParams);
    }

    @Override
    public void logScreen(String category, String screen) {
        // Report screen view to Google Ads conversion tracking

        Map<String, Object> customParams = new HashMap<>();
        customParams.put("action_type", category);

        // Screen views use the fixed screen_name label, and only the category goes into the
        // parameters.
        AdWordsRemarketingReporter.reportWithConversionId(Encuentra24Application.getContext(), "screen_name", customParams);
    }

}
