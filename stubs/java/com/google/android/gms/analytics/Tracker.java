// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker, which is not served here: only the members this app calls.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends hits for one tracking ID. Here nothing leaves the device: every hit sent is kept, in order,
 * for {@link #getSentHits()}; a hit carries the screen name set at the time under {@link #KEY_SCREEN_NAME}.
 */
public class Tracker {

    /** Key of the current screen name in a recorded hit. */
    public static final String KEY_SCREEN_NAME = "screenName";

    private final String mTrackingId;
    private final List<Map<String, String>> mSentHits = new ArrayList<Map<String, String>>();
    private boolean mAutoActivityTracking;
    private boolean mExceptionReporting;
    private long mSessionTimeout;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        mAutoActivityTracking = enabled;
    }

    public void enableExceptionReporting(boolean enabled) {
        mExceptionReporting = enabled;
    }

    /** Seconds of inactivity after which a new session starts. */
    public void setSessionTimeout(long seconds) {
        mSessionTimeout = seconds;
    }

    /** Screen name sent with the following hits. */
    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /** Sends a hit built by one of the {@link HitBuilders}. */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        if (mScreenName != null && mScreenName.length() > 0 && !hit.containsKey(KEY_SCREEN_NAME)) {
            hit.put(KEY_SCREEN_NAME, mScreenName);
        }
        mSentHits.add(Collections.unmodifiableMap(hit));
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<Map<String, String>>(mSentHits);
    }
}
