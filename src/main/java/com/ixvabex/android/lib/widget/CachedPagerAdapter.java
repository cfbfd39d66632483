/*
 * A PagerAdapter that keeps each created page view in a soft-reference cache keyed by position.
 * Showing a page again reuses its view unless the garbage collector has cleared it. destroyItem
 * only detaches the view from the pager, so the cache still holds it. Subclasses build pages in
 * createPage, and clearCache forces every page to be rebuilt.
 */
package com.ixvabex.android.lib.widget;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public abstract class CachedPagerAdapter extends PagerAdapter {

    private HashMap<Integer, SoftReference<View>> _pageCache = new HashMap<Integer, SoftReference<View>>();

    @Override
    public final void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public final Object instantiateItem(View container, int position) {
        View view = null;

        SoftReference<View> softViewReference = _pageCache.get(position);
        // A new page is built when the position has no entry or its referent was cleared; the new
        // view replaces the entry.
        if (softViewReference == null || (view = _pageCache.get(position).get()) == null) {
            view = createPage(position);
            _pageCache.put(position, new SoftReference<>(view));
        }

        ((ViewPager) container).addView(view);

        return view;
    }

    public abstract View createPage(int position);

    public void clearCache() {
        _pageCache.clear();
    }
}
