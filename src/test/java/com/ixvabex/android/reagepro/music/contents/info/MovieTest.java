/*
 * Checks the "movie" action: MovieListFragment lists the video feed, a row's thumbnail is
 * downloaded rather than taken from resources, and a tap opens YoutubeDetailLinkFragment whose
 * link button starts an ACTION_VIEW intent carrying the video id. It also checks that the
 * "youtube_movie" action shows the same fragment type.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.Host;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

import jp.co.mk_group.mkportal.R;

@RunWith(RobolectricTestRunner.class)
public class MovieTest {

	@Test
	public void moviesListTheFeedsVideosAndATapHandsTheVideoIdOn() throws Exception {
		BaseActivity base = Host.launchApp();
		Fragment movies = Host.show(base, "movie");
		assertTrue(movies instanceof MovieListFragment);
		final PullToRefreshListView tab = (PullToRefreshListView) Screen.find(movies.getView(), PullToRefreshListView.class);
		// Waits for the pull-to-refresh view to stop refreshing; the result is not asserted, so a
		// timeout shows up only through the checks below.
		Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !tab.isRefreshing();
			}
		});
		ListView list = tab.getRefreshableView();
		assertEquals(Arrays.asList("MK「Horizon Line」Music Video", "MK「Blue Hour」Live at MK Hall"),
				Screen.texts(list, R.id.rss_title));
		// the row shows the video's thumbnail (downloaded), not a placeholder from the resources
		final ImageView thumbnail = (ImageView) Screen.row(list, 1).findViewById(R.id.rss_thumbnail);
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// getCreatedFromResId returns -1 for a drawable not built from a resource id, so
				// this holds once the downloaded image has replaced the placeholder.
				return shadowOf(thumbnail.getDrawable()).getCreatedFromResId() == -1;
			}
		}));
		assertEquals(View.VISIBLE, thumbnail.getVisibility());
		assertTrue(((BitmapDrawable) thumbnail.getDrawable()).getBitmap() != null);

		Fragment detail = Screen.tap(base, list, R.id.rss_title, "MK「Horizon Line」Music Video");
		assertTrue(detail instanceof YoutubeDetailLinkFragment);
		assertEquals("4thシングル「Horizon Line」のミュージックビデオ。",
				((TextView) detail.getView().findViewById(R.id.youtube_detail_description)).getText().toString());
		detail.getView().findViewById(R.id.youtube_detail_preview_link_button).performClick();
		Intent youtube = shadowOf(base).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, youtube.getAction());
		// The data is the video id under the app-specific video URI scheme.
		assertEquals("vnd.youtube:MKmv0002", youtube.getDataString());

		// youtube_movie… actions list their feed the same way
		assertTrue(Host.show(base, "youtube_movie") instanceof MovieListFragment);
	}
}
