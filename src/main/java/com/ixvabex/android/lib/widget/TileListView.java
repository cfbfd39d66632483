/*
 * A ListView that lays out the items of a given adapter as a grid of square tiles. Each list row
 * is a horizontal LinearLayout with a fixed number of cells and optional vertical divider views
 * between them. setAdapter keeps the caller's adapter and installs an internal adapter that builds
 * rows from it, forwarding data-set observers so the caller's changes refresh the rows.
 * Orientation decides whether items fill each row left to right or each column top to bottom. Cell
 * clicks go to performItemClick with the caller's item position, so ordinary item click listeners
 * receive real item positions.
 */
package com.ixvabex.android.lib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import jp.co.mk_group.mkportal.R;

public class TileListView extends ListView {
	/**
	 * Row-major order, the default; VERTICAL fills columns first.
	 */
	static final int HORIZONAL = 0;
	static final int VERTICAL = 1;

	private ListAdapter _originalAdapter;
	private int _orientation = HORIZONAL;
	/**
	 * Number of cells per row, at least 1.
	 */
	private int _horizonalDivide = 2;
	private int _verticalDividerWidth = 0;
	private Drawable _verticalDivider = null;
	/**
	 * Animation resource id for cells; -1 means no animation.
	 */
	private int _itemLayotAnimationReference = -1;

	public TileListView(Context context) {
		super(context);
		setSelector(new ColorDrawable(android.R.color.transparent));
		// The code-only constructor hides row dividers by default.
		setDividerHeight(0);
		setDivider(new ColorDrawable(0));
	}

