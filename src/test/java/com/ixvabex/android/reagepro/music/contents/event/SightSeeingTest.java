/*
 * Robolectric tests drive the sightseeing spot list and its detail screen through the Host
 * helpers, with the check-in service started through ServiceHost and the device position set by
 * moveTo. Each test first calls showSpots, and openSpot then clicks a row and waits for the detail
 * fragment. The first test follows one spot through the list, the map marker, the dial and
 * directions intents, and a check-in that is stored and then sent along with an earlier unsent
 * check-in. The second checks that check-in is refused by range and by period. The service
 * controller is kept in a field so endService can stop it after each test.
 */
package com.ixvabex.android.reagepro.music.contents.event;

import static com.ixvabex.android.reagepro.music.contents.event.EventScheduleTest.marker;
import static com.ixvabex.android.reagepro.music.contents.event.EventScheduleTest.shownRows;
import static com.ixvabex.android.reagepro.music.contents.event.EventScheduleTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.ixvabex.android.lib.rss.RssData.CheckinField;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.Host;
import com.ixvabex.android.reagepro.music.contents.point.PointAPIClient;
import com.ixvabex.android.reagepro.music.contents.point.PointCheckinBean;
import com.ixvabex.android.reagepro.music.setting.CheckinService;
import com.ixvabex.android.reagepro.music.setting.ServiceHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;


import jp.co.mk_group.mkportal.R;

@RunWith(RobolectricTestRunner.class)
public class SightSeeingTest {

	/**
	 * Set by showSpots; openSpot and the assertions read the current content fragment through it.
	 */
	private BaseActivity _base;
	/**
	 * Stays null if a test fails before showSpots reaches the service start, which is why
	 * endService checks it.
	 */
	private ServiceController<CheckinService> _service;

	/**
	 * Runs after every test, so a service started in one test has ended before the next test
	 * launches the app again.
	 */
	@After
	public void endService() throws Exception {
		if (_service != null) {
			ServiceHost.end(_service);
		}
	}

	/** Opens the spots (which starts the check-in service, run here as the device would) and returns their list. */
	private RecyclerView showSpots() throws Exception {
		ServiceHost.allowLocation();
		_base = Host.launchApp();
		Host.show(_base, "sight_seeing");
		// Started only after the spots screen is shown, so the service runs while the list is
		// already open.
		_service = ServiceHost.runStartedService();
		// shownRows comes from EventScheduleTest; the tests address rows 0 to 3 of these four.
		return shownRows(Host.content(_base), 4);
	}

	private View openSpot(int row) throws Exception {
		// Looks the list up afresh on every call, so it still works after returning from a detail
		// screen, as the second test does.
		shownRows(Host.content(_base), 4).getChildAt(row).performClick();
		// Waits until the detail fragment has replaced the list; only then does getView belong to
		// the detail screen.
		Host.runUntil(() -> Host.content(_base) instanceof SightSeeingDetailFragment);
		return Host.content(_base).getView();
	}

	@Test
	public void showsTheSpotsAndADetailWithMapPhoneDirectionsAndCheckIn() throws Exception {
		RecyclerView spots = showSpots();
		assertEquals("MK Cafe", text(spots.getChildAt(0), R.id.title_text));
		assertEquals("東京都渋谷区神南1-0-1", text(spots.getChildAt(0), R.id.subtitle_text));
		assertEquals("MK Pop-up Store", text(spots.getChildAt(3), R.id.title_text));

		// The position set here equals the coordinates the marker assertion expects, so the device
		// stands at the first spot itself.
		ServiceHost.moveTo(35.6595, 139.7005);
		View detail = openSpot(0);
		Fragment detailFragment = Host.content(_base);
		assertEquals("MK Cafe", text(detail, R.id.info_title));
		assertEquals(new LatLng(35.6595, 139.7005), marker(detailFragment));

		// Clearing first means getNextStartedActivity returns exactly the intents from the two
		// clicks below, in click order.
		shadowOf(_base).clearNextStartedActivities();
		detail.findViewById(R.id.tel_button_area).performClick();
		Intent dial = shadowOf(_base).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:03-0000-1001", dial.getDataString());
		detail.findViewById(R.id.to_map_button_area).performClick();
		Intent directions = shadowOf(_base).getNextStartedActivity();
		assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());
		// The destination is the marker's position written with six decimals, so 35.6595 becomes
		// 35.659500.
		assertEquals("http://maps.google.com/maps?daddr=35.659500,139.700500", directions.getDataString());

