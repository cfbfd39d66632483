/*
 * Checks the event schedule screen. The list shows the events' titles, dates and venues, and
 * tapping one opens a detail with a map marker, a dial action and a link that opens in the in-app
 * browser. The static helpers shownRows, text and marker are also used by the sightseeing tests.
 * shownRows waits for the adapter, then forces a layout so the rows exist as child views. marker
 * waits for the detail's map and returns its only marker.
 */
package com.ixvabex.android.reagepro.music.contents.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.Host;
import com.ixvabex.android.reagepro.music.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.mk_group.mkportal.R;

@RunWith(RobolectricTestRunner.class)
public class EventScheduleTest {

	@Test
	public void listsTheEventsAndOpensOneWithItsMapPhoneAndLink() throws Exception {
		final BaseActivity base = Host.launchApp();
		Fragment events = Host.show(base, "event_schedule");
		RecyclerView list = shownRows(events, 2);
		assertEquals("MK LIVE TOUR 2027 東京", text(list.getChildAt(0), R.id.title_text));
		assertEquals("2026.12.24", text(list.getChildAt(0), R.id.day_text));
		assertEquals("MK Hall", text(list.getChildAt(0), R.id.subtitle_text));
		assertEquals("MK ファンミーティング 2027", text(list.getChildAt(1), R.id.title_text));

		list.getChildAt(0).performClick();
		// The wait's result is not asserted; the detail's title check below fails if another
		// screen is shown.
		Host.runUntil(() -> Host.content(base) instanceof EventScheduleDetailFragment);
		View detail = Host.content(base).getView();
		assertEquals("MK LIVE TOUR 2027 東京", text(detail, R.id.info_title));
		// The marker must sit at the event venue's coordinates.
		assertEquals(new LatLng(35.681236, 139.767125), marker(Host.content(base)));

		// Starts queued while the detail opened are cleared, so the next one popped is the dial
		// intent.
		shadowOf(base).clearNextStartedActivities();
		detail.findViewById(R.id.tel_button_area).performClick();
		Intent dial = shadowOf(base).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:03-0000-2001", dial.getDataString());

		detail.findViewById(R.id.link_area).performClick();
		Intent page = shadowOf(base).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
		// The browser is opened with exactly the link text shown on the detail.
		assertEquals(text(detail, R.id.link), page.getStringExtra("url"));
	}

	/** The screen's list, laid out, once it shows the given number of rows. */
	static RecyclerView shownRows(Fragment screen, final int rows) throws Exception {
		final RecyclerView list = (RecyclerView) screen.getView().findViewById(R.id.vertical_list_view);
		// The wait targets an exact item count, and a timeout is left to the row assertion below.
		Host.runUntil(() -> list.getAdapter().getItemCount() == rows);
		// A RecyclerView creates row views only during layout, so a fixed 480 by 2000 pixel frame
		// is measured and laid out to make every row a child.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		// All rows must fit in that frame, since only visible rows become children.
		assertEquals(rows, list.getChildCount());
		return list;
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Where the detail's map has its one marker. */
	static LatLng marker(Fragment detail) throws Exception {
		// A one-element array holds the map because the lambda can only assign through an
		// effectively final reference, and the map arrives through a callback.
		final GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) detail.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		Host.runUntil(() -> map[0] != null);
		// The detail must show exactly one marker.
		assertEquals(1, map[0].getMarkers().size());
		return map[0].getMarkers().get(0).getPosition();
	}
}
