/*
 * Checks the newsboard ticker fragment that is part of the activity layout: hidden on the launch
 * screen, shown once the "info" action is on screen, filled with one flipper child per NEWS title
 * in order, and opening InfoDetailFragment for the title clicked.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import static com.ixvabex.android.reagepro.music.contents.info.NewsTest.NEWS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.mk_group.mkportal.R;

/** The newsboard ticker; its feed's downloads outlive the test, so it runs in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public class NewsBoardTest {

	@Test
	public void theNewsboardShowsTheFeedWhereItsComponentIsShownAndOpensAnArticle() throws Exception {
		final BaseActivity base = Host.launchApp();
		final Fragment board = base.getSupportFragmentManager().findFragmentById(R.id.newsboard);
		assertTrue(board instanceof NewsBoardFragment);
		// The ticker is hidden while the launch screen is shown.
		assertTrue(board.isHidden());

		Host.show(base, "info");
		assertFalse(board.isHidden());
		final ViewGroup flipper = (ViewGroup) board.getView().findViewById(R.id.flipper);
		// The feed downloads asynchronously, so the test polls until the flipper holds one child
		// per NEWS title.
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return flipper.getChildCount() == NEWS.size();
			}
		}));
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < flipper.getChildCount(); i++) {
			titles.add(((TextView) flipper.getChildAt(i).findViewById(R.id.rss_title)).getText().toString());
		}
		assertEquals(NEWS, titles);

		flipper.getChildAt(1).findViewById(R.id.rss_title).performClick();
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Host.content(base) instanceof InfoDetailFragment;
			}
		}));
		// The detail fragment receives the clicked item's title in its "_title" argument.
		assertEquals(NEWS.get(1), Host.content(base).getArguments().getString("_title"));
	}
}
