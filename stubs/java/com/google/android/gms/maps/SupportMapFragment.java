// Stand-in for Google Play services' com.google.android.gms.maps.SupportMapFragment, which is not served here: only the members this app calls.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A support-library fragment holding a {@link GoogleMap}. Its view is a plain, map-coloured area whose size the
 * map projects over. Usable from layout XML ({@code <fragment android:name="...SupportMapFragment">}).
 */
public class SupportMapFragment extends Fragment {

    private static final int MAP_BACKGROUND = Color.rgb(0xE5, 0xE3, 0xDF);

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<OnMapReadyCallback>();
    private GoogleMap mMap;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(MAP_BACKGROUND);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverPendingLater();
    }

    /**
     * Hands the map to the callback on the main thread, once the fragment's view exists.
     * Must be called on the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        if (callback == null) {
            throw new NullPointerException("callback must not be null.");
        }
        mPendingCallbacks.add(callback);
        deliverPendingLater();
    }

    private void deliverPendingLater() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getView() == null || mPendingCallbacks.isEmpty()) {
                    // not shown yet: onViewCreated delivers them
                    return;
                }
                if (mMap == null) {
                    mMap = new GoogleMap(SupportMapFragment.this);
                }
                List<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>(mPendingCallbacks);
                mPendingCallbacks.clear();
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(mMap);
                }
                mMap.onLoaded();
            }
        });
    }
}
