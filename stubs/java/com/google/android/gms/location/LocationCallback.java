// Stand-in for Google Play services' com.google.android.gms.location.LocationCallback, which is not served here: only the members this app calls.
package com.google.android.gms.location;

/** Receives location updates requested through {@link FusedLocationProviderClient}. */
public class LocationCallback {

    /** Called with each new location. */
    public void onLocationResult(LocationResult result) {
    }
}
