/*
 * Runs as a foreground service that follows the device location and posts a notification when the
 * saved position lies inside a check-in area. onCreate builds the fused location client and a
 * polling status thread, starts updates after a settings check, and shows the ongoing service
 * notification. Each location result is saved through ApplicationStateManager and then tested
 * against each record returned by SightseeingDao.getNotCheckinDatas. A bound client registers its
 * Messenger with MSG_SETTING_CLIENT and receives tap, stop and settings-failure messages; with no
 * client the service launches SplashActivity on a tap or stops itself. Notification taps come back
 * through onStartCommand as intents built by createNotificationIntent.
 */
package com.ixvabex.android.reagepro.music.setting;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.ixvabex.android.lib.rss.RssData.CheckinField;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.CustomApplication;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.SplashActivity;
import com.ixvabex.android.reagepro.music.contents.event.SightseeingDao;
import com.ixvabex.android.reagepro.music.contents.event.util.CheckinUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.co.mk_group.mkportal.R;

public class CheckinService extends Service {
    /**
     * Extra flag put on the service-notification tap intent; onStartCommand drops any intent that
     * carries neither this flag nor the location-tap flag, and the flag is copied to
     * SplashActivity when no foreground client takes the tap.
     */
    public final static String   KEY_IS_TAP_SERVICE_NOTIFICATION 	        = "key_is_tap_service_notification";
    public final static String   KEY_IS_TAP_LOCATION_NOTIFICATION 	        = "key_is_tap_location_notification";

    /**
     * Codes 1000 and 1001 arrive from the client in ServiceHandler; the others are only sent from
     * the service to the client.
     */
    public final static int      MSG_SETTING_CLIENT                 = 1000;        //ClientのMessenger取得
    public final static int      MSG_RELEASE_CLIENT			        = 1001;        //Clientのリリースするため、Messengerクリア
    public final static int      MSG_SERVICE_TAP                    = 1002;        //サービス通知をタップされた
    public final static int      MSG_SERVICE_STOP                   = 1003;        //サービス終了
    public final static int      MSG_FAILED_RESOSUTION_REQUIRED     = 1004;        //リクエストしたロケーション設定は必ずしも満たされない
    public final static int      MSG_NOTIFICATION_TAP               = 1005;        //位置情報通知をタップされた

    /**
     * Used once by startLocationUpdates, while mCheckSettingsClient serves the check that the
     * status thread repeats every second.
     */
    private SettingsClient   mSettingsClient;
    private SettingsClient   mCheckSettingsClient;
    private LocationRequest  mLocationRequest;
    /**
     * Read by createLocationRequest, so initLocation sets it before building the request; 0 maps
     * to PRIORITY_HIGH_ACCURACY.
     */
    private int              mPriority                      = 0;
    private LocationSettingsRequest mLocationSettingsRequest;
    private LocationCallback        mLocationCallback;
    /**
     * Last location from the callback; stays null until the first result arrives.
     */
    private Location                mLocation;
    /**
     * Created and started once in initLocation; halted in onDestroy or when permissions, providers
     * or location settings fail.
     */
    private CheckStatusThread       mCheckStatusThread;
    private long                    mLastUpdateTime;
    /**
     * Set true only after requestLocationUpdates is called, so stopLocationUpdates skips the
     * removal call when updates never started.
     */
    private Boolean mRequestingLocationUpdates = false;

    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * 60000 ms is 1 minute, the fastest update spacing accepted; LOCATION_INTERVAL asks for
     * updates every 180000 ms, that is 3 minutes.
     */
    private static final long LOCATION_FASTED_INTERVAL     = 60000;    // 1 * 60 * 1000
    private static final long LOCATION_INTERVAL            = 60000 * 3; // 3 * 60 * 1000
    /**
     * 1000 * 60 * 180 = 10,800,000 ms, 3 hours: the minimum gap before the same area notifies
     * again, measured from the stored notification dates.
     */
    private final static long NOTIFICATION_INTERVAL        = 1000 * 60 * 180; // 180 * 60 * 1000

    /**
     * Id passed to startForeground for the ongoing notification; location notifications use ids
     * parsed from the record guid.
     */
    public static int SERVICE_NOTIFICATION_ID = 0x0002dbc7;
    /**
     * Service notification channel is created with IMPORTANCE_HIGH; the location channel below
     * with IMPORTANCE_DEFAULT.
     */
    private static final String SERVICE_NOTIFICATION_CHANNEL     = "service_notification_channel";
    private static final String NOTIFICATION_CHANNEL      = "notification_channel";
    private Vibrator mVibrator;


