// Stand-in for android-maps-utils' com.google.maps.android.MarkerManager, which is not usable here (it is built against the real Google maps classes): only the members this app calls.
package com.google.maps.android;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Keeps the markers of a map in separate collections, so that one collection can be cleared at a time. */
public class MarkerManager {

    private final GoogleMap mMap;

    public MarkerManager(GoogleMap map) {
        mMap = map;
    }

    public Collection newCollection() {
        return new Collection();
    }

    /** A group of markers on the map. */
    public class Collection {
        private final List<Marker> mMarkers = new ArrayList<Marker>();

        Collection() {
        }

        public Marker addMarker(MarkerOptions options) {
            Marker marker = mMap.addMarker(options);
            mMarkers.add(marker);
            return marker;
        }

        public boolean remove(Marker marker) {
            if (mMarkers.remove(marker)) {
                marker.remove();
                return true;
            }
            return false;
        }

        /** Takes every marker of the collection off the map. */
        public void clear() {
            for (Marker marker : mMarkers) {
                marker.remove();
            }
            mMarkers.clear();
        }

        /**
         * A copy in adding order; the library returns a read-only live view instead.
         */
        public java.util.Collection<Marker> getMarkers() {
            return Collections.unmodifiableList(new ArrayList<Marker>(mMarkers));
        }
    }
}
