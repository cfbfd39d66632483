// Stand-in for android-maps-utils' com.google.maps.android.clustering.view.DefaultClusterRenderer, which is not usable here (it is built against the real Google maps classes): only the members this app calls.
package com.google.maps.android.clustering.view;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.ui.IconGenerator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Draws a {@link ClusterManager}'s clusters: one marker for a cluster that {@link #shouldRenderAsCluster}
 * accepts, otherwise one marker per item. Subclasses style the markers in the onBefore...Rendered hooks.
 * Every re-cluster replaces the previous markers (the stand-in does not animate).
 */
public class DefaultClusterRenderer<T extends ClusterItem> {

    /** Clusters of this many items or fewer are drawn as their items. */
    private static final int MIN_CLUSTER_SIZE = 4;

    private final Context mContext;
    private final GoogleMap mMap;
    private final ClusterManager<T> mClusterManager;
    private final Map<Marker, Cluster<T>> mMarkerToCluster = new HashMap<Marker, Cluster<T>>();
    private final Map<Marker, T> mMarkerToItem = new HashMap<Marker, T>();
    private IconGenerator mDefaultIconGenerator;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        mContext = context;
        mMap = map;
        mClusterManager = clusterManager;
    }

    /** Replaces the markers on the map with those of the given clusters. */
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        removeMarkers();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                mMarkerToCluster.put(mClusterManager.getClusterMarkerCollection().addMarker(options), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    mMarkerToItem.put(mClusterManager.getMarkerCollection().addMarker(options), item);
                }
            }
        }
    }

    /** The renderer is being replaced: its markers leave the map. */
    public void onRemove() {
        removeMarkers();
    }

    /** The cluster a marker stands for, or null. */
    public Cluster<T> getCluster(Marker marker) {
        return mMarkerToCluster.get(marker);
    }

    /** The single item a marker stands for, or null. */
    public T getClusterItem(Marker marker) {
        return mMarkerToItem.get(marker);
    }

    /** Called before an item's marker is added; the default leaves the default marker. */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /** Called before a cluster's marker is added; the default shows the number of items. */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        if (mDefaultIconGenerator == null) {
            mDefaultIconGenerator = new IconGenerator(mContext);
        }
        Bitmap icon = mDefaultIconGenerator.makeIcon(String.valueOf(cluster.getSize()));
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
        icon.recycle();
    }

    /** Whether a cluster is drawn as one marker (true) or as its items. */
    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > MIN_CLUSTER_SIZE;
    }

    private void removeMarkers() {
        for (Marker marker : mMarkerToCluster.keySet()) {
            if (!mClusterManager.getClusterMarkerCollection().remove(marker)) {
                marker.remove();
            }
        }
        for (Marker marker : mMarkerToItem.keySet()) {
            if (!mClusterManager.getMarkerCollection().remove(marker)) {
                marker.remove();
            }
        }
        mMarkerToCluster.clear();
        mMarkerToItem.clear();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{clusters=" + mMarkerToCluster.size() + ", items=" + mMarkerToItem.size()
                + ", map=" + mMap + "}";
    }
}
