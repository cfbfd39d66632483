// Stand-in for Google Play services' com.google.android.gms.location.LocationSettingsResponse, which is not served here: only the members this app calls.
package com.google.android.gms.location;

/** The answer of a successful {@link SettingsClient#checkLocationSettings} call. */
public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
