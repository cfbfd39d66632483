/*
 * Tests ConfigurationManager and DataSourceManager against the stub server. Before each test,
 * Host.start also clears the app's singletons. Each test writes a configuration into the app's
 * files as configuration_<language suffix>.json. The tests expect that file to be read instead of
 * the shipped copy once ConfigurationManager is refreshed or first created.
 */
package com.ixvabex.android.reagepro.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DataSourceManagerTest {

	/**
	 * The feed URLs in the hand-written configuration and the RssData key below are both built
	 * from this root.
	 */
	private static final String ROOT = "http://127.0.0.1:18089/";

	private Context _context;

	@Before
	public void setUp() throws Exception {
		Host.start();
		_context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void theConfigurationIsReadFromTheDownloadedFileElseFromAssets() throws Exception {
		ConfigurationManager shipped = ConfigurationManager.getInstance(_context);
		// The shipped configuration has exactly one action, and the downloaded one must have more
		// than one.
		assertEquals(1, shipped.getJSONArray("action").length());
		writeConfiguration(shipped.downloadConfiguration());
		// Without the refresh, the next getInstance could return the instance that read the
		// shipped copy.
		ConfigurationManager.refresh();
		assertTrue(ConfigurationManager.getInstance(_context).getJSONArray("action").length() > 1);
	}

	@Test
	public void anUpdateFillsEachStoreFromItsFeed() throws Exception {
		writeConfiguration(ConfigurationManager.getInstance(_context).downloadConfiguration());
		ConfigurationManager.refresh();
		DataSourceManager manager = DataSourceManager.getInstance(_context);
		// Each of these four sources must report at least one stored item.
		for (String name : new String[] { "mk_news", "mk_goods", "mk_goods2", "mk_calendar" }) {
			assertTrue(name, manager.update(_context, name).updateCount > 0);
		}
		// The discography update's count is not checked; what it stored is checked through
		// AvexMusicData instead.
		manager.update(_context, "mk_discography");
		Cursor discs = AvexMusicData.getInstance(_context).selectDiscographyGroup();
		assertTrue(discs.getCount() > 0);
		discs.close();
		// The news store is opened by its feed URL. Both cursors are closed once counted.
		Cursor news = RssData.getInstance(_context, new String[] { ROOT + "feeds/news.xml" }).select(10, 0);
		assertTrue(news.getCount() > 0);
		news.close();
	}

	@Test
	public void aMalformedFeedOrAFailedRequestAddsNothing() throws Exception {
		// "broken" points at a JSON file instead of a feed, and "gone" points at a path the server
		// does not have. No refresh is called here, because setUp already cleared the singletons.
		writeConfiguration("{\"default_point_api_header\":{},\"menu\":{\"items\":[]},\"action\":[],\"data_source\":["
				+ "{\"data_source_name\":\"broken\",\"data_source_type\":\"rss\",\"data_source_arg\":{\"rss_feed_url\":\"" + ROOT + "frame_list_en.json\"}},"
				+ "{\"data_source_name\":\"gone\",\"data_source_type\":\"rss\",\"data_source_arg\":{\"rss_feed_url\":\"" + ROOT + "feeds/no_such_feed.xml\"}}]}");
		DataSourceManager manager = DataSourceManager.getInstance(_context);
		assertEquals(0, manager.update(_context, "broken").updateCount);
		assertEquals(0, manager.update(_context, "gone").updateCount);
	}

	private void writeConfiguration(String json) throws Exception {
		// The name must match the chosen language, for example configuration_en.json when the
		// suffix is "en".
		String name = "configuration_" + MultipleLanguagesManager.getInstance(_context).getLanguagesSuffix() + ".json";
		FileOutputStream out = _context.openFileOutput(name, Context.MODE_PRIVATE);
		out.write(json.getBytes("UTF-8"));
		out.close();
	}
}
