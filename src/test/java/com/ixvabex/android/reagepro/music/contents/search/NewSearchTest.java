/*
 * Drives the header's search panel the way a user would and checks where each kind of hit leads.
 * search opens the panel, found by its "search_fragment" tag, types and sends the keyword, then
 * waits for a new result list and unwraps its adapter. tap finds a hit by its menu and key ids and
 * clicks that row, then returns whatever content shows next. The tests check the count shown in
 * the result header, the disabled send button for an empty keyword, and the screen each hit type
 * opens, where a news hit starts a web activity instead.
 */
package com.ixvabex.android.reagepro.music.contents.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.Host;
import com.ixvabex.android.reagepro.music.WebActivity;
import com.ixvabex.android.reagepro.music.contents.event.SightSeeingDetailFragment;
import com.ixvabex.android.reagepro.music.contents.event.SightSeeingFragment;
import com.ixvabex.android.reagepro.music.contents.photomap.PhotoMapFragment;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.AvexScheduleDetailFragment;
import com.ixvabex.android.reagepro.music.contents.web.WebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import jp.co.mk_group.mkportal.R;

@RunWith(RobolectricTestRunner.class)
public class NewSearchTest {

	/** Opens the header's search, sends the keyword and returns the result list's adapter once shown. */
	static NewSearchAdapter search(final BaseActivity base, String keyword) throws Exception {
		// The current content is kept so the wait below needs a different fragment; a second
		// search made from a result list would otherwise match the old list at once.
		final Fragment before = Host.content(base);
		base.findViewById(R.id.header_search_button).performClick();
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return base.getSupportFragmentManager().findFragmentByTag("search_fragment") != null;
			}
		}));
		View panel = base.getSupportFragmentManager().findFragmentByTag("search_fragment").getView();
		((EditText) panel.findViewById(R.id.search_text)).setText(keyword);
		panel.findViewById(R.id.search_button).performClick();
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Host.content(base) != before && Host.content(base) instanceof NewSearchResultListFragment;
			}
		}));
		ListView list = (ListView) Host.content(base).getView().findViewById(R.id.discography_main_list_view);
		// The list has header views, so its adapter is a HeaderViewListAdapter. Unwrapping it
		// gives positions without the header offset, which tap relies on when it pairs getItem(i)
		// with getView(i).
		return (NewSearchAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	static String header(BaseActivity base) {
		return ((TextView) Host.content(base).getView().findViewById(R.id.new_search_result_header_title)).getText().toString();
	}

	/** Taps the result row of the given menu and key as the list does, and returns the screen it opens. */
	static Fragment tap(final BaseActivity base, NewSearchAdapter adapter, String menuId, String keyId) throws Exception {
		ListView list = (ListView) Host.content(base).getView().findViewById(R.id.discography_main_list_view);
		for (int i = 0; i < adapter.getCount(); i++) {
			NewSearchAppLinkHelper.SearchResultItem item = (NewSearchAppLinkHelper.SearchResultItem) adapter.getItem(i);
			// Both ids must match, and equals is called on the item's own values, so those values
			// must be non-null.
			if (item.menu_id.equals(menuId) && item.key_id.equals(keyId)) {
				final Fragment before = Host.content(base);
				// The row view's own click handler is used, not the list's item click.
				adapter.getView(i, null, list).performClick();
				// The wait is not asserted, so a hit that starts an activity instead of changing
				// content, like the news hit, returns the unchanged fragment.
				Host.runUntil(new Callable<Boolean>() {
					public Boolean call() {
						return Host.content(base) != before;
					}
				});
				return Host.content(base);
			}
		}
		// No matching row fails the test with the ids, for example "no hit news/info-0001".
		throw new AssertionError("no hit " + menuId + "/" + keyId);
	}

	@Test
	public void headerSearchListsTheHitsAndATapOpensTheScheduleItem() throws Exception {
		BaseActivity base = Host.launchApp();
		assertEquals(View.VISIBLE, base.findViewById(R.id.header_search_button).getVisibility());
		NewSearchAdapter adapter = search(base, "tour 2027");
		assertTrue(adapter.getCount() > 0);
		// The header reads the keyword and the adapter's count, for example "Results for \"tour
		// 2027\": 3" when there are three hits.
		assertEquals("Results for \"tour 2027\": " + adapter.getCount(), header(base));
		Fragment detail = tap(base, adapter, "avex_schedule", "sch-0002");
		assertTrue(detail instanceof AvexScheduleDetailFragment);
		assertEquals("MK LIVE TOUR 2027 東京公演", detail.getArguments().getString("_title"));
	}

	@Test
	public void anEmptyKeywordCannotBeSentAndAnUnknownOneFindsNothing() throws Exception {
		final BaseActivity base = Host.launchApp();
		base.findViewById(R.id.header_search_button).performClick();
		Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return base.getSupportFragmentManager().findFragmentByTag("search_fragment") != null;
			}
		});
		// The panel starts with an empty keyword, so its send button must be disabled.
		assertFalse(base.getSupportFragmentManager().findFragmentByTag("search_fragment").getView().findViewById(R.id.search_button).isEnabled());
		NewSearchAdapter adapter = search(base, "zzqx");
		assertEquals(0, adapter.getCount());
		assertEquals("Results for \"zzqx\": 0", header(base));
	}

	@Test
	public void eachHitTypeOpensItsScreen() throws Exception {
		BaseActivity base = Host.launchApp();
		// spots not fetched yet: fetched, then their list; fetched: the spot itself
		NewSearchAdapter adapter = search(base, "cafe");
		assertTrue(tap(base, adapter, "sight_seeing", "1001") instanceof SightSeeingFragment);
		adapter = search(base, "cafe");
		Fragment spot = tap(base, adapter, "sight_seeing", "1001");
		assertTrue(spot instanceof SightSeeingDetailFragment);
		assertEquals("1001", spot.getArguments().getString("_guid").replaceAll(".*/", ""));

		adapter = search(base, "MK");
		assertTrue(tap(base, adapter, "html_content", "mk_profile.html") instanceof WebFragment);

		adapter = search(base, "photo map");
		assertTrue(tap(base, adapter, "photo_map", "") instanceof PhotoMapFragment);

		adapter = search(base, "メンテナンス");
		tap(base, adapter, "news", "info-0001");
		// The news hit starts WebActivity, and its url ends with the item's key as an anchor.
		Intent web = shadowOf(base).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getStringExtra("url").endsWith("#info-0001"));
	}
}
