/*
 * Reads the notification settings from the default shared preferences, using keys held as string
 * resources, the same keys the preference screen uses.
 */
package com.ixvabex.android.reagepro.music.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import jp.co.mk_group.mkportal.R;

public class NotificationSetting {

    private SharedPreferences _sharedPreferences;
    private Resources _resource;

    public NotificationSetting(Context context){
        _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        _resource = context.getResources();
    }

    public boolean getEnable(){
        String key = _resource.getString(R.string.key_setting_notification_enable);

        // Notifications default to disabled when never set, while LED and vibration default to on.
        return _sharedPreferences.getBoolean(key, false);
    }

    public long getDistance(){
        String key = _resource.getString(R.string.key_setting_notification_distance);
        String value = _sharedPreferences.getString(key, null);

        // The distance is stored as a string, and when it is absent the first value of
        // setting_notification_distance_item_value is used. A stored value that is not a whole
        // number makes Long.parseLong throw NumberFormatException.
        if(value == null){
            // preferencesに値がないならxmlのデフォルト値を採用する
            String defaultValue = _resource.getStringArray(R.array.setting_notification_distance_item_value)[0];
            value = defaultValue;
        }

        return Long.parseLong(value);
    }

    public boolean withLED(){
        String key = _resource.getString(R.string.key_setting_notification_with_led);

        return _sharedPreferences.getBoolean(key, true);
    }

    public boolean withViblation(){
        String key = _resource.getString(R.string.key_setting_notification_with_vibration);

        return _sharedPreferences.getBoolean(key, true);
    }
}
