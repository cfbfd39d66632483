/*
 * Robolectric tests of the photo screens, walking from the album list (photo_category) to an
 * album's thumbnail tiles (photo_thumbnail) and on to the swipeable photo pager. Each test
 * launches the app and shows a content by its key. Albums, thumbnails and captions load later, so
 * each test then waits with Host.runUntil until they settle. Helpers find views inside each
 * fragment: albums waits for the list's adapter, tiles unwraps the TileListView from its
 * pull-to-refresh wrapper, viewPager searches the tab content, and page lays the pager out at 320
 * by 480 so its children have positions. Captions and comments are WebViews and are read from the
 * data last loaded into them.
 */
package com.ixvabex.android.reagepro.music.contents.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixvabex.android.lib.widget.TileListView;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.Host;
import com.ixvabex.android.reagepro.music.widget.PullToRefreshTileListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import jp.co.mk_group.mkportal.R;

/** Photos (photo_category, photo_thumbnail): albums of the album_list feed, an album's tiles, the photo pager. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

	@Test
	public void albumThenTileThenPagerWithCaptionsAndSwipe() throws Exception {
		BaseActivity base = Host.launchApp();
		ListView albums = albums(base);
		// the pull-to-refresh header, "All", then the albums
		assertEquals("MK LIVE 2026", text(row(albums, 2), R.id.rss_category_name));
		assertEquals("2", text(row(albums, 2), R.id.rss_category_count));
		// A null view is enough for performItemClick to reach the list's item click handling for
		// position 2.
		albums.performItemClick(null, 2, 0);
		Fragment thumbnails = waitFor(base, PhotoThumbnailFragment.class);
		assertEquals("MK LIVE 2026", text(thumbnails.getView(), R.id.rss_category_name));
		assertTrue(loaded(thumbnails.getView().findViewById(R.id.album_comment1)).contains("MK LIVE 2026 のライブフォト"));

		TileListView tiles = tiles(thumbnails);
		// The first tile row comes right after the header views, so its adapter position equals
		// getHeaderViewsCount().
		final ViewGroup firstRow = (ViewGroup) tiles.getAdapter().getView(tiles.getHeaderViewsCount(), null, tiles);
		// tile, divider, tile, divider...: both photos' thumbnails arrive
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Children 0 and 2 are the two photo tiles and child 1 is the divider between
				// them.
				return shown(firstRow.getChildAt(0).findViewById(R.id.rss_thumbnail)) && shown(firstRow.getChildAt(2).findViewById(R.id.rss_thumbnail));
			}
		}));
		// The second tile is tapped, so the pager opens on that photo and its current item is 1,
		// not 0.
		firstRow.getChildAt(2).performClick();
		Fragment pager = waitFor(base, PhotoPagerFragment.class);
		ViewPager pages = viewPager(pager);
		assertEquals(1, pages.getCurrentItem());
		assertTrue(loaded(page(pages, 1).findViewById(R.id.photo_caption)).contains("アンコール"));
		assertTrue(shown(page(pages, 1).findViewById(R.id.rss_image)));
		// Page 0 is also laid out because ViewPager keeps the page next to the current one.
		assertTrue(loaded(page(pages, 0).findViewById(R.id.photo_caption)).contains("オープニング"));

		// The swipe must move the pager back to item 0, and the tab host has to follow it to tab
		// 0.
		swipeRight(pages);
		assertEquals(0, pages.getCurrentItem());
		assertEquals(0, ((TabHost) pager.getView().findViewById(android.R.id.tabhost)).getCurrentTab());
	}

	@Test
	public void thumbnailActionBeforeTheFeedIsLoadedRefreshesThenShowsItsAlbumThreeTilesARow() throws Exception {
		final BaseActivity base = Host.launchApp();
		Fragment thumbnails = Host.show(base, "photo_thumbnail");
		assertEquals("MK LIVE 2026", text(thumbnails.getView(), R.id.rss_category_name));
		TileListView tiles = tiles(thumbnails);
		// Before the feed is loaded the album has no tile rows, because the adapter holds only its
		// header views.
		assertEquals(0, tiles.getAdapter().getCount() - tiles.getHeaderViewsCount());
		// pulled down: the albums arrive, so the screen says the photos changed and goes back to the album list
		((PullToRefreshTileListView) tiles.getParent().getParent()).setRefreshing();
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
				return alert != null && alert.isShowing();
			}
		}));
		assertEquals(base.getString(R.string.photo_data_update_alert),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Confirming the alert takes the screen back to the album list, which the wait below
		// checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(base, PhotoCategoryListFragment.class);

		tiles = tiles(Host.show(base, "photo_thumbnail"));
		// Once the feed is loaded, the album's photos fill exactly one row.
		assertEquals(1, tiles.getAdapter().getCount() - tiles.getHeaderViewsCount());
		ViewGroup row = (ViewGroup) tiles.getAdapter().getView(tiles.getHeaderViewsCount(), null, tiles);
		// tile, divider, tile, divider, empty place
		assertEquals(5, row.getChildCount());
		assertTrue(row.getChildAt(2).findViewById(R.id.rss_thumbnail) != null);
		// The fifth child is the third place of the row; it has no thumbnail view because the
		// album has only two photos.
		assertTrue(row.getChildAt(4).findViewById(R.id.rss_thumbnail) == null);
	}

	@Test
	public void anAlbumWithNoPhotosIsNotListedAndAllShowsEveryPhoto() throws Exception {
		BaseActivity base = Host.launchApp();
		ListView albums = albums(base);
		ListAdapter adapter = albums.getAdapter();
		// Only two albums follow the headers because the album with no photos is left out, so the
		// second listed album is at position 3.
		assertEquals(2, adapter.getCount() - albums.getHeaderViewsCount());
		assertEquals("Offshot", text(row(albums, 3), R.id.rss_category_name));

		// Position 1 is "All". Its first row gathers the photos of every album, and the loop below
		// counts the places that hold a thumbnail view.
		albums.performItemClick(null, 1, 0);
		TileListView tiles = tiles(waitFor(base, PhotoThumbnailFragment.class));
		ViewGroup row = (ViewGroup) tiles.getAdapter().getView(tiles.getHeaderViewsCount(), null, tiles);
		int photos = 0;
		for (int i = 0; i < row.getChildCount(); i++) {
			photos += row.getChildAt(i).findViewById(R.id.rss_thumbnail) != null ? 1 : 0;
		}
		assertEquals(3, photos);
	}

	private static ListView albums(BaseActivity base) throws Exception {
		final ListView albums = (ListView) Host.show(base, "photo_category").getView().findViewById(android.R.id.list);
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return albums.getAdapter() != null;
			}
		}));
		return albums;
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * A WebView renders nothing under Robolectric, so the HTML last passed to loadDataWithBaseURL
	 * is read from its shadow instead.
	 */
	private static String loaded(View webView) {
		return shadowOf((WebView) webView).getLastLoadDataWithBaseURL().data;
	}

	private static TileListView tiles(Fragment thumbnails) {
		// Child 0 of the frame is the pull-to-refresh wrapper, which holds the tile list as its
		// refreshable view.
		ViewGroup frame = (ViewGroup) thumbnails.getView().findViewById(R.id.photo_thumbnail_list);
		return (TileListView) ((PullToRefreshTileListView) frame.getChildAt(0)).getRefreshableView();
	}

	private static Fragment waitFor(final BaseActivity base, final Class<?> type) throws Exception {
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The wait polls the activity's current content until it is of the requested
				// class, and the assertion fails the test if the wait gives up.
				return type.isInstance(Host.content(base));
			}
		}));
		return Host.content(base);
	}

	private static ViewPager viewPager(Fragment pager) {
		ViewGroup content = (ViewGroup) pager.getView().findViewById(android.R.id.tabcontent);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof ViewPager) {
				return (ViewPager) content.getChildAt(i);
			}
		}
		throw new AssertionError("no pager");
	}

	/** A downloaded image, not the loading placeholder from the resources. */
	private static boolean shown(View imageView) {
		Drawable image = ((ImageView) imageView).getDrawable();
		// getCreatedFromResId is -1 for a drawable that was not loaded from a resource, which
		// tells a downloaded bitmap apart from a placeholder that is also a BitmapDrawable.
		return image instanceof BitmapDrawable && shadowOf(image).getCreatedFromResId() == -1;
	}

	/** The page at the position, once the pager is laid out (the current page stands where the pager is scrolled to). */
	private static View page(ViewPager pages, int position) {
		// Pages have no left positions until the pager is measured and laid out; 320 is also the
		// page width used in the offset below.
		pages.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		pages.layout(0, 0, 320, 480);
		for (int i = 0; i < pages.getChildCount(); i++) {
			// A page's left edge lies (position - current item) page widths from the scroll. For
			// example, with current item 1 and scrollX 320, page 0 has left 320 + (0 - 1) * 320 =
			// 0 and page 1 has left 320.
			if (pages.getChildAt(i).getLeft() == pages.getScrollX() + (position - pages.getCurrentItem()) * 320) {
				return pages.getChildAt(i);
			}
		}
		throw new AssertionError("no page at " + position);
	}

	/** A finger drawn from left to right across the laid-out pager: back to the previous photo. */
	private static void swipeRight(ViewPager pages) throws Exception {
		long t = SystemClock.uptimeMillis();
		// The finger goes down at x 40, moves in steps of 40 up to 280 at times t+20 to t+70 (x /
		// 4), then lifts at t+80. That is a 240-pixel rightward drag within 80 ms, which takes the
		// pager to the previous page.
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 200, 0));
		for (int x = 80; x <= 280; x += 40) {
			pages.dispatchTouchEvent(MotionEvent.obtain(t, t + x / 4, MotionEvent.ACTION_MOVE, x, 200, 0));
		}
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 280, 200, 0));
		Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return true;
			}
		});
	}
}
