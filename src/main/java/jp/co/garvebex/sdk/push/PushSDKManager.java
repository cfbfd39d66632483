/*
 * Drives the push client for a host app through static methods that share one in-memory state: the
 * application context, the chosen server environment, the header cache, the badge callback and a
 * single Volley request queue. Nearly every public entry point first calls ensureInit, which makes
 * sure CustomSharedPreferences is ready; the rest of the state (user uuid, device token, settings,
 * unread count, saved header) lives in those preferences. initPushSDK must run first: it copies
 * the app's meta-data into preferences, registers the user once and then, through onUserReady,
 * sends the token and settings, refreshes the badge and starts or stops periodic position sending.
 * Later calls (settings, message list and detail, badge) need the stored user uuid and report
 * failures through PushSdkResponseHandler error codes.
 */
package jp.co.garvebex.sdk.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.garvebex.sdk.push.activity.PushSDKNoticeList;
import jp.co.garvebex.sdk.push.activity.PushSDKPrefernceActivity;
import jp.co.garvebex.sdk.push.model.BadgeDao;
import jp.co.garvebex.sdk.push.model.BadgeDto;
import jp.co.garvebex.sdk.push.model.NoticeDao;
import jp.co.garvebex.sdk.push.model.NoticeResponseDto;
import jp.co.garvebex.sdk.push.model.SdkResponseDto;
import jp.co.garvebex.sdk.push.model.UserDao;
import jp.co.garvebex.sdk.push.model.header.HeaderDto;
import jp.co.garvebex.sdk.push.receiver.SchedulePushLocationReceiver;
import jp.co.garvebex.sdk.push.service.PushSDKLocationService;
import jp.co.garvebex.sdk.push.utils.BadgeCallback;
import jp.co.garvebex.sdk.push.utils.CustomJsonRequest;
import jp.co.garvebex.sdk.push.utils.CustomSharedPreferences;
import jp.co.garvebex.sdk.push.utils.InAppViewCallback;
import jp.co.garvebex.sdk.push.utils.PresentDirectionMode;
import jp.co.garvebex.sdk.push.utils.PushSDKConstant;
import jp.co.garvebex.sdk.push.utils.PushSDKConstant.Preference_Key;
import jp.co.garvebex.sdk.push.utils.PushSDKLibs;
import jp.co.garvebex.sdk.push.utils.PushSDKLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the push SDK: registers the user and the device token with the push server,
 * keeps the user's settings there, and opens the message list and the settings screen.
 * <p>
 * The host application declares its settings as meta-data of its application element:
 * APP_ID (the app serial sent to user/init), SEND_ID (the sender id of the push registration)
 * and URL_SCHEME (the scheme that inappview:// links are handed to when no
 * {@link InAppViewCallback} is set).
 */
public class PushSDKManager {

    private static final String TAG = "PushSDKManager";

    /** Extra the SDK screens require, so that only the SDK opens them. */
    private static final String EXTRA_SECRET_KEY = "secret_key";
    private static final String EXTRA_SECRET_VALUE = "secret_value";

    /**
     * Number of messages kept, written to preferences on the first start and used as the fallback
     * when updateSetting finds no stored value.
     */
    private static final int DEFAULT_MAX_SAVED_MESSAGE = 50;

    /** How often the device position is sent while location sending is on. */
    private static final long LOCATION_INTERVAL = AlarmManager.INTERVAL_HOUR;

    /**
     * Intent action and target package of the push registration request built in
     * requestDeviceToken.
     */
    private static final String GCM_ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    private static final String GCM_PACKAGE = "com.google.android.gms";

    /**
     * Push servers. The host of each comes from a string resource of the SDK.
     */
    public enum Environment {
        /**
         * The only server; getCurrentEnvironment and retoreSavedEnvinroment fall back to it
         * whenever nothing else is chosen or saved.
         */
        PRODUCTION(R.string.push_sdk_host_url);

        /**
         * String resource id read by resolveHost each time a Context is available, so hostUrl
         * follows the current resources.
         */
        private final int hostResId;

        /** Base URL of the push API, ending with "/"; known once a Context has been seen. */
        public String hostUrl;

        Environment(int hostResId) {
            this.hostResId = hostResId;
        }

        private void resolveHost(Context context) {
            if (context == null) {
                return;
            }
            String host = context.getString(hostResId);
            if (!host.endsWith("/")) {
                host += "/";
            }
            hostUrl = host;
        }
    }

    /** Receiver of inappview:// links of the message detail. */
    public static InAppViewCallback mInAppViewCallback;

