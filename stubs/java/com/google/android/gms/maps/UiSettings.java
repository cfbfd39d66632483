// Stand-in for Google Play services' com.google.android.gms.maps.UiSettings, which is not served here: only the members this app calls.
package com.google.android.gms.maps;

/** Which controls and gestures a {@link GoogleMap} offers. The stand-in draws no controls; it keeps the choices. */
public final class UiSettings {

    private boolean mCompassEnabled = true;
    private boolean mMyLocationButtonEnabled = true;
    private boolean mTiltGesturesEnabled = true;
    private boolean mRotateGesturesEnabled = true;
    private boolean mScrollGesturesEnabled = true;
    private boolean mZoomGesturesEnabled = true;
    private boolean mIndoorLevelPickerEnabled = true;
    private boolean mMapToolbarEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        mTiltGesturesEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        mRotateGesturesEnabled = enabled;
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        mIndoorLevelPickerEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbarEnabled = enabled;
    }

    /** Turns every gesture (scroll, zoom, tilt, rotate) on or off. */
    public void setAllGesturesEnabled(boolean enabled) {
        mScrollGesturesEnabled = enabled;
        mZoomGesturesEnabled = enabled;
        mTiltGesturesEnabled = enabled;
        mRotateGesturesEnabled = enabled;
    }

    @Override
    public String toString() {
        return "UiSettings{compass=" + mCompassEnabled + ", myLocationButton=" + mMyLocationButtonEnabled
                + ", scroll=" + mScrollGesturesEnabled + ", zoom=" + mZoomGesturesEnabled + ", tilt=" + mTiltGesturesEnabled
                + ", rotate=" + mRotateGesturesEnabled + ", indoorLevelPicker=" + mIndoorLevelPickerEnabled
                + ", mapToolbar=" + mMapToolbarEnabled + "}";
    }
}
