/*
 * Checks the "info" action's tab screen: one tab per configured source with its label, an RSS tab
 * listing its feed newest first, a calendar tab listing events by latest start, and an RSS tap
 * that opens InfoDetailFragment with the item in a WebView. Tab labels are collected from every
 * TabIndicatorView found under the fragment's view.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.view.View;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.Host;
import com.ixvabex.android.reagepro.music.widget.TabIndicatorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.mk_group.mkportal.R;

@RunWith(RobolectricTestRunner.class)
public class InfoTabTest {

	@Test
	public void informationShowsATabPerSourceEachWithItsFeed() throws Exception {
		BaseActivity base = Host.launchApp();
		final Fragment tabs = Host.show(base, "info");
		assertTrue(tabs instanceof InfoTabFragment);
		// (Robolectric's TabHost keeps the tab indicators itself, not in its TabWidget)
		List<String> labels = new ArrayList<String>();
		for (View indicator : Screen.all(tabs.getView(), TabIndicatorView.class)) {
			labels.add(((TextView) indicator.findViewById(R.id.tab_indicator_text)).getText().toString());
		}
		assertEquals(Arrays.asList("Notices", "Calendar", "Twitter"), labels);

		// RSS (feeds/info.xml), newest first
		ListView rss = Screen.list(tabs, R.id.rss_title, 2);
		assertEquals(Arrays.asList("メンテナンスのお知らせ", "ファンクラブ会員募集中"), Screen.texts(rss, R.id.rss_title));
		// iCalendar (feeds/calendar.ics), latest start first
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Screen.texts(Screen.lists(tabs.getView()).get(1), R.id.icalendar_summary).equals(Arrays.asList(
						"MK ファンミーティング 2027", "4thシングル「Horizon Line」発売日", "MK LIVE TOUR 2027 東京公演"));
			}
		}));

		Fragment detail = Screen.tap(base, rss, R.id.rss_title, "ファンクラブ会員募集中");
		assertTrue(detail instanceof InfoDetailFragment);
		// The detail's HTML, from its last loadDataWithBaseURL call, must contain both the item's
		// title and its body.
		String page = shadowOf((WebView) Screen.find(detail.getView(), WebView.class)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("ファンクラブ会員募集中"));
		assertTrue(page.contains("オフィシャルファンクラブの会員を募集しています。"));
	}
}
