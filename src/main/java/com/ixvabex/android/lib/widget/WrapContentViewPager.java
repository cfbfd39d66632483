/*
 * A ViewPager whose measured height is the tallest child's height rather than the height it was
 * given, which lets it wrap its content. Subclasses can override isKeepFirstHeight to lock the
 * height to the first positive measurement.
 */
package com.ixvabex.android.lib.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WrapContentViewPager extends ViewPager {
	private int _firstHeight = 0;

	public WrapContentViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Height follows the tallest child; optionally the first measured height is kept
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(widthMeasureSpec, heightMeasureSpec);

			int h = child.getMeasuredHeight();
			height = Math.max(height, h);
		}
		if (isKeepFirstHeight()) {
			// Zero means no height has been recorded yet, so a pass with no children or only empty
			// children is retried on the next measure.
			if (_firstHeight <= 0) {
				_firstHeight = height;
			}
			height = _firstHeight;
		}
		setMeasuredDimension(getMeasuredWidth(), height);
	}

	protected boolean isKeepFirstHeight() {
		return false;
	}
}
