package com.ixvabex.android.reagepro.music.contents.store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Host;
import com.ixvabex.android.reagepro.music.data.music.AvexDiscDetailDownloadTask;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicData;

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
	public void storeListsTheAlbumsAndVideosAndBuyLeavesForTheShop() throws Exception {
		BaseActivity base = Host.launchApp();
		// the disc list's sync registers its packages as albums; their shop links come from each
		// disc's detail feed through the app's own AvexDiscDetailDownloadTask
		DataSourceManager.getInstance(base).update(base, "mk_discography");
		AvexDiscDetailDownloadTask detail = new AvexDiscDetailDownloadTask(base, AvexMusicData.getDownloadSiteNames(base));
		for (String code : new String[] { "MKCD-10001", "MKBD-30001" }) {
			assertEquals(1, detail.execute(code, ROOT + "feeds/music/disc/" + code + ".xml"));
		}

		StoreFragment store = (StoreFragment) Host.show(base, "store");
		View view = store.getView();
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 2000);
		for (String tab : new String[] { "Tracks", "Albums", "Videos" }) {
			ArrayList<View> found = new ArrayList<>();
			view.findViewsWithText(found, tab, View.FIND_VIEWS_WITH_TEXT);
			assertEquals(tab, 1, found.size());
		}
		store.showTab(1);
		// the albums and the videos tab list one album each; the tracks tab lists nothing
		ArrayList<ListView> lists = new ArrayList<>();
		listsWithRows(store.getView(), lists);
		assertEquals(2, lists.size());
		View row = null;
		ArrayList<String> names = new ArrayList<>();
		for (ListView list : lists) {
			assertEquals(1, list.getCount());
			View shown = list.getAdapter().getView(0, null, list);
			names.add(((TextView) shown.findViewById(R.id.music_album_name)).getText().toString());
			row = names.get(names.size() - 1).equals("Horizon Line") ? shown : row;
		}
		names.sort(null);
		assertEquals("[Horizon Line, Live at Dawn]", names.toString());

		row.findViewById(R.id.music_album_buy_button).performClick();
		AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, buy.getListView().getCount());
		shadowOf(buy).clickOnItem(0);
		Intent started = shadowOf(base).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(ROOT + "pages/shop.html?item=MKCD-10001", started.getDataString());
	}

	private static void listsWithRows(View view, ArrayList<ListView> lists) {
		if (view instanceof ListView && ((ListView) view).getCount() > 0) {
			lists.add((ListView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				listsWithRows(((ViewGroup) view).getChildAt(i), lists);
			}
		}
	}
}
