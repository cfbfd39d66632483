// Stand-in for android-maps-utils' com.google.maps.android.clustering.Cluster, which is not usable here (it is built against the real Google maps classes): only the members this app calls.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

/** A group of nearby {@link ClusterItem}s shown as one marker. */
public interface Cluster<T extends ClusterItem> {

    /** Where the cluster's marker stands. */
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
