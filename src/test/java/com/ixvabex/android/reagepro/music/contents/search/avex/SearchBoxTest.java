/*
 * Tests the search box on the home screen, which hands the keyword to a separate SearchActivity.
 * searchFromTheBox types a keyword, sends the keyboard's search action and catches the
 * SearchActivity intent. It then builds that activity with Robolectric and waits for product rows.
 * rows counts only product rows by subtracting the list's header and footer views. The tests check
 * the result header, that a tap passes the disc's detail URL to the disc screen, and that
 * load-more pages stop at the total.
 */
package com.ixvabex.android.reagepro.music.contents.search.avex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.Host;
import com.ixvabex.android.reagepro.music.SearchActivity;
import com.ixvabex.android.reagepro.music.contents.discography.avex.NewAvexDiscographyDetailFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizableLoadMorePullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import jp.co.mk_group.mkportal.R;

@RunWith(RobolectricTestRunner.class)
public class SearchBoxTest {

	/** Types the keyword into the home screen's search box and sends it as the keyboard does; returns the search screen it opens. */
	static SearchActivity searchFromTheBox(String keyword) throws Exception {
		BaseActivity base = Host.launchApp();
		EditText box = (EditText) base.findViewById(R.id.search_box_text);
		box.setText(keyword);
		// IME_ACTION_SEARCH stands for the keyboard's search key, which is how the box sends its
		// keyword.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Under Robolectric the started activity is only recorded, so it is taken from the shadow
		// and checked to be SearchActivity.
		Intent next = shadowOf(base).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
		// The activity is built from the captured intent so it receives the keyword; setup runs it
		// through create, start and resume.
		final SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next).setup().get();
		// rows is 0 until the list has an adapter, so this waits for the first page to load.
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows(search) > 0;
			}
		}));
		return search;
	}

	static SearchFragment fragment(SearchActivity search) {
		return (SearchFragment) search.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	static ListView list(SearchActivity search) {
		return fragment(search).getPullToRefreshListView().getRefreshableView();
	}

	/** The product rows the list shows (its header and footer rows aside). */
	static int rows(SearchActivity search) {
		ListView list = list(search);
		// Example: 6 adapter rows with 1 header and 1 footer give 4 product rows. With no adapter
		// the count is 0.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	static String header(SearchActivity search) {
		return ((TextView) fragment(search).getView().findViewById(R.id.category_all_text)).getText().toString();
	}

	@Test
	public void theSearchBoxListsTheProductsAndATapOpensTheDisc() throws Exception {
		final SearchActivity search = searchFromTheBox("paper moon");
		assertEquals(4, rows(search));
		assertEquals("paper moonの検索結果 (4件)", header(search));
		// The first product row sits just after the header views, at index getHeaderViewsCount().
		assertEquals("Paper Moon", ((SearchAdapter.SearchResultItem) list(search).getItemAtPosition(list(search).getHeaderViewsCount())).getPrdName());
		list(search).performItemClick(null, 2, 0);
		// the tap hands the product's detail URL to the disc screen (whose track list is the new discography's job)
		search.getSupportFragmentManager().executePendingTransactions();
		Fragment detail = search.getSupportFragmentManager().findFragmentById(R.id.content);
		assertTrue(detail instanceof NewAvexDiscographyDetailFragment);
		assertTrue(detail.getArguments().getString("_detail_url").endsWith("feeds/music/disc/MKCD-20001.xml"));
	}

	@Test
	public void moreProductsLoadPageByPage() throws Exception {
		final SearchActivity search = searchFromTheBox("MK");
		// The first page holds LIMIT rows, while the header already reports all 22 hits.
		assertEquals(SearchFragment.LIMIT, rows(search));
		assertEquals("MKの検索結果 (22件)", header(search));
		final CustomizableLoadMorePullToRefreshListView listView = (CustomizableLoadMorePullToRefreshListView) fragment(search).getPullToRefreshListView();
		// Loading more appends the next page, and the wait asserts the list reaches the full 22.
		listView.onLoadMore();
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows(search) == 22;
			}
		}));
		listView.onLoadMore();
		// After the last page another load must add nothing. The wait is not asserted because it
		// is expected to time out with the count unchanged.
		Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows(search) != 22;
			}
		});
		assertEquals(22, rows(search));
	}
}
