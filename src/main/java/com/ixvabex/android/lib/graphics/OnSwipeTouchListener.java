/*
 * Turns the touch events of a view into left or right swipe callbacks for subclasses to override.
 * onTouch feeds every event to a GestureDetector. Its inner listener decides in onFling whether
 * the gesture is a horizontal swipe and, if so, calls onSwipeLeft or onSwipeRight. In
 * whole-gesture mode the listener also passes each event on to the view's own onTouchEvent,
 * replacing it with a cancel once a swipe has been recognised.
 */
package com.ixvabex.android.lib.graphics;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;

/**
 * 左右スワイプを検出するタッチリスナー
 * <p>
 * 派生クラスで {@link #onSwipeLeft()} / {@link #onSwipeRight()} をオーバーライドして使う。
 * スワイプとして処理したタッチイベントは消費する (スワイプの指離しでクリックが発生しない)。
 */
public class OnSwipeTouchListener implements OnTouchListener {

	/** スワイプと見なす最小移動距離 (dp) */
	private static final int SWIPE_MIN_DISTANCE_DP = 50;

	private final GestureDetector _gestureDetector;

	/** ジェスチャー全体を自身で受け取るか */
	private final boolean _receiveWholeGesture;

	/** スワイプと見なす最小移動距離 (px) */
	private final float _swipeMinDistance;

	/** スワイプと見なす最小速度 (px/s) */
	private final int _swipeMinVelocity;

	/**
	 * タッチ操作を自身で受け付けるビュー (リスト、WebView、クリック可能なビューなど) 用。
	 * スワイプ以外のイベントはビューの処理に任せる。
	 *
	 * @param context コンテキスト
	 */
	public OnSwipeTouchListener(Context context) {
		this(context, false);
	}

	/**
	 * @param context				コンテキスト
	 * @param receiveWholeGesture	true のときはタッチ開始からすべてのイベントを受け取る。
	 * 								自身ではタッチを受け付けないビュー (レイアウト・画像・テキストなど) でも
	 * 								スワイプを検出できる。ビュー自身の処理 (スクロール・クリック) にも
	 * 								イベントを渡し、スワイプ時はキャンセルを渡す。
	 */
	public OnSwipeTouchListener(Context context, boolean receiveWholeGesture) {
		_receiveWholeGesture = receiveWholeGesture;
		// The dp constant is scaled by screen density, so 50 dp at density 2.0 gives a threshold
		// of 100 px.
		_swipeMinDistance = SWIPE_MIN_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
		_swipeMinVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
		_gestureDetector = new GestureDetector(context, new GestureListener());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The result is true only when onFling accepted the event as a swipe. In the default mode
		// a false result leaves the event to the view's own handling, so later events of the
		// gesture arrive only if the view accepts touches.
		boolean swiped = _gestureDetector.onTouchEvent(event);
		if (!_receiveWholeGesture) {
			return swiped;
		}

		// ビュー自身の処理にも渡す (スワイプした場合はクリック等にならないようキャンセルにする)
		if (swiped) {
			// A copy is sent as the cancel so the event held by the caller is not altered, and the
			// copy is recycled once the view has seen it.
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			v.onTouchEvent(cancel);
			cancel.recycle();
		} else {
			v.onTouchEvent(event);
		}
		// Returning true for every event, including the down event, keeps the whole gesture coming
		// to this listener even for views that would not take touches themselves.
		return true;
	}

	/**
	 * 左方向へのスワイプ
	 */
	public void onSwipeLeft() {
	}

	/**
	 * 右方向へのスワイプ
	 */
	public void onSwipeRight() {
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A fling that lacks either event is ignored rather than treated as a swipe.
			if (e1 == null || e2 == null) {
				return false;
			}
			float diffX = e2.getX() - e1.getX();
			float diffY = e2.getY() - e1.getY();

			// 横方向の動きが主で、距離・速度とも閾値を超えたものだけをスワイプとする
			if (Math.abs(diffX) <= Math.abs(diffY)) {
				return false;
			}
			// Both checks must pass: with a 100 px threshold, a 120 px move is still rejected if
			// its horizontal speed is below the system minimum fling velocity.
			if (Math.abs(diffX) < _swipeMinDistance || Math.abs(velocityX) < _swipeMinVelocity) {
				return false;
			}

			// A positive difference means the finger ended to the right of where it started.
			if (diffX > 0) {
				onSwipeRight();
			} else {
				onSwipeLeft();
			}
			return true;
		}
	}
}
