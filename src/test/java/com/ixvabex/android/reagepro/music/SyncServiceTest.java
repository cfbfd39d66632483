/*
 * Checks the background news sync end to end. Turning notifications on in the settings screen must
 * schedule an hourly alarm whose saved intent starts the sync service. Running that service once
 * must post the "updated" notification, and running it again must post nothing. A boot broadcast
 * must schedule the same alarm again while the preference is stored as on. setUp runs before each
 * test: it writes the downloaded configuration into the app's private files and refreshes the
 * configuration manager, so both tests start from that file.
 */
package com.ixvabex.android.reagepro.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import com.ixvabex.android.reagepro.music.setting.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.FileOutputStream;

import jp.co.mk_group.mkportal.R;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

	private Application _app;

	@Before
	public void setUp() throws Exception {
		// Host.start is called before the application or any manager is fetched, and that order is
		// kept for every test.
		Host.start();
		_app = RuntimeEnvironment.getApplication();
		// The file name carries the current language suffix, so the written file matches the
		// language the app is using.
		String name = "configuration_" + MultipleLanguagesManager.getInstance(_app).getLanguagesSuffix() + ".json";
		String json = ConfigurationManager.getInstance(_app).downloadConfiguration();
		FileOutputStream out = _app.openFileOutput(name, Context.MODE_PRIVATE);
		// The JSON is written as UTF-8 bytes, and the stream is closed before the refresh so the
		// whole file is on disk when it is read.
		out.write(json.getBytes("UTF-8"));
		out.close();
		// The configuration manager is refreshed so it picks up the file just written rather than
		// anything it held before.
		ConfigurationManager.refresh();
	}

	@Test
	public void turningNotificationsOnSetsTheAlarmWhoseRunNotifiesOnlyNewItems() throws Exception {
		// Android's app notification settings open the app's own notification preferences
		Intent preferences = new Intent(Intent.ACTION_MAIN).addCategory("android.intent.category.NOTIFICATION_PREFERENCES").setPackage(_app.getPackageName());
		// Resolving through the package manager proves the manifest sends the system's
		// notification-preferences intent to SettingActivity, not just that the class exists.
		ActivityInfo opened = _app.getPackageManager().resolveActivity(preferences, 0).activityInfo;
		assertEquals(SettingActivity.class.getName(), opened.name);
		ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, preferences).setup();
		CheckBoxPreference enable = (CheckBoxPreference) settings.get().findPreference(_app.getString(R.string.key_setting_notification_enable));
		// The change listener is called directly, as a tap would call it, and the box is checked
		// only if the listener accepts the change; the alarm asserted below comes from this call.
		if (enable.getOnPreferenceChangeListener().onPreferenceChange(enable, true)) {
			enable.setChecked(true);
		}
		// The screen is torn down before the alarm is read, so the alarm has to outlive the
		// settings activity.
		settings.pause().stop().destroy();

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) _app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// 3600000 ms is one hour between sync runs.
		assertEquals(3600000, alarm.getIntervalMs());
		Intent run = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(DataSourceManager.SyncService.class.getName(), run.getComponent().getClassName());

		// The service is built from the alarm's own saved intent, and onHandleIntent is called
		// directly so the work finishes before the assertions.
		DataSourceManager.SyncService service = Robolectric.buildService(DataSourceManager.SyncService.class, run).create().get();
		service.onHandleIntent(run);
		NotificationManager nm = (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification updated = shadowOf(nm).getNotification(R.id.notification_datasource_updated);
		assertEquals("News has been updated.", updated.tickerText.toString());

		// With the notifications cleared, a second run over the same data finds nothing new and
		// must post nothing.
		nm.cancelAll();
		service.onHandleIntent(run);
		assertNull(shadowOf(nm).getNotification(R.id.notification_datasource_updated));
	}

	@Test
	public void aBootSetsTheAlarmAgainWhenNotificationsAreOn() throws Exception {
		AlarmManager am = (AlarmManager) _app.getSystemService(Context.ALARM_SERVICE);
		// commit writes the preference synchronously, so it is stored before the boot receiver
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(_app).edit().putBoolean(_app.getString(R.string.key_setting_notification_enable), true).commit();
		_app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling the main looper delivers the broadcast, so the receiver has run before the alarm
		// is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(DataSourceManager.SyncService.class.getName(),
				shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
	}
}
