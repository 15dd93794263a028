/*
 * Fans each event and screen view out to every registered Tracker and EventTracker, in
 * registration order. One shared instance is created on the first getInstance. registerActivity
 * must run before trackScreen, or screens are sent with a null language.
 */
package com.zenmeren.commons.analytics;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's analytics entry point: hands events and screens to every registered backend.
 */
public class AnalyticsTracker {

    private static AnalyticsTracker instance;

    /**
     * Duplicates are not removed, so a backend added twice receives each event twice.
     */
    private final List<Tracker> trackers = new ArrayList<>();
    private final List<EventTracker> eventTrackers = new ArrayList<>();
    private String language;

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    public void addTracker(Tracker tracker) {
        trackers.add(tracker);
    }

    public void addEventTracker(EventTracker eventTracker) {
        eventTrackers.add(eventTracker);
    }

    /**
     * Screens are reported with the language of the activity's resources.
     */
    public void registerActivity(Activity activity) {
        // Takes the first locale of the configuration, such as "es"; the value stays until the
        // next registerActivity.
        language = activity.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    public void trackEvent(String action) {
        // The action doubles as the category, and no label is sent.
        trackEvent(action, action, null);
    }

    public void trackEvent(String category, String action, Object label) {
        // A null label stays null rather than becoming the text "null".
        String text = label == null ? null : String.valueOf(label);
        for (Tracker tracker : trackers) {
            tracker.trackEvent(category, action, text, null);
        }
        for (EventTracker eventTracker : eventTrackers) {
            eventTracker.logEvent(action, category, text, null);
        }
    }

    public void trackScreen(String screenName) {
        for (Tracker tracker : trackers) {
            tracker.translateWithLanguage(screenName, language);
        }
        for (EventTracker eventTracker : eventTrackers) {
            eventTracker.logScreen(null, screenName);
        }
    }

    /**
     * A list page: the section, the page (category or list name) and its sort.
     */
    public void trackPageView(String section, String page, String sort) {
        trackScreen(section + "/" + page);
        // For ("search", "cars", "price") this reports the screen "search/cars" and an event with
        // category "search", action "cars" and label "price".
        trackEvent(section, page, sort);
    }
}
