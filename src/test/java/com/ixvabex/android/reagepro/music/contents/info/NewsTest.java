package com.ixvabex.android.reagepro.music.contents.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssDatabaseOpenHelper;
import com.ixvabex.android.reagepro.music.ActionManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.Host;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.mk_group.mkportal.R;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/** feeds/news.xml, newest first */
	static final List<String> NEWS = Arrays.asList("4thシングル「Horizon Line」2027年1月20日発売決定",
			"MK LIVE TOUR 2027 開催決定", "公式アプリをリニューアルしました");

	@Test
	public void newsShowsTheSourcesThenTheArticlesOfOneThenAnArticle() throws Exception {
		BaseActivity base = Host.launchApp();
		Fragment sources = Host.show(base, "news");
		assertTrue(sources instanceof NewsListFragment);
		ListView list = Screen.list(sources, R.id.text, 2);
		assertEquals(Arrays.asList("News", "Notices"), Screen.texts(list, R.id.text));

		Fragment articles = Screen.tap(base, list, R.id.text, "News");
		assertTrue(articles instanceof NewsContentFragment);
		assertEquals(NEWS, Screen.texts(Screen.list(articles, R.id.rss_title, 3), R.id.rss_title));

		Fragment detail = Screen.tap(base, Screen.lists(articles.getView()).get(0), R.id.rss_title, NEWS.get(1));
		assertTrue(detail instanceof NewsDetailFragment);
		assertEquals(NEWS.get(1), ((TextView) detail.getView().findViewById(R.id.info_title)).getText().toString());
	}

	@Test
	public void aReadArticleLosesItsUnreadMark() throws Exception {
		final BaseActivity base = Host.launchApp();
		Fragment articles = Screen.tap(base, Screen.list(Host.show(base, "news"), R.id.text, 2), R.id.text, "News");
		final ListView list = Screen.list(articles, R.id.rss_title, 3);
		// All three articles start unread.
		assertEquals(Arrays.asList(true, true, true), unreadMarks(list));

		Screen.tap(base, list, R.id.rss_title, NEWS.get(1));
		// Back returns to the same list instance. The mark updates asynchronously, hence the wait.
		base.onBackPressed();
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return unreadMarks(list).equals(Arrays.asList(true, false, true));
			}
		}));
	}

	@Test
	public void oneSourceShowsItsArticlesDirectly() throws Exception {
		BaseActivity base = Host.launchApp();
		// Edits the action's arguments before it is shown. With one source left, the source list
		// is skipped.
		ActionManager.getInstance(base).getActionInfo("news").getArgument().remove("items[1]");
		Fragment articles = Host.show(base, "news");
		assertTrue(articles instanceof NewsContentFragment);
		assertEquals(NEWS, Screen.texts(Screen.list(articles, R.id.rss_title, 3), R.id.rss_title));
	}

	@Test
	public void aPullDownloadsAgain() throws Exception {
		BaseActivity base = Host.launchApp();
		// the source list: the configuration (its news action lost a source here)
		final NewsListFragment sources = (NewsListFragment) Host.show(base, "news");
		// The refresh is expected to show both sources again, built from configuration rather than
		// from these arguments.
		sources.getArguments().remove("items[1]");
		sources.getPullToRefreshListView().setRefreshing();
		waitForRefresh(sources.getPullToRefreshListView());
		ListView list = (ListView) sources.getPullToRefreshListView().getRefreshableView();
		assertEquals(Arrays.asList("News", "Notices"), Screen.texts(list, R.id.text));

		// the articles: their feed (the articles stored here were lost)
		NewsContentFragment articles = (NewsContentFragment) Screen.tap(base, list, R.id.text, "News");
		// Waits for the three stored articles first, so that the refresh below is what refills the
		// list.
		Screen.list(articles, R.id.rss_title, 3);
		// With every stored row deleted, only a fresh download can bring the articles back.
		RssDatabaseOpenHelper.getInstance(base).getWritableDatabase().execSQL("delete from rss");
		articles.getPullToRefreshListView().setRefreshing();
		waitForRefresh(articles.getPullToRefreshListView());
		assertEquals(NEWS, Screen.texts(Screen.list(articles, R.id.rss_title, 3), R.id.rss_title));
	}

	@Test
	public void anEmptyFeedShowsNoArticles() throws Exception {
		BaseActivity base = Host.launchApp();
		Bundle args = ActionManager.getInstance(base).getActionInfo("news").getArgument();
		args.remove("items[1]");
		// The only remaining source points at a feed with no items, so the list must end up with
		// zero articles.
		args.getBundle("items[0]").putString("data_source", "mk_empty");
		NewsContentFragment articles = (NewsContentFragment) Host.show(base, "news");
		waitForRefresh(articles.getPullToRefreshListView());
		assertEquals(0, Screen.texts(Screen.lists(articles.getView()).get(0), R.id.rss_title).size());
	}

	@Test
	public void aFeedAnsweredWithAWebPageKeepsTheStoredArticles() throws Exception {
		BaseActivity base = Host.launchApp();
		NewsContentFragment articles = (NewsContentFragment) Screen.tap(base,
				Screen.list(Host.show(base, "news"), R.id.text, 2), R.id.text, "News");
		// Waits for the stored articles first, so that the failed refresh has something to keep.
		Screen.list(articles, R.id.rss_title, 3);
		// the feed's address answers with a web page, until the test ends
		final boolean[] broken = { true };
		final StubServer server = StubServer.start();
		server.handle("/feeds/news.xml", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// Once the flag is cleared, the real feed is served again, with {root} replaced by
				// the request's host.
				String feed = broken[0] ? "<html><body>Maintenance</body></html>"
						: new String(Files.readAllBytes(new File(server.getContentDir(), "feeds/news.xml").toPath()), "UTF-8")
								.replace("{root}", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/");
				StubServer.send(exchange, 200, "text/xml; charset=utf-8", feed.getBytes("UTF-8"));
			}
		});
		try {
			articles.getPullToRefreshListView().setRefreshing();
			waitForRefresh(articles.getPullToRefreshListView());
			// The web page must not replace anything: the three stored articles remain.
			assertEquals(NEWS, Screen.texts(Screen.list(articles, R.id.rss_title, 3), R.id.rss_title));
		} finally {
			// The flag is cleared in finally, so the handler, which stays registered, serves the
			// real feed to later downloads even if an assertion fails.
			broken[0] = false;
		}
	}

	/**
	 * A refresh that never ends fails the test, because the wait's result is asserted.
	 */
	private static void waitForRefresh(final PullToRefreshListView list) throws Exception {
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !list.isRefreshing();
			}
		}));
	}

	/**
	 * Gives one mark per NEWS title, placed at the title's index in NEWS rather than by row. Rows
	 * without a title, such as headers and footers, are skipped. A tag not found in NEWS gives
	 * index -1 and throws.
	 */
	private static List<Boolean> unreadMarks(ListView list) {
		Boolean[] marks = new Boolean[NEWS.size()];
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = Screen.row(list, i);
			TextView title = (TextView) row.findViewById(R.id.rss_title);
			if (title != null) {
				marks[NEWS.indexOf(title.getTag())] = row.findViewById(R.id.UnreadMark).getVisibility() == View.VISIBLE;
			}
		}
		return Arrays.asList(marks);
	}
}
