/*
 * A ViewPager that advances pages on a timer, either stopping at the last page or cycling through
 * an endless page range. Flipping runs only while four conditions hold together: the caller has
 * started it, the window is visible, the screen has not been turned off since the last unlock, and
 * no drag is in progress. Every event that changes one of these calls updateRunning, which posts
 * or cancels the delayed flip message. The handler reposts that message after each successful
 * advance, so a single message chain drives the timer. setAdapter wraps the given adapter so loop
 * mode can map a huge position range back onto the real pages.
 */
package com.ixvabex.android.lib.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jp.co.mk_group.mkportal.R;

public class SlideShowViewPager extends ViewPager {
	/**
	 * Message code for the periodic flip; removeMessages uses it to cancel the pending step.
	 */
	private static final int FLIP_MSG = 1;
	/**
	 * Delay in milliseconds between flips when no interval is configured.
	 */
	private static final int DEFAULT_INTERVAL = 3000;

	private WrapedPagerAdapter _adapter = null;

	/**
	 * Read each time a flip is scheduled, so setFlipInterval changes the next scheduled flip, not
	 * one already pending.
	 */
	private int _flipInterval = DEFAULT_INTERVAL;
	private boolean _autoStart = false;
	private boolean _isLoop = false;
	/**
	 * _running caches the last result of updateRunning so the message is posted or removed only on
	 * a change; _started is the caller's request, while _visible, _userPresent and _dragging are
	 * the other three conditions.
	 */
	private boolean _running = false;
	private boolean _started = false;
	private boolean _visible = false;
	/**
	 * Starts true so flipping can run before any screen broadcast has arrived.
	 */
	private boolean _userPresent = true;
	private boolean _dragging = false;

