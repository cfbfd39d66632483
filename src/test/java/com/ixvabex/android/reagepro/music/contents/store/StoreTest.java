package com.ixvabex.android.reagepro.music.contents.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.Host;
import com.ixvabex.android.reagepro.music.data.music.AvexDiscDetailDownloadTask;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicData;
import com.ixvabex.android.reagepro.music.data.music.MusicData.AlbumField;
import com.ixvabex.android.reagepro.music.data.music.MusicDatabaseOpenHelper;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.mk_group.mkportal.R;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	private static final String ROOT = "http://127.0.0.1:" + StubServer.DEFAULT_PORT + "/";

	@Test
	public void storeListsTheAlbumAndBuyLeavesForTheShop() throws Exception {
		BaseActivity base = Host.launchApp();
		// The album row as the music store keeps it (nothing in the app writes album rows: see the report);
		// its shop links come from the disc's detail feed through the app's own AvexDiscDetailDownloadTask.
		ContentValues album = new ContentValues();
		album.put(AlbumField.type.getName(), AvexMusicData.packagePrdTypeToAlbumType("20"));
		album.put(AlbumField.name.getName(), "Store test album");
		album.put(AlbumField.code.getName(), "MKCD-10001");
		for (AlbumField zero : new AlbumField[] { AlbumField.release_date, AlbumField.price, AlbumField.store_num,
				AlbumField.download_store_num, AlbumField.track_num, AlbumField.position }) {
			album.put(zero.getName(), 0);
		}
		MusicDatabaseOpenHelper.getInstance(base).getWritableDatabase().insert("album", null, album);
		new AvexDiscDetailDownloadTask(base, AvexMusicData.getDownloadSiteNames(base)).execute("MKCD-10001", ROOT + "feeds/music/disc/MKCD-10001.xml");

		StoreFragment store = (StoreFragment) Host.show(base, "store");
		store.showTab(1);
		View view = store.getView();
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 2000);
		for (String tab : new String[] { "Tracks", "Albums", "Videos" }) {
			ArrayList<View> found = new ArrayList<>();
			view.findViewsWithText(found, tab, View.FIND_VIEWS_WITH_TEXT);
			assertEquals(tab, 1, found.size());
		}
		ListView albums = albumList(store.getView());
		View row = albums.getAdapter().getView(0, null, albums);
		assertEquals("Store test album", ((TextView) row.findViewById(R.id.music_album_name)).getText().toString());

		row.findViewById(R.id.music_album_buy_button).performClick();
		AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, buy.getListView().getCount());
		shadowOf(buy).clickOnItem(0);
		Intent started = shadowOf(base).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(ROOT + "pages/shop.html?item=MKCD-10001", started.getDataString());
	}

	private static ListView albumList(View view) {
		if (view instanceof ListView && ((ListView) view).getCount() > 0) { // the albums tab: no tracks, and the album is no video
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = albumList(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
