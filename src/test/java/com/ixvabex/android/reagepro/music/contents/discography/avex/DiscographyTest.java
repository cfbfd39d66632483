/*
 * Drives the discography screens against pages and feeds served under ROOT by the stub server. The
 * new-release and album lists lead to packages, tracks, trial playback, shop lists and the in-app
 * browser. The new discography path goes through genres, albums, album detail and track pages.
 * Some tests feed missing and empty disc lists. The static helpers at the end are used by every
 * test: loaded waits for list rows, and row and click address rows relative to the header views.
 * shown waits until the activity's content fragment has the expected type, tracks flattens the
 * disc containers into one track list, and assertWeb checks that the next started activity is
 * WebActivity with the expected url extra.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.widget.WrapContentListView;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.DiscographyDetailActivity;
import com.ixvabex.android.reagepro.music.Host;
import com.ixvabex.android.reagepro.music.WebActivity;
import com.ixvabex.android.reagepro.music.data.music.AvexDiscListDownloadTask;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import jp.co.mk_group.mkportal.R;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DiscographyTest {

	/**
	 * Every feed and shop URL the tests expect is built from this root.
	 */
	private static final String ROOT = "http://127.0.0.1:" + StubServer.DEFAULT_PORT + "/";

	@Test
	public void discographyOpensGroupPackageTracksShopsAndSample() throws Exception {
		final BaseActivity base = Host.launchApp();
		AvexDiscographyListFragment list = (AvexDiscographyListFragment) Host.show(base, "avex_discography");
		ListView groups = loaded(list, 2);
		// Index -1 is one position before the first data row, which is the last header view; that
		// header holds the category name.
		assertEquals("New release", text(row(groups, -1), R.id.discography_category_name));
		assertEquals("Horizon Line", text(row(groups, 0), R.id.music_new_album_group));
		// Submenu item 2 switches the list to the Album category, and item 0 switches back so the
		// rest of the test uses new releases.
		list.subMenuItemClick(2);
		assertEquals("Album", text(row(groups, -1), R.id.discography_category_name));
		assertEquals("Blue Hour", text(row(groups, 0), R.id.music_album_group));
		list.subMenuItemClick(0);

		click(groups, 0);
		ListView packages = (ListView) shown(base, AvexDiscographyListDetailFragment.class).getView();
		// The adapter's count less 2 leaves exactly one package in this group.
		assertEquals(1, packages.getAdapter().getCount() - 2);
		click(packages, 0);
		final Fragment pkg = shown(base, AvexDiscographyListPackageDetailFragment.class);
		final ViewGroup discs = (ViewGroup) pkg.getView().findViewById(R.id.music_album_group_list_item_disc_container);
		// Tracks are added after the package detail loads, so the test waits until 3 track rows
		// exist across all discs.
		Host.runUntil(() -> tracks(discs).size() == 3);
		assertEquals("Horizon Line", text(pkg.getView(), R.id.music_album_package_title));
		assertEquals("Morning Call", text(tracks(discs).get(1), R.id.music_song_title));

		// buy: the package's one shop opens in the in-app browser
		pkg.getView().findViewById(R.id.music_buy_button).performClick();
		assertWeb(base, ROOT + "pages/shop.html?item=MKCD-10001");

		// sample: the track's trial goes to the media player
		final List<MediaPlayer> players = new ArrayList<>();
		// Each MediaPlayer created from now on is captured, and the media info gives the sample a
		// 30000 ms duration so the player can prepare and start.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// The track's sample is expected to use this data source, which is checked against the
		// captured player's source below.
		DataSource sample = DataSource.toDataSource(base, Uri.parse("10000101"));
		ShadowMediaPlayer.addMediaInfo(sample, new ShadowMediaPlayer.MediaInfo(30000, 0));
		tracks(discs).get(0).findViewById(R.id.music_song_play).performClick();
		assertEquals(sample, ((ShadowMediaPlayer) Shadow.extract(players.get(0))).getDataSource());
		assertTrue(players.get(0).isPlaying());

		// download: only the track's download sites (site_type 2) are listed
		tracks(discs).get(0).findViewById(R.id.music_song_dl).performClick();
		ListView shops = (ListView) shown(base, AvexDiscographyShopDlListFragment.class).getView();
		// The list holds exactly one shop.
		assertEquals(1, shops.getAdapter().getCount());
		View shop = shops.getAdapter().getView(0, null, shops);
		assertEquals("mu-mo", text(shop, R.id.discography_item_shop_name));
		shop.findViewById(R.id.discography_item_shop_name).performClick();
		assertWeb(base, ROOT + "pages/shop.html?dl=MKCD-10001-01");
	}

	@Test
	public void downloadButtonListsOnlyDownloadSites() throws Exception {
		final BaseActivity base = Host.launchApp();
		ListView groups = loaded((AvexDiscographyListFragment) Host.show(base, "avex_discography"), 2);
		click(groups, 1);
		ListView packages = (ListView) shown(base, AvexDiscographyListDetailFragment.class).getView();
		// This group holds two packages once the 2 extra adapter rows are removed.
		assertEquals(2, packages.getAdapter().getCount() - 2);
		click(packages, 1);
		Fragment pkg = shown(base, AvexDiscographyListPackageDetailFragment.class);
		assertEquals("Blue Hour (CD+DVD)", text(pkg.getView(), R.id.music_album_package_title));
		// MKCD-20001 lists "mu-mo" (site_type 2) and "mu-mo mobile" (1): the one download site opens directly
		pkg.getView().findViewById(R.id.music_download_button).performClick();
		assertWeb(base, ROOT + "pages/shop.html?dl=MKCD-20001");

		// disc 2's first track has its own mu-mo download site
		final ViewGroup discs = (ViewGroup) pkg.getView().findViewById(R.id.music_album_group_list_item_disc_container);
		// Four tracks in total; the fourth, index 3, is the first track on disc 2.
		assertTrue(Host.runUntil(() -> tracks(discs).size() == 4));
		assertEquals(View.VISIBLE, tracks(discs).get(3).findViewById(R.id.music_song_dl).getVisibility());
	}

	@Test
	public void anEmptyDiscListEmptiesTheListAndAMissingOneKeepsIt() throws Exception {
		final BaseActivity base = Host.launchApp();
		final ListView groups = loaded((AvexDiscographyListFragment) Host.show(base, "avex_discography"), 2);
		// The download task is built and run directly, outside the screen, to feed it a chosen
		// disc list file.
		AvexDiscListDownloadTask task = new AvexDiscListDownloadTask(base, AvexMusicData.getDownloadSiteNames(base));
		task.execute(ROOT + "feeds/music/missing/disc_list.xml");
		// The condition is true at once, so there is nothing to wait for here; after this the
		// missing file must not have changed the list.
		Host.runUntil(() -> true);
		// A missing file leaves the 3 rows that were already loaded.
		assertEquals(3, groups.getAdapter().getCount() - 2);
		task.execute(ROOT + "feeds/music/empty/disc_list.xml");
		// An empty file clears the list down to its 2 extra rows.
		assertTrue(Host.runUntil(() -> groups.getAdapter().getCount() == 2));
	}

	@Test
	public void newDiscographyGenreDetailTrackAndStores() throws Exception {
		final BaseActivity base = Host.launchApp();
		Fragment genres = Host.show(base, "new_discography");
		ListView genreList = (ListView) genres.getView().findViewById(android.R.id.list);
		assertEquals("J-POP", text(row(genreList, 0), R.id.text));
		click(genreList, 0);
		Fragment albums = shown(base, NewAvexDiscographyAlbumFragment.class);
		// The genre passes its data source to the album list through the fragment arguments.
		assertEquals("mk_discography", albums.getArguments().getString("_data_source"));
		// the genre's own update registers the disc list's four packages as albums
		final ListView albumList = (ListView) albums.getView().findViewById(android.R.id.list);
		// Header and footer views are removed from the count so that only album rows are compared
		// with 4.
		assertTrue(Host.runUntil(() -> albumList.getAdapter().getCount() - albumList.getHeaderViewsCount() - albumList.getFooterViewsCount() == 4));
		click(albumList, 0);
		Fragment album = shown(base, NewAvexDiscographyDetailFragment.class);
		// The detail URL is the feed root plus the package number of the first album.
		assertEquals(ROOT + "feeds/music/disc/MKCD-10001.xml", album.getArguments().getString("_detail_url"));
		assertTrue(Host.runUntil(() -> "Horizon Line".equals(text(album.getView(), R.id.new_discography_title))));

		// the album's detail page, as the new home and the ranking open it
		Intent intent = new Intent(base, DiscographyDetailActivity.class)
				.putExtra("_detail_url", ROOT + "feeds/music/disc/MKCD-20002.xml")
				.putExtra("_configuration", genres.getArguments());
		// setup runs the whole lifecycle, which puts the detail fragment into the content
		// container.
		final DiscographyDetailActivity detailActivity = Robolectric.buildActivity(DiscographyDetailActivity.class, intent).setup().get();
		final Fragment detail = detailActivity.getSupportFragmentManager().findFragmentById(R.id.content);
		final ViewGroup tracks = (ViewGroup) detail.getView().findViewById(R.id.new_discography_tracks);
		assertTrue(Host.runUntil(() -> tracks.getChildCount() > 0));
		assertEquals("Blue Hour", text(detail.getView(), R.id.new_discography_title));
		// The track row's title joins the title and the artist with "/".
		assertEquals("Blue Hour/MK", text(tracks.getChildAt(0), android.support.v4.R.id.title));

		tracks.getChildAt(0).performClick();
		assertTrue(Host.runUntil(() -> detailActivity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof NewAvexDiscographyTrackFragment));
		Fragment track = detailActivity.getSupportFragmentManager().findFragmentById(R.id.content);
		WebView sample = (WebView) track.getView().findViewById(R.id.track_trial_webview);
		// The trial player is loaded as HTML data, and that HTML must contain the track's stream
		// URL.
		assertTrue(((ShadowWebView) Shadow.extract(sample)).getLastLoadDataWithBaseURL().data
				.contains("http://as.smartstream.ne.jp/avex/_definst_/mp3:sp01/x20000201.mp3/playlist.m3u8"));
		// the download button lists mu-mo only, the buy button every other shop
		track.getView().findViewById(R.id.track_dl_button).performClick();
		// The download dialog lists one shop.
		assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		track.getView().findViewById(R.id.track_buy_button).performClick();
		AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
		// The buy dialog's first item is the shop whose page is then opened.
		assertEquals("MK Shop", buy.getListView().getAdapter().getItem(0));
		shadowOf(buy).clickOnItem(0);
		assertWeb(detailActivity, ROOT + "pages/shop.html?item=MKCD-20002-01");
	}

	@Test
	public void albumDiscographyListsAlbumsWhoseDetailShowsTracksAndBuysAtTheShop() throws Exception {
		final BaseActivity base = Host.launchApp();
		// the Albums tab's own update registers the disc list's two albums
		ListView albums = loaded(Host.show(base, "album_discography"), 2);
		// The row order is not fixed, so the index is chosen by name: 0 if the first row is "Blue
		// Hour (CD+DVD)", otherwise 1.
		int index = text(row(albums, 0), R.id.music_album_name).equals("Blue Hour (CD+DVD)") ? 0 : 1;
		assertEquals("Blue Hour (CD+DVD)", text(row(albums, index), R.id.music_album_name));
		click(albums, index);
		Fragment detail = shown(base, AvexDiscographyDetailFragment.class);
		// the detail's own download saves both discs' tracks
		final WrapContentListView tracks = (WrapContentListView) detail.getView().findViewById(R.id.music_album_tracks);
		// The check waits for both the adapter to be set and the count to reach 4 tracks over the
		// two discs.
		assertTrue(Host.runUntil(() -> tracks.getAdapter() != null && tracks.getAdapter().getCount() == 4));
		// The last of the four tracks, index 3, is the music video.
		assertEquals("Blue Hour (Music Video)", text(tracks.getAdapter().getView(3, null, tracks), R.id.music_track_name));

		detail.getView().findViewById(R.id.music_album_buy_button).performClick();
		AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
		// The buy dialog lists one shop, and choosing it opens that shop's page for the package.
		assertEquals(1, buy.getListView().getCount());
		shadowOf(buy).clickOnItem(0);
		assertWeb(base, ROOT + "pages/shop.html?item=MKCD-20001");
	}

	@Test
	public void aTrackListsItsBuyShopsAndItsDownloadShopsApart() throws Exception {
		final BaseActivity base = Host.launchApp();
		ListView albums = loaded(Host.show(base, "album_discography"), 2);
		click(albums, text(row(albums, 0), R.id.music_album_name).equals("Blue Hour (CD+DVD)") ? 0 : 1);
		Fragment detail = shown(base, AvexDiscographyDetailFragment.class);
		final WrapContentListView tracks = (WrapContentListView) detail.getView().findViewById(R.id.music_album_tracks);
		// Here the list's child views are counted rather than its adapter rows, so the four tracks
		// must have been laid out as views.
		assertTrue(Host.runUntil(() -> tracks.getChildCount() == 4));
		// the first track has one shop of each kind
		tracks.getChildAt(0).performClick();
		Fragment track = shown(base, AvexDiscographyTrackFragment.class);
		track.getView().findViewById(R.id.track_buy_button).performClick();
		ListView shops = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// The buy dialog and the download dialog each list exactly one shop, and they are
		// different shops.
		assertEquals(1, shops.getCount());
		assertEquals("MK Shop", shops.getAdapter().getItem(0));
		track.getView().findViewById(R.id.track_dl_button).performClick();
		shops = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(1, shops.getCount());
		assertEquals("mu-mo", shops.getAdapter().getItem(0));
	}

	@Test
	public void aMissingDetailFileShowsNoDisc() throws Exception {
		final BaseActivity base = Host.launchApp();
		Intent intent = new Intent(base, DiscographyDetailActivity.class)
				.putExtra("_detail_url", ROOT + "feeds/music/disc/MKCD-00000.xml")
				.putExtra("_configuration", Host.show(base, "new_discography").getArguments());
		DiscographyDetailActivity detailActivity = Robolectric.buildActivity(DiscographyDetailActivity.class, intent).setup().get();
		final Fragment detail = detailActivity.getSupportFragmentManager().findFragmentById(R.id.content);
		final WrapContentListView tracks = (WrapContentListView) detail.getView().findViewById(R.id.new_discography_tracks);
		// The adapter being set shows the load has finished; the missing file then leaves no track
		// rows and hides the buy button.
		assertTrue(Host.runUntil(() -> tracks.getAdapter() != null));
		assertEquals(0, tracks.getChildCount());
		// The buy button is GONE rather than disabled.
		assertEquals(View.GONE, detail.getView().findViewById(R.id.new_discography_buy_button).getVisibility());
	}

	/**
	 * rows counts data rows only, because headers are subtracted; the condition is "at least", so
	 * more rows also pass, and a timeout fails the assertion.
	 */
	public static ListView loaded(Fragment list, int rows) throws Exception {
		final ListView view = (ListView) list.getView().findViewById(android.R.id.list);
		assertTrue(Host.runUntil(() -> view.getAdapter() != null && view.getAdapter().getCount() - view.getHeaderViewsCount() >= rows));
		return view;
	}

	static View row(ListView list, int index) {
		// index is relative to the first data row, so 0 is the first item and -1 is the last
		// header.
		int position = list.getHeaderViewsCount() + index;
		// A fresh view is built with no view to reuse, so this is not the child that is on screen.
		return list.getAdapter().getView(position, null, list);
	}

	public static void click(ListView list, int index) {
		int position = list.getHeaderViewsCount() + index;
		// The row view, the absolute position and the adapter's id are the same arguments a real
		// tap passes to the item click listener.
		list.performItemClick(row(list, index), position, list.getAdapter().getItemId(position));
	}

	public static Fragment shown(final BaseActivity base, final Class<?> type) throws Exception {
		// The content fragment is read again after the wait, and the return value matches the type
		// that was waited for.
		assertTrue(Host.runUntil(() -> type.isInstance(Host.content(base))));
		return Host.content(base);
	}

	static String text(View parent, int id) {
		// A view that is not a TextView throws ClassCastException here, which fails the test.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static List<View> tracks(ViewGroup discs) {
		List<View> tracks = new ArrayList<>();
		for (int i = 0; i < discs.getChildCount(); i++) {
			// Each disc row holds its own track container, so tracks come out disc by disc in
			// on-screen order.
			ViewGroup container = (ViewGroup) discs.getChildAt(i).findViewById(R.id.music_album_group_list_item_track_container);
			for (int j = 0; j < container.getChildCount(); j++) {
				tracks.add(container.getChildAt(j));
			}
		}
		return tracks;
	}

	static void assertWeb(android.app.Activity activity, String url) {
		// The next started intent is popped from the queue, so each call checks a different start.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(url, started.getStringExtra("url"));
	}
}
