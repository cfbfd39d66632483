package jp.co.garvebex.sdk.push.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import jp.co.garvebex.sdk.push.R;
import jp.co.garvebex.sdk.push.db.LocalDb;
import jp.co.garvebex.sdk.push.model.NoticeDao;
import jp.co.garvebex.sdk.push.model.NoticeResponseDto;

/**
 * Helpers of the push SDK: app name, location permission and settings, the local message store
 * and error dialogs.
 */
public class PushSDKLibs {

    private static final String TAG = "PushSDKLibs";

    /** Request code of the location permission request; the settings screen answers it. */
    public static final int REQUEST_CODE_GPS_PERMISSION = 101;

    private static final String[] GPS_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private PushSDKLibs() {
    }

    /**
     * The label of the host application, shown as the title of push notifications.
     */
    public static CharSequence getAppName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), 0);
            return pm.getApplicationLabel(info);
        } catch (Exception e) {
            PushSDKLog.e(TAG, "getAppName: " + e.getMessage());
            return context.getPackageName();
        }
    }

    /**
     * Whether the location can be used: the permission is granted and a location provider
     * (GPS or network) is switched on.
     */
    public static boolean checkGPSSetting(Context context) {
        if (isNotHaveGpsPermission(context)) {
            return false;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }
        try {
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        }
        return gpsEnabled || networkEnabled;
    }

    /**
     * True when neither the fine nor the coarse location permission is granted.
     */
    public static boolean isNotHaveGpsPermission(Context context) {
        for (String permission : GPS_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the user for the location permissions; the answer comes back to the activity's
     * onRequestPermissionsResult with {@link #REQUEST_CODE_GPS_PERMISSION}.
     */
    public static void requestGpsPermissionForApp(Activity activity) {
        ActivityCompat.requestPermissions(activity, GPS_PERMISSIONS, REQUEST_CODE_GPS_PERMISSION);
    }

    /**
     * Stores the messages received from the server in the local message list. A message the
     * server already reports as read is marked read locally.
     */
    public static void saveLocalPush(Context context, NoticeResponseDto[] notices) {
        if (context == null || notices == null) {
            return;
        }
        LocalDb localDb = new LocalDb(context);
        for (NoticeResponseDto notice : notices) {
            if (notice == null || TextUtils.isEmpty(notice.title)) {
                continue;
            }
            localDb.savePushMessage(notice);
            if (notice.status == NoticeDao.NOTICE_STATUS_READ) {
                CustomSharedPreferences.setPreferences(String.valueOf(notice.id), false);
            }
        }
    }

    /**
     * Updates one stored message with the detail returned by the server; fields the detail
     * leaves out keep their stored values.
     */
    public static void updateLocalPush(Context context, NoticeResponseDto notice) {
        if (context == null || notice == null) {
            return;
        }
        LocalDb localDb = new LocalDb(context);
        NoticeResponseDto stored = localDb.getLocalMessage(notice.id);
        if (stored != null) {
            if (TextUtils.isEmpty(notice.title)) {
                notice.title = stored.title;
            }
            if (notice.send_datetime == null) {
                notice.send_datetime = stored.send_datetime;
            }
            if (notice.link_url == null) {
                notice.link_url = stored.link_url;
            }
            if (notice.download_url == null) {
                notice.download_url = stored.download_url;
            }
        }
        if (TextUtils.isEmpty(notice.title)) {
            return;
        }
        localDb.savePushMessage(notice);
    }

    /**
     * Shows the SDK's error dialog.
     *
     * @param errorCode the failure (an HTTP status such as 404, or a PushSdkResponseHandler code)
     */
    public static void showErrorDialog(Activity activity, int errorCode) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        PushSDKLog.e(TAG, "showErrorDialog code " + errorCode);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.push_sdk_title_dialog_error));
        builder.setMessage(activity.getString(R.string.push_sdk_body_dialog_load_error))
                .setCancelable(false)
                .setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }
}
