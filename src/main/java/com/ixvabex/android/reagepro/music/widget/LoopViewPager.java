package com.ixvabex.android.reagepro.music.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewPager whose pages wrap around: after the last page comes the first one.
 * <p>
 * The adapter given to {@link #setAdapter(PagerAdapter)} is shown many times in a
 * row (the pager starts in the middle and re-centres itself when idle near an
 * end). {@link #getAdapter()}, {@link #getCurrentItem()},
 * {@link #setCurrentItem(int)} and the {@link OnPageChangeListener} all use the
 * positions of that adapter; {@link #setCurrentItem(int)} moves the shortest way
 * round, so going from the last page to the first one scrolls forward.
 */
public class LoopViewPager extends ViewPager {

	/**
	 * Page change listener with the positions of the wrapped adapter
	 */
	public static interface OnPageChangeListener {

		void onPageScrollStateChanged(int state);

		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);
	}

	/** number of times the pages are repeated */
	private static final int LOOP_COUNT = 1000;

	private PagerAdapter mAdapter;
	private LoopAdapter mLoopAdapter;
	private OnPageChangeListener mListener;
	private int mLastCount = 0;
	private boolean mCountChanged = false;
	private boolean mRecentering = false;

	public LoopViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.addOnPageChangeListener(mInternalListener);
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		mLoopAdapter = (adapter != null ? new LoopAdapter(adapter) : null);
		if (adapter != null) {
			adapter.registerDataSetObserver(mDataSetObserver);
		}
		super.setAdapter(mLoopAdapter);
		mLastCount = getRealCount();
		recenter(0);
	}

	/**
	 * @return the adapter given to {@link #setAdapter(PagerAdapter)}
	 */
	@Override
	public PagerAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Set the listener of page changes (positions of the wrapped adapter)
	 */
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mListener = listener;
	}

	/**
	 * @return position of the current page in the wrapped adapter
	 */
	@Override
	public int getCurrentItem() {
		return toRealPosition(super.getCurrentItem());
	}

	@Override
	public void setCurrentItem(int item) {
		super.setCurrentItem(toLoopPosition(item));
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		super.setCurrentItem(toLoopPosition(item), smoothScroll);
	}

	private int getRealCount() {
		return (mAdapter != null ? mAdapter.getCount() : 0);
	}

	private int toRealPosition(int loopPosition) {
		int count = getRealCount();
		if (count <= 1) {
			return loopPosition;
		}
		return loopPosition % count;
	}

	/**
	 * The loop position of the page nearest to the current one showing the
	 * given page of the wrapped adapter
	 */
	private int toLoopPosition(int item) {
		int count = getRealCount();
		if (count <= 1) {
			return item;
		}
		int current = super.getCurrentItem();
		int target = ((item % count) + count) % count;
		int delta = ((target - current % count) % count + count) % count;
		if (delta > count / 2) {
			delta -= count;
		}
		return current + delta;
	}

	/**
	 * Move without animation to the middle of the loop, on the given page
	 */
	private void recenter(int realPosition) {
		int count = getRealCount();
		if (count <= 1) {
			return;
		}
		mRecentering = true;
		try {
			super.setCurrentItem((LOOP_COUNT / 2) * count + (realPosition % count), false);
		} finally {
			mRecentering = false;
		}
	}

	private final ViewPager.OnPageChangeListener mInternalListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == SCROLL_STATE_IDLE) {
				int count = getRealCount();
				int current = LoopViewPager.super.getCurrentItem();
				if (count > 1 && (current < count || current >= count * (LOOP_COUNT - 1))) {
					recenter(current % count);
				}
			}
			if (mListener != null) {
				mListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (mListener != null && !mRecentering) {
				mListener.onPageScrolled(toRealPosition(position), positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			if (mListener != null && !mRecentering) {
				mListener.onPageSelected(toRealPosition(position));
			}
		}
	};

	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			if (mLoopAdapter == null) {
				return;
			}
			int count = getRealCount();
			mCountChanged = (count != mLastCount);
			mLoopAdapter.notifyDataSetChanged();
			mCountChanged = false;
			if (count != mLastCount) {
				mLastCount = count;
				recenter(0);
			}
		}
	};

	/**
	 * Adapter repeating the pages of the wrapped adapter
	 */
	private class LoopAdapter extends PagerAdapter {
		private final PagerAdapter mRealAdapter;

		LoopAdapter(PagerAdapter realAdapter) {
			mRealAdapter = realAdapter;
		}

		@Override
		public int getCount() {
			int count = mRealAdapter.getCount();
			return (count <= 1 ? count : count * LOOP_COUNT);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return mRealAdapter.instantiateItem(container, toRealPosition(position));
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			mRealAdapter.destroyItem(container, toRealPosition(position), object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return mRealAdapter.isViewFromObject(view, object);
		}

		@Override
		public int getItemPosition(Object object) {
			if (mCountChanged) {
				// the pages are rebuilt when the number of pages changes
				return POSITION_NONE;
			}
			int position = mRealAdapter.getItemPosition(object);
			return (position == POSITION_NONE ? POSITION_NONE : POSITION_UNCHANGED);
		}

		@Override
		public void startUpdate(ViewGroup container) {
			mRealAdapter.startUpdate(container);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			mRealAdapter.finishUpdate(container);
		}

		@Override
		public Parcelable saveState() {
			return mRealAdapter.saveState();
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			mRealAdapter.restoreState(state, loader);
		}
	}
}
