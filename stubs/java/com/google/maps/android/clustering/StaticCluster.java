// Stand-in for android-maps-utils' com.google.maps.android.clustering.algo.StaticCluster, which is not usable here (it is built against the real Google maps classes): only the members this app calls.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** A cluster whose marker stands at a fixed position (that of the item it grew from). */
class StaticCluster<T extends ClusterItem> implements Cluster<T> {

    private final LatLng mCenter;
    private final List<T> mItems = new ArrayList<T>();

    StaticCluster(LatLng center) {
        mCenter = center;
    }

    void add(T item) {
        mItems.add(item);
    }

    @Override
    public LatLng getPosition() {
        return mCenter;
    }

    @Override
    public Collection<T> getItems() {
        return Collections.unmodifiableList(mItems);
    }

    @Override
    public int getSize() {
        return mItems.size();
    }

    @Override
    public String toString() {
        return "StaticCluster{center=" + mCenter + ", size=" + mItems.size() + "}";
    }
}