    /**
     * Application context of the current process, compared by identity in ensureInit to detect a
     * new application object; saveQuestionnaire and setTitle depend on it being set by an earlier
     * call.
     */
    private static Context sAppContext;
    /**
     * Null until setEnvironment, getCurrentEnvironment or retoreSavedEnvinroment assigns it.
     */
    private static Environment sCurrentEnvironment;
    /**
     * Set by initPushSDK from the debuggable flag of the host app.
     */
    private static boolean sIsDebug;
    /**
     * Kept across calls; initPushSDK replaces it only with a non-null callback.
     */
    private static BadgeCallback sBadgeCallback;
    /**
     * Created lazily by getCurrentNetWorkRequest and stopped and dropped by ensureInit when the
     * application context changes.
     */
    private static RequestQueue sRequestQueue;
    /**
     * Held only in memory; loadHeader uses the custom header only while this is true.
     */
    private static boolean sFlagHeaderChange;
    /**
     * Cached header; setFlagHeaderChange and setHeaderChange clear it so the next getHeaderSetting
     * rebuilds it.
     */
    private static HeaderDto sHeaderDto;

    private PushSDKManager() {
    }

    /**
     * A null context leaves every piece of state untouched, so callers that go on to use the
     * context still need it to be non-null.
     */
    private static void ensureInit(Context context) {
        if (context == null) {
            return;
        }
        // The application context is used so that static state does not hold on to an Activity.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sAppContext != app) {
            // first use in this process (or another application object): state of an earlier one is not reused
            sAppContext = app;
            CustomSharedPreferences.init(app);
            // A queue created for an earlier application object is stopped before a new one can be
            // created for this one.
            if (sRequestQueue != null) {
                sRequestQueue.stop();
                sRequestQueue = null;
            }
        }
        // Covers the case where the context is unchanged but the preferences were never
        // initialised.
        if (!CustomSharedPreferences.isInited()) {
            CustomSharedPreferences.init(context);
        }
    }

    // ------------------------------------------------------------------ environment

    public static void setEnvironment(Environment environment) {
        // Assigned before the null check, so passing null clears the choice and the next
        // getCurrentEnvironment restores the saved one or falls back to PRODUCTION.
        sCurrentEnvironment = environment;
        if (environment == null) {
            return;
        }
        // sAppContext may still be null before the first ensureInit, in which case hostUrl is left
        // as it was until getCurrentEnvironment resolves it.
        environment.resolveHost(sAppContext);
        // Before the preferences exist the choice lives only in memory; initPushSDK saves the name
        // later.
        if (CustomSharedPreferences.isInited()) {
            CustomSharedPreferences.setPreferences(Preference_Key.CURRENT_ENVIRONMENT, environment.name());
        }
    }

    /**
     * Resolution order: the environment in memory, then the saved name, then PRODUCTION; the host
     * URL is refreshed on every call.
     */
    public static Environment getCurrentEnvironment(Context context) {
        ensureInit(context);
        if (sCurrentEnvironment == null) {
            retoreSavedEnvinroment(context);
        }
        Environment env = sCurrentEnvironment != null ? sCurrentEnvironment : Environment.PRODUCTION;
        env.resolveHost(context != null ? context : sAppContext);
        return env;
    }

    /**
     * Restores the environment chosen by the app (saved at init), e.g. after the process was
     * restarted to show an SDK screen.
     */
    public static void retoreSavedEnvinroment(Context context) {
        ensureInit(context);
        // An empty default means nothing saved, and the current environment is then left as it is.
        String saved = CustomSharedPreferences.getPreferences(Preference_Key.CURRENT_ENVIRONMENT, "");
        if (!TextUtils.isEmpty(saved)) {
            try {
                // valueOf throws IllegalArgumentException for a name that matches no constant,
                // e.g. one saved by a build with other environments; that is logged and the
                // fallback below applies.
                sCurrentEnvironment = Environment.valueOf(saved);
            } catch (IllegalArgumentException e) {
                PushSDKLog.e(TAG, "unknown saved environment " + saved);
            }
        }
        // An environment already in memory survives a missing or unknown saved name; only when
        // none is set does PRODUCTION take over.
        if (sCurrentEnvironment == null) {
            sCurrentEnvironment = Environment.PRODUCTION;
        }
        sCurrentEnvironment.resolveHost(context);
    }

    public static boolean isIsDebug() {
        return sIsDebug;
    }

    // ------------------------------------------------------------------ init / settings

    public static void initPushSDK(Activity activity, PushSdkResponseHandler<SdkResponseDto> handler) {
        // Same as the three-argument form with the badge callback left as it is.
        initPushSDK(activity, handler, null);
    }

    /**
     * Starts the SDK: reads the app's settings, registers the user with user/init (once; the
     * user_uuid is kept), sends the device token when one has been received, sends the user's
     * settings, and refreshes the unread count.
     *
     * @param handler       told the result; success once the user is registered and the settings are sent
     * @param badgeCallback told the unread count whenever it is refreshed (kept when null)
     */
    public static void initPushSDK(Activity activity, final PushSdkResponseHandler<SdkResponseDto> handler,
                                   BadgeCallback badgeCallback) {
        // A null activity returns without reporting anything to the handler.
        if (activity == null) {
            return;
        }
        final Context context = activity.getApplicationContext() != null ? activity.getApplicationContext() : activity;
        ensureInit(activity);
        if (badgeCallback != null) {
            sBadgeCallback = badgeCallback;
        }
        // The debug flag is recomputed on every init from the host app's ApplicationInfo.
        sIsDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        Environment env = getCurrentEnvironment(context);
        // Saving the name lets retoreSavedEnvinroment find the same server after the process
        // restarts.
        CustomSharedPreferences.setPreferences(Preference_Key.CURRENT_ENVIRONMENT, env.name());

        // Must run before the APP_ID check below, because the app serial is only read from
        // preferences after this copies it out of the meta-data.
        readAppSettings(context);
        CustomSharedPreferences.setPreferences(Preference_Key.USER_AGENT_APP, buildUserAgent(context));

        // Defaults apply only on the very first start; afterwards the user's own choices in
        // preferences are kept.
        if (CustomSharedPreferences.getPreferences(Preference_Key.FIRST_START_APP_PREF, true)) {
            CustomSharedPreferences.setPreferences(Preference_Key.ENABLE_RECEIVE_PUSH_PEF, true);
            CustomSharedPreferences.setPreferences(Preference_Key.ENABLE_PUSH_LOCATION_PEF, true);
            CustomSharedPreferences.setPreferences(Preference_Key.ENABLE_CACHE_MESSAGE_PEF, true);
            CustomSharedPreferences.setPreferences(Preference_Key.MAX_SAVED_MESSAGE_PEF, DEFAULT_MAX_SAVED_MESSAGE);
            CustomSharedPreferences.setPreferences(Preference_Key.FIRST_START_APP_PREF, false);
        }

        String appSerial = CustomSharedPreferences.getPreferences(Preference_Key.APP_ID_PEF, "");
        if (TextUtils.isEmpty(appSerial)) {
            PushSDKLog.e(TAG, "APP_ID is not set in the application meta-data");
            notifyError(handler, PushSdkResponseHandler.ERR_MISSING_SETTING_PARAMTER, "APP_ID is not set");
            return;
        }
        // Without a network nothing is sent and the handler gets ERR_NO_NETWORK; the token request
        // below is not made either.
        if (!isNetworkOnline(context)) {
            notifyError(handler, PushSdkResponseHandler.ERR_NO_NETWORK, "No network");
            return;
        }

        // The registration is asynchronous, so on a first start no token is stored yet and
        // onUserReady sends none; it is sent on a later init once the receiver has stored it.
        requestDeviceToken(context);

        // A stored uuid means user/init already succeeded, so registration is skipped and the
        // stored uuid is reused.
        String uuid = getUserUuid();
        if (!TextUtils.isEmpty(uuid)) {
            onUserReady(context, uuid, handler);
            return;
        }

        CustomJsonRequest<SdkResponseDto> request = new UserDao(context).RegistUser(appSerial,
                new Listener<SdkResponseDto>() {
                    @Override
                    public void onResponse(SdkResponseDto response) {
                        // Registration counts as successful only with success set and a non-empty
                        // id; the id becomes the stored user uuid used by all later requests.
                        if (response != null && response.success && !TextUtils.isEmpty(response.id)) {
                            PushSDKLog.i(TAG, "user registered " + response.id);
                            CustomSharedPreferences.setPreferences(Preference_Key.UUID_PEF, response.id);
                            onUserReady(context, response.id, handler);
                        } else {
                            notifyError(handler, PushSdkResponseHandler.ERR_BAD_REQUEST, "user/init failed");
                        }
                    }
                }, errorListener(handler));
        addRequest(context, request, handler);
    }

    /** The user is known to the server: send the token and the settings, then report success. */
    private static void onUserReady(final Context context, final String uuid,
                                    final PushSdkResponseHandler<SdkResponseDto> handler) {
        // Token sending is fire-and-forget: its result never reaches the handler, which only
        // reflects the settings update.
        sendDeviceToken(context, uuid);
        updateSetting(context, new PushSdkResponseHandler<SdkResponseDto>() {
            @Override
            public void onResponseSuccess(SdkResponseDto sdkResponseDto) {
                // The caller receives the user uuid in a fresh result object rather than the
                // settings response, so success always carries the id of the registered user.
                SdkResponseDto result = new SdkResponseDto();
                result.id = uuid;
                result.success = true;
                if (handler != null) {
                    handler.onResponseSuccess(result);
                }
            }

            @Override
            public void onResponseError(int errCode, String message) {
                notifyError(handler, errCode, message);
            }
        });
        // Started in parallel with the settings request; its outcome goes to the badge callback,
        // not to the handler.
        requestBadgeNumber(context);

        // Position sending is scheduled only when the preference is on and isNotHaveGpsPermission
        // returns false; in any other case an existing schedule is cancelled.
        if (CustomSharedPreferences.getPreferences(Preference_Key.ENABLE_PUSH_LOCATION_PEF, false)
                && !PushSDKLibs.isNotHaveGpsPermission(context)) {
            scheduleLocation(context);
        } else {
            cancelLocationSchedule(context);
        }
    }

    /** Reads APP_ID, SEND_ID and URL_SCHEME from the application meta-data. */
    private static void readAppSettings(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // No meta-data leaves the values saved by an earlier start in place.
            Bundle metaData = info.metaData;
            if (metaData == null) {
                return;
            }
            saveMetaData(metaData, PushSDKConstant.APP_ID, Preference_Key.APP_ID_PEF);
            saveMetaData(metaData, PushSDKConstant.SEND_ID, Preference_Key.SEND_ID_PEF);
            saveMetaData(metaData, PushSDKConstant.URL_SCHEME, Preference_Key.URL_SCHEME);
        } catch (PackageManager.NameNotFoundException e) {
            PushSDKLog.e(TAG, "readAppSettings: " + e.getMessage());
        }
    }

    /**
     * Null or empty values are skipped so they never overwrite an earlier value; anything else is
     * stored as its toString text, so a meta-data value the platform reads as a number, e.g. 1234,
     * is saved as "1234".
     */
    private static void saveMetaData(Bundle metaData, String name, String prefKey) {
        Object value = metaData.get(name);
        if (value != null && !TextUtils.isEmpty(value.toString())) {
            CustomSharedPreferences.setPreferences(prefKey, value.toString());
        }
    }

    /**
     * Result has the form package/versionName (Android release; model), e.g. "com.example.app/1.2
     * (Android 10; M1)"; a failed lookup leaves the version empty, and a null versionName is
     * concatenated as "null".
     */
    private static String buildUserAgent(Context context) {
        String version = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return context.getPackageName() + "/" + version
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    private static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Zero stands for an unknown version; requestDeviceToken then compares the saved
            // version against 0.
            return 0;
        }
    }

    /**
     * Asks for a push registration when there is no device token for this app version. The
     * token comes back as the registration_id extra that PushSDKReceiver stores.
     */
    private static void requestDeviceToken(Context context) {
        int appVersion = getAppVersionCode(context);
        String regId = CustomSharedPreferences.getPreferences(Preference_Key.PROPERTY_REG_ID, "");
        // Integer.MIN_VALUE is the default so that a version never saved does not match an
        // ordinary version code and a new registration is requested.
        int savedVersion = CustomSharedPreferences.getPreferences(Preference_Key.PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // Example: token stored with version 12 and app now at 12 returns here; at version 13 the
        // old token is removed and a new one is requested.
        if (!TextUtils.isEmpty(regId) && savedVersion == appVersion) {
            return;
        }
        if (!TextUtils.isEmpty(regId)) {
            // a new app version needs a new registration
            CustomSharedPreferences.removePreferences(Preference_Key.PROPERTY_REG_ID);
        }
        // If SEND_ID is missing, a stale token has already been removed above, so no token is sent
        // until a new registration succeeds.
        String senderId = CustomSharedPreferences.getPreferences(Preference_Key.SEND_ID_PEF, "");
        if (TextUtils.isEmpty(senderId)) {
            PushSDKLog.i(TAG, "SEND_ID is not set: no push registration requested");
            return;
        }
        try {
            Intent register = new Intent(GCM_ACTION_REGISTER);
            register.setPackage(GCM_PACKAGE);
            // Android M and later accept FLAG_IMMUTABLE, and the registration only needs to read
            // this PendingIntent, which identifies the requesting package through the "app" extra.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            register.putExtra("app", PendingIntent.getBroadcast(context, 0,
                    new Intent().setPackage(context.getPackageName()), flags));
            register.putExtra("sender", senderId);
            // startService returns null when no service matches the intent; the version is saved
            // only when the request was delivered, so a failed attempt is retried on the next
            // init.
            if (context.startService(register) != null) {
                CustomSharedPreferences.setPreferences(Preference_Key.PROPERTY_APP_VERSION, appVersion);
            } else {
                PushSDKLog.i(TAG, "push registration service not available");
            }
        } catch (Exception e) {
            PushSDKLog.e(TAG, "requestDeviceToken: " + e.getMessage());
        }
    }

    private static void sendDeviceToken(Context context, String uuid) {
        // Reads the token stored by the receiver; with none the call does nothing and the next
        // init tries again.
        String token = CustomSharedPreferences.getPreferences(Preference_Key.PROPERTY_REG_ID, "");
        if (TextUtils.isEmpty(token)) {
            PushSDKLog.i(TAG, "no device token received yet");
            return;
        }
        CustomJsonRequest<SdkResponseDto> request = new UserDao(context).UpdateDeviceToken(uuid, token,
                new Listener<SdkResponseDto>() {
                    @Override
                    public void onResponse(SdkResponseDto response) {
                        PushSDKLog.i(TAG, "device token sent");
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        PushSDKLog.e(TAG, "device token not sent: " + describe(error));
                    }
                });
        // Passing a null handler means a request that cannot be built is silently dropped.
        addRequest(context, request, null);
    }

    /**
     * Stops the SDK's background work: the periodic position sending.
     */
    public static void pausePushSDK(Context context) {
        // Stops both the alarm and a running location service; nothing in the push settings
        // changes, and the next init reschedules if position sending is still on.
        ensureInit(context);
        cancelLocationSchedule(context);
        context.stopService(new Intent(context, PushSDKLocationService.class));
    }

    /**
     * The same component, action and request code 0 give an equal PendingIntent on every call,
     * which lets cancelLocationSchedule find the alarm set by scheduleLocation and lets a new
     * schedule replace the old one.
     */
    private static PendingIntent locationPendingIntent(Context context) {
        Intent intent = new Intent(context, SchedulePushLocationReceiver.class);
        intent.setAction(SchedulePushLocationReceiver.ACTION_SCHEDULE_PUSH_LOCATION);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    private static void scheduleLocation(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // ELAPSED_REALTIME does not wake the device, so a due alarm is delivered when the
            // device is next awake; the first one comes one interval from now, inexact so the
            // system can batch it.
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + LOCATION_INTERVAL, LOCATION_INTERVAL,
                    locationPendingIntent(context));
        }
        // The service is also started right away; a refused start is logged and the alarm stays
        // scheduled.
        try {
            context.startService(new Intent(context, PushSDKLocationService.class));
        } catch (Exception e) {
            PushSDKLog.e(TAG, "location service not started: " + e.getMessage());
        }
    }

    private static void cancelLocationSchedule(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // Cancelling when nothing was scheduled has no effect.
            am.cancel(locationPendingIntent(context));
        }
    }

    /**
     * Sends the user's settings (push on/off, position sending, message cache, number of
     * messages kept) with user/update.
     */
    public static void updateSetting(Context context, final PushSdkResponseHandler<SdkResponseDto> handler) {
        ensureInit(context);
        String uuid = getUserUuid();
        // Settings can only be sent for a registered user; without a uuid the handler gets
        // ERR_MISSING_SETTING_PARAMTER and nothing is sent.
        if (TextUtils.isEmpty(uuid)) {
            notifyError(handler, PushSdkResponseHandler.ERR_MISSING_SETTING_PARAMTER, "user is not registered");
            return;
        }
        if (!isNetworkOnline(context)) {
            notifyError(handler, PushSdkResponseHandler.ERR_NO_NETWORK, "No network");
            return;
        }
        // Missing preferences fall back to on for the three switches and to the default count for
        // kept messages, the same values a first start writes.
        CustomJsonRequest<SdkResponseDto> request = new UserDao(context).SettingPush(uuid,
                CustomSharedPreferences.getPreferences(Preference_Key.ENABLE_RECEIVE_PUSH_PEF, true),
                CustomSharedPreferences.getPreferences(Preference_Key.ENABLE_PUSH_LOCATION_PEF, true),
                CustomSharedPreferences.getPreferences(Preference_Key.ENABLE_CACHE_MESSAGE_PEF, true),
                CustomSharedPreferences.getPreferences(Preference_Key.MAX_SAVED_MESSAGE_PEF, DEFAULT_MAX_SAVED_MESSAGE),
                new Listener<SdkResponseDto>() {
                    @Override
                    public void onResponse(SdkResponseDto response) {
                        // The server response is passed on unchanged; onUserReady wraps this and
                        // replaces it with the user id.
                        if (handler != null) {
                            handler.onResponseSuccess(response);
                        }
                    }
                }, errorListener(handler));
        addRequest(context, request, handler);
    }

    /**
     * Sends questionnaire answers (user attributes [{name, value}]) with user/attrs.
     */
    public static void saveQuestionnaire(JSONArray attrs, Listener<SdkResponseDto> listener,
                                         ErrorListener errorListener) {
        // Works from sAppContext and the stored uuid and does not call ensureInit, so initPushSDK
        // or another SDK call must have run earlier in the process; otherwise errorListener gets a
        // VolleyError.
        String uuid = getUserUuid();
        if (sAppContext == null || TextUtils.isEmpty(uuid)) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError("push SDK user is not registered"));
            }
            return;
        }
        CustomJsonRequest<SdkResponseDto> request = new UserDao(sAppContext).ApiSaveQuestionnaire(uuid, attrs,
                listener, errorListener);
        if (request == null) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError("request could not be built"));
            }
            return;
        }
        // Goes straight to the queue rather than through addRequest because the caller supplies
        // Volley listeners instead of a PushSdkResponseHandler, but caching is turned off the same
        // way.
        request.setShouldCache(false);
        getCurrentNetWorkRequest(sAppContext).add(request);
    }

    // ------------------------------------------------------------------ header

    public static void setFlagHeaderChange(boolean isChange) {
        // Dropping the cached header makes the next getHeaderSetting apply the new flag; the flag
        // is also written to preferences.
        sFlagHeaderChange = isChange;
        sHeaderDto = null;
        CustomSharedPreferences.setPreferences(Preference_Key.FLAG_IS_CHANGE_HEADER, isChange);
    }

    /**
     * Customises the header of the SDK screens; used while the header-change flag is on.
     * Images are paths under the app's files directory (or https URLs, which are downloaded).
     *
     * @param titleList        title of the message list
     * @param titleDetail      title of the message detail
     * @param titleColor       title colour ("#AARRGGBB" or "#RRGGBB")
     * @param backgroundHeight header height in dp
     * @param backgroundColor  header colour
     * @param backgroundImage  header image
     * @param backVisibility   whether the back button is shown
     * @param backText         back button text
     * @param backColor        back button text colour
     * @param backImage        back button image
     * @param openUrlText      "open link" button text
     * @param openUrlColor     "open link" button text colour
     * @param openUrlImage     "open link" button image
     */
    public static void setHeaderChange(String titleList, String titleDetail, String titleColor,
                                       int backgroundHeight, String backgroundColor, String backgroundImage,
                                       boolean backVisibility, String backText, String backColor, String backImage,
                                       String openUrlText, String openUrlColor, String openUrlImage) {
        // Builds JSON of the form
        // {"title":{list,detail,color},"background":{height,color,image},"button":{"back":{visibility,text,color,image},"open-url":{text,color,image}},"update_date":...};
        // with org.json a null string argument leaves that key out.
        try {
            JSONObject title = new JSONObject();
            title.put("list", titleList);
            title.put("detail", titleDetail);
            title.put("color", titleColor);

            JSONObject background = new JSONObject();
            background.put("height", backgroundHeight);
            background.put("color", backgroundColor);
            background.put("image", backgroundImage);

            JSONObject back = new JSONObject();
            back.put("visibility", backVisibility);
            back.put("text", backText);
            back.put("color", backColor);
            back.put("image", backImage);

            JSONObject openUrl = new JSONObject();
            openUrl.put("text", openUrlText);
            openUrl.put("color", openUrlColor);
            openUrl.put("image", openUrlImage);

            JSONObject button = new JSONObject();
            button.put("back", back);
            button.put("open-url", openUrl);

            JSONObject header = new JSONObject();
            header.put("title", title);
            header.put("background", background);
            header.put("button", button);
            // The date uses the device's default time zone with Japanese locale formatting of the
            // pattern, e.g. "2000-01-02 03:04:05".
            header.put("update_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN).format(new Date()));

            // Only the saved JSON changes here; loadHeader uses it only while the header-change
            // flag is on.
            CustomSharedPreferences.setPreferences(Preference_Key.HEADER_CHANGE_KEY, header.toString());
            sHeaderDto = null;
        } catch (JSONException e) {
            PushSDKLog.e(TAG, "setHeaderChange: " + e.getMessage());
        }
    }

    /**
     * Loads the header (titles, colours, buttons) the SDK screens show next: the one set with
     * {@link #setHeaderChange} while the header-change flag is on, otherwise the default one.
     */
    public static void setTitle() {
        // Without an application context the cache is just cleared, and getHeaderSetting loads it
        // later with its own context.
        sHeaderDto = sAppContext != null ? loadHeader(sAppContext) : null;
    }

    /** The header of the SDK screens (see {@link #setTitle()}). */
    public static HeaderDto getHeaderSetting(Context context) {
        ensureInit(context);
        // Loaded once and then served from the cache until setFlagHeaderChange, setHeaderChange or
        // setTitle resets it.
        if (sHeaderDto == null) {
            sHeaderDto = loadHeader(context);
        }
        return sHeaderDto;
    }

    private static HeaderDto loadHeader(Context context) {
        String json = CustomSharedPreferences.getPreferences(Preference_Key.HEADER_CHANGE_KEY, "");
        // Both the flag and a saved non-empty JSON are needed; otherwise the default HeaderDto is
        // built.
        if (sFlagHeaderChange && !TextUtils.isEmpty(json)) {
            return new HeaderDto(context, json);
        }
        return new HeaderDto(context);
    }

    public static void initAppViewCallback(InAppViewCallback callback) {
        mInAppViewCallback = callback;
    }

    // ------------------------------------------------------------------ screens

    /**
     * Opens the message list, sliding in from the given side.
     */
    public static void showPushNotice(Activity activity, PresentDirectionMode mode) {
        if (activity == null) {
            return;
        }
        ensureInit(activity);
        // The static mode is set before the activity starts so the list screen can read it.
        PushSDKNoticeList.directionMode = mode;
        Intent intent = new Intent(activity, PushSDKNoticeList.class);
        intent.putExtra(EXTRA_SECRET_KEY, EXTRA_SECRET_VALUE);
        activity.startActivity(intent);
        // overridePendingTransition right after startActivity applies the enter animation to this
        // transition; exit animation 0 leaves the calling screen without one, and a null mode
        // keeps the system default.
        if (mode != null) {
            switch (mode) {
                case PresentDirectionMode_Bottom:
                    activity.overridePendingTransition(R.anim.slide_in_top_to_bottom, 0);
                    break;
                case PresentDirectionMode_Left:
                    activity.overridePendingTransition(R.anim.slide_to_left_in, 0);
                    break;
                case PresentDirectionMode_Right:
                    activity.overridePendingTransition(R.anim.slide_from_right_in, 0);
                    break;
                case PresentDirectionMode_Top:
                    activity.overridePendingTransition(R.anim.slide_in_up_fast, 0);
                    break;
            }
        }
    }

    /** Opens the push settings screen. */
    public static void showPushSetting(Activity activity) {
        if (activity == null) {
            return;
        }
        ensureInit(activity);
        Intent intent = new Intent(activity, PushSDKPrefernceActivity.class);
        intent.putExtra(EXTRA_SECRET_KEY, EXTRA_SECRET_VALUE);
        activity.startActivity(intent);
    }

    // ------------------------------------------------------------------ messages

    /**
     * Fetches the messages sent after the date of the last fetch (push/list).
     */
    public static void getListNotice(Activity activity, final PushSdkResponseHandler<NoticeResponseDto[]> handler) {
        ensureInit(activity);
        String uuid = getUserUuid();
        if (TextUtils.isEmpty(uuid)) {
            notifyError(handler, PushSdkResponseHandler.ERR_MISSING_SETTING_PARAMTER, "user is not registered");
            return;
        }
        // An empty date is sent on the first fetch; saveGetListDate updates it after messages
        // arrive.
        String after = CustomSharedPreferences.getPreferences(Preference_Key.GET_LIST_DATE, "");
        // No network check is made here: a missing connection comes back through errorListener as
        // ERR_NO_NETWORK.
        CustomJsonRequest<NoticeResponseDto[]> request = new NoticeDao(activity).GetListNotice(uuid, after,
                new Listener<NoticeResponseDto[]>() {
                    @Override
                    public void onResponse(NoticeResponseDto[] response) {
                        if (handler != null) {
                            handler.onResponseSuccess(response);
                        }
                    }
                }, errorListener(handler));
        addRequest(activity, request, handler);
    }

    /** Fetches one message (push/detail). */
    public static void getNoticeDetail(int messageId, Activity activity,
                                       final PushSdkResponseHandler<NoticeResponseDto> handler) {
        ensureInit(activity);
        String uuid = getUserUuid();
        if (TextUtils.isEmpty(uuid)) {
            notifyError(handler, PushSdkResponseHandler.ERR_MISSING_SETTING_PARAMTER, "user is not registered");
            return;
        }
        CustomJsonRequest<NoticeResponseDto> request = new NoticeDao(activity).GetDetailNotice(uuid, messageId,
                new Listener<NoticeResponseDto>() {
                    @Override
                    public void onResponse(NoticeResponseDto response) {
                        if (handler != null) {
                            handler.onResponseSuccess(response);
                        }
                    }
                }, errorListener(handler));
        addRequest(activity, request, handler);
    }

    /** Remembers the send date of the newest fetched message; the next fetch asks for later ones. */
    public static void saveGetListDate(String date) {
        CustomSharedPreferences.setPreferences(Preference_Key.GET_LIST_DATE, date);
    }

    // ------------------------------------------------------------------ badge

    /**
     * Asks the server for the unread count (push/badge); the count is saved and handed to the
     * app's {@link BadgeCallback}.
     */
    public static void requestBadgeNumber(Context context) {
        ensureInit(context);
        String uuid = getUserUuid();
        // Skips silently without a context, a registered user or a network, leaving the stored
        // count and callback untouched.
        if (context == null || TextUtils.isEmpty(uuid) || !isNetworkOnline(context)) {
            return;
        }
        CustomJsonRequest<BadgeDto> request = new BadgeDao(context).getBadgeNumber(uuid,
                new Listener<BadgeDto>() {
                    @Override
                    public void onResponse(BadgeDto response) {
                        if (response == null) {
                            return;
                        }
                        // The count is stored before the callback runs, so getBadgeNumber already
                        // returns it if called from within the callback.
                        CustomSharedPreferences.setPreferences(Preference_Key.BADGE_NUMBER, response.unreadCount);
                        if (sBadgeCallback != null) {
                            sBadgeCallback.onBadgeReturn(response.unreadCount);
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        PushSDKLog.e(TAG, "badge: " + describe(error));
                    }
                });
        addRequest(context, request, null);
    }

    /**
     * The last known unread count; a fresh one is requested at the same time.
     */
    public static int getBadgeNumber(Context context) {
        // Returns the stored count at once while a refresh runs; e.g. stored 3 and server 5
        // returns 3 now, the callback receives 5 and the next call returns 5.
        ensureInit(context);
        requestBadgeNumber(context);
        return CustomSharedPreferences.getPreferences(Preference_Key.BADGE_NUMBER, 0);
    }

    // ------------------------------------------------------------------ network

    /** The SDK's Volley request queue (one per process). */
    public static synchronized RequestQueue getCurrentNetWorkRequest(Context context) {
        // Synchronized so concurrent first calls create a single queue; the application context
        // keeps the queue from holding an Activity.
        if (sRequestQueue == null) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            sRequestQueue = Volley.newRequestQueue(app);
        }
        return sRequestQueue;
    }

    public static boolean isNetworkOnline(Context context) {
        ensureInit(context);
        if (context == null) {
            return false;
        }
        try {
            // getActiveNetworkInfo needs the network-state permission; without it a
            // SecurityException is caught and the device counts as offline.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            PushSDKLog.e(TAG, "isNetworkOnline: " + e.getMessage());
            return false;
        }
    }

    // ------------------------------------------------------------------ helpers

    private static String getUserUuid() {
        return CustomSharedPreferences.getPreferences(Preference_Key.UUID_PEF, "");
    }

    /**
     * Every request made through here goes uncached; a null request, e.g. one a DAO could not
     * build, is reported as ERR_BAD_REQUEST instead of being queued.
     */
    private static <T> void addRequest(Context context, CustomJsonRequest<T> request, PushSdkResponseHandler<?> handler) {
        if (request == null) {
            notifyError(handler, PushSdkResponseHandler.ERR_BAD_REQUEST, "request could not be built");
            return;
        }
        request.setShouldCache(false);
        getCurrentNetWorkRequest(context).add(request);
    }

    private static ErrorListener errorListener(final PushSdkResponseHandler<?> handler) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PushSDKLog.e(TAG, "request failed: " + describe(error));
                // Only NoConnectionError maps to ERR_NO_NETWORK; timeouts, HTTP errors and parse
                // failures all become ERR_BAD_REQUEST, with the text from describe as the message.
                int code = error instanceof NoConnectionError
                        ? PushSdkResponseHandler.ERR_NO_NETWORK : PushSdkResponseHandler.ERR_BAD_REQUEST;
                notifyError(handler, code, describe(error));
            }
        };
    }

    private static void notifyError(PushSdkResponseHandler<?> handler, int code, String message) {
        if (handler != null) {
            handler.onResponseError(code, message);
        }
    }

    private static String describe(VolleyError error) {
        if (error == null) {
            return "";
        }
        // Prefers the HTTP status, e.g. "HTTP 404"; without a response it falls back to the
        // message, and String.valueOf turns a null message into "null".
        if (error.networkResponse != null) {
            return "HTTP " + error.networkResponse.statusCode;
        }
        return String.valueOf(error.getMessage());
    }
}
