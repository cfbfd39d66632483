// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate, which is not served here: only the members this app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move, made by {@link CameraUpdateFactory} and applied with GoogleMap.moveCamera / animateCamera. */
public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /**
     * The camera position after the move.
     * @param current the camera position before it
     * @param width map width in pixels
     * @param height map height in pixels
     * @param density display density
     */
    abstract CameraPosition apply(CameraPosition current, int width, int height, float density);
}
