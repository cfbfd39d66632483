package com.ixvabex.android.reagepro.music.contents.event.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixvabex.android.reagepro.music.ConfigurationManager;

/**
 * Divider between the rows of a vertical RecyclerView: a gap of the given
 * height below each row but the last, painted in the given colour.
 */
public class CustomItemDecoration extends RecyclerView.ItemDecoration {

	private final int _height;
	private final Paint _paint = new Paint();

	/**
	 * Create a divider
	 *
	 * @param height height of the divider in pixels
	 * @param color  colour of the divider
	 */
	public CustomItemDecoration(int height, int color) {
		_height = height;
		_paint.setColor(color);
		_paint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Create the default divider, in the contents' base background colour
	 * (<code>default_contents_base_background_color</code>)
	 *
	 * @param context context
	 * @param height  height of the divider in pixels
	 * @return the divider
	 */
	public static CustomItemDecoration createDefaultDecoration(Context context, int height) {
		int color = ConfigurationManager.getInstance(context)
				.getColor("default_contents_base_background_color", Color.WHITE);
		return new CustomItemDecoration(height, color);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view);
		int count = state.getItemCount();
		if (position != RecyclerView.NO_POSITION && position < count - 1) {
			outRect.set(0, 0, 0, _height);
		} else {
			outRect.set(0, 0, 0, 0);
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		int left = parent.getPaddingLeft();
		int right = parent.getWidth() - parent.getPaddingRight();
		int count = state.getItemCount();
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			int position = parent.getChildAdapterPosition(child);
			if (position == RecyclerView.NO_POSITION || position >= count - 1) {
				continue;
			}
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
			c.drawRect(left, top, right, top + _height, _paint);
		}
	}
}
