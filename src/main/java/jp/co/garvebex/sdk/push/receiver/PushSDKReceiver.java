/*
 * Handles incoming push broadcasts. It stores a registration id when one arrives. For a message
 * broadcast, it validates the payload, drops a repeat of the last handled message id and records
 * the new id. It then optionally posts a system notification and queues a tracking job.
 * createTrackingIntent copies the payload into an intent for PushSDKTrackingNoticeService; that
 * intent is both the queued work and the source pushNotification reads the notice from.
 */
package jp.co.garvebex.sdk.push.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Date;

import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.activity.PushSDKNoticeList;
import jp.co.garvebex.sdk.push.model.NoticeResponseDto;
import jp.co.garvebex.sdk.push.model.SdkResponseDto;
import jp.co.garvebex.sdk.push.service.PushSDKTrackingNoticeService;
import jp.co.garvebex.sdk.push.utils.CustomSharedPreferences;
import jp.co.garvebex.sdk.push.utils.PushSDKLibs;
import jp.co.garvebex.sdk.push.utils.PushSDKLog;

public class PushSDKReceiver extends BroadcastReceiver implements Response.ErrorListener, Response.Listener<SdkResponseDto> {

    private static final String TAG = "PushSDKReceiver ";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != intent) {
            final Bundle bundle = intent.getExtras();
            // Logs every extra as key = "value" before the payload is interpreted.
            for (String key : bundle.keySet()) {
                PushSDKLog.d(TAG, key + " = \"" + bundle.get(key) + "\"");
            }
            // A registration broadcast carries its id under registration_id. The id is saved as
            // property_reg_id, and the message path is not entered.
            if (intent.getExtras().containsKey("registration_id")) {
                CustomSharedPreferences.setPreferences("property_reg_id", intent.getExtras().getString("registration_id"));
                intent.getExtras().clear();
            } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
                String noticeId = intent.getStringExtra("message_id");

                String title;
                // An error payload is only logged, with no notification or tracking.
                if (bundle.containsKey("error")) {
                    PushSDKLog.d(TAG, bundle.getString("error"));
                } else {

                    // title, message_id and flg are required, checked in that order. The first one
                    // missing aborts with a log line.
                    if (!bundle.containsKey("title")) {
                        PushSDKLog.i(TAG, "Content Push dont has title key. Abort !!!");
                        return;
                    }

                    title = bundle.getString("title");

                    if (!bundle.containsKey("message_id")) {
                        PushSDKLog.i(TAG, "Content Push dont has message_id key. Abort !!!");
                        return;
                    }

                    if (!bundle.containsKey("flg")) {
                        PushSDKLog.i(TAG, "Content Push dont has flg key. Abort !!!");
                        return;
                    }

                    bundle.getString("flg");

                    // Initialised on demand because the duplicate check below reads notice_id from
                    // the preferences.
                    if (!CustomSharedPreferences.isInited()) {
                        CustomSharedPreferences.init(context);
                        PushSDKLog.i("GCM_PushSDKReceiver ", "CustomSharedPreferences is null");
                    }

                    // Skip a push that was already handled
                    if (noticeId.equals(String.valueOf(CustomSharedPreferences.getPreferences("notice_id", 0))))
                        return;

                    int pushNoticeId;
                    // Only the latest id is kept, so only an immediate repeat is skipped. With 41
                    // stored, "41" returns early. "42" is processed and stores 42, after which a
                    // new "41" is processed again.
                    pushNoticeId = Integer.parseInt(noticeId);
                    CustomSharedPreferences.setPreferences("notice_id", pushNoticeId);

                    // enable_push_pref defaults to false when never set, so the notification stays
                    // off until it is enabled. The tracking job below runs either way.
                    if (CustomSharedPreferences.getPreferences("enable_push_pref", false)) {
                        // Status 3 goes on the intent handed to the notification and status 2 on
                        // the one queued for tracking.
                        Intent intentNotice = createTrackingIntent(context, bundle, 3);
                        pushNotification(context, intentNotice, title, pushNoticeId);
                    }

                    Intent intentTrack = createTrackingIntent(context, bundle, 2);
                    PushSDKTrackingNoticeService.enqueueWork(context, intentTrack);
                    // Cleared only after both intents have copied the values they need.
                    bundle.clear();
                }
            }
        }
    }

    /**
     * Copies message_id, title, download_url, url and flg from the bundle, plus a fixed extra and
     * the given status. A missing key is copied as null.
     */
    private Intent createTrackingIntent(Context context, Bundle bundle, int status) {
        Intent intent = new Intent(context, PushSDKTrackingNoticeService.class);
        intent.putExtra("message_id", bundle.getString("message_id"));
        intent.putExtra("title", bundle.getString("title"));
        intent.putExtra("download_url", bundle.getString("download_url"));
        intent.putExtra("url", bundle.getString("url"));
        intent.putExtra("flg", bundle.getString("flg"));
        intent.putExtra("secret_key", "secret_value");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("status", status);

        return intent;
    }

    /**
     * Builds a NoticeResponseDto from the intent's extras and posts a notification with the app
     * name as title and message as text. Because notify_id is the notification id, a later push
     * with the same id replaces the earlier one.
     */
    public static void pushNotification(Context context, Intent intent, String message, int notify_id) {
        PushSDKManager.getBadgeNumber(context);
        CharSequence appName = PushSDKLibs.getAppName(context);
        final int icon = context.getApplicationInfo().icon;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Used when the extras have no flg key.
        String flg = "0";
        NoticeResponseDto notice = new NoticeResponseDto();
        if (intent.getExtras().containsKey("title"))
            notice.title = intent.getExtras().getString("title");
        // Each field is copied only when its key exists; otherwise the DTO keeps its default.
        // message_id is parsed to an int.
        if (intent.getExtras().containsKey("message_id"))
            notice.id = Integer.parseInt(intent.getExtras().getString("message_id"));
        if (intent.getExtras().containsKey("url"))
            notice.link_url = intent.getExtras().getString("url");
        if (intent.getExtras().containsKey("download_url"))
            notice.download_url = intent.getExtras().getString("download_url");
        if (intent.getExtras().containsKey("flg"))
            flg = intent.getExtras().getString("flg");
        notice.send_datetime = new Date();

        // The default tap target is PushSDKNoticeList, which receives the notice as the push_data
        // extra.
        Intent intentPush = new Intent(context, PushSDKNoticeList.class);
        intentPush.putExtra("secret_key", "secret_value");
        intentPush.putExtra("push_data", notice);
        intentPush.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_FROM_BACKGROUND);
        // Using notify_id as the request code keeps the pending intents of different pushes
        // distinct, so each notification opens its own notice.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notify_id, intentPush, PendingIntent.FLAG_IMMUTABLE);

        // flg "0" with a valid link opens the link directly instead of the notice list
        if (flg != null && flg.equalsIgnoreCase("0") && PushSDKTrackingNoticeService.isValidURL(notice.link_url)) {
            // Replaces the pending intent with one that views the link, keeping the same request
            // code.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(notice.link_url));
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_FROM_BACKGROUND);
            pendingIntent = PendingIntent.getActivity(context, notify_id, i, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The notification from this builder on channel_01 is posted only below API 26.
        String channelId = "channel_01";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(icon)
                .setContentTitle(appName)
                .setContentText(message)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setChannelId(channelId);

        Notification notification = builder.build();
        // From API 26, the updates channel is registered with high importance, public lock-screen
        // visibility, vibration and lights, and no badge. A second builder tied to that channel
        // produces the notification that is actually posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = "updates";
            String name = "更新情報";

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelID, name, importance);
            notificationChannel.setDescription("通知チャンネルの説明");
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationChannel.enableVibration(true);
            notificationChannel.enableLights(true);
            notificationChannel.setShowBadge(false);

            NotificationManager pushNotificationManager = context.getSystemService(NotificationManager.class);
            pushNotificationManager.createNotificationChannel(notificationChannel);

            NotificationCompat.Builder pushNotificationBuilder = new NotificationCompat.Builder(context, channelID)
                    .setContentTitle(appName)
                    .setContentText(message)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setSmallIcon(icon);

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            notificationManagerCompat.notify(notify_id, pushNotificationBuilder.build());
        } else {
            // Below API 26, the first builder's notification is posted through the plain
            // NotificationManager.
            notificationManager.notify(notify_id, notification);
        }

    }
    /**
     * Both Volley callbacks are empty, so any response or error delivered here is discarded.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onResponse(SdkResponseDto response) {
    }
}
