/*
 * Launches the app, shows the "ranking" screen and waits until its list holds four discs, then
 * checks the disc at position 2. It taps that row and waits for the new discography detail to
 * show, then checks the disc's id from its detail URL argument, its title and the first of its
 * tracks.
 */
package com.ixvabex.android.reagepro.music.contents.ranking.avex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.Host;
import com.ixvabex.android.reagepro.music.contents.discography.avex.NewAvexDiscographyDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.mk_group.mkportal.R;

@RunWith(RobolectricTestRunner.class)
public class RankingTest {

	@Test
	public void rankingListsTheDiscsAndATapOpensTheDiscsDetail() throws Exception {
		final BaseActivity base = Host.launchApp();
		final ListView list = (ListView) Host.show(base, "ranking").getView().findViewById(android.R.id.list);
		// The adapter is checked for null first because the list may not have one yet when polling
		// starts.
		assertTrue(Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4));
		// A null convertView makes the adapter inflate a fresh row for position 2, the third disc.
		View second = list.getAdapter().getView(2, null, list);
		assertEquals("Blue Hour (CD+DVD)", ((TextView) second.findViewById(android.support.v4.R.id.title)).getText().toString());

		// The click uses the same position 2, so it opens the disc whose title was just checked.
		list.performItemClick(second, 2, 0);
		assertTrue(Host.runUntil(() -> Host.content(base) instanceof NewAvexDiscographyDetailFragment));
		final Fragment detail = Host.content(base);
		final ViewGroup tracks = (ViewGroup) detail.getView().findViewById(R.id.new_discography_tracks);
		// The track rows are added later than the fragment shows, so this waits for at least one
		// child.
		assertTrue(Host.runUntil(() -> tracks.getChildCount() > 0));
		assertEquals("MKCD-20001", detail.getArguments().getString("_detail_url").replaceAll(".*/(.*)\\.xml", "$1"));
		assertEquals("Blue Hour (CD+DVD)", ((TextView) detail.getView().findViewById(R.id.new_discography_title)).getText().toString());
		assertEquals("Blue Hour/MK", ((TextView) tracks.getChildAt(0).findViewById(android.support.v4.R.id.title)).getText().toString());
	}
}
