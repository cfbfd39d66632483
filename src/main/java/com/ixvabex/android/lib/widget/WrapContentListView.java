/*
 * A vertical LinearLayout that shows every adapter item at once, so it sizes to its content
 * instead of scrolling. reCreateList discards all children and rebuilds them from the adapter,
 * adding a divider view after each item. It runs on setAdapter and on setOnItemClickListener, so
 * divider settings take effect only at the next of those calls. No data-set observer is
 * registered, so adapter changes show only after a rebuild.
 */
package com.ixvabex.android.lib.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class WrapContentListView extends LinearLayout {
	private ListAdapter _adapter;
	private Drawable _divider = new ColorDrawable(Color.TRANSPARENT);
	private int _dividerHeight = 1;
	private OnItemClickListener _onItemClickListener;

	public static interface OnItemClickListener {
		void onItemClick(ViewGroup parent, View view, int position);
	}

	public WrapContentListView(Context context) {
		super(context);
		init();
	}

	public WrapContentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
	}

	public void setAdapter(ListAdapter adapter) {
		_adapter = adapter;
		reCreateList();
	}

	public ListAdapter getAdapter() {
		return _adapter;
	}

	public void setDivider(Drawable divider) {
		_divider = divider;
	}

	public Drawable getDivider() {
		return _divider;
	}

	public void setDividerHeight(int dividerHeight) {
		_dividerHeight = dividerHeight;
	}

	public int getDividerHeight() {
		return _dividerHeight;
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		_onItemClickListener = l;
		reCreateList();
	}

	private void reCreateList() {
		removeAllViews();
		// Dividers need both a drawable and a positive height; one is added after every item,
		// including the last.
		boolean useDivider = _divider != null && _dividerHeight > 0;
		LinearLayout.LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT, _dividerHeight);
		if (_adapter != null) {
			for (int i = 0; i < _adapter.getCount(); i++) {
				// Passing null as the convert view creates a fresh view for every item on each
				// rebuild.
				View v = _adapter.getView(i, null, this);
				final int position = i;
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener field is read at click time, so whichever listener is
						// current receives the click.
						if (_onItemClickListener != null) {
							_onItemClickListener.onItemClick(
									WrapContentListView.this, v, position);
						}

					}
				});
				addView(v);
				if (useDivider) {
					View divider = new View(getContext());
					divider.setBackgroundDrawable(_divider);
					addView(divider, params);
				}
			}
		}
	}
}
