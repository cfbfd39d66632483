/*
 * Static helpers that start the check-in service, send it commands, and check whether it runs.
 * startCheckinService starts the service, binds the given connection and records the started
 * state. sendMsg then talks to the service through Messengers and gives it a reply channel.
 */
package com.ixvabex.android.reagepro.music.setting;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;

import java.util.Iterator;
import java.util.List;

public class ServiceUtil {

    public static void startCheckinService(Activity baseActivity, ServiceConnection serviceConnection) {
        // チェックインサービス起動
        // サービスの開始フラグをtrueに変更
        Intent intent = new Intent(baseActivity, CheckinService.class);
        // On API 26 and later startForegroundService is used, which requires the service to call
        // startForeground shortly after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            baseActivity.startForegroundService(intent);
        } else {
            baseActivity.startService(intent);
        }

        // サービスにバインドする
        baseActivity.bindService(intent, serviceConnection, 0);
        // Binding uses flags 0, so the bind does not create the service; the start call above
        // does. The started flag is saved afterwards.
        ApplicationStateManager.getInstance(baseActivity.getApplicationContext()).saveStartService(true);
    }

    /**
     * Sends a message with only what set, and sets replyTo to the caller's Messenger so the
     * service can answer. Nothing is sent when the target is null, and a RemoteException is logged
     * and swallowed.
     */
    public static void sendMsg(Messenger checkinServiceMessengerToService, Messenger checkinServiceMessengerFromService, int what) {
        if (checkinServiceMessengerToService != null) {
            try {
                Message msg = Message.obtain(null, what);
                // こちらのReceiver を指定する
                msg.replyTo = checkinServiceMessengerFromService;
                checkinServiceMessengerToService.send(msg);
            }catch (RemoteException e) {
                Log.e("", "" + e);
            }
        }
    }

    /**
     * サービスが起動しているかどうかを調べる
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceWorking(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);

        boolean checkinServiceWorking = false;
        Iterator<ActivityManager.RunningServiceInfo> iter = list.iterator();
        while(iter.hasNext()){
            ActivityManager.RunningServiceInfo item = iter.next();
            if(CheckinService.class.getName().equals(item.service.getClassName())){
                // Only a foreground instance of CheckinService counts as working; a running
                // instance that is not in the foreground gives false.
                if(item.foreground){
                    checkinServiceWorking = true;
                    break;
                }
            }
        }

        return checkinServiceWorking;
    }
}
