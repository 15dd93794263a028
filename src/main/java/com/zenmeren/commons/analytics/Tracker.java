package com.zenmeren.commons.analytics;

/**
 * An analytics backend that takes events and screen views.
 */
public interface Tracker {

    void trackEvent(String category, String action, String label, Long value);

    void translateWithLanguage(String screenName, String language);
}
