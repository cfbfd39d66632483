// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient, which is not served here: only the members this app calls.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point to the Google Play services APIs it is built with. The stand-in's services are in-process, so
 * {@link #connect()} always succeeds: the connection callbacks are told on the main thread, as in the real library.
 */
public class GoogleApiClient {

    /** Told when the client connects or its connection is suspended. */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /** Told when the client cannot connect. */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** Builds a {@link GoogleApiClient}. */
    public static final class Builder {
        private final Context mContext;
        private final List<Api> mApis = new ArrayList<Api>();
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, mApis, mCallbacks, mFailedListeners);
        }
    }

    private final Context mContext;
    private final List<Api> mApis;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private boolean mConnected;
    private boolean mConnecting;
    /** Bumped by every connect/disconnect, so that a pending connection dropped by disconnect() is not reported. */
    private int mAttempt;

    private GoogleApiClient(Context context, List<Api> apis, List<ConnectionCallbacks> callbacks,
            List<OnConnectionFailedListener> failedListeners) {
        mContext = context;
        mApis = new ArrayList<Api>(apis);
        mCallbacks = new ArrayList<ConnectionCallbacks>(callbacks);
        mFailedListeners = new ArrayList<OnConnectionFailedListener>(failedListeners);
    }

    /** Connects; the connection callbacks hear of it on the main thread. Does nothing if connected or connecting. */
    public void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        final int attempt = ++mAttempt;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (attempt != mAttempt || !mConnecting) {
                    return;
                }
                mConnecting = false;
                mConnected = true;
                for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(mCallbacks)) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    /** Disconnects; location updates requested through this client stop. */
    public void disconnect() {
        mAttempt++;
        mConnecting = false;
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }
}
