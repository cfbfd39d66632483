// Stand-in for Google Play services' com.google.android.gms.location.LocationSettingsRequest, which is not served here: only the members this app calls.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The location requests whose device settings {@link SettingsClient} is to check. */
public final class LocationSettingsRequest {

    private final List<LocationRequest> mRequests;

    private LocationSettingsRequest(List<LocationRequest> requests) {
        mRequests = Collections.unmodifiableList(new ArrayList<LocationRequest>(requests));
    }

    /** Builds a {@link LocationSettingsRequest}. */
    public static final class Builder {
        private final List<LocationRequest> mRequests = new ArrayList<LocationRequest>();

        public Builder() {
        }

        public Builder addLocationRequest(LocationRequest request) {
            if (request == null) {
                throw new IllegalArgumentException("LocationRequest must not be null");
            }
            mRequests.add(request);
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(mRequests);
        }
    }

    @Override
    public String toString() {
        return "LocationSettingsRequest" + mRequests;
    }
}