    /**
     * Modes chosen by the caller of createNotificationIntent, which maps each one to an action
     * string that onStartCommand switches on.
     */
    public final static int      INTENT_MODE_SERVICE_NOTIFICATION 	        = 100;
    public final static int      INTENT_MODE_NEAR_LOCATION_NOTIFICATION 	= 101;
    public final static int      INTENT_MODE_CLOSE_LOCATION_NOTIFICATION    = 102;
    public final static String   ACTION_MODE_SERVICE_NOTIFICATION 	        = "action_mode_service_notification";
    public final static String   ACTION_MODE_NEAR_LOCATION_NOTIFICATION 	= "action_mode_near_location_notification";
    public final static String   ACTION_MODE_CLOSE_LOCATION_NOTIFICATION    = "action_mode_close_location_notification";

    private String TAG                            = CheckinService.class.getSimpleName();

    private boolean         mBind                 = false;
    /**
     * Wraps ServiceHandler; created in onCreate, which the system runs before onBind, so onBind
     * can return its binder.
     */
    private Messenger       mServiceMsg           = null;
    /**
     * Reply Messenger of the single registered client; a new registration replaces it, and null
     * sends taps to SplashActivity and stop requests to stopSelf.
     */
    private Messenger       mClientMsg            = null;

    public CheckinService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMsg.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate");
        mServiceMsg = new Messenger(new ServiceHandler());

        mVibrator	= (Vibrator)getSystemService(VIBRATOR_SERVICE);

        // initLocation must run first: startLocationUpdates uses the settings client and settings
        // request it builds.
        initLocation();
        startLocationUpdates();

        // Ends in startForeground, which puts the service in the foreground with its ongoing
        // notification.
        makeServiceNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");
        // A restarted sticky service can receive a null intent, and there is then nothing to
        // dispatch.
        if(null == intent){
            return START_STICKY_COMPATIBILITY;
        }
        Bundle bundle  = intent.getExtras();
        String action = intent.getAction();

        // Only tap intents from createNotificationIntent carry these flags, so plain start intents
        // return here.
        if(!intent.getBooleanExtra(KEY_IS_TAP_SERVICE_NOTIFICATION, false) && !intent.getBooleanExtra(KEY_IS_TAP_LOCATION_NOTIFICATION,false)){
            return START_STICKY_COMPATIBILITY;
        }

