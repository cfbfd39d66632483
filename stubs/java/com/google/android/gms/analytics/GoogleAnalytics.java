// Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics, which is not served here: only the members this app calls.
package com.google.android.gms.analytics;

import android.content.Context;

/** The app's analytics instance, which hands out trackers. */
public final class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** A tracker that records hits for the given tracking ID (e.g. "UA-XXXX-Y"). */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
