// Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions, which is not served here: only the members this app calls.
package com.google.android.gms.maps.model;

/** What a marker added with GoogleMap.addMarker looks like and where it stands. */
public final class MarkerOptions {

    private LatLng mPosition;
    private BitmapDescriptor mIcon;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        mPosition = position;
        return this;
    }

    /** The marker image; null means the default marker. */
    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }
}
