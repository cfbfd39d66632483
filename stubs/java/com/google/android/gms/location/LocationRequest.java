// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest, which is not served here: only the members this app calls.
package com.google.android.gms.location;

/** How often, and how precisely, location updates are wanted. */
public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long mInterval = 60 * 60 * 1000;
    private long mFastestInterval = mInterval / 6;

    public LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        if (priority != PRIORITY_HIGH_ACCURACY && priority != PRIORITY_BALANCED_POWER_ACCURACY
                && priority != PRIORITY_LOW_POWER && priority != PRIORITY_NO_POWER) {
            throw new IllegalArgumentException("invalid quality: " + priority);
        }
        mPriority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        // Unlike Play services, which also sets the fastest interval to a sixth of the new
        // interval unless it was set explicitly, this stub leaves the fastest interval unchanged.
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        mFastestInterval = millis;
        return this;
    }

    @Override
    public String toString() {
        return "LocationRequest[priority=" + mPriority + " interval=" + mInterval + "ms fastest=" + mFastestInterval + "ms]";
    }
}
