// Stand-in for Google Play services' com.google.android.gms.location.LocationListener, which is not served here: only the members this app calls.
package com.google.android.gms.location;

import android.location.Location;

/** Receives location updates requested through {@link FusedLocationProviderApi}. */
public interface LocationListener {
    void onLocationChanged(Location location);
}
