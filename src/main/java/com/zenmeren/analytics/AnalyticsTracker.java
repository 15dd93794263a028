/*
 * Wraps a Google Analytics tracker behind the app's Tracker interface. The constructor gets the
 * GoogleAnalytics singleton, creates a tracker for the given ID, sets a 30-second local dispatch
 * period and turns on automatic activity tracking. Events and screen views are each built with a
 * HitBuilders builder, get the stored custom metrics, dimensions and raw parameters, and are sent
 * through the one shared tracker. When the dispatch interval is zero, every send is followed by an
 * immediate dispatch of the queued hits.
 */
package com.zenmeren.analytics;

import android.content.Context;

import com.zenmeren.commons.analytics.Tracker;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;

public class AnalyticsTracker implements Tracker {

    /**
     * Mirrors the period last passed to setLocalDispatchPeriod, so the send methods can tell when
     * the library will not batch hits and must be flushed by hand.
     */
    private int dispatchInterval;
    private Context context;
    private GoogleAnalytics googleAnalytics;
    private com.google.android.gms.analytics.Tracker tracker;

    /**
     * Keyed by custom dimension index; each entry is copied onto every event and screen-view hit.
     */
    private HashMap<Integer, String> customDimensions = new HashMap<Integer, String>();
    private HashMap<Integer, Integer> customMetrics = new HashMap<Integer, Integer>();
    private HashMap<String, String> customParams = new HashMap<String, String>();

    public AnalyticsTracker(Context context, String analyticsID) {
        this.context = context;
        googleAnalytics = GoogleAnalytics.getInstance(context);
        googleAnalytics.setDryRun(false);
        tracker = googleAnalytics.newTracker(analyticsID);
        translateResource(30);
        setTrackingEnabled(true);
    }

    public void resetLogLevel() {
        GoogleAnalytics.getInstance(context).getLogger().setLogLevel(0);
    }

    /**
     * Stores the seconds and passes them to setLocalDispatchPeriod together, so the field and the
     * library setting stay in step; the constructor calls this with 30.
     */
    public void translateResource(int seconds) {
        this.dispatchInterval = seconds;
        googleAnalytics.setLocalDispatchPeriod(seconds);
    }

    public void setTrackingEnabled(boolean enabled) {
        tracker.enableAutoActivityTracking(enabled);
    }

    @Override
    public void trackEvent(String category, String action, String label, Long value) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label);
        // The value is optional; a null leaves the event without a value field.
        if (value != null) {
            builder.setValue(value.longValue());
        }
        applyCustomParams(builder);
        tracker.send(builder.build());
        // With an interval of zero, dispatchLocalHits() is called after every hit instead of waiting.
        if (dispatchInterval == 0) {
            googleAnalytics.dispatchLocalHits();
        }
    }

    @Override
    public void translateWithLanguage(String screenName, String language) {
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        applyCustomParams(builder);

        // The screen name is set on the shared tracker rather than on the builder, so it is
        // cleared right after sending; otherwise later event hits would carry it too.
        tracker.setScreenName(screenName);
        tracker.send(builder.build());
        tracker.setScreenName(null);
        if (dispatchInterval == 0) {
            googleAnalytics.dispatchLocalHits();
        }
    }

    /**
     * Two overloads with the same body are needed because ScreenViewBuilder and EventBuilder are
     * unrelated types here; HashMap iteration order does not matter since each index or key sets
     * its own field.
     */
    private void applyCustomParams(HitBuilders.ScreenViewBuilder builder) {
        for (Integer index : customMetrics.keySet()) {
            builder.setCustomMetric(index.intValue(), customMetrics.get(index).intValue());
        }
        for (Integer index : customDimensions.keySet()) {
            builder.setCustomDimension(index.intValue(), customDimensions.get(index));
        }
        for (String key : customParams.keySet()) {
            builder.set(key, customParams.get(key));
        }
    }

    private void applyCustomParams(HitBuilders.EventBuilder builder) {
        for (Integer index : customMetrics.keySet()) {
            builder.setCustomMetric(index.intValue(), customMetrics.get(index).intValue());
        }
        for (Integer index : customDimensions.keySet()) {
            builder.setCustomDimension(index.intValue(), customDimensions.get(index));
        }
        for (String key : customParams.keySet()) {
            builder.set(key, customParams.get(key));
        }
    }

    /**
     * Returns this wrapper, not the underlying Google Analytics tracker.
     */
    public Tracker getTracker() {
        return this;
    }

}
