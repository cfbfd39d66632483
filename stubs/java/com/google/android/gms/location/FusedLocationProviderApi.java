// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi, which is not served here: only the members this app calls.
package com.google.android.gms.location;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The GoogleApiClient-based access to the fused location provider ({@link LocationServices#FusedLocationApi}).
 * It reads the same location as {@link FusedLocationProviderClient}; updates stop when the client disconnects.
 */
public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /** The last known location, or null if none is known. */
    public Location getLastLocation(GoogleApiClient client) {
        checkConnected(client);
        return FusedLocationProviderClient.getLastKnownLocation();
    }

    /** Sends location updates to the listener, on the calling thread's looper (the main looper if it has none). */
    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        checkConnected(client);
        if (request == null || listener == null) {
            throw new NullPointerException("request and listener must not be null");
        }
        FusedLocationProviderClient.register(listener, Looper.myLooper(), new FusedLocationProviderClient.Receiver() {
            @Override
            public boolean isActive() {
                return client.isConnected();
            }

            @Override
            public void onLocation(Location location) {
                listener.onLocationChanged(location);
            }
        });
    }

    private static void checkConnected(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
