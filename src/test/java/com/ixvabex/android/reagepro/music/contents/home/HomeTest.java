/*
 * Checks the screen the app launches into: its list of the latest entries drawn from news and
 * schedule feeds, what a tap on each kind of entry opens, and the banner pager. Screen helpers
 * wait for the list, read row titles and tap rows; a tap either starts WebActivity with the
 * article's url or replaces the content fragment. The banner test lays the screen out by hand so
 * the ViewPager creates its pages, then clicks each banner.
 */
package com.ixvabex.android.reagepro.music.contents.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.Host;
import com.ixvabex.android.reagepro.music.WebActivity;
import com.ixvabex.android.reagepro.music.contents.info.NewsDetailFragment;
import com.ixvabex.android.reagepro.music.contents.info.Screen;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.AvexScheduleStickyListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.mk_group.mkportal.R;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void homeListsTheLatestNewsAndScheduleAndATapOpensTheItem() throws Exception {
		BaseActivity base = Host.launchApp();
		Fragment home = Host.content(base);
		assertTrue(home instanceof HomeFragment);
		// the five latest of the news actions' sources (feeds/news.xml, info.xml) and the schedule (schedule.xml)
		ListView list = Screen.list(home, R.id.rss_title, 5);
		List<String> titles = Screen.texts(list, R.id.rss_title);
		assertEquals(Arrays.asList("メンテナンスのお知らせ", "MK RADIO NIGHT", "MUSIC STATION X 出演"), titles.subList(0, 3));
		// (both published at the same time)
		assertEquals(new HashSet<String>(Arrays.asList("4thシングル「Horizon Line」2027年1月20日発売決定", "「Horizon Line」発売日")),
				new HashSet<String>(titles.subList(3, titles.size())));

		// a source shown as "link" opens the article's page
		Screen.click(list, R.id.rss_title, "メンテナンスのお知らせ");
		// A link-type entry starts an activity rather than changing the content fragment, so the
		// started intent is read.
		Intent page = shadowOf(base).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra("url").endsWith("/pages/mk_official.html#info-0001"));
		// a source shown as "description" opens the article
		Fragment detail = Screen.tap(base, list, R.id.rss_title, "4thシングル「Horizon Line」2027年1月20日発売決定");
		// A description-type entry replaces the content with a news detail that shows the entry's
		// title.
		assertTrue(detail instanceof NewsDetailFragment);
		assertEquals("4thシングル「Horizon Line」2027年1月20日発売決定",
				((TextView) detail.getView().findViewById(R.id.info_title)).getText().toString());
	}

	@Test
	public void aBannerOpensItsUrlOrAction() throws Exception {
		final BaseActivity base = Host.launchApp();
		View screen = Host.content(base).getView();
		// lay the screen out at the display's size, so that the pager makes its pages
		screen.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
		// Without measure and layout the ViewPager is never sized and creates no page views.
		screen.layout(0, 0, 320, 470);
		// The pager's id comes from the push SDK's R class, not the app's.
		ViewPager pager = (ViewPager) screen.findViewById(jp.co.garvebex.sdk.push.R.id.image);
		// Both configured banners have a page view at this size.
		assertEquals(2, pager.getChildCount());

		// images[0]: a URL
		pager.getChildAt(0).performClick();
		Intent page = shadowOf(base).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra("url").endsWith("/pages/mk_official.html"));
		// images[1]: an action
		pager.getChildAt(1).performClick();
		// The action banner switches the content asynchronously, so the test polls for the
		// schedule fragment.
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Host.content(base) instanceof AvexScheduleStickyListFragment;
			}
		}));
	}
}
