/*
 * Checks the "new_home" screen: a five-row list holding a ranking section and a banner pager,
 * whose banners open either a disc detail activity or a web page, and whose ranking rows open disc
 * details. Expected URLs are built in full from ROOT, the local stub server's address. The list
 * and then the pager are measured and laid out by hand so their child views exist before banners
 * are looked up by title.
 */
package com.ixvabex.android.reagepro.music.contents.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.DiscographyDetailActivity;
import com.ixvabex.android.reagepro.music.Host;
import com.ixvabex.android.reagepro.music.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.mk_group.mkportal.R;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NewHomeTest {

	/**
	 * Base URL of the stub server on its default port; the expected intent extras are built from
	 * it.
	 */
	private static final String ROOT = "http://127.0.0.1:" + StubServer.DEFAULT_PORT + "/";

	@Test
	public void bannersAndRankingOpenTheDiscDetailOrThePage() throws Exception {
		final BaseActivity base = Host.launchApp();
		final ListView list = (ListView) Host.show(base, "new_home").getView().findViewById(android.R.id.list);
		// The adapter is null until the data is loaded, so it is checked before counting rows.
		assertTrue(Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5));

		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		assertEquals("Ranking", ((TextView) list.findViewById(R.id.ranking_title)).getText().toString());
		ViewGroup pager = (ViewGroup) list.findViewById(R.id.pager);
		// The pager is laid out again at its own height so it creates its banner pages.
		pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		pager.layout(0, 0, 480, 200);
		// A disc banner opens DiscographyDetailActivity with the disc's feed url in "_detail_url".
		banner(pager, "4th single \"Horizon Line\"").performClick();
		Intent detail = shadowOf(base).getNextStartedActivity();
		assertEquals(DiscographyDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(ROOT + "feeds/music/disc/MKCD-10001.xml", detail.getStringExtra("_detail_url"));

		banner(pager, "MK official site").performClick();
		Intent page = shadowOf(base).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(ROOT + "pages/mk_official.html", page.getStringExtra("url"));

		// Row 4 is a ranking entry, which opens the same detail activity for another disc.
		list.performItemClick(list.getAdapter().getView(4, null, list), 4, 0);
		assertEquals(ROOT + "feeds/music/disc/MKCD-20002.xml", shadowOf(base).getNextStartedActivity().getStringExtra("_detail_url"));
	}

	/**
	 * Scans the pager's current children for one whose title text equals the given title, failing
	 * the test with an AssertionError when none does.
	 */
	private static View banner(ViewGroup pager, String title) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (title.equals(((TextView) pager.getChildAt(i).findViewById(R.id.title)).getText().toString())) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no banner " + title);
	}
}
