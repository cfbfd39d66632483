// Stand-in for Google Analytics' com.google.android.gms.analytics.HitBuilders, which is not served here: only the members this app calls.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Builders of the hit parameter maps that {@link Tracker#send(Map)} takes. */
public class HitBuilders {

    /** Key of the hit type ("screenview" or "event") in a built hit. */
    public static final String KEY_HIT_TYPE = "hitType";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_ACTION = "action";
    public static final String KEY_LABEL = "label";

    /** A screen view of the tracker's current screen. */
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put(KEY_HIT_TYPE, "screenview");
            return hit;
        }
    }

    /** An event: category, action and an optional label. */
    public static class EventBuilder {
        private final Map<String, String> mHit = new HashMap<String, String>();

        public EventBuilder setCategory(String category) {
            mHit.put(KEY_CATEGORY, category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mHit.put(KEY_ACTION, action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mHit.put(KEY_LABEL, label);
            return this;
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>(mHit);
            hit.put(KEY_HIT_TYPE, "event");
            return hit;
        }
    }
}
