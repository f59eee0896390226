package com.nordezo.tvguide;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

import se.melravel.tvepg.epg.EPGData;

/**
 * Holds the loaded guide, one EPGData per bouquet, for every screen; it stays null until the
 * first load ends.
 */
public class MyApplication extends Application {
    public List<EPGData> epgMultiData;
    private Tracker mTracker;

    /**
     * Synchronized, so concurrent first calls create one Tracker and every later call returns that
     * same instance.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null)
            mTracker = GoogleAnalytics.getInstance(this).newTracker("YOUR_ANALYTICS_TRACKING_ID");
        return mTracker;
    }
}
