/*
 * Walks the SNS screens from the service list to its accounts and on to an account's Twitter
 * timeline, reading rows through Screen.row and Screen.text. Entries with a URL open WebActivity,
 * which opened reads off the next started intent. The Twitter modes are updated through
 * DataSourceManager, and their tweets are read back from TwitterData's cursor as "screen_name:
 * text". A second download adds nothing new. click taps a row and asserts the content changes,
 * returning the new fragment.
 */
package com.ixvabex.android.reagepro.music.contents.sns;

import static com.ixvabex.android.reagepro.music.contents.info.Screen.row;
import static com.ixvabex.android.reagepro.music.contents.info.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.ixvabex.android.lib.twitter.TwitterData;
import com.ixvabex.android.lib.twitter.TwitterDownloadTask;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Host;
import com.ixvabex.android.reagepro.music.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SnsTest {

	@Test
	public void serviceAccountAndTheAccountsTwitterTimeline() throws Exception {
		BaseActivity base = Host.launchApp();
		ListView services = list(Host.show(base, "sns"));
		// Row texts come back bracketed per field, so a one-field row reads "[Twitter]".
		assertEquals("[Twitter]", text(row(services, 1)));
		assertEquals("[Official site]", text(row(services, 2)));

		ListView accounts = list(click(base, services, 1));
		assertEquals("[Twitter]", text(row(accounts, 1))); // the service's header
		assertEquals("[@mkofficial]", text(row(accounts, 2)));

		ListView timeline = list(click(base, accounts, 2));
		assertTrue(Host.runUntil(() -> timeline.getCount() == 4)); // library header and 3 tweets
		// The row text is passed as the failure message, and the third bracket accepts any value,
		// so only the name, the screen name and the tweet text are fixed.
		assertTrue(text(row(timeline, 1)), text(row(timeline, 1)).matches("\\[MK\\]\\[mkofficial\\]\\[.*\\]\\[東京公演まであと2週間！ #MKLIVE2027\\]"));
		assertTrue(text(row(timeline, 2)).endsWith("[「Horizon Line」MV公開しました！]"));
		assertTrue(text(row(timeline, 3)).endsWith("[ツアーグッズのラインナップを公開しました。]"));
	}

	@Test
	public void anAccountOrAOneAccountServiceWithAUrlOpensIt() throws Exception {
		BaseActivity base = Host.launchApp();
		ListView services = list(Host.show(base, "sns"));
		// Position and id are both 2, the official site row, which has a URL and so opens it in
		// WebActivity.
		services.performItemClick(row(services, 2), 2, 2);
		assertTrue(opened(base).endsWith("/pages/mk_official.html"));

		ListView accounts = list(click(base, services, 1));
		assertEquals("[@mk_staff]", text(row(accounts, 6)));
		// An account with its own URL opens that page with its name in the sns query parameter.
		accounts.performItemClick(row(accounts, 6), 6, 6);
		assertTrue(opened(base).endsWith("/pages/mk_official.html?sns=mk_staff"));
	}

	@Test
	public void twitterModesFetchTheirOwnTweets() throws Exception {
		BaseActivity base = Host.launchApp();
		assertEquals(Arrays.asList("mk_kei: 新曲のトラック、仕上げ中。", "mk_mika: リハーサル楽しかった！ #MKLIVE2027 #rehearsal",
				"mk_mika: ボイトレの日。"), update(base, "mk_twitter_members"));
		assertEquals(Arrays.asList("mk_kei: 新曲のトラック、仕上げ中。", "mk_mika: リハーサル楽しかった！ #MKLIVE2027 #rehearsal"),
				update(base, "mk_twitter_favorites"));
		List<String> hashtag = Arrays.asList("mk_staff: 本日のリハーサル終了しました。 #MKLIVE2027",
				"mkofficial: 東京公演まであと2週間！ #MKLIVE2027", "mk_mika: リハーサル楽しかった！ #MKLIVE2027 #rehearsal");
		assertEquals(hashtag, update(base, "mk_twitter_live"));

		// a later update adds none of the tweets it already holds
		DataSourceManager.TwitterDataSourceInfo live =
				(DataSourceManager.TwitterDataSourceInfo) DataSourceManager.getInstance(base).getDataSourceInfo("mk_twitter_live");
		// The same query is downloaded again, and the returned count of added tweets must be 0.
		assertEquals(0, new TwitterDownloadTask(base).execute(live.getQuery(), false));
		// The stored tweets stay the same three in the same order, so no duplicates were kept.
		assertEquals(hashtag, tweets(base, "mk_twitter_live"));
	}

	/** Updates the Twitter data source as its screen does, and returns "screen_name: text" of its tweets, newest first. */
	private static List<String> update(BaseActivity base, String dataSource) {
		DataSourceManager.getInstance(base).update(base, dataSource);
		return tweets(base, dataSource);
	}

	private static List<String> tweets(BaseActivity base, String dataSource) {
		DataSourceManager.TwitterDataSourceInfo info =
				(DataSourceManager.TwitterDataSourceInfo) DataSourceManager.getInstance(base).getDataSourceInfo(dataSource);
		List<String> tweets = new ArrayList<String>();
		Cursor cursor = TwitterData.getInstance(base, info.getQuery()).select(0, Long.MAX_VALUE);
		while (cursor.moveToNext()) {
			tweets.add(cursor.getString(cursor.getColumnIndex(TwitterData.Field.user_screen_name.getName())) + ": "
					+ cursor.getString(cursor.getColumnIndex(TwitterData.Field.text.getName())));
		}
		// The cursor is closed once all rows are read, so it is not left open.
		cursor.close();
		return tweets;
	}

	private static String opened(BaseActivity base) {
		// getNextStartedActivity takes the intent off the record, so each call sees the next
		// activity started.
		Intent opened = shadowOf(base).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
		return opened.getStringExtra("url");
	}

	/**
	 * Every SNS screen here must be a CustomizablePullToRefreshListFragment, or this cast fails.
	 */
	private static ListView list(Fragment fragment) {
		return ((com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment) fragment)
				.getPullToRefreshListView().getRefreshableView();
	}

	/**
	 * The content before the click is kept so the asserted wait needs a new fragment, and the new
	 * one is returned.
	 */
	private static Fragment click(BaseActivity base, ListView list, int position) throws Exception {
		Fragment before = Host.content(base);
		list.performItemClick(row(list, position), position, position);
		assertTrue(Host.runUntil(() -> Host.content(base) != before));
		return Host.content(base);
	}
}
