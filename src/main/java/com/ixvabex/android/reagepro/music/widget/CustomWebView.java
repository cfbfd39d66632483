package com.ixvabex.android.reagepro.music.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebView;

/**
 * WebView of the content screens.
 * <p>
 * A WebView consumes the touches on it, so the screens' swipe listeners do not
 * see a right swipe made over the web content. This view detects that swipe
 * itself (when the page cannot scroll further left) and posts the runnable set
 * with {@link #SetNotifyBackHandler(Handler, Runnable)}, which takes the screen back.
 */
public class CustomWebView extends WebView {

	/** minimum horizontal move of a swipe (dp) */
	private static final int SWIPE_MIN_DISTANCE_DP = 50;

	private Handler _notifyHandler;
	private Runnable _notifyBack;
	private GestureDetector _gestureDetector;
	private float _swipeMinDistance;
	private int _swipeMinVelocity;

	public CustomWebView(Context context) {
		super(context);
		init(context);
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		_swipeMinDistance = SWIPE_MIN_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
		_swipeMinVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
		_gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 == null || e2 == null) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				if (dx > _swipeMinDistance && Math.abs(dx) > Math.abs(dy)
						&& Math.abs(velocityX) > _swipeMinVelocity && !canScrollHorizontally(-1)) {
					notifyBack();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Set where a right swipe over the page is reported
	 *
	 * @param handler    handler the runnable is posted to
	 * @param notifyBack runnable taking the screen back
	 */
	public void SetNotifyBackHandler(Handler handler, Runnable notifyBack) {
		_notifyHandler = handler;
		_notifyBack = notifyBack;
	}

	private void notifyBack() {
		if (_notifyHandler != null && _notifyBack != null) {
			_notifyHandler.post(_notifyBack);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (_gestureDetector != null && _gestureDetector.onTouchEvent(event)) {
			// the swipe leaves the page: cancel what the page was doing with it
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
