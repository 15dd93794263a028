// Stand-in for Google Analytics v4 (play-services-analytics): its service can't be reached here.
// Hits are queued and a dispatch only logs them.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final List<Map<String, String>> pendingHits = new ArrayList<>();
    private final Logger logger = new Logger() {
        private int logLevel = Logger.LogLevel.WARNING;

        @Override
        public void setLogLevel(int level) {
            logLevel = level;
        }

        @Override
        public int getLogLevel() {
            return logLevel;
        }
    };
    private boolean dryRun;
    private int localDispatchPeriod = 1800;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Kept only: with no service to dispatch to, hits wait for dispatchLocalHits.
     */
    public void setLocalDispatchPeriod(int seconds) {
        localDispatchPeriod = seconds;
    }

    /**
     * Hits are logged only at level INFO or below (the default is WARNING), then dropped; dry run
     * just marks the line, as nothing is ever sent.
     */
    public synchronized void dispatchLocalHits() {
        for (Map<String, String> hit : pendingHits) {
            if (logger.getLogLevel() <= Logger.LogLevel.INFO) {
                Log.i("GAv4", (dryRun ? "dry run: " : "") + hit);
            }
        }
        pendingHits.clear();
    }

    synchronized void queue(Map<String, String> hit) {
        pendingHits.add(hit);
    }
}
