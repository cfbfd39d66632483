/*
 * Checks the group-profile screens: the group list, a group's member list, and the detail page
 * whose HTML is loaded into a WebView. Lists are read from AvexProfileListFragment's
 * pull-to-refresh view, navigation goes through click(), which waits for Host's content fragment
 * to change, and page() reads the HTML last loaded into the detail's WebView. One test opens a
 * detail straight from a group-specific action; another checks that a group with neither members
 * nor content is left out and that a group with only content opens its detail.
 */
package com.ixvabex.android.reagepro.music.contents.groupprofile.avex;

import static com.ixvabex.android.reagepro.music.contents.info.Screen.row;
import static com.ixvabex.android.reagepro.music.contents.info.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupProfileTest {

	@Test
	public void groupListOpensAMembersDetail() throws Exception {
		BaseActivity base = Host.launchApp();
		ListView groups = list(Host.show(base, "avex_group_profile"));
		assertTrue(Host.runUntil(() -> groups.getCount() == 4)); // library header, 2 groups, load-more footer
		assertEquals("[MK]", text(row(groups, 1)));

		// The group's own entry sits at position 1 ahead of the members, so the members are at
		// positions 2 and 3.
		ListView members = list(click(base, groups, 1));
		assertTrue(Host.runUntil(() -> members.getCount() == 5)); // library header, the group's own, 2 members, footer
		assertEquals("[Mika]", text(row(members, 2)));
		assertEquals("[Kei]", text(row(members, 3)));

		String page = page(click(base, members, 2));
		assertTrue(page, page.contains("<h1>Mika</h1><article>ボーカル。4月2日生まれ、東京都出身。</article>"));
	}

	@Test
	public void artistFlagOpensTheGroupsDetailDirectly() throws Exception {
		BaseActivity base = Host.launchApp();
		Fragment detail = Host.show(base, "avex_group_profile_mk");
		assertTrue(detail instanceof AvexGroupProfileDetailFragment);
		// page() returns null until HTML has been loaded, so the null check keeps the poll from
		// throwing while the detail loads.
		assertTrue(Host.runUntil(() -> page(detail) != null && page(detail).contains("<h1>MK</h1>")));
		assertTrue(page(detail).contains("ボーカルのMikaとトラックメイカーのKeiによる2人組。"));
	}

	@Test
	public void emptyGroupsAreHiddenAndAGroupWithOnlyContentOpensItsDetail() throws Exception {
		BaseActivity base = Host.launchApp();
		ListView groups = list(Host.show(base, "avex_group_profile"));
		assertTrue(Host.runUntil(() -> groups.getCount() == 4));
		// "MK Dancers" has neither members nor content
		assertEquals("[MK][MK Band]", text(row(groups, 1)) + text(row(groups, 2)));

		// Position 2 is the second group once the empty one is hidden; it has content but no
		// members, and a tap on it opens its detail page directly.
		String page = page(click(base, groups, 2));
		assertTrue(page, page.contains("<h1>MK Band</h1><article>ツアーのサポートバンド。"));
	}

	/**
	 * The cast throws ClassCastException if the fragment shown is not a profile list.
	 */
	private static ListView list(Fragment fragment) {
		return ((AvexProfileListFragment) fragment).getPullToRefreshListView().getRefreshableView();
	}

	private static Fragment click(BaseActivity base, ListView list, int position) throws Exception {
		Fragment before = Host.content(base);
		// The position is passed as the item id too.
		list.performItemClick(row(list, position), position, position);
		assertTrue(Host.runUntil(() -> Host.content(base) != before));
		return Host.content(base);
	}

	/** The page the detail's web view shows. */
	private static String page(Fragment detail) {
		WebView web = find(detail.getView(), WebView.class);
		// Returns null when the web view has had no loadDataWithBaseURL call yet, otherwise that
		// call's data.
		return shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Returns the view itself if it matches, otherwise searches the children depth first in order
	 * and returns the first match, or null when there is none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
