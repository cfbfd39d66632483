// Stand-in for Google Play services' com.google.android.gms.maps.LocationSource, which is not served here: only the members this app calls.
package com.google.android.gms.maps;

import android.location.Location;

/** Supplies the my-location layer of a {@link GoogleMap} with the device's location. */
public interface LocationSource {

    /** Receives the locations a source supplies. */
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    /** The map wants locations: the source should send them to the listener until {@link #deactivate()}. */
    void activate(OnLocationChangedListener listener);

    void deactivate();
}
