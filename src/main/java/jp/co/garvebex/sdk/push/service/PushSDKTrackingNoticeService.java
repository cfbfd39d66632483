/*
 * Handles push status reports on JobIntentService's background thread. Callers queue work through
 * enqueueWork under a fixed job id. onHandleWork first stores a received push locally, then posts
 * the status through NoticeDao. It blocks on a RequestFuture until the reply arrives or the
 * timeout passes, and refreshes the badge count only after success. The static isValidURL checks a
 * link's scheme first and then the whole string against the web-URL pattern.
 */
package jp.co.garvebex.sdk.push.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.android.volley.toolbox.RequestFuture;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.model.NoticeDao;
import jp.co.garvebex.sdk.push.model.NoticeResponseDto;
import jp.co.garvebex.sdk.push.model.SdkResponseDto;
import jp.co.garvebex.sdk.push.utils.CustomJsonRequest;
import jp.co.garvebex.sdk.push.utils.CustomSharedPreferences;
import jp.co.garvebex.sdk.push.utils.PushSDKConstant;
import jp.co.garvebex.sdk.push.utils.PushSDKLibs;
import jp.co.garvebex.sdk.push.utils.PushSDKLog;

/**
 * Reports the state of a received push (2: received, 3: read) to the server with push/status.
 * A received push is also stored in the local message list, so that the notification can open it.
 * <p>
 * Extras: message_id, title, url, download_url, status.
 */
public class PushSDKTrackingNoticeService extends JobIntentService {

    private static final String TAG = "PushSDKTrackingNotice";

    /** Job id of this service's work queue. */
    private static final int JOB_ID = 0x5055534b;

    public static void enqueueWork(Context context, Intent work) {
        // Every enqueue for this service uses the same job id, as JobIntentService requires.
        enqueueWork(context, PushSDKTrackingNoticeService.class, JOB_ID, work);
    }

    /**
     * Whether the string is an http(s) web URL (a push link that can be opened directly).
     */
    public static boolean isValidURL(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Trims the string so that leading or trailing spaces alone do not make a link invalid.
        String trimmed = url.trim();
        if (!URLUtil.isHttpUrl(trimmed) && !URLUtil.isHttpsUrl(trimmed)) {
            return false;
        }
        // matches() requires the whole trimmed string to fit the pattern, not just a part of it.
        return Patterns.WEB_URL.matcher(trimmed).matches();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (intent == null) {
            return;
        }
        if (!CustomSharedPreferences.isInited()) {
            CustomSharedPreferences.init(this);
        }
        String messageId = intent.getStringExtra(PushSDKConstant.Preference_Key.PUSH_NOTI_MESSAGE_ID);
        // A missing status defaults to received, so such an intent is both stored and reported as
        // received.
        int status = intent.getIntExtra(PushSDKConstant.PARAMETER_KEY.NOTICE_STATUS, NoticeDao.NOTICE_STATUS_RECEIVED);
        // Without a message id, nothing is stored or sent.
        if (TextUtils.isEmpty(messageId)) {
            return;
        }

        if (status == NoticeDao.NOTICE_STATUS_RECEIVED) {
            // Storing happens before the user-id and network checks, so a received push is kept
            // even when offline.
            saveReceivedNotice(intent, messageId);
        }

        String uuid = CustomSharedPreferences.getPreferences(PushSDKConstant.Preference_Key.UUID_PEF, "");
        if (TextUtils.isEmpty(uuid) || !PushSDKManager.isNetworkOnline(this)) {
            PushSDKLog.i(TAG, "status " + status + " of " + messageId + " not sent");
            return;
        }

        // The future serves as both the success and the error listener. Blocking on it is possible
        // only because this method runs off the main thread, where Volley delivers its results.
        RequestFuture<SdkResponseDto> future = RequestFuture.newFuture();
        CustomJsonRequest<SdkResponseDto> request = new NoticeDao(this).UpdateMessage(uuid, messageId, status,
                future, future);
        if (request == null) {
            return;
        }
        request.setShouldCache(false);
        PushSDKManager.getCurrentNetWorkRequest(this).add(request);
        try {
            // Waits at most CONNECTION_TIMEOUT milliseconds. A timeout, a Volley error wrapped in
            // ExecutionException, or an interrupt all end in the catch below.
            future.get(PushSDKConstant.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
            PushSDKLog.i(TAG, "status " + status + " of " + messageId + " sent");
            PushSDKManager.requestBadgeNumber(this);
        } catch (Exception e) {
            PushSDKLog.e(TAG, "status " + status + " of " + messageId + " failed: " + e.getMessage());
        }
    }

    private void saveReceivedNotice(Intent intent, String messageId) {
        try {
            NoticeResponseDto notice = new NoticeResponseDto();
            // A non-numeric or out-of-int-range id, such as "abc", throws NumberFormatException,
            // so the push is not stored.
            notice.id = Integer.parseInt(messageId);
            notice.title = intent.getStringExtra(PushSDKConstant.Preference_Key.PUSH_NOTI_TITLE);
            notice.link_url = intent.getStringExtra(PushSDKConstant.Preference_Key.PUSH_NOTI_LINK);
            notice.download_url = intent.getStringExtra(PushSDKConstant.Preference_Key.PUSH_NOTI_DOWNLOAD_URL);
            // The stored time is the moment of local receipt.
            notice.send_datetime = new Date();
            notice.status = NoticeDao.NOTICE_STATUS_RECEIVED;
            // saveLocalPush skips a notice with an empty title, so a push without a title is not
            // listed.
            PushSDKLibs.saveLocalPush(this, new NoticeResponseDto[]{notice});
        } catch (NumberFormatException e) {
            PushSDKLog.e(TAG, "bad message_id " + messageId);
        }
    }
}
