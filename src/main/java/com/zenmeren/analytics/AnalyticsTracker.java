package com.zenmeren.analytics;

import android.content.Context;

import com.zenmeren.commons.analytics.Tracker;
import com.google.android.gms.analytics.b_2;
import com.google.android.gms.analytics.c_2;
import com.google.android.gms.analytics.e_2;

import java.util.HashMap;

public class AnalyticsTracker implements Tracker {

    private int dispatchInterval;
    private Context context;
    private b_2 googleAnalytics;
    private e_2 tracker;

    private HashMap<Integer, String> customDimensions = new HashMap<Integer, String>();
    private HashMap<Integer, Integer> customMetrics = new HashMap<Integer, Integer>();
    private HashMap<String, String> customParams = new HashMap<String, String>();

    /**
     * Stores a 30 s interval through translateResource, so dispatchInterval and the value given to
     * googleAnalytics start out equal.
     */
    public AnalyticsTracker(Context context, String analyticsID) {
        this.context = context;
        googleAnalytics = b_2.a(context);
        googleAnalytics.a(false);
        tracker = googleAnalytics.a(analyticsID);
        translateResource(30);
        setTrackingEnabled(true);
    }

    public void resetLogLevel() {
        b_2.a(context).f().a(0);
    }

    /**
     * The interval is kept here as well because both tracking methods check it for zero after each
     * hit.
     */
    public void translateResource(int seconds) {
        this.dispatchInterval = seconds;
        googleAnalytics.a(seconds);
    }

    public void setTrackingEnabled(boolean enabled) {
        tracker.a(enabled);
    }

    @Override
    public void trackEvent(String category, String action, String label, Long value) {
        c_2.b_2 builder = new c_2.b_2()
                .a(category)
                .b(action)
                .c(label);
        // The value is optional; when it is null, the builder is left without one.
        if (value != null) {
            builder.a(value.longValue());
        }
        applyCustomParams(builder);
        tracker.a(builder.a());
        // With an interval of zero, g() is called after every hit instead of waiting.
        if (dispatchInterval == 0) {
            googleAnalytics.g();
        }
    }

    @Override
    public void translateWithLanguage(String screenName, String language) {
        c_2.a_2 builder = new c_2.a_2();
        applyCustomParams(builder);

        // screenName is passed in before the hit is sent and null is passed in after it, so the
        // name is set only around this one send.
        tracker.a(screenName);
        tracker.a(builder.a());
        tracker.a((String) null);
        if (dispatchInterval == 0) {
            googleAnalytics.g();
        }
    }

    /**
     * Copies metrics, then dimensions, then free-form params onto the builder; both overloads must
     * be kept in step. Empty maps add nothing.
     */
    private void applyCustomParams(c_2.a_2 builder) {
        for (Integer index : customMetrics.keySet()) {
            builder.a(index.intValue(), customMetrics.get(index).intValue());
        }
        for (Integer index : customDimensions.keySet()) {
            builder.a(index.intValue(), customDimensions.get(index));
        }
        for (String key : customParams.keySet()) {
            builder.a(key, customParams.get(key));
        }
    }

    private void applyCustomParams(c_2.b_2 builder) {
        for (Integer index : customMetrics.keySet()) {
            builder.a(index.intValue(), customMetrics.get(index).intValue());
        }
        for (Integer index : customDimensions.keySet()) {
            builder.a(index.intValue(), customDimensions.get(index));
        }
        for (String key : customParams.keySet()) {
            builder.a(key, customParams.get(key));
        }
    }

    public Tracker getTracker() {
        return this;
    }

}
