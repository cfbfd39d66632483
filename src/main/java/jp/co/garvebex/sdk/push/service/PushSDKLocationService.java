/*
 * Runs one position upload per start command. It checks that location sending is switched on, then
 * reads the stored user id and the newest cached fix from getLastLocation, and then checks that
 * the network is online. If all of these are present, it queues a non-cached Volley request built
 * by UserDao. Each exit either stops the service for its own startId or leaves the stop to the
 * response or error listener.
 */
package jp.co.garvebex.sdk.push.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.model.SdkResponseDto;
import jp.co.garvebex.sdk.push.model.UserDao;
import jp.co.garvebex.sdk.push.utils.CustomJsonRequest;
import jp.co.garvebex.sdk.push.utils.CustomSharedPreferences;
import jp.co.garvebex.sdk.push.utils.PushSDKConstant;
import jp.co.garvebex.sdk.push.utils.PushSDKLibs;
import jp.co.garvebex.sdk.push.utils.PushSDKLog;

/**
 * Sends the device position (the newest last known location) to the push server with
 * user/position, then stops. Started by the settings screen and by SchedulePushLocationReceiver.
 */
public class PushSDKLocationService extends Service {

    private static final String TAG = "PushSDKLocationService";

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so this service can only be started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Initialises the preference helper with this service's context if nothing has done so
        // yet, because every read below goes through it.
        if (!CustomSharedPreferences.isInited()) {
            CustomSharedPreferences.init(this);
        }
        // The default of false keeps sending off until the preference has been set to true.
        if (!CustomSharedPreferences.getPreferences(PushSDKConstant.Preference_Key.ENABLE_PUSH_LOCATION_PEF, false)) {
            PushSDKLog.i(TAG, "location sending is off");
            // stopSelf(startId) stops the service only if no newer start has arrived since, so a
            // later start command is not cut short.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        String uuid = CustomSharedPreferences.getPreferences(PushSDKConstant.Preference_Key.UUID_PEF, "");
        Location location = getLastLocation();
        // Any one gap ends the run: an empty user id, no usable fix, or no network.
        if (TextUtils.isEmpty(uuid) || location == null || !PushSDKManager.isNetworkOnline(this)) {
            PushSDKLog.i(TAG, "position not sent (user " + uuid + ", location " + location + ")");
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // startId is final so the anonymous listeners can capture it. The service stays alive
        // until one of them runs.
        CustomJsonRequest<SdkResponseDto> request = new UserDao(this).UpdateLocation(uuid,
                location.getLatitude(), location.getLongitude(),
                new Response.Listener<SdkResponseDto>() {
                    @Override
                    public void onResponse(SdkResponseDto response) {
                        PushSDKLog.i(TAG, "position sent");
                        stopSelf(startId);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        PushSDKLog.e(TAG, "position not sent: " + error.getMessage());
                        stopSelf(startId);
                    }
                });
        // With no request built, no listener will ever run, so the service has to stop here.
        if (request == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Turns off Volley's cache so every position post goes to the server.
        request.setShouldCache(false);
        PushSDKManager.getCurrentNetWorkRequest(this).add(request);
        return START_NOT_STICKY;
    }

    /** The newest last known location of the enabled providers, or null. */
    private Location getLastLocation() {
        // Without either location permission, the method returns before touching LocationManager.
        if (PushSDKLibs.isNotHaveGpsPermission(this)) {
            return null;
        }
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        Location best = null;
        try {
            // getProviders(true) lists only enabled providers.
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                // Keeps the newest fix. For example, a GPS fix at time 1000 and a network fix at
                // 2000 give the network fix. On equal times, the provider listed first wins.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // The check above passes with only coarse permission, but the GPS provider needs the
            // fine one, so a SecurityException can be thrown here. In that case the best fix found
            // so far is still returned.
            PushSDKLog.e(TAG, "no location permission: " + e.getMessage());
        }
        return best;
    }
}
