// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderClient, which is not served here: only the members this app calls.
package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fused location provider. There is no location hardware behind the stand-in: the device's position is
 * whatever a run last set with {@link #setLocation(Location)}. Each set location goes to every registered
 * {@link LocationCallback} (on the looper given when it was registered) and every {@link LocationListener}
 * registered through {@link FusedLocationProviderApi}, and becomes the last known location. A receiver that
 * registers while a location is known gets it as its first update.
 */
public class FusedLocationProviderClient {

    /** Something that receives location updates. */
    interface Receiver {
        /** False once the receiver no longer wants updates (for example, its client disconnected). */
        boolean isActive();

        void onLocation(Location location);
    }

    private static final Object sLock = new Object();
    private static Location sLastLocation;
    /** Registered receivers, by the callback or listener the app registered, with the handler to deliver on. */
    private static final Map<Object, Registration> sRegistrations = new LinkedHashMap<Object, Registration>();

    FusedLocationProviderClient() {
    }

    /**
     * Sets the device's current location (stand-in only: this is how a run moves the device). Null forgets it.
     */
    public static void setLocation(Location location) {
        List<Registration> registrations;
        synchronized (sLock) {
            sLastLocation = location == null ? null : new Location(location);
            if (location == null) {
                return;
            }
            registrations = new ArrayList<Registration>(sRegistrations.values());
        }
        for (Registration registration : registrations) {
            registration.deliver(location);
        }
    }

    /** The last location set, or null. */
    static Location getLastKnownLocation() {
        synchronized (sLock) {
            return sLastLocation == null ? null : new Location(sLastLocation);
        }
    }

    /** Registers (or re-registers) a receiver under the given key; it gets the current location first, if one is known. */
    static void register(Object key, Looper looper, Receiver receiver) {
        Registration registration = new Registration(key, new Handler(looper != null ? looper : Looper.getMainLooper()), receiver);
        Location current;
        synchronized (sLock) {
            sRegistrations.put(key, registration);
            current = sLastLocation;
        }
        if (current != null) {
            registration.deliver(current);
        }
    }

    static void unregister(Object key) {
        synchronized (sLock) {
            sRegistrations.remove(key);
        }
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        if (request == null || callback == null) {
            throw new NullPointerException("request and callback must not be null");
        }
        register(callback, looper, new Receiver() {
            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public void onLocation(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        });
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        unregister(callback);
        return Tasks.forResult(null);
    }

    private static final class Registration {
        private final Object mKey;
        private final Handler mHandler;
        private final Receiver mReceiver;

        Registration(Object key, Handler handler, Receiver receiver) {
            mKey = key;
            mHandler = handler;
            mReceiver = receiver;
        }

        void deliver(Location location) {
            final Location copy = new Location(location);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (sLock) {
                        if (sRegistrations.get(mKey) != Registration.this) {
                            return;
                        }
                        if (!mReceiver.isActive()) {
                            sRegistrations.remove(mKey);
                            return;
                        }
                    }
                    mReceiver.onLocation(copy);
                }
            });
        }
    }
}
