// Stand-in for android-maps-utils' com.google.maps.android.clustering.ClusterItem, which is not usable here (it is built against the real Google maps classes): only the members this app calls.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

/** Something a {@link ClusterManager} places on the map. */
public interface ClusterItem {
    LatLng getPosition();
}
