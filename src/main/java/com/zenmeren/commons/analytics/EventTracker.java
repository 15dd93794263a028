package com.zenmeren.commons.analytics;

/**
 * An event log (ad and marketing SDKs) that AnalyticsTracker copies events and screens to.
 */
public interface EventTracker {

    void logEvent(String eventName, String category, String value, Long productId);

    void logScreen(String category, String screen);
}
