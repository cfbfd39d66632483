package com.ixvabex.android.reagepro.music.contents.schedule.avex;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.mk_group.mkportal.R;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

	@Test
	public void listsTheFeedByDateUnderStickyHeadersWithoutMobileItemsAndOpensTheDetail() throws Exception {
		final BaseActivity base = Host.launchApp();
		AvexScheduleStickyListFragment schedule = (AvexScheduleStickyListFragment) Host.show(base, "avex_schedule");
		final ListView list = ((PullToRefreshListView) schedule.getView().findViewById(R.id.pull_listview)).getRefreshableView();
		// Positions below the header count are the list's own header views, so a count above it
		// means at least one feed item has loaded.
		Host.runUntil(() -> list.getCount() > list.getHeaderViewsCount());
		// Feed items start at this position; the loop and header() both use list positions,
		// headers included.
		final int top = list.getHeaderViewsCount();

		// by schedule date and time; the MOBILE item is dropped, "LIVE/EVENT" stays one category
		List<String> titles = new ArrayList<String>();
		List<String> headers = new ArrayList<String>();
		for (int i = top; i < list.getCount(); i++) {
			// Each item is the adapter's Cursor, already moved to this row, so columns are read by
			// field name.
			Cursor item = (Cursor) list.getItemAtPosition(i);
			titles.add(item.getString(item.getColumnIndex(RssData.Field.title.name())));
			headers.add(header(list, i));
		}
		assertEquals(Arrays.asList("MUSIC STATION X 出演", "MK LIVE TOUR 2027 東京公演 グッズ先行販売", "MK LIVE TOUR 2027 東京公演",
				"「Horizon Line」発売日", "MK RADIO NIGHT"), titles);
		// a date header above the first item of each date only: the two items of 12/24 share one
		assertEquals(Arrays.asList("12.05 Sat", "12.24 Thu", null, "01.20 Wed", "02.14 Sun"), headers);

		// a tap (row 2 after the list's pull header) opens the detail of the item
		list.performItemClick(null, 2, 0);
		Host.runUntil(() -> Host.content(base) instanceof AvexScheduleDetailFragment);
		AvexScheduleDetailFragment detail = (AvexScheduleDetailFragment) Host.content(base);
		assertEquals("MK LIVE TOUR 2027 東京公演 グッズ先行販売",
				((TextView) detail.getView().findViewById(R.id.schedule_item_title)).getText().toString());
		assertEquals("Live/Event", ((TextView) detail.getView().findViewById(R.id.schedule_item_category)).getText().toString());
	}

	/** The date over the row (before the time zone mark), or null when the row shows none. */
	private static String header(ListView list, int position) {
		// Passing no view to reuse builds a fresh row, so the header's visibility reflects this
		// position alone.
		View row = list.getAdapter().getView(position, null, list);
		// GONE and INVISIBLE both count as no header.
		if (row.findViewById(R.id.schedule_list_item_header).getVisibility() != View.VISIBLE) {
			return null;
		}
		// The first nine characters are the date, as in "12.05 Sat". A shorter header text would
		// throw.
		return ((TextView) row.findViewById(R.id.schedule_category_header)).getText().toString().substring(0, 9);
	}
}
