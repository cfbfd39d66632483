// Stand-in for Google Play services' com.google.android.gms.location.LocationResult, which is not served here: only the members this app calls.
package com.google.android.gms.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The locations delivered in one update, oldest first. */
public final class LocationResult {

    private final List<Location> mLocations;

    private LocationResult(List<Location> locations) {
        mLocations = Collections.unmodifiableList(new ArrayList<Location>(locations));
    }

    public static LocationResult create(List<Location> locations) {
        if (locations == null) {
            locations = Collections.emptyList();
        }
        return new LocationResult(locations);
    }

    /** The newest location, or null if there is none. */
    public Location getLastLocation() {
        return mLocations.isEmpty() ? null : mLocations.get(mLocations.size() - 1);
    }
}
