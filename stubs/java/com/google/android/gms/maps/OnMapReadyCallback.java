// Stand-in for Google Play services' com.google.android.gms.maps.OnMapReadyCallback, which is not served here: only the members this app calls.
package com.google.android.gms.maps;

/** Told when the map of a {@link SupportMapFragment} can be used. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
