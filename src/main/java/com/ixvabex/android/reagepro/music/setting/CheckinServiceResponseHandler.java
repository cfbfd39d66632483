/*
 * Routes messages that come back from the check-in service to the screen stored in activity, and
 * handles BaseActivity and WebActivity differently. The owner must set activity before messages
 * arrive, because while it is null every message is dropped. For BaseActivity, the presence of a
 * SettingsMenuFragment and the application's foreground state decide what each message does. For
 * WebActivity, foreground events relaunch BaseActivity as a new task and close the web screen.
 */
package com.ixvabex.android.reagepro.music.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.CustomApplication;
import com.ixvabex.android.reagepro.music.WebActivity;

import java.util.List;

public class CheckinServiceResponseHandler extends Handler{

    /** Activity OBJ */
    public Activity activity = null;

    @Override
    public void handleMessage(final Message msg) {

        if (activity == null){
            return;
        }

        // 画面によって、処理が異なる
        if (activity instanceof  BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) activity;

            // 設定画面フラグメントが存在するかどうかを調べる
            boolean fragmentExists = false;
            // The fragment list can hold null slots, hence the null check; the flag ends true if
            // any entry is a SettingsMenuFragment.
            List<Fragment> fragmentList = baseActivity.getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragmentList) {
                if (fragment != null) {
                    if (fragment instanceof SettingsMenuFragment) {
                        fragmentExists = true;
                    }
                }
            }

            switch (msg.what) {
                case 1002:
                    // Opens the settings menu only when it is not already present and the app is
                    // in the foreground, so a repeated 1002 does not add a second copy.
                    if (fragmentExists == false && ((CustomApplication)activity.getApplication()).isForegraund()) {
                        baseActivity.openSettingMenuFragment();
                    }
                    break;
                case 1003:
                    baseActivity.failedLocation();
                    baseActivity.stopCheckinService();
                    break;
                case 1004:
                    // The payload is shown only while the settings screen is present and the app
                    // is in the foreground; the service is stopped below in every case.
                    Log.e("", "MSG_FAILED_RESOSUTION_REQUIRED");
                    // 設定画面が表示されていて、アプリがフォアグランドの場合
                    // バンブルメッセージを表示してあげる
                    if (fragmentExists == true && ((CustomApplication) activity.getApplication()).isForegraund()) {
                        if (msg.obj != null){
                            baseActivity.failedLocation(msg.obj);
                        }
                    }
                    baseActivity.stopCheckinService();
                    break;
                case 1005:
                    // The message's data bundle goes to the detail screen only in the foreground;
                    // otherwise the message is consumed with no effect.
                    if (((CustomApplication)activity.getApplication()).isForegraund() && msg.getData() != null) {
                        // フォアグランドの場合
                        // 詳細画面に遷移する
                        baseActivity.goToDetailFragment(msg.getData());
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
        else if (activity instanceof WebActivity) {

            WebActivity webActivity = (WebActivity) activity;

            switch (msg.what) {
                case 1002:
                    if (((CustomApplication)webActivity.getApplication()).isForegraund()) {
                        // フォアグランドの場合
                        // BaseActivityに遷移する
                        Intent intent = new Intent(webActivity, BaseActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("key_is_tap_service_notification", true);
                        webActivity.startActivity(intent);
                        webActivity.finish();
                        // Returning here skips the stopCheckinService call after the switch, so
                        // the service keeps running once BaseActivity takes over; in the
                        // background this case breaks and reaches that stop.
                        return;
                    }
                    break;
                case 1003:
                    // 1003 only breaks, which leads to the stop call after the switch.
                    break;
                case 1005:
                    if (((CustomApplication)activity.getApplication()).isForegraund() && msg.getData() != null) {
                        // フォアグランドの場合
                        // 詳細画面に遷移する
                        Intent intent = new Intent(webActivity, BaseActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtras(msg.getData());
                        intent.putExtra("key_is_tap_location_notification", true);
                        webActivity.startActivity(intent);
                        webActivity.finish();
                    }
                    // 1005 always returns, so it never stops the service, whether or not it
                    // navigated.
                    return;
                default:
                    super.handleMessage(msg);
                    return;
            }
            // Reached only by 1003, and by 1002 while in the background.
            webActivity.stopCheckinService();
        }

    }
}
