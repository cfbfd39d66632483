// Stand-in for Google Play services' com.google.android.gms.maps.model.VisibleRegion, which is not served here: only the members this app calls.
package com.google.android.gms.maps.model;

/** The part of the earth the map shows. */
public final class VisibleRegion {

    /** The smallest bounds that contain the visible area. */
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }

    @Override
    public String toString() {
        return "VisibleRegion{" + latLngBounds + "}";
    }
}
