/*
 * Robolectric tests of the check-in service's location notifications for one sightseeing spot.
 * Each test must call startWithSpots first: it grants location, opens the spots screen, waits for
 * the spot data and runs the check-in service the app asked to start. endService halts the service
 * after each test. Each moveTo feeds a location, and the test then reads the text of the
 * notification posted under the cafe's id. To reach each case, the test rewrites the spot's stored
 * notification times and date range through the DAO.
 */
package com.ixvabex.android.reagepro.music.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;

import com.ixvabex.android.lib.rss.RssData.CheckinField;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.Host;
import com.ixvabex.android.reagepro.music.contents.event.SightseeingDao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CheckinServiceTest {

	/** MK Cafe (guid 1001): its near range and, inside it, its close range. */
	private static final double[] CAFE = { 35.6595, 139.7005 };
	/**
	 * About 0.0035 degrees north and east of CAFE, roughly 500 m away, so it is inside the near
	 * range but outside the close range.
	 */
	private static final double[] NEAR_CAFE = { 35.6630, 139.7040 };
	/**
	 * Roughly 400 km from the cafe, so it is outside both ranges.
	 */
	private static final double[] FAR = { 34.7025, 135.4960 };
	/**
	 * The test expects the cafe's notices under id 1001, the spot's guid.
	 */
	private static final int CAFE_NOTIFICATION = 1001;

	/**
	 * Set by startWithSpots and still null if a test fails before the service runs, which is why
	 * endService checks it.
	 */
	private ServiceController<CheckinService> _service;
	private NotificationManager _notifications;

	@After
	public void endService() throws Exception {
		if (_service != null) {
			ServiceHost.end(_service);
		}
	}

	/** Launches the app, opens the spots (which starts the service) and runs the service. */
	private void startWithSpots() throws Exception {
		ServiceHost.allowLocation();
		BaseActivity base = Host.launchApp();
		Host.show(base, "sight_seeing");
		// Waits until the DAO holds the cafe row, so cafe() and setCafe have a row to work on.
		Host.runUntil(() -> cafe() != null);
		_service = ServiceHost.runStartedService();
		_notifications = (NotificationManager) base.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Returns the first stored check-in spot with the cafe's title, or null while the spots are
	 * not yet loaded.
	 */
	private static ContentValues cafe() {
		for (ContentValues spot : SightseeingDao.getInstance(RuntimeEnvironment.getApplication()).getCheckinDatas()) {
			if ("MK Cafe".equals(spot.getAsString(CheckinField.title.name()))) {
				return spot;
			}
		}
		return null;
	}

	private String cafeNotice() {
		Notification notification = shadowOf(_notifications).getNotification(CAFE_NOTIFICATION);
		// Returns null when nothing is posted under the cafe's id, which the tests read as no
		// notice; otherwise it returns the notification's body text.
		return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	@Test
	public void runsInTheForegroundAndNotifiesNearThenCloseToASpotAndNothingElsewhere() throws Exception {
		startWithSpots();
		// The service must have put itself in the foreground under its own notification id,
		// separate from the spot's id.
		assertEquals(CheckinService.SERVICE_NOTIFICATION_ID, shadowOf(_service.get()).getLastForegroundNotificationId());

		// From FAR nothing is posted; NEAR_CAFE gives the near text, and CAFE replaces it with the
		// close text under the same id.
		ServiceHost.moveTo(FAR[0], FAR[1]);
		assertNull(cafeNotice());
		ServiceHost.moveTo(NEAR_CAFE[0], NEAR_CAFE[1]);
		assertEquals("MK Cafe is near. Visit MK Cafe!", cafeNotice());
		ServiceHost.moveTo(CAFE[0], CAFE[1]);
		assertEquals("You are close to MK Cafe. Check in at MK Cafe!", cafeNotice());
	}

	@Test
	public void notifiesOnceInItsIntervalAndOnlyInsideTheSpotsPeriod() throws Exception {
		startWithSpots();
		ServiceHost.moveTo(CAFE[0], CAFE[1]);
		assertEquals("You are close to MK Cafe. Check in at MK Cafe!", cafeNotice());
		// Cancelling first means a later null shows that no new notice was posted, not that the
		// old one is still there.
		_notifications.cancel(CAFE_NOTIFICATION);
		ServiceHost.moveTo(CAFE[0], CAFE[1]);
		assertNull("again within 180 minutes", cafeNotice());

		long now = System.currentTimeMillis();
		// Backdating both notification times by 181 minutes, one minute past the 180-minute
		// interval, lets the cafe notify again. The test expects zero dates to bound no period.
		setCafe(now - 181 * 60 * 1000L, 0, 0);
		ServiceHost.moveTo(CAFE[0], CAFE[1]);
		assertEquals("You are close to MK Cafe. Check in at MK Cafe!", cafeNotice());

		// the period's last day is toDate's whole day; it starts at fromDate
		long today = startOfDay(0);
		assertEquals("last day today", true, noticeWithPeriod(0, today));
		assertEquals("ended yesterday", false, noticeWithPeriod(0, startOfDay(-1)));
		assertEquals("starts tomorrow", false, noticeWithPeriod(startOfDay(1), 0));
		assertEquals("started today", true, noticeWithPeriod(today, 0));
	}

	/**
	 * Clears the notice and stores the period with both notification times at 0, so the interval
	 * cannot block. It then reports whether a visit to the cafe posts a notice.
	 */
	private boolean noticeWithPeriod(long fromDate, long toDate) {
		_notifications.cancel(CAFE_NOTIFICATION);
		setCafe(0, fromDate, toDate);
		ServiceHost.moveTo(CAFE[0], CAFE[1]);
		return cafeNotice() != null;
	}

	/**
	 * Rewrites the cafe row through registration, so the service sees the new times and period at
	 * the next location.
	 */
	private static void setCafe(long notifiedAt, long fromDate, long toDate) {
		ContentValues spot = cafe();
		spot.put(CheckinField.near_notification_date.name(), notifiedAt);
		spot.put(CheckinField.close_notification_date.name(), notifiedAt);
		spot.put(CheckinField.fromDate.name(), fromDate);
		spot.put(CheckinField.toDate.name(), toDate);
		SightseeingDao.getInstance(RuntimeEnvironment.getApplication()).registration(spot);
	}

	/**
	 * Returns local midnight shifted by a number of days: 0 gives today's, -1 yesterday's and 1
	 * tomorrow's. The time fields are cleared before add, so the result stays at midnight.
	 */
	private static long startOfDay(int days) {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		day.add(Calendar.DATE, days);
		return day.getTimeInMillis();
	}
}
