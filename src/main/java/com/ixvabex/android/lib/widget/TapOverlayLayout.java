/*
 * A FrameLayout whose touch listener sees every touch event before the children do, but cannot
 * keep the event from reaching them.
 */
package com.ixvabex.android.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class TapOverlayLayout extends FrameLayout {
	public TapOverlayLayout(Context context) {
		super(context);
	}
	
	public TapOverlayLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private View.OnTouchListener _onTouchListener = null;

	@Override
	public void setOnTouchListener(View.OnTouchListener l) {
		_onTouchListener = l;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The listener runs first, the event then goes through normal dispatch anyway, and the
		// result is true if either path handled it.
		boolean handled = _onTouchListener != null && _onTouchListener.onTouch(this, ev);
		return super.dispatchTouchEvent(ev) || handled;
	}
}
