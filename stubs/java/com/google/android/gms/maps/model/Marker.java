// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker, which is not served here: only the members this app calls.
package com.google.android.gms.maps.model;

import java.util.Collection;

/** A marker on a map, made by GoogleMap.addMarker. */
public final class Marker {

    private final LatLng mPosition;
    private final BitmapDescriptor mIcon;
    private final Collection<Marker> mOwner;

    /**
     * @param options where the marker stands and what it looks like
     * @param owner the map's collection of markers, which the marker leaves when it is removed
     */
    public Marker(MarkerOptions options, Collection<Marker> owner) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in MarkerOptions");
        }
        mPosition = options.getPosition();
        mIcon = options.getIcon();
        mOwner = owner;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    /** Takes the marker off its map; removing it twice does nothing. */
    public void remove() {
        mOwner.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{" + mPosition + (mIcon != null ? ", " + mIcon : "") + "}";
    }
}
