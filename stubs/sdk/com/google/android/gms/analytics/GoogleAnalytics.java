package com.google.android.gms.analytics;

import android.content.Context;

/** Stand-in for Google Analytics' entry point: its trackers keep their hits in memory. */
public class GoogleAnalytics {
    /**
     * Gives a new instance on each call in this stub. Google Analytics returns one shared
     * instance.
     */
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
