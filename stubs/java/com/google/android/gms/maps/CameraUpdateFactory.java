// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdateFactory, which is not served here: only the members this app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Makes {@link CameraUpdate}s. */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Centres the camera on a point at a zoom level. */
    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        if (latLng == null) {
            throw new NullPointerException("null LatLng");
        }
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return new CameraPosition(latLng, GoogleMap.clampZoom(zoom));
            }
        };
    }

    /**
     * Centres the camera on the bounds at the greatest zoom level that shows them all, leaving
     * {@code padding} pixels free on each side of the map.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        if (bounds == null) {
            throw new NullPointerException("null LatLngBounds");
        }
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                double west = Projection.worldX(bounds.southwest.longitude);
                double east = Projection.worldX(bounds.northeast.longitude);
                if (east < west) {
                    east += 1.0;
                }
                double north = Projection.worldY(bounds.northeast.latitude);
                double south = Projection.worldY(bounds.southwest.latitude);
                double spanX = east - west;
                double spanY = south - north;
                double freeWidth = Math.max(1, width - 2 * padding);
                double freeHeight = Math.max(1, height - 2 * padding);
                double zoom = GoogleMap.MAX_ZOOM;
                double tile = Projection.worldSize(0f, density);
                if (spanX > 0) {
                    zoom = Math.min(zoom, log2(freeWidth / (tile * spanX)));
                }
                if (spanY > 0) {
                    zoom = Math.min(zoom, log2(freeHeight / (tile * spanY)));
                }
                LatLng target = new LatLng(Projection.latitude((north + south) / 2.0),
                        Projection.longitude((west + east) / 2.0));
                return new CameraPosition(target, GoogleMap.clampZoom((float) zoom));
            }
        };
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