		// standing in the spot's close range inside its period: check-in is offered
		View checkin = detail.findViewById(R.id.to_checkin_area);
		assertEquals(View.VISIBLE, checkin.getVisibility());
		assertTrue(checkin.isEnabled());
		assertEquals("Check in", text(detail, R.id.to_checkin_button_text));

		// a check-in made earlier at another spot, not sent yet
		SightseeingDao dao = SightseeingDao.getInstance(_base);
		// The first stored check-in row serves as a template; _id is dropped so the copy does not
		// carry that row's id, and guid 1001 becomes 2001 to stand for another spot.
		ContentValues earlier = new ContentValues(dao.getCheckinDatas().get(0));
		earlier.remove(CheckinField._id.name());
		earlier.put(CheckinField.guid.name(), earlier.getAsString(CheckinField.guid.name()).replace("1001", "2001"));
		// Marked as already checked in and given its own period, so its sent data can be told
		// apart from spot 1001's.
		earlier.put(CheckinField.is_checkin.name(), 1);
		earlier.put(CheckinField.fromDate.name(), new SimpleDateFormat("yyyy/MM/dd").parse("2026/11/01").getTime());
		earlier.put(CheckinField.toDate.name(), new SimpleDateFormat("yyyy/MM/dd").parse("2026/11/30").getTime());
		dao.registration(earlier);
		// Listing 2001 as unsent sets up the state that the later wait expects to become empty.
		ApplicationStateManager.getInstance(_base).saveNotSendCheckin(new ArrayList<String>(Arrays.asList("2001")));

		// it is recorded once the point server confirms the device's clock (GET date), and sent to the server
		checkin.performClick();
		// Captured before waiting, so runUntil can watch this particular dialog close.
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue("the check-in is attempted", progress instanceof ProgressDialog);
		Host.runUntil(() -> !progress.isShowing());
		ContentValues cafe = SightseeingDao.getInstance(_base).getCheckinData(
				SightseeingDao.getInstance(_base).getCheckinDatas().get(0).getAsString(CheckinField.guid.name()));
		assertEquals("MK Cafe", cafe.getAsString(CheckinField.title.name()));
		assertEquals(1, (int) cafe.getAsInteger(CheckinField.is_checkin.name()));
		assertEquals("Checked in", text(detail, R.id.to_checkin_button_text));
		// Passes only once the unsent list is empty.
		assertTrue(Host.runUntil(() -> ApplicationStateManager.getInstance(_base).getNotSendCheckin().isEmpty()));
		// each with its own spot's period
		PointAPIClient client = new PointAPIClient(_base);
		Map<String, PointCheckinBean> sent = new HashMap<String, PointCheckinBean>();
		// Reads back what the server holds for this point uuid, keyed by guid, so that each spot's
		// period can be checked.
		for (PointCheckinBean each : client.methodGet(client.getCheckinInformationCommonURL(
				ApplicationStateManager.getInstance(_base).getPointUuid())).getPointCheckins()) {
			sent.put(each.getGuid(), each);
		}
		// Periods come back formatted as yyyy/MM/dd HH:mm:ss; the 2001 entry must carry the period
		// set on the copy, not the first spot's.
		assertEquals("2026/10/01 00:00:00", sent.get("1001").getFromDate());
		assertEquals("2099/12/31 00:00:00", sent.get("1001").getToDate());
		assertEquals("2026/11/01 00:00:00", sent.get("2001").getFromDate());
		assertEquals("2026/11/30 00:00:00", sent.get("2001").getToDate());
	}

	@Test
	public void checkInIsRefusedOutsideTheCloseRangeOrThePeriod() throws Exception {
		showSpots();
		// at the pop-up store, whose period is over, and so outside the cafe's ranges
		ServiceHost.moveTo(35.6700, 139.7100);

		View cafe = openSpot(0);
		// Out of range, the check-in area stays visible but disabled, unlike the expired spot
		// below, where it is hidden.
		assertEquals(View.VISIBLE, cafe.findViewById(R.id.to_checkin_area).getVisibility());
		assertFalse(cafe.findViewById(R.id.to_checkin_area).isEnabled());
		assertEquals("Out of area", text(cafe, R.id.to_checkin_button_text));

		cafe.findViewById(R.id.to_back_button_area).performClick();
		// The wait makes sure openSpot clicks a row of the list rather than of the closing detail
		// screen.
		Host.runUntil(() -> Host.content(_base) instanceof SightSeeingFragment);
		View store = openSpot(3);
		assertEquals("MK Pop-up Store", text(store, R.id.info_title));
		assertEquals(View.GONE, store.findViewById(R.id.to_checkin_area).getVisibility());
	}
}
