/*
 * Robolectric tests of the link screen. Each test launches the app, shows the "link" content and
 * reads the rows of its pull-to-refresh list. One test checks what a row displays and what a tap
 * does: one link starts WebActivity with a url extra, the other switches the shown content to the
 * schedule list. The other test removes an item from the cached argument bundle and pulls to
 * refresh, so the list is rebuilt from the downloaded configuration. The link helper unwraps each
 * adapter row from its BabelView so that taps reach the row's own view.
 */
package com.ixvabex.android.reagepro.music.contents.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.lib.widget.BabelView;
import com.ixvabex.android.reagepro.music.ActionManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.Host;
import com.ixvabex.android.reagepro.music.WebActivity;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.AvexScheduleStickyListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.mk_group.mkportal.R;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {

	@Test
	public void linksShowTheirIconAndGroupAndOpenTheUrlOrFireTheAction() throws Exception {
		BaseActivity base = Host.launchApp();
		ListView list = ((LinkFragment) Host.show(base, "link")).getPullToRefreshListView().getRefreshableView();
		// Position 0 is the header, so the links sit at 1 and 2, and a count of 3 means exactly
		// two links.
		assertEquals(3, list.getCount()); // library header and 2 links

		View site = link(list, 1);
		assertEquals("MK official site", ((TextView) site.findViewById(R.id.text)).getText().toString());
		assertNotNull(((ImageView) site.findViewById(R.id.icon)).getDrawable());
		assertEquals("Official", ((TextView) site.findViewById(R.id.custom_list_label)).getText().toString());
		assertEquals(View.VISIBLE, site.findViewById(R.id.custom_list_container).getVisibility());
		assertEquals("In the app", ((TextView) link(list, 2).findViewById(R.id.custom_list_label)).getText().toString());

		// Robolectric records a started activity instead of running it, so getNextStartedActivity
		// hands back the intent for checking.
		site.performClick();
		Intent opened = shadowOf(base).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getStringExtra("url").endsWith("/pages/mk_official.html"));

		link(list, 2).performClick();
		// The second link fires an in-app action, so the test waits for the shown content to
		// become the schedule list rather than looking for a started activity.
		assertTrue(Host.runUntil(() -> Host.content(base) instanceof AvexScheduleStickyListFragment));
	}

	@Test
	public void refreshShowsTheLinksOfTheDownloadedConfiguration() throws Exception {
		BaseActivity base = Host.launchApp();
		LinkFragment links = (LinkFragment) Host.show(base, "link");
		ListView list = links.getPullToRefreshListView().getRefreshableView();
		// the links the app holds lose one (as if the server had added it since)
		Bundle held = ActionManager.getInstance(base).getCachedArgument(links, null);
		// The key names the items array entry at index 1, so after the removal only the refresh
		// can bring back a third row.
		held.remove(JSONConverter.parseArrayKey("items", 1));
		links.getPullToRefreshListView().setRefreshing();
		// The wait needs both the count back at 3 and the refresh indicator off, so the row text
		// below is read only after the refresh has finished.
		assertTrue(Host.runUntil(() -> list.getCount() == 3 && !links.getPullToRefreshListView().isRefreshing()));
		assertEquals("See the schedule", ((TextView) link(list, 2).findViewById(R.id.text)).getText().toString());
	}

	/** The link row's own view (the list wraps each row), which takes the tap. */
	private static View link(ListView list, int position) {
		return ((BabelView) list.getAdapter().getView(position, null, list)).getContentView();
	}
}