	/**
	 * Each flip message advances one page and, while still running, schedules the next; when
	 * showNext cannot advance (last page without loop, or fewer than two pages) it calls
	 * stopFlipping, which clears _started, so flipping stays off until startFlipping is called
	 * again.
	 */
	private final Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == FLIP_MSG) {
				if (_running) {
					if (showNext()) {
						Message message = obtainMessage(FLIP_MSG);
						sendMessageDelayed(message, _flipInterval);
					} else {
						stopFlipping();
					}
				}
			}
		}
	};

	/**
	 * Screen off pauses flipping; only the unlock broadcast (user present), not screen on, resumes
	 * it.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				_userPresent = false;
				updateRunning();
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				_userPresent = true;
				updateRunning();
			}
		}
	};

	public SlideShowViewPager(Context context) {
		super(context);
	}

	public SlideShowViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Reads the XML attributes; the single-argument constructor keeps the field defaults
		// instead.
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.SlideShowViewPager);
		// styleable indices: 0 = autoStart, 1 = flip interval, 2 = loop
		_flipInterval = ta.getInt(1,
				DEFAULT_INTERVAL);
		_autoStart = ta.getBoolean(
				0, false);
		_isLoop = ta.getBoolean(
				2, false);
		ta.recycle();
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		// Every adapter goes through the wrapper, so getCount and item positions follow loop mode;
		// getAdapter then returns the wrapper, which showNext relies on.
		_adapter = new WrapedPagerAdapter(adapter);
		super.setAdapter(_adapter);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Records whether the pager has taken over the gesture as a drag, so the timer pauses
		// while the user swipes.
		_dragging = super.onInterceptTouchEvent(ev);
		updateRunning();
		return _dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// The drag flag is cleared only on release or cancel of a drag; the mask strips the
		// pointer index bits from multi-touch actions.
		if (_dragging
				&& ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP || (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL)) {
			_dragging = false;
			updateRunning();
		}
		return super.onTouchEvent(event);
	}

	public void setFlipInterval(int interval) {
		_flipInterval = interval;
	}

	public void startFlipping() {
		// The request alone does not start the timer; updateRunning also needs visibility, a
		// present user and no drag.
		_started = true;
		updateRunning();
	}

	public void stopFlipping() {
		_started = false;
		updateRunning();
	}

	public boolean isFlipping() {
		return _started;
	}

	public void setAutoStart(boolean enabled) {
		_autoStart = enabled;
	}

	public boolean isAutoStart() {
		return _autoStart;
	}

	public void setLoop(boolean enabled) {
		_isLoop = enabled;
	}

	public boolean isLoop() {
		return _isLoop;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// The receiver is registered on each attach and unregistered in onDetachedFromWindow, so
		// attach and detach must stay paired.
		getContext().registerReceiver(mReceiver, filter);

		// startFlipping only sets the request here; the first message waits until _visible becomes
		// true.
		if (_autoStart) {
			startFlipping();
		}

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Clearing _visible makes updateRunning remove any pending flip message once the view
		// leaves the window.
		_visible = false;
		getContext().unregisterReceiver(mReceiver);
		updateRunning();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		_visible = (visibility == VISIBLE);
		updateRunning();
	}

	private void updateRunning() {
		// All four conditions must hold; for example, a started, visible pager that the user is
		// dragging evaluates to false, and its pending flip is removed.
		boolean running = _visible && _started && _userPresent && !_dragging;
		// Acting only on a change keeps a second message from being queued when updateRunning is
		// called repeatedly while already running.
		if (running != _running) {
			if (running) {
				Message msg = _handler.obtainMessage(FLIP_MSG);
				_handler.sendMessageDelayed(msg, _flipInterval);
			} else {
				_handler.removeMessages(FLIP_MSG);
			}
			_running = running;
		}
	}

	/**
	 * Returns whether a page was shown. Example: with 4 real pages, no loop and current item 3,
	 * newIndex is 4, which is not below 4, so it returns false. In loop mode the count is
	 * Integer.MAX_VALUE, so the index keeps growing and the wrapper maps it to a real page with
	 * modulo.
	 */
	private boolean showNext() {
		if (getAdapter() != null) {
			int count = getAdapter().getCount();
			if (count > 1) {
				int newIndex = getCurrentItem() + 1;
				if (newIndex < count) {
					setCurrentItem(newIndex);
					return true;
				} else if (_isLoop) {
					setCurrentItem(0);
					return true;
				}
			}
		}
		return false;
	}

	public void removeAdapter(){
		_adapter = null;
	}

	/**
	 * Forwards every call to the given adapter and adds only loop mode, in which positions are
	 * reduced modulo the real page count.
	 */
	private class WrapedPagerAdapter extends PagerAdapter {
		private final PagerAdapter _pagerAdapter;

		public WrapedPagerAdapter(PagerAdapter pagerAdapter) {
			_pagerAdapter = pagerAdapter;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {

			// Example: with 3 real pages, position 7 is destroyed as real item 1.
			if (_isLoop) {
				_pagerAdapter.destroyItem(container, position
						% _pagerAdapter.getCount(), object);
			} else {
				_pagerAdapter.destroyItem(container, position, object);
			}
		}

		@Override
		public void finishUpdate(View container) {
			_pagerAdapter.finishUpdate(container);
		}

		@Override
		public int getCount() {
			// With zero or one real page, loop mode is ignored and the real count is reported,
			// since there is nothing to cycle.
			if (!_isLoop || _pagerAdapter.getCount() <= 1) {
				return _pagerAdapter.getCount();
			}
			// A practically endless range lets the user swipe forward without reaching an end;
			// positions become real pages in instantiateItem and destroyItem.
			return Integer.MAX_VALUE;
		}

		@Override
		public Object instantiateItem(View container, int position) {

			if (_isLoop) {
				return _pagerAdapter.instantiateItem(container, position
						% _pagerAdapter.getCount());
			} else {
				return _pagerAdapter.instantiateItem(container, position);
			}

		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return _pagerAdapter.isViewFromObject(view, object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			_pagerAdapter.restoreState(state, loader);

		}

		@Override
		public Parcelable saveState() {
			return _pagerAdapter.saveState();
		}

		@Override
		public void startUpdate(View container) {
			_pagerAdapter.startUpdate(container);
		}
	}

}
