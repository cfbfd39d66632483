package com.ixvabex.android.reagepro.music.drawable;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter showing the images of a {@link LinkableDrawableList}, one per page;
 * a tap on a page opens its link or fires its action.
 * <p>
 * It implements the View-container forms of instantiateItem/destroyItem, which the
 * ViewGroup forms call, so it also works inside a pager that wraps adapters
 * through those forms (SlideShowViewPager).
 */
public class DrawablePagerAdapter extends PagerAdapter {

	private final LinkableDrawableList _drawableList;
	private final boolean _banner;

	/**
	 * コンストラクタ
	 *
	 * @param drawableList	images
	 * @param banner		true: banner style pages (fit to the page keeping the ratio),
	 * 						false: pages of the list's image size
	 */
	public DrawablePagerAdapter(LinkableDrawableList drawableList, boolean banner) {
		_drawableList = drawableList;
		_banner = banner;
	}

	@Override
	public int getCount() {
		return _drawableList.size();
	}

	@SuppressWarnings("deprecation")
	@Override
	public Object instantiateItem(View container, int position) {
		View view = _banner ? _drawableList.createImageViewBanner(position) : _drawableList.createImageView(position);
		((ViewGroup) container).addView(view);
		return view;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewGroup) container).removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
