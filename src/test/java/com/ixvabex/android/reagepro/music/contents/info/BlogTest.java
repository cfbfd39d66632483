/*
 * Checks the blog action: with several sources it shows BlogListFragment, a tap on a source opens
 * its entries in BlogContentFragment, and a tap on an entry opens BlogDetailFragment with the body
 * in a WebView. Screen helpers wait for a given number of rows, read their texts and tap by text.
 * Another test checks that PR entries are left out of a source's list, and a third removes the
 * second source from the action's arguments so the entries show without the source list.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ActionManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import jp.co.mk_group.mkportal.R;

@RunWith(RobolectricTestRunner.class)
public class BlogTest {

	/** feeds/blog.xml, newest first */
	static final List<String> STAFF_BLOG = Arrays.asList("リハーサル現場より", "ジャケット撮影オフショット", "はじめまして、スタッフです");

	@Test
	public void blogShowsTheSourcesThenTheEntriesOfOneThenAnEntry() throws Exception {
		BaseActivity base = Host.launchApp();
		Fragment sources = Host.show(base, "blog");
		assertTrue(sources instanceof BlogListFragment);
		ListView list = Screen.list(sources, R.id.text, 2);
		assertEquals(Arrays.asList("Staff blog", "MK's own blog (Ameba)"), Screen.texts(list, R.id.text));

		Fragment entries = Screen.tap(base, list, R.id.text, "Staff blog");
		assertTrue(entries instanceof BlogContentFragment);
		assertEquals(STAFF_BLOG, Screen.texts(Screen.list(entries, R.id.rss_title, 3), R.id.rss_title));

		// Screen.lists(...).get(0) is the first ListView inside the entries fragment.
		Fragment detail = Screen.tap(base, Screen.lists(entries.getView()).get(0), R.id.rss_title, STAFF_BLOG.get(1));
		assertTrue(detail instanceof BlogDetailFragment);
		assertEquals(STAFF_BLOG.get(1), ((TextView) detail.getView().findViewById(R.id.info_title)).getText().toString());
		WebView body = (WebView) Screen.find(detail.getView(), WebView.class);
		// The body is the HTML of the last loadDataWithBaseURL call on the detail's WebView.
		assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("「Horizon Line」のジャケット撮影の様子です。"));
	}

	@Test
	public void prEntriesOfAnAmebaFeedAreDropped() throws Exception {
		BaseActivity base = Host.launchApp();
		Fragment entries = Screen.tap(base, Screen.list(Host.show(base, "blog"), R.id.text, 2), R.id.text, "MK's own blog (Ameba)");
		// The feed's PR entries are dropped, leaving two titles.
		assertEquals(Arrays.asList("ツアーの衣装が決まりました", "レコーディング終了！"),
				Screen.texts(Screen.list(entries, R.id.rss_title, 2), R.id.rss_title));
	}

	@Test
	public void oneSourceShowsItsEntriesDirectly() throws Exception {
		BaseActivity base = Host.launchApp();
		// Removing "items[1]" from the shared ActionManager's "blog" arguments leaves one source;
		// it must happen before the action is shown.
		ActionManager.getInstance(base).getActionInfo("blog").getArgument().remove("items[1]");
		Fragment entries = Host.show(base, "blog");
		assertTrue(entries instanceof BlogContentFragment);
		assertEquals(STAFF_BLOG, Screen.texts(Screen.list(entries, R.id.rss_title, 3), R.id.rss_title));
	}
}
