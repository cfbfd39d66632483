/*
 * Checks two goods screens opened through Host: the "goods" list with its detail and buy button,
 * and the "goods2" chain of group, items, item images and shops. Each navigation goes through
 * click(), which taps a row, waits until the activity's content fragment changes and returns the
 * new one. Rows are compared through Screen.text, which joins a view's texts in brackets. Buying
 * ends in WebActivity, which assertOpened checks through its "url" extra.
 */
package com.ixvabex.android.reagepro.music.contents.goods;

import static com.ixvabex.android.reagepro.music.contents.info.Screen.row;
import static com.ixvabex.android.reagepro.music.contents.info.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.Host;
import com.ixvabex.android.reagepro.music.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.mk_group.mkportal.R;

@RunWith(RobolectricTestRunner.class)
public class GoodsTest {

	@Test
	public void goodsListOpensTheDetailAndBuyOpensTheSite() throws Exception {
		BaseActivity base = Host.launchApp();
		GoodsFragment goods = (GoodsFragment) Host.show(base, "goods");
		ListView list = goods.getPullToRefreshListView().getRefreshableView();
		// The count includes a header row from the pull-to-refresh library and a load-more footer,
		// so the two goods sit at positions 1 and 2.
		assertTrue(Host.runUntil(() -> list.getCount() == 4)); // library header, 2 goods, load-more footer
		assertEquals("[MK マフラータオル][2026.11.01 発売][¥2,000]", text(row(list, 1)));
		assertEquals("[MK ロゴTシャツ][2026.11.01 発売][¥3,500]", text(row(list, 2)));

		// Position 2 is the second goods row, the T-shirt.
		Fragment detail = click(base, list, 2);
		assertTrue(detail instanceof GoodsDetailFragment);
		assertEquals("[MK ロゴTシャツ][¥3,500][2026.11.01発売][MKGD-0001.html]", text(detail.getView()));
		detail.getView().findViewById(R.id.goods_detail_buy_button).performClick();
		// The buy button opens the item's page in WebActivity.
		assertOpened(base, "pages/goods/MKGD-0001.html");
	}

	@Test
	public void goods2GroupsItemsImagesAndShops() throws Exception {
		BaseActivity base = Host.launchApp();
		Goods2Fragment groups = (Goods2Fragment) Host.show(base, "goods2");
		ListView list = groups.getPullToRefreshListView().getRefreshableView();
		assertTrue(Host.runUntil(() -> list.getCount() == 4)); // two headers, the group, load-more footer
		assertEquals("[MK LIVE TOUR 2027 オフィシャルグッズ]", text(row(list, 2)));

		// Each goods2 level is a fragment whose root view is itself a ListView, with row 0 a
		// header repeating what was chosen one level up.
		ListView items = (ListView) click(base, list, 2).getView();
		assertTrue(text(row(items, 0)).startsWith("[MK LIVE TOUR 2027 オフィシャルグッズ]"));
		assertEquals("[ツアーTシャツ][￥4,000]", text(row(items, 1)));
		assertEquals("[ペンライト][￥3,000]", text(row(items, 2)));

		Fragment item = click(base, items, 1);
		ListView images = (ListView) item.getView();
		assertTrue(text(row(images, 0)).startsWith("[MK LIVE TOUR 2027 オフィシャルグッズ][ツアーTシャツ][￥4,000][Buy]"));
		assertEquals("[フロント]", text(row(images, 1)));
		assertEquals("[バック]", text(row(images, 2)));

		// Captured before the click so the wait can notice the switch to the shop list.
		Fragment before = Host.content(base);
		item.getView().findViewById(R.id.goods2_buy_button).performClick();
		assertTrue(Host.runUntil(() -> Host.content(base) != before));
		ListView shops = (ListView) Host.content(base).getView();
		assertEquals("[MK Shop]", text(row(shops, 0)));
		assertEquals("[会場販売]", text(row(shops, 1)));
		// The click goes to the shop name view, not the row, and opens the venue's page with its
		// query string.
		row(shops, 1).findViewById(R.id.goods2_item_shop_name).performClick();
		assertOpened(base, "pages/shop.html?venue=TG2027-01");
	}

	/**
	 * Takes the next started activity, which must target WebActivity with a "url" extra ending in
	 * "/" plus the page; the url doubles as the failure message.
	 */
	private static void assertOpened(BaseActivity base, String page) {
		Intent opened = shadowOf(base).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getStringExtra("url"), opened.getStringExtra("url").endsWith("/" + page));
	}

	/**
	 * Passes the adapter's item id with the click; if the tap navigates nowhere, the content
	 * fragment never changes and the wait fails the test.
	 */
	private static Fragment click(BaseActivity base, ListView list, int position) throws Exception {
		Fragment before = Host.content(base);
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
		assertTrue(Host.runUntil(() -> Host.content(base) != before));
		return Host.content(base);
	}
}
