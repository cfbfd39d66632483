/*
 * Opens both albums in the album discography so their tracks and shop links are downloaded, then
 * checks the store screen built from them. The store is measured and laid out at a fixed size
 * before its tabs are looked up. listsWithRows collects every list that has rows, and the names of
 * their rows are compared sorted. Last, a buy button opens a one-item dialog whose item starts a
 * VIEW intent for the shop page on the stub server.
 */
package com.ixvabex.android.reagepro.music.contents.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.widget.WrapContentListView;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.Host;
import com.ixvabex.android.reagepro.music.contents.discography.avex.AvexDiscographyDetailFragment;
import com.ixvabex.android.reagepro.music.contents.discography.avex.DiscographyTest;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.mk_group.mkportal.R;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	/**
	 * The stub server's local address, used to build the expected shop URL.
	 */
	private static final String ROOT = "http://127.0.0.1:" + StubServer.DEFAULT_PORT + "/";

	@Test
	public void storeListsTheAlbumsAndTracksOpenedInTheAlbumDiscographyAndBuyLeavesForTheShop() throws Exception {
		final BaseActivity base = Host.launchApp();
		// the album discography's detail downloads each album's shop links and tracks
		for (int i = 0; i < 2; i++) {
			// The discography is shown again on each pass because the previous detail replaced it;
			// each pass waits for its 2 albums.
			ListView albums = DiscographyTest.loaded(Host.show(base, "album_discography"), 2);
			DiscographyTest.click(albums, i);
			Fragment detail = DiscographyTest.shown(base, AvexDiscographyDetailFragment.class);
			final WrapContentListView tracks = (WrapContentListView) detail.getView().findViewById(R.id.music_album_tracks);
			// The tracks arrive after the detail shows, so this waits until the adapter has rows.
			assertTrue(Host.runUntil(() -> tracks.getAdapter() != null && tracks.getAdapter().getCount() > 0));
		}

		StoreFragment store = (StoreFragment) Host.show(base, "store");
		View view = store.getView();
		// Exact 480 by 2000 specs measure and lay out the whole store view before its texts are
		// searched.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 2000);
		for (String tab : new String[] { "Tracks", "Albums", "Videos" }) {
			ArrayList<View> found = new ArrayList<>();
			view.findViewsWithText(found, tab, View.FIND_VIEWS_WITH_TEXT);
			// Each tab label must appear exactly once, and the tab name is the failure message.
			assertEquals(tab, 1, found.size());
		}
		store.showTab(1);
		// the tracks tab lists the two albums' six tracks, the albums tab the two albums; no video was opened
		ArrayList<ListView> lists = new ArrayList<>();
		// Only lists with rows are collected; the tab showing nothing contributes none, so 2 lists
		// remain.
		listsWithRows(store.getView(), lists);
		assertEquals(2, lists.size());
		View row = null;
		ArrayList<String> names = new ArrayList<>();
		for (ListView list : lists) {
			for (int i = 0; i < list.getCount(); i++) {
				View shown = list.getAdapter().getView(i, null, list);
				TextView track = (TextView) shown.findViewById(R.id.music_track_name);
				// A track row has a track name view; any other row is read by its album name.
				names.add((track != null ? track : (TextView) shown.findViewById(R.id.music_album_name)).getText().toString());
				// The row showing "Blue Hour (CD+DVD)" is kept for the buy click below.
				row = names.get(names.size() - 1).equals("Blue Hour (CD+DVD)") ? shown : row;
			}
		}
		// sort(null) uses natural String order, so the check does not depend on list or tab order.
		names.sort(null);
		assertEquals("[Blue Hour, Blue Hour, Blue Hour, Blue Hour (CD+DVD), Blue Hour (Music Video), Paper Moon, Paper Moon, Signal]", names.toString());

		row.findViewById(R.id.music_album_buy_button).performClick();
		AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
		// The album has one shop link, so clicking item 0 starts the shop page.
		assertEquals(1, buy.getListView().getCount());
		shadowOf(buy).clickOnItem(0);
		Intent started = shadowOf(base).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(ROOT + "pages/shop.html?item=MKCD-20001", started.getDataString());
	}

	private static void listsWithRows(View view, ArrayList<ListView> lists) {
		// A ListView with no rows falls to the second branch, since it is a ViewGroup, and only
		// its children are searched. A list that has rows is added without searching inside it.
		if (view instanceof ListView && ((ListView) view).getCount() > 0) {
			lists.add((ListView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				listsWithRows(((ViewGroup) view).getChildAt(i), lists);
			}
		}
	}
}
