/*
 * Robolectric tests of the push SDK inside the app, run against a stub server; PushApi lets a test
 * send messages and read what the server holds for a user. Each test launches the app and uses
 * registeredUser to wait until the server knows the uuid kept in preferences. It then reaches SDK
 * screens through rows of the setting screen, delivers pushes as broadcasts, or fires the SDK's
 * alarm. watchRequests attaches a listener to the SDK's Volley queue, so awaitRequest can wait for
 * an API path to finish, whether answered or failed. One test stops the stub server to check
 * offline behaviour and restarts it in finally.
 */
package jp.co.garvebex.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.Host;
import com.ixvabex.android.reagepro.music.widget.CustomizableBabelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.co.garvebex.sdk.push.activity.PushSDKNoticeList;
import jp.co.garvebex.sdk.push.activity.PushSDKPrefernceActivity;
import jp.co.garvebex.sdk.push.fragment.SdkMessageDetailFragment;
import jp.co.garvebex.sdk.push.receiver.SchedulePushLocationReceiver;
import jp.co.garvebex.sdk.push.service.PushSDKLocationService;
import jp.co.garvebex.sdk.push.utils.CustomSharedPreferences;
import stubs.PushApi;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushSDKTest {

	/**
	 * Broadcasts are sent on this application, and started services are read from it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Waits until the app's push user is registered with the server, and returns its uuid. */
	private static String registeredUser() throws Exception {
		// Waits until the stub server returns a user for the uuid stored under uuid_pref.
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return PushApi.user(CustomSharedPreferences.getPreferences("uuid_pref", "")) != null;
			}
		}));
		return CustomSharedPreferences.getPreferences("uuid_pref", "");
	}

	/** Taps a row of the "setting" screen as the user does, and starts the activity it opens. */
	private static <T extends android.app.Activity> T openFromSettings(BaseActivity base, int row, Class<T> type) throws Exception {
		// Row 0 opens the notice list and row 1 the push settings. The tap goes to the
		// CustomizableBabelView's content view, and the intent it starts is built into a real
		// activity.
		Fragment setting = Host.show(base, "setting");
		ListView list = (ListView) setting.getView().findViewById(android.R.id.list);
		((CustomizableBabelView) list.getAdapter().getView(row, null, list)).getContentView().performClick();
		Intent next = shadowOf(base).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Starts recording the URLs of the push API requests answered (or failed) from now on. */
	private List<String> watchRequests() {
		final List<String> done = new ArrayList<String>();
		// Records the URL of each finished request, failures included, into the returned list as
		// the queue reports them.
		PushSDKManager.getCurrentNetWorkRequest(app).addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
			public void onRequestFinished(Request<Object> request) {
				done.add(request.getUrl());
			}
		});
		return done;
	}

	private static void awaitRequest(final List<String> done, final String path) throws Exception {
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (String url : done) {
					// Matches on the URL's ending, so a path such as push/list is found whatever
					// base URL comes before it.
					if (url.endsWith(path)) {
						return true;
					}
				}
				return false;
			}
		}));
	}

	private static Boolean badgeIs(Context context, int count) {
		// Compares the SDK's stored badge number; the tests expect it to count unread messages.
		return PushSDKManager.getBadgeNumber(context) == count;
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String title(View row) {
		return ((TextView) row.findViewById(R.id.sdk_tvTitle)).getText().toString();
	}

	/** The push the server sends, as the device delivers it to the app. */
	private void deliverPush(int messageId, String title, String flg, String url) {
		// The action and the message_id, title, flg and url extras stand for the server's push.
		// flg 1 makes the notification open the notice list, and flg 0 with a url makes it open
		// the link.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("message_id", String.valueOf(messageId)).putExtra("title", title)
				.putExtra("flg", flg).putExtra("url", url);
		app.sendBroadcast(push);
		// Idling runs the receiver, so the notification is posted, or not, before the caller
		// checks.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void noticeListShowsTheServersMessagesAndATapReadsOne() throws Exception {
		BaseActivity base = Host.launchApp();
		registeredUser();

		// nothing sent to this user yet: an empty list
		List<String> requests = watchRequests();
		// Requests are watched before the list opens so its push/list call is not missed; the list
		// is empty because nothing has been sent yet.
		PushSDKNoticeList empty = openFromSettings(base, 0, PushSDKNoticeList.class);
		awaitRequest(requests, "push/list");
		assertEquals(0, ((ListView) empty.findViewById(R.id.lstMessage)).getAdapter().getCount());
		empty.finish();

		// The tour message has no link; its id forms the detail URL checked later.
		final int tour = PushApi.send("Tour dates announced", "<p>Ten cities this autumn.</p>", null);
		PushApi.send("New single out", "<p>On sale now.</p>", "http://127.0.0.1:18089/pages/shop.html");
		final PushSDKNoticeList notices = openFromSettings(base, 0, PushSDKNoticeList.class);
		final ListView list = (ListView) notices.findViewById(R.id.lstMessage);
		// Both messages appear with the newest first, and the badge counts both as unread.
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2 && badgeIs(notices, 2);
			}
		}));
		assertEquals("New single out", title(row(list, 0)));
		View tourRow = row(list, 1);
		assertEquals("Tour dates announced", title(tourRow));
		// ic_read is visible on unread rows and gone once a row is read.
		assertEquals(View.VISIBLE, tourRow.findViewById(R.id.ic_read).getVisibility());

		// The tap opens the detail fragment inside the list activity and drops the badge to 1.
		tourRow.performClick();
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return notices.getSupportFragmentManager().findFragmentById(R.id.layout_fragment) instanceof SdkMessageDetailFragment
						&& badgeIs(notices, 1);
			}
		}));
		WebView page = (WebView) notices.findViewById(R.id.sdk_webDetail);
		// The detail page is the server's message URL ending in the tour message's id.
		assertEquals("http://127.0.0.1:18089/push/message/" + tour, shadowOf(page).getLastLoadedUrl());

		// Back returns to the rebuilt list, where only the tapped tour row is marked as read.
		notices.onBackPressed();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView again = (ListView) notices.findViewById(R.id.lstMessage);
		assertEquals(View.GONE, row(again, 1).findViewById(R.id.ic_read).getVisibility());
		assertEquals(View.VISIBLE, row(again, 0).findViewById(R.id.ic_read).getVisibility());
	}

	@Test
	public void aDeviceTokenThatArrivedReachesTheServerAtTheNextStart() throws Exception {
		Host.launchApp();
		final String uuid = registeredUser();
		// A registration broadcast hands the SDK a device token; the test expects the token on the
		// server only after the next launch.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-1"));
		shadowOf(android.os.Looper.getMainLooper()).idle();

		Host.launchApp();
		assertTrue(Host.runUntil(() -> "token-1".equals(PushApi.user(uuid).get("device_token"))));
	}

	@Test
	public void anArrivingPushPostsANotification() throws Exception {
		Host.launchApp();
		registeredUser();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// The message is created on the server first so the pushed id matches it; the notification
		// is posted under that id.
		int id = PushApi.send("Live tonight", null, null);
		deliverPush(id, "Live tonight", "1", null);
		Notification posted = shadowOf(nm).getNotification(id);
		assertNotNull(posted);
		// With flg 1, the notification shows the title as its text, and its content intent opens
		// the notice list.
		assertEquals("Live tonight", shadowOf(posted).getContentText().toString());
		Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(PushSDKNoticeList.class.getName(), opens.getComponent().getClassName());

		// flg 0 with a web link: the notification opens the link itself
		int link = PushApi.send("Shop open", null, "http://127.0.0.1:18089/pages/shop.html");
		deliverPush(link, "Shop open", "0", "http://127.0.0.1:18089/pages/shop.html");
		Intent opensLink = shadowOf(shadowOf(nm).getNotification(link).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, opensLink.getAction());
		assertEquals("http://127.0.0.1:18089/pages/shop.html", opensLink.getDataString());
	}

	@Test
	public void settingsScreenSendsItsSwitchesToTheServer() throws Exception {
		BaseActivity base = Host.launchApp();
		final String uuid = registeredUser();
		// The server records push as 1 for a newly registered user before the settings screen
		// opens.
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Integer.valueOf(1).equals(PushApi.user(uuid).get("push"));
			}
		}));

		PushSDKPrefernceActivity settings = openFromSettings(base, 1, PushSDKPrefernceActivity.class);
		CheckBoxPreference push = (CheckBoxPreference) settings.findPreference("pref_key_push");
		assertTrue(push.isChecked());
		ListView list = settings.getListView();
		// Clicks the push preference through the list, as a tap would, so the change is sent to
		// the server.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == push) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
			}
		}
		assertFalse(push.isChecked());
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Integer.valueOf(0).equals(PushApi.user(uuid).get("push"));
			}
		}));
		// no location permission: the first opening switched position sending off too
		Map<String, Object> known = PushApi.user(uuid);
		// position 0 on the server matches the unchecked send-location preference.
		assertEquals(0, known.get("position"));
		assertFalse(((CheckBoxPreference) settings.findPreference("pref_key_send_location_info")).isChecked());

		// with push switched off, an arriving push posts no notification
		int id = PushApi.send("Not shown", null, null);
		deliverPush(id, "Not shown", "1", null);
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id));
	}

	@Test
	public void aLocationPushSendsThePosition() throws Exception {
		// Permission, an enabled GPS provider and a last known position are set before launch, so
		// the SDK can read the position when its service runs.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.0116);
		here.setLongitude(135.7681);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Host.launchApp();
		final String uuid = registeredUser();

		// the alarm the SDK set at start fires; its receiver starts the location service
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Services started during launch are cleared, so the next started service is the one the
		// alarm caused.
		shadowOf(app).clearStartedServices();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			// Only alarms whose saved intent carries the SDK's schedule action are fired; alarms
			// without a PendingIntent are skipped.
			Intent fires = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
			if (fires != null && SchedulePushLocationReceiver.ACTION_SCHEDULE_PUSH_LOCATION.equals(fires.getAction())) {
				alarm.operation.send();
			}
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PushSDKLocationService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records the service start, so the service is created and started here
		// so that it sends the position.
		Robolectric.buildService(PushSDKLocationService.class, started).create().startCommand(0, 1);

		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return PushApi.user(uuid).get("lat") != null;
			}
		}));
		// The server must store the coordinates unchanged, to within 1e-9.
		assertEquals(35.0116, (Double) PushApi.user(uuid).get("lat"), 1e-9);
		assertEquals(135.7681, (Double) PushApi.user(uuid).get("long"), 1e-9);
	}

	@Test
	public void withTheServerDownTheListKeepsItsMessagesAndSettingsReportTheFailure() throws Exception {
		BaseActivity base = Host.launchApp();
		registeredUser();
		// One message is fetched while the server is up, so the list has something to keep.
		PushApi.send("Kept while offline", null, null);
		final PushSDKNoticeList online = openFromSettings(base, 0, PushSDKNoticeList.class);
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((ListView) online.findViewById(R.id.lstMessage)).getAdapter().getCount() == 1;
			}
		}));
		online.finish();

		// Everything after the stop runs inside try, so the server is started again even when an
		// assertion fails.
		StubServer.stop();
		try {
			List<String> requests = watchRequests();
			PushSDKNoticeList offline = openFromSettings(base, 0, PushSDKNoticeList.class);
			// push/list still finishes, as a failure, and the list shows the message from the
			// earlier fetch.
			awaitRequest(requests, "push/list");
			ListView list = (ListView) offline.findViewById(R.id.lstMessage);
			assertEquals(1, list.getAdapter().getCount());
			assertEquals("Kept while offline", title(row(list, 0)));

			final PushSDKPrefernceActivity settings = openFromSettings(base, 1, PushSDKPrefernceActivity.class);
			// The settings activity shows an AlertDialog with the update-error string when it
			// cannot reach the server.
			assertTrue(Host.runUntil(new Callable<Boolean>() {
				public Boolean call() {
					AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
					return shown != null && shown.isShowing() && settings.getString(R.string.push_sdk_body_dialog_update_setting_error)
							.equals(shadowOf(shown).getMessage().toString());
				}
			}));
		} finally {
			StubServer.start();
		}
	}
}
