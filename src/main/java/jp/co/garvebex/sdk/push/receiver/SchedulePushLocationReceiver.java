/*
 * Starts PushSDKLocationService on every broadcast it receives, after logging the action.
 */
package jp.co.garvebex.sdk.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.garvebex.sdk.push.service.PushSDKLocationService;
import jp.co.garvebex.sdk.push.utils.PushSDKLog;

public class SchedulePushLocationReceiver extends BroadcastReceiver {

    /**
     * onReceive never compares the incoming action with this constant, so any broadcast delivered
     * here starts the service.
     */
    public static final String ACTION_SCHEDULE_PUSH_LOCATION = "jp.co.garvebex.sdk.push.ACTION_PUSH_LOCATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        PushSDKLog.i("SchedulePushLocationReceiver", "action " + intent.getAction());
        Intent serviceIntent = new Intent(context, PushSDKLocationService.class);
        context.startService(serviceIntent);
    }
}
