// Stand-in for Google Play services' com.google.android.gms.location.SettingsClient, which is not served here: only the members this app calls.
package com.google.android.gms.location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Checks whether the device settings allow the requested location updates. */
public class SettingsClient {

    SettingsClient() {
    }

    /**
     * The stand-in's location source needs no device setting, so the check always succeeds
     * (the app looks at the providers and permissions itself).
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        if (request == null) {
            throw new NullPointerException("LocationSettingsRequest must not be null");
        }
        // Play services may fail with RESOLUTION_REQUIRED; this won't.
        return Tasks.forResult(new LocationSettingsResponse());
    }
}
