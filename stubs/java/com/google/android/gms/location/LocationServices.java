// Stand-in for Google Play services' com.google.android.gms.location.LocationServices, which is not served here: only the members this app calls.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

/** Entry points to the location APIs. */
public final class LocationServices {

    /** The location API, for {@link com.google.android.gms.common.api.GoogleApiClient.Builder#addApi}. */
    public static final Api API = new Api("LocationServices.API");

    /** The fused location provider, through a GoogleApiClient. */
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient();
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient();
    }
}