        switch (action) {
            case ACTION_MODE_SERVICE_NOTIFICATION:
                // The tap goes to the client only when one is registered and CustomApplication
                // reports foreground; otherwise the splash screen starts in a new task, which
                // Android requires when starting an activity from a service context.
                if(null != mClientMsg && ((CustomApplication)getApplication()).isForegraund()){
                    sendMessage(MSG_SERVICE_TAP);
                }else{
                    Intent mainIntent = new Intent(this, SplashActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
                    mainIntent.putExtra(KEY_IS_TAP_SERVICE_NOTIFICATION,true);
                    startActivity(mainIntent);
                }
                break;
            case ACTION_MODE_NEAR_LOCATION_NOTIFICATION:
            case ACTION_MODE_CLOSE_LOCATION_NOTIFICATION:
                if(null != mClientMsg && ((CustomApplication)getApplication()).isForegraund()){
                    // The intent extras hold the record data added by putIntentRssData; this
                    // Bundle resolves to the Bundle overload and travels in Message.setData.
                    sendMessage(MSG_NOTIFICATION_TAP, bundle);
                }else{
                    Intent mainIntent = new Intent(this, SplashActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
                    // Copies the same record extras so the splash screen receives what a bound
                    // client would have received.
                    mainIntent.putExtras(bundle);
                    mainIntent.putExtra(KEY_IS_TAP_LOCATION_NOTIFICATION,true);
                    startActivity(mainIntent);
                }
                break;
        }
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        // The thread is halted first so it no longer calls checkLocation or endService while the
        // service is torn down.
        if(null != mCheckStatusThread){
            mCheckStatusThread.halt();
        }
        stopLocationUpdates();
        // true also removes the ongoing service notification; cancelAll then clears any location
        // notifications this app posted.
        stopForeground(true);

        NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Created in onCreate without a looper argument, so it runs on the main thread; only
     * registration and release are handled, and other codes go to the base Handler.
     */
    private class ServiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SETTING_CLIENT:
                    Log.e(TAG, "MSG_SETTING_CLIENT");
                    mClientMsg = msg.replyTo;
                    break;
                case MSG_RELEASE_CLIENT:
                    Log.e(TAG, "MSG_RELEASE_CLIENT");
                    // Clears only when the sender matches the stored Messenger, so a stale client
                    // releasing cannot drop a newer registration.
                    if(null != mClientMsg && mClientMsg.equals(msg.replyTo)){
                        mClientMsg = null;
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Each overload does nothing when no client is registered; a RemoteException from a dead
     * client is ignored.
     */
    private void sendMessage(int msgKey)
    {
        if(null != mClientMsg) {
            try {
                mClientMsg.send(Message.obtain(null, msgKey));
            } catch(RemoteException e) {
            }
        }
    }

    /**
     * Places data in Message.obj; failedResosutionRequired uses it to pass the settings exception.
     */
    private void sendMessage(int msgKey, Object data)
    {
        if(null != mClientMsg) {
            try {
                mClientMsg.send(Message.obtain(null, msgKey, data));
            } catch(RemoteException e) {
            }
        }
    }

    private void sendMessage(int msgKey, Bundle bundle)
    {
        if(null != mClientMsg) {
            try {
                Message data = new Message();
                data.what = msgKey;
                data.setData(bundle);
                mClientMsg.send(data);
            } catch(RemoteException e) {
            }
        }
    }

    /**
     * Polls once per second until halted: each pass rechecks permissions and providers and, if
     * they pass, starts an asynchronous settings check.
     */
    public class CheckStatusThread extends Thread {
        private volatile boolean  mHalt = false;

        public void run() {
            while(! mHalt) {
                LocationManager locationManger = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

                boolean gpsEnabled     = locationManger.isProviderEnabled (LocationManager.GPS_PROVIDER);
                boolean networkEnabled = locationManger.isProviderEnabled (LocationManager.NETWORK_PROVIDER);

			 // Parsed as (API 23+ and either location permission denied) or both GPS and network
			 // providers disabled; any of these ends the service.
			 if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && ( (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) || (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) || (!gpsEnabled && !networkEnabled)) {
                    Log.e(TAG, "CheckStatusThread setting error");
                    // endService runs before halt, so the client or stopSelf is told before the
                    // loop ends; the sleep below still runs once.
                    endService();
                    halt();
                } else {
                    checkLocation();
                }

                try {
                    // halt interrupts this sleep, so the loop sees mHalt promptly; the
                    // InterruptedException is ignored because the flag already ends the loop.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        }

        public void halt() {
            Log.e(TAG, "CheckStatusThread stoped");
            // volatile so run, on its own thread, sees the flag set from the main thread or from
            // within the loop.
            mHalt = true;
            interrupt();
        }
    }

    /**
     * With a client, asks it to stop through MSG_SERVICE_STOP; without one, stops itself. In both
     * cases the saved start flag is cleared and the saved position is reset to 0.0, 0.0.
     */
    private void endService()
    {
        if(null != mClientMsg){
            sendMessage(MSG_SERVICE_STOP);
        }
        else{
            stopSelf();
        }

        ApplicationStateManager.getInstance(getApplicationContext()).saveStartService(false);
        ApplicationStateManager.getInstance(getApplicationContext()).saveMyLocationLatitude(0.0);
        ApplicationStateManager.getInstance(getApplicationContext()).saveMyLocationLongitude(0.0);
    }

    /**
     * Hands the exception to the client in Message.obj, or stops the service when no client is
     * registered.
     */
    private void failedResosutionRequired(Object data)
    {
        if(null != mClientMsg){
            sendMessage(MSG_FAILED_RESOSUTION_REQUIRED, data);
        }
        else{
            stopSelf();
        }
    }

    @SuppressLint("WrongConstant")
    private void makeServiceNotification()
    {
        Context context  = getApplicationContext();

        // The PendingIntent targets this service, so a tap re-enters onStartCommand with
        // ACTION_MODE_SERVICE_NOTIFICATION.
        Intent intent                = createNotificationIntent(INTENT_MODE_SERVICE_NOTIFICATION);
        PendingIntent pendingIntent  = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pendingIntent = PendingIntent.getForegroundService(this, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        else {
            pendingIntent = PendingIntent.getService(this, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Returns before startForeground when no NotificationManager is available.
        if(null == notificationManager){
            return;
        }

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.service_notification);
        // Subtitle text comes from MultipleLanguagesManager under the key checkin_text_running.
        rv.setTextViewText(R.id.subTitle, MultipleLanguagesManager.getInstance(getApplicationContext()).getMessageResource("checkin_text_running"));
        rv.setTextViewText(android.support.v4.R.id.title, context.getString(R.string.app_name));
        rv.setImageViewBitmap(android.support.v4.R.id.icon, BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), SERVICE_NOTIFICATION_CHANNEL)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.head_icon)
                .setOngoing(true)
                .setAutoCancel(false);

        builder.setContent(rv);

        CharSequence channelName = context.getString(R.string.app_name);

        // On Android 8.0+ the channel must exist before a notification with that channel id is
        // shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(SERVICE_NOTIFICATION_CHANNEL, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        startForeground(SERVICE_NOTIFICATION_ID, builder.build());
    }

    /**
     * Posts at most one notification per valid record whose near or close bounds contain the saved
     * position, then stores the updated notification dates through dao.registration.
     */
    private void makeInnerAreaNotification()
    {
        Context context  = getApplicationContext();

        SightseeingDao dao = SightseeingDao.getInstance(context);

        long feedId = dao.getSourceId("sight_seeing");

        // A feed id of -1 from getSourceId is treated as fatal and ends the service.
        if(-1 == feedId){
            endService();
            return;
        }

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        MultipleLanguagesManager lanManager  = MultipleLanguagesManager.getInstance(context);

        java.util.List<ContentValues> rssDatas = dao.getNotCheckinDatas();

        for(ContentValues datas : rssDatas)
        {
            String guid                       = datas.getAsString(CheckinField.guid.name());
            String title                      = datas.getAsString(CheckinField.title.name());
            int checkin_type                  = datas.getAsInteger(CheckinField.checkin_type.name());
            String near_north_east_lat        = datas.getAsString(CheckinField.near_north_east_lat.name());
            String near_north_east_lon        = datas.getAsString(CheckinField.near_north_east_lon.name());
            String near_south_west_lat        = datas.getAsString(CheckinField.near_south_west_lat.name());
            String near_south_west_lon        = datas.getAsString(CheckinField.near_south_west_lon.name());
            String close_north_east_lat       = datas.getAsString(CheckinField.close_north_east_lat.name());
            String close_north_east_lon       = datas.getAsString(CheckinField.close_north_east_lon.name());
            String close_south_west_lat       = datas.getAsString(CheckinField.close_south_west_lat.name());
            String close_south_west_lon       = datas.getAsString(CheckinField.close_south_west_lon.name());
            long nearNotificationDate         = datas.getAsLong(CheckinField.near_notification_date.name());
            long closeNotificationDate        = datas.getAsLong(CheckinField.close_notification_date.name());
            long fromDate        = datas.getAsLong(CheckinField.fromDate.name());
            long toDate        = datas.getAsLong(CheckinField.toDate.name());

            boolean isValidity = CheckinUtil.isCheckinValidity(checkin_type, fromDate, toDate);
            // Records rejected by CheckinUtil.isCheckinValidity for their type and date range are
            // skipped.
            if(! isValidity){ continue; }

            // The text after the first slash becomes the request code and notification id, so for
            // guid "x/42" the value is 42 and a later notification for that record replaces the
            // earlier one. With no slash, indexOf returns -1 and the whole guid is parsed.
            int requestCode = Integer.parseInt(guid.substring(guid.indexOf("/") + 1));

            // Both tests read the position saved by updateLocation, which the callback runs just
            // before this method.
            boolean isNear  = isInnerArea(near_north_east_lat, near_north_east_lon, near_south_west_lat, near_south_west_lon);
            boolean isClose = isInnerArea(close_north_east_lat, close_north_east_lon, close_south_west_lat, close_south_west_lon );

            if((null != notificationManager) && (isNear || isClose)) {

                Intent intent                        = null;
                String content                       = null;

                // The close area wins over the near area. Firing it also stamps the near date, so
                // if the close notice fires at time T, being inside both areas at T+1h falls to
                // continue, and at T+3h+1min the close notice fires again.
                if(isClose && ((closeNotificationDate + NOTIFICATION_INTERVAL) < System.currentTimeMillis())){
                    intent                = createNotificationIntent(INTENT_MODE_CLOSE_LOCATION_NOTIFICATION);
                    content               = String.format(lanManager.getMessageResource("checkin_close_notification"), title, title);
                    datas.put(CheckinField.close_notification_date.name(), System.currentTimeMillis());
                    datas.put(CheckinField.near_notification_date.name(), System.currentTimeMillis());
                }
                else if(isNear && ((nearNotificationDate + NOTIFICATION_INTERVAL) < System.currentTimeMillis())){
                    intent                = createNotificationIntent(INTENT_MODE_NEAR_LOCATION_NOTIFICATION);
                    content               = String.format(lanManager.getMessageResource("checkin_near_notification"), title, title);
                    datas.put(CheckinField.near_notification_date.name(), System.currentTimeMillis());
                }
                else{
                    continue;
                }

                ContentValues rssData = dao.getRssData(String.valueOf(feedId), guid);

                // The dates put into datas above are not registered on this path, because
                // dao.registration is reached only after the notify call.
                if(null == rssData){ continue; }

                // These extras come back as the Bundle in onStartCommand when the notification is
                // tapped.
                intent        = dao.putIntentRssData(intent, rssData);

                PendingIntent pendingIntent = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with
                    // the same request code, so each record's tap carries its latest data.
                    pendingIntent = PendingIntent.getForegroundService(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                else {
                    pendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                Bitmap notificationIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.head_icon)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setLargeIcon(notificationIcon)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setWhen(System.currentTimeMillis());

                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(content);
                bigTextStyle.setBigContentTitle(title);
                builder.setStyle(bigTextStyle);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CharSequence channelName = context.getString(R.string.app_name);
                    NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);
                }

                notificationManager.notify(requestCode, builder.build());
                // Vibrates for 500 ms each time a location notification is posted.
                mVibrator.vibrate(500);

                dao.registration(datas);
            }
        }
    }

    /**
     * Order matters: the settings request wraps mLocationRequest, so it is built after
     * createLocationRequest; the status thread is started only if none exists yet.
     */
    private void initLocation()
    {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mSettingsClient = LocationServices.getSettingsClient(this);
        mCheckSettingsClient = LocationServices.getSettingsClient(this);

        // 0: high accuracy, 1: balanced, 2: low power, other: no power
        mPriority = 0;

        createLocationCallback();
        createLocationRequest();
        buildLocationSettingsRequest();

        if (mCheckStatusThread == null) {
            mCheckStatusThread = new CheckStatusThread();
            mCheckStatusThread.start();
        }
    }

    private void createLocationCallback()
    {
        mLocationCallback = new LocationCallback() {

            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                mLocation = locationResult.getLastLocation();
                mLastUpdateTime = System.currentTimeMillis();
                // The location is saved before the area check because isInnerArea reads the stored
                // position, not mLocation.
                updateLocation();
                makeInnerAreaNotification();
                myLocationLog();
            }
        };
    }

    private void updateLocation(){
        if(null != mLocation) {
            ApplicationStateManager.getInstance(getApplicationContext()).saveMyLocationLatitude(mLocation.getLatitude());
            ApplicationStateManager.getInstance(getApplicationContext()).saveMyLocationLongitude(mLocation.getLongitude());
            ApplicationStateManager.getInstance(getApplicationContext()).saveMyLocationUpdateTime(mLastUpdateTime);
        }
    }

    /**
     * Returns false when any bound is null or empty. Otherwise it builds south-west and north-east
     * corners, e.g. SW (35.0, 139.0) and NE (35.1, 139.1), and a saved position of (35.05, 139.05)
     * lies inside.
     */
    private boolean isInnerArea(String north_east_lat, String north_east_lon, String south_west_lat, String south_west_lon)
    {
        if(null == north_east_lat || null == north_east_lon || null == south_west_lat || null == south_west_lon ||
           north_east_lat.isEmpty() || north_east_lon.isEmpty() || south_west_lat.isEmpty() || south_west_lon.isEmpty())
        {
            return false;
        }

        double dNorthEastLat   = Double.parseDouble(north_east_lat);
        double dNorthEastLon   = Double.parseDouble(north_east_lon);
        double dSouthWestLat   = Double.parseDouble(south_west_lat);
        double dSouthWestLon   = Double.parseDouble(south_west_lon);


        LatLngBounds bounds = new LatLngBounds(
                new LatLng(dSouthWestLat, dSouthWestLon), new LatLng(dNorthEastLat, dNorthEastLon)
        );
        if (bounds.contains(new LatLng(ApplicationStateManager.getInstance(getApplicationContext()).getMyLocationLatitude(),
                                       ApplicationStateManager.getInstance(getApplicationContext()).getMyLocationLongitude())))
        {
            return true;
        }
        return false;
    }

    private void myLocationLog() {

        // The six keys pair by index with the six values below; the update time is appended after
        // them.
        String[]  key = {"Latitude", "Longitude", "Accuracy", "Altitude", "Speed", "Bearing"};
        double[]  value = {mLocation.getLatitude(), mLocation.getLongitude(), mLocation.getAccuracy(), mLocation.getAltitude(), mLocation.getSpeed(), mLocation.getBearing()};

        StringBuilder sb = new StringBuilder();
        sb.append("---------- UpdateLocation ---------- \n");
        for(int i = 0; i < key.length; i++) {
            sb.append(key[i]);
            sb.append(" = ");
            sb.append(String.valueOf(value[i]));
            sb.append("\n");
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        sb.append("Time");
        sb.append(" = ");
        sb.append(sdf.format(new Date(mLastUpdateTime)));
        sb.append("\n");

        Log.e(TAG, sb.toString());
    }

    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        // Maps mPriority as 0 high accuracy, 1 balanced, 2 low power, and any other value no
        // power.
        if(mPriority == 0) {
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
        else if(mPriority == 1) {
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }
        else if(mPriority == 2) {
            mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        }
        else {
            mLocationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
        }

        mLocationRequest.setInterval(LOCATION_INTERVAL);
        mLocationRequest.setFastestInterval(LOCATION_FASTED_INTERVAL);
    }

    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Updates are requested only when the one-time settings check succeeds; on failure no listener
     * runs and mRequestingLocationUpdates stays false.
     */
    private void startLocationUpdates() {
        mSettingsClient
                .checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                    @SuppressWarnings("MissingPermission")
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        //noinspection MissingPermission
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))) {
                            return;
                        }
                        // Looper.myLooper is the main looper here, since Task success listeners
                        // without an executor run on the main thread, so location callbacks also
                        // arrive there.
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                        mRequestingLocationUpdates = true;
                    }
                });
    }

    private void stopLocationUpdates() {
        if(false == mRequestingLocationUpdates){
            return;
        }

        mFusedLocationClient.removeLocationUpdates(mLocationCallback).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // The flag is cleared only once removal has completed.
                mRequestingLocationUpdates = false;
            }
        });
    }

    /**
     * Only failures are handled: success is ignored, and status codes other than the two below
     * leave the thread polling.
     */
    private void checkLocation()
    {
        mCheckSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case CommonStatusCodes.RESOLUTION_REQUIRED:
                                Log.e("debug", "Location settings are not satisfied. Attempting to upgrade location settings ");

                                ResolvableApiException rae = (ResolvableApiException) e;

                                // With a client registered it receives
                                // MSG_FAILED_RESOSUTION_REQUIRED and then MSG_SERVICE_STOP from
                                // endService; with none, stopSelf is called by both.
                                failedResosutionRequired(rae);
                                endService();
                                if(null != mCheckStatusThread){
                                    mCheckStatusThread.halt();
                                }
                                break;

                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                Log.e("debug", "Location settings are inadequate, and cannot be fixed here. Fix in Settings.");
                                endService();
                                if(null != mCheckStatusThread){
                                    mCheckStatusThread.halt();
                                }
                                break;
                        }
                    }
                });
    }

    /**
     * Builds an explicit intent back to this service; a mode outside the three constants gets no
     * action and no flag, so onStartCommand returns at its flag check.
     */
    private Intent createNotificationIntent(int mode)
    {
        Context context  = getApplicationContext();
        Intent intent = new Intent(context, CheckinService.class);

        switch (mode) {
            case INTENT_MODE_SERVICE_NOTIFICATION:
                intent.setAction(ACTION_MODE_SERVICE_NOTIFICATION);
                intent.putExtra(KEY_IS_TAP_SERVICE_NOTIFICATION, true);
                break;
            case INTENT_MODE_NEAR_LOCATION_NOTIFICATION:
                intent.setAction(ACTION_MODE_NEAR_LOCATION_NOTIFICATION);
                intent.putExtra(KEY_IS_TAP_LOCATION_NOTIFICATION, true);
                break;
            case INTENT_MODE_CLOSE_LOCATION_NOTIFICATION:
                intent.setAction(ACTION_MODE_CLOSE_LOCATION_NOTIFICATION);
                intent.putExtra(KEY_IS_TAP_LOCATION_NOTIFICATION, true);
                break;
        }
        return intent;
    }
}
