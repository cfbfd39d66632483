/*
 * Preference screen for the notification settings, built from setting_pref. It shows the label of
 * the chosen distance as the summary and records whether the enable switch or the distance
 * changed. When the screen is destroyed after such a change, the sync service is re-initialized
 * with the stored distance.
 */
package com.ixvabex.android.reagepro.music.setting;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.ixvabex.android.reagepro.music.DataSourceManager;

import jp.co.mk_group.mkportal.R;

import org.apache.commons.lang.ArrayUtils;

public class SettingActivity extends PreferenceActivity{

    private boolean _isNotificationSettingChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 表示する設定画面のリソースを指定します
        addPreferencesFromResource(R.xml.setting_pref);

        Preference notificationEnablePreference = findPreference(getResources().getString(R.string.key_setting_notification_enable));
        notificationEnablePreference.setOnPreferenceChangeListener(changedListener);

        final ListPreference notificationDistancePreference = (ListPreference)findPreference(getResources().getString(R.string.key_setting_notification_distance));
        notificationDistancePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                _isNotificationSettingChanged = true;

                // 選択された距離をサマリーに表示する
                int index = ArrayUtils.indexOf(notificationDistancePreference.getEntryValues(),newValue);
                // The new value is looked up among the entry values, and the label at the same
                // index becomes the summary; if the value is the second entry value, the second
                // label is shown.
                notificationDistancePreference.setSummary(notificationDistancePreference.getEntries()[index]);
                return true;
            }
        });


        // 設定されていた距離のセットアップ
        NotificationSetting setting = new NotificationSetting(this);
        long distance = setting.getDistance();

        // 設定されていた距離をサマリーに表示する
        int index = ArrayUtils.indexOf(notificationDistancePreference.getEntryValues(), Long.toString(distance));
        // The stored distance is turned back into a string to find its entry, so the entry values
        // must be the same decimal strings that NotificationSetting parses.
        notificationDistancePreference.setSummary(notificationDistancePreference.getEntries()[index]);
    }

    @Override
    protected void onDestroy() {
        // 通知設定が変化したか
        if(_isNotificationSettingChanged){
            // This runs only after a recorded change; the distance is read back from preferences,
            // which by then hold the newly accepted value.
            NotificationSetting setting = new NotificationSetting(this);
            DataSourceManager.SyncService.init(this, setting.getDistance());
        }

        super.onDestroy();
    }

    /**
     * Shared listener for the enable preference; returning true lets the new value be saved.
     */
    private Preference.OnPreferenceChangeListener changedListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            _isNotificationSettingChanged = true;
            return true;
        }
    };

}
