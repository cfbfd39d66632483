// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap, which is not served here: only the members this app calls.
package com.google.android.gms.maps;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map of a {@link SupportMapFragment}. It draws no tiles: it keeps the camera position, the markers, the
 * settings and the listeners it is given, projects with Web Mercator over the size of the fragment's view, and
 * tells the camera listeners of every camera move on the main thread, as the real map does.
 */
public final class GoogleMap {

    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    /** Told when the camera starts moving. */
    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    /** Told while the camera moves. */
    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    /** Told when the camera has stopped moving. */
    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    /** Told when a marker is tapped; returning true stops the default (centring the camera on the marker). */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** Told when a marker's info window is tapped. */
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /** Told when the my-location button is tapped; returning true stops the default (centring on the location). */
    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private final SupportMapFragment mFragment;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();

    private CameraPosition mCamera = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM);
    private boolean mCameraEventPending;
    private boolean mLoaded;

    private OnCameraMoveStartedListener mOnCameraMoveStartedListener;
    private OnCameraMoveListener mOnCameraMoveListener;
    private OnCameraIdleListener mOnCameraIdleListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private OnMyLocationButtonClickListener mOnMyLocationButtonClickListener;

    private LocationSource mLocationSource;
    private LocationSource mActiveLocationSource;
    private boolean mMyLocationEnabled;
    private Location mMyLocation;
    private boolean mIndoorEnabled = true;
    private boolean mBuildingsEnabled = true;

    GoogleMap(SupportMapFragment fragment) {
        mFragment = fragment;
    }

    // ---- camera ----

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.apply(mCamera, width(), height(), density()));
    }

    /** Moves the camera; the stand-in does not animate, so this is {@link #moveCamera}. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(mCamera, width(), height(), density());
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        mOnCameraMoveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        mOnCameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    // ---- markers ----

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        mMarkers.clear();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    // ---- layers and settings ----

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public boolean setIndoorEnabled(boolean enabled) {
        mIndoorEnabled = enabled;
        return true;
    }

    public void setBuildingsEnabled(boolean enabled) {
        mBuildingsEnabled = enabled;
    }

    /** Where the my-location layer takes locations from; null means the device's own provider. */
    public void setLocationSource(LocationSource source) {
        mLocationSource = source;
        updateLocationSource();
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        updateLocationSource();
    }

    /** The last location the my-location layer was given, or null. */
    public Location getMyLocation() {
        return mMyLocation;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        mOnMyLocationButtonClickListener = listener;
    }

    // ---- stand-in only: what a run uses in place of a finger ----

    /** The markers on the map, in the order they were added (stand-in only). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(mMarkers));
    }

    /**
     * Taps a marker (stand-in only): the marker-click listener is told, and unless it returns true the camera
     * centres on the marker.
     */
    public void performMarkerClick(Marker marker) {
        if (!mMarkers.contains(marker)) {
            return;
        }
        if (mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        setCamera(new CameraPosition(marker.getPosition(), mCamera.zoom));
    }

    /** Taps a marker's info window (stand-in only). */
    public void performInfoWindowClick(Marker marker) {
        if (mMarkers.contains(marker) && mOnInfoWindowClickListener != null) {
            mOnInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** Taps the my-location button (stand-in only); unless the listener returns true, the camera centres on the location. */
    public void performMyLocationButtonClick() {
        if (mOnMyLocationButtonClickListener != null && mOnMyLocationButtonClickListener.onMyLocationButtonClick()) {
            return;
        }
        if (mMyLocation != null) {
            setCamera(new CameraPosition(new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude()), mCamera.zoom));
        }
    }

    // ---- internal ----

    /** The map has loaded (its first onMapReady was delivered): the camera listeners hear that it is idle. */
    void onLoaded() {
        if (mLoaded) {
            return;
        }
        mLoaded = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnCameraIdleListener != null) {
                    mOnCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    static float clampZoom(float zoom) {
        if (Float.isNaN(zoom)) {
            return MIN_ZOOM;
        }
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private void setCamera(CameraPosition camera) {
        mCamera = camera;
        if (mCameraEventPending) {
            return;
        }
        // moves made before the listeners run are reported together, as one move
        mCameraEventPending = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCameraEventPending = false;
                if (mOnCameraMoveStartedListener != null) {
                    mOnCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
                }
                if (mOnCameraMoveListener != null) {
                    mOnCameraMoveListener.onCameraMove();
                }
                if (mOnCameraIdleListener != null) {
                    mOnCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    private void updateLocationSource() {
        LocationSource wanted = mMyLocationEnabled ? mLocationSource : null;
        if (wanted == mActiveLocationSource) {
            return;
        }
        if (mActiveLocationSource != null) {
            mActiveLocationSource.deactivate();
        }
        mActiveLocationSource = wanted;
        if (wanted != null) {
            final LocationSource source = wanted;
            wanted.activate(new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (mActiveLocationSource == source) {
                        mMyLocation = location;
                    }
                }
            });
        }
    }

    private int width() {
        View view = mFragment.getView();
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            return view.getWidth();
        }
        return displayMetrics().widthPixels;
    }

    private int height() {
        View view = mFragment.getView();
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            return view.getHeight();
        }
        return displayMetrics().heightPixels;
    }

    private float density() {
        return displayMetrics().density;
    }

    private DisplayMetrics displayMetrics() {
        Context context = mFragment.getContext();
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        return resources.getDisplayMetrics();
    }

    @Override
    public String toString() {
        return "GoogleMap{camera=" + mCamera + ", markers=" + mMarkers.size() + ", indoor=" + mIndoorEnabled
                + ", buildings=" + mBuildingsEnabled + ", myLocation=" + mMyLocationEnabled + "}";
    }
}
