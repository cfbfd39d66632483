// Stand-in for Firebase Analytics' com.google.firebase.analytics.FirebaseAnalytics, which is not served here: only the members this app calls.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs app events. Here nothing leaves the device: every event logged is kept, in order, for
 * {@link #getLoggedEvents()}.
 */
public final class FirebaseAnalytics {

    /** One logged event: its name and a copy of its parameters. */
    public static final class Event {
        private final String mName;
        private final Bundle mParams;

        Event(String name, Bundle params) {
            mName = name;
            mParams = params == null ? new Bundle() : new Bundle(params);
        }

        public String getName() {
            return mName;
        }

        public Bundle getParams() {
            return new Bundle(mParams);
        }
    }

    private static FirebaseAnalytics sInstance;

    private final List<Event> mLoggedEvents = new ArrayList<Event>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        mLoggedEvents.add(new Event(name, params));
    }

    /** The events logged so far, oldest first. */
    public synchronized List<Event> getLoggedEvents() {
        return new ArrayList<Event>(mLoggedEvents);
    }
}
