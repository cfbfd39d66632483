// Stand-in for android-maps-utils' com.google.maps.android.clustering.ClusterManager, which is not usable here (it is built against the real Google maps classes): only the members this app calls.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Groups the items it is given into clusters for the map's zoom level and has its renderer draw them.
 * Items closer together than {@value #MAX_DISTANCE_AT_ZOOM}dp (in 256dp-per-tile screen units) at the
 * current whole zoom level share a cluster, which stands where its first item stands. Register it as
 * the map's camera-idle, marker-click and info-window-click listener: it re-clusters when the zoom
 * level changes and passes taps on its markers to the cluster / item listeners.
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    /** How near (in dp at 256dp per tile) items must be to share a cluster. */
    private static final int MAX_DISTANCE_AT_ZOOM = 100;
    private static final double TILE_SIZE = 256.0;

    /** Told when a cluster marker is tapped; returning true consumes the tap. */
    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    /** Told when a cluster marker's info window is tapped. */
    public interface OnClusterInfoWindowClickListener<T extends ClusterItem> {
        void onClusterInfoWindowClick(Cluster<T> cluster);
    }

    /** Told when a single item's marker is tapped; returning true consumes the tap. */
    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    /** Told when a single item's info window is tapped. */
    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    private final GoogleMap mMap;
    private final MarkerManager.Collection mMarkers;
    private final MarkerManager.Collection mClusterMarkers;
    private final List<T> mItems = new ArrayList<T>();
    private DefaultClusterRenderer<T> mRenderer;
    private CameraPosition mPreviousCameraPosition;

    private OnClusterClickListener<T> mOnClusterClickListener;
    private OnClusterInfoWindowClickListener<T> mOnClusterInfoWindowClickListener;
    private OnClusterItemClickListener<T> mOnClusterItemClickListener;
    private OnClusterItemInfoWindowClickListener<T> mOnClusterItemInfoWindowClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        mMap = map;
        MarkerManager markerManager = new MarkerManager(map);
        mMarkers = markerManager.newCollection();
        mClusterMarkers = markerManager.newCollection();
        mRenderer = new DefaultClusterRenderer<T>(context, map, this);
    }

    /** The markers of single items. */
    public MarkerManager.Collection getMarkerCollection() {
        return mMarkers;
    }

    /** The markers of clusters. */
    public MarkerManager.Collection getClusterMarkerCollection() {
        return mClusterMarkers;
    }

    /** Replaces the renderer (the old one is told {@code onRemove()}) and re-clusters. */
    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        mRenderer.onRemove();
        mRenderer = renderer;
        cluster();
    }

    public void addItem(T item) {
        mItems.add(item);
    }

    /** Forgets every item; the map changes at the next {@link #cluster()}. */
    public void clearItems() {
        mItems.clear();
    }

    /** Groups the items for the current zoom level and redraws them. */
    public void cluster() {
        mRenderer.onClustersChanged(clusters(mMap.getCameraPosition().zoom));
    }

    @Override
    public void onCameraIdle() {
        CameraPosition position = mMap.getCameraPosition();
        if (mPreviousCameraPosition != null && mPreviousCameraPosition.zoom == position.zoom) {
            return;
        }
        mPreviousCameraPosition = position;
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = mRenderer.getCluster(marker);
        if (cluster != null) {
            return mOnClusterClickListener != null && mOnClusterClickListener.onClusterClick(cluster);
        }
        T item = mRenderer.getClusterItem(marker);
        if (item != null) {
            return mOnClusterItemClickListener != null && mOnClusterItemClickListener.onClusterItemClick(item);
        }
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Cluster<T> cluster = mRenderer.getCluster(marker);
        if (cluster != null) {
            if (mOnClusterInfoWindowClickListener != null) {
                mOnClusterInfoWindowClickListener.onClusterInfoWindowClick(cluster);
            }
            return;
        }
        T item = mRenderer.getClusterItem(marker);
        if (item != null && mOnClusterItemInfoWindowClickListener != null) {
            mOnClusterItemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
        }
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        mOnClusterClickListener = listener;
    }

    public void setOnClusterInfoWindowClickListener(OnClusterInfoWindowClickListener<T> listener) {
        mOnClusterInfoWindowClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        mOnClusterItemClickListener = listener;
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        mOnClusterItemInfoWindowClickListener = listener;
    }

    /**
     * Each item not yet in a cluster starts one, which takes every other free item within half the cluster
     * distance of it on both axes. Items are looked up through a grid of cells one cluster distance wide.
     */
    private Set<Cluster<T>> clusters(float zoom) {
        int discreteZoom = (int) zoom;
        double span = MAX_DISTANCE_AT_ZOOM / Math.pow(2.0, discreteZoom) / TILE_SIZE;
        int count = mItems.size();
        double[] xs = new double[count];
        double[] ys = new double[count];
        Map<Long, List<Integer>> grid = new HashMap<Long, List<Integer>>();
        for (int i = 0; i < count; i++) {
            LatLng position = mItems.get(i).getPosition();
            xs[i] = worldX(position.longitude);
            ys[i] = worldY(position.latitude);
            Long cell = cell((long) Math.floor(xs[i] / span), (long) Math.floor(ys[i] / span));
            List<Integer> members = grid.get(cell);
            if (members == null) {
                members = new ArrayList<Integer>();
                grid.put(cell, members);
            }
            members.add(i);
        }

        Set<Cluster<T>> result = new LinkedHashSet<Cluster<T>>();
        boolean[] taken = new boolean[count];
        for (int i = 0; i < count; i++) {
            if (taken[i]) {
                continue;
            }
            T seed = mItems.get(i);
            StaticCluster<T> cluster = new StaticCluster<T>(seed.getPosition());
            long cellX = (long) Math.floor(xs[i] / span);
            long cellY = (long) Math.floor(ys[i] / span);
            List<Integer> near = new ArrayList<Integer>();
            for (long dx = -1; dx <= 1; dx++) {
                for (long dy = -1; dy <= 1; dy++) {
                    List<Integer> members = grid.get(cell(cellX + dx, cellY + dy));
                    if (members != null) {
                        near.addAll(members);
                    }
                }
            }
            Collections.sort(near);
            for (int j : near) {
                if (!taken[j] && Math.abs(xs[j] - xs[i]) <= span / 2.0 && Math.abs(ys[j] - ys[i]) <= span / 2.0) {
                    taken[j] = true;
                    cluster.add(mItems.get(j));
                }
            }
            result.add(cluster);
        }
        return result;
    }

    private static Long cell(long x, long y) {
        return Long.valueOf(x * 0x100000000L + y);
    }

    private static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    private static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }
}