	public TileListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSelector(new ColorDrawable(android.R.color.transparent));
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.TileListView);
		// styleable indices: 0 = divide count, 1 = divider, 2 = divider height,
		// 3 = item animation, 4 = orientation, 5 = vertical divider,
		// 6 = vertical divider width
		setOrientation(ta.getInt(4, HORIZONAL));
		setHorizonalDivide(ta.getInt(
				0, _horizonalDivide));
		setDivider(ta.getDrawable(1));
		setDividerHeight(ta.getDimensionPixelSize(
				2, getDividerHeight()));
		setVerticalDividerWidth(ta.getDimensionPixelSize(
				6,
				_verticalDividerWidth));
		setVerticalDivider(ta.getDrawable(5));
		setItemLayoutAnimation(ta.getInt(
				3,
				_itemLayotAnimationReference));
	}

	@Override
	public void setAdapter(ListAdapter originalAdapter) {
		// The internal adapter reads this field directly; a fresh wrapper is created on each call.
		_originalAdapter = originalAdapter;
		super.setAdapter(new TileListAdapter());
	}

	public void setOrientation(int orientation) {
		// Any value other than VERTICAL becomes HORIZONAL.
		_orientation = orientation == VERTICAL ? VERTICAL : HORIZONAL;
	}

	public void setHorizonalDivide(int horizonalDivide) {
		// Clamped so the divisions in getCount and getView never get a zero or negative divisor.
		_horizonalDivide = horizonalDivide <= 1 ? 1 : horizonalDivide;
	}

	public void setHorizonalDividerHeight(int height) {
		setDividerHeight(height);
	}

	public void setHorizonalDivider(Drawable divider) {
		setDivider(divider);
	}

	public void setVerticalDividerWidth(int width) {
		// A width of zero means no vertical divider views are created.
		_verticalDividerWidth = width <= 0 ? 0 : width;
	}

	public void setVerticalDivider(Drawable divider) {
		_verticalDivider = divider;
	}

	public void setItemLayoutAnimation(int itemLayotAnimationReference) {
		_itemLayotAnimationReference = itemLayotAnimationReference;
	}

	private class TileListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Ceiling division: 7 items in rows of 3 gives (7 + 2) / 3 = 3 rows, and the last row
			// holds one item and two blank cells.
			return (_originalAdapter.getCount() + _horizonalDivide - 1)
					/ _horizonalDivide;
		}

		@Override
		public Object getItem(int position) {
			// A row does not map to a single item, so there is no item object; getItemId returns
			// the position it is given.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout view = (LinearLayout) convertView;
			ViewHolder holder;

			// A new row gets a holder sized for the current cell count; dividers exist only with a
			// positive divider width, one fewer than the cells.
			if (view == null) {
				view = new LinearLayout(getContext());
				view.setOrientation(LinearLayout.HORIZONTAL);
				view.setLayoutParams(new AbsListView.LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));
				view.setGravity(Gravity.CENTER_HORIZONTAL);

				holder = new ViewHolder();
				holder.items = new View[_horizonalDivide];
				if (_verticalDividerWidth > 0) {
					holder.dividers = new View[_horizonalDivide - 1];
					for (int i = 0; i < holder.dividers.length; i++) {
						holder.dividers[i] = new View(getContext());
						holder.dividers[i]
								.setBackgroundDrawable(_verticalDivider);
					}
				} else {
					holder.dividers = new View[0];
				}
				view.setTag(holder);
				// The empty listener makes the row clickable, so the row consumes its own taps and
				// gaps between cells trigger nothing; cells get their own listeners below.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Cell side length is the width left after padding and dividers, split evenly.
			// Example: width 1000, no padding, 3 cells and divider width 10 give (1000 - 20) / 3 =
			// 326 pixels.
			int maxWidth = parent.getWidth() - parent.getPaddingLeft()
					- parent.getPaddingRight() - _verticalDividerWidth
					* (_horizonalDivide - 1);
			maxWidth = maxWidth / _horizonalDivide;
			// Cells are re-added on every bind, so a recycled row never keeps views from its
			// previous position.
			view.removeAllViews();
			// Cells are square, using the same value for width and height.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					maxWidth, maxWidth);
			AbsListView.LayoutParams lpDivider = new AbsListView.LayoutParams(
					_verticalDividerWidth, maxWidth);
			for (int i = 0; i < holder.items.length; i++) {
				final int originalPosition = getOrignalPosition(position, i);
				// Positions past the end, in the last row or column, get an empty placeholder of
				// the same size so the grid stays aligned.
				if (originalPosition < _originalAdapter.getCount()) {
					View newView = _originalAdapter.getView(originalPosition,
							holder.items[i], view);
					// The animation is loaded once per view and reset on rebind; later cells get
					// longer durations, for example 600 ms for the third cell, so a row appears in
					// a stagger.
					if (_itemLayotAnimationReference != -1) {
						Animation anim = newView.getAnimation();
						if (anim == null) {
							anim = AnimationUtils.loadAnimation(
									getContext(), _itemLayotAnimationReference);
							anim.setDuration((i + 1) * 200);
							newView.setAnimation(anim);
						} else {
							anim.reset();
						}
					}
					// originalPosition is final, so each listener reports its own cell's item
					// position.
					newView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							performItemClick(v, originalPosition,
									getItemId(originalPosition));
						}
					});
					view.addView(newView, lp);
				} else {
					view.addView(new View(getContext()), lp);
				}
				// Adds a divider after each cell except the last, because there is one fewer
				// divider than cells.
				if (i < holder.dividers.length) {
					view.addView(holder.dividers[i], lpDivider);
				}
			}
			return view;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Observers go to the caller's adapter, so its change notifications reach the ListView
			// directly, and the row count is recomputed from that adapter.
			_originalAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			_originalAdapter.unregisterDataSetObserver(observer);
		}

		/**
		 * Maps a row and a cell index to an item position. Horizontal: row 2, cell 1 with 3 cells
		 * gives 2 * 3 + 1 = 7. Vertical: cell index times row count plus row, so with 7 items in 3
		 * rows, row 0 cell 1 gives 1 * 3 + 0 = 3.
		 */
		private int getOrignalPosition(int position, int yPosition) {
			if (_orientation == VERTICAL) {
				return yPosition * getCount() + position;
			}
			return position * _horizonalDivide + yPosition;
		}

		private class ViewHolder {
			View[] items;
			View[] dividers;
		}
	}
}
