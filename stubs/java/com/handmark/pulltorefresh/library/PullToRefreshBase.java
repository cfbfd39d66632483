// Stand-in for the pull-to-refresh library's com.handmark.pulltorefresh.library.PullToRefreshBase, which is not served here: only the members this app calls.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * A vertical layout holding a refreshable view under a header. Pulling down while the refreshable view is
 * scrolled to its top opens the header; letting go once it is fully open starts a refresh, which tells the
 * {@link OnRefreshListener} and keeps a spinner in the header until {@link #onRefreshComplete()}.
 * {@link #setRefreshing()} starts a refresh from code the same way.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** How much farther the finger travels than the header opens. */
    private static final float FRICTION = 2.0f;
    /** Height of the open header, in dp. */
    private static final int HEADER_HEIGHT_DP = 56;
    /** How long a fling's over-scroll shows the header, in ms. */
    private static final int BOUNCE_DURATION_MS = 150;

    /** Which pulls refresh. */
    public enum Mode {
        /** No pull refreshes (setRefreshing() still does). */
        DISABLED,
        /** Pulling down from the top refreshes. */
        PULL_FROM_START;

        static Mode getDefault() {
            return PULL_FROM_START;
        }

        boolean permitsPullToRefresh() {
            return this != DISABLED;
        }
    }

    /** How the header is animated. The stand-in always shows a spinner. */
    public enum AnimationStyle {
        ROTATE;

        static AnimationStyle getDefault() {
            return ROTATE;
        }
    }

    /** The direction the refreshable view scrolls (and is pulled) in. */
    public enum Orientation {
        VERTICAL
    }

    /** Told when a refresh starts. */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, MANUAL_REFRESHING
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private T mRefreshableView;
    private FrameLayout mRefreshableViewWrapper;
    private FrameLayout mHeader;
    private int mHeaderSize;
    private int mTouchSlop;

    private Mode mMode;
    private AnimationStyle mAnimationStyle;
    private State mState = State.RESET;
    private OnRefreshListener<T> mOnRefreshListener;

    private boolean mIsBeingDragged;
    private float mInitialMotionY;
    private float mLastMotionY;
    private float mLastMotionX;

    private final Runnable mEndBounce = new Runnable() {
        @Override
        public void run() {
            if (mState == State.RESET && !mIsBeingDragged) {
                setHeaderHeight(0);
            }
        }
    };

    public PullToRefreshBase(Context context) {
        super(context);
        init(context, null, Mode.getDefault(), AnimationStyle.getDefault());
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, Mode.getDefault(), AnimationStyle.getDefault());
    }

    public PullToRefreshBase(Context context, Mode mode) {
        super(context);
        init(context, null, mode, AnimationStyle.getDefault());
    }

    public PullToRefreshBase(Context context, Mode mode, AnimationStyle animStyle) {
        super(context);
        init(context, null, mode, animStyle);
    }

    /** Makes the view that is refreshed (a list, for example). */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public abstract Orientation getPullToRefreshScrollDirection();

    /** Whether the refreshable view is scrolled to its start, so that a pull would open the header. */
    protected abstract boolean isReadyForPullStart();

    private void init(Context context, AttributeSet attrs, Mode mode, AnimationStyle animStyle) {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        mMode = mode != null ? mode : Mode.getDefault();
        mAnimationStyle = animStyle != null ? animStyle : AnimationStyle.getDefault();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeaderSize = Math.round(HEADER_HEIGHT_DP * context.getResources().getDisplayMetrics().density);

        mHeader = new FrameLayout(context);
        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        int spinnerSize = mHeaderSize * 2 / 3;
        mHeader.addView(spinner, new FrameLayout.LayoutParams(spinnerSize, spinnerSize, Gravity.CENTER));
        mHeader.setVisibility(View.GONE);
        super.addView(mHeader, -1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

        mRefreshableView = createRefreshableView(context, attrs);
        mRefreshableViewWrapper = new FrameLayout(context);
        mRefreshableViewWrapper.addView(mRefreshableView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        super.addView(mRefreshableViewWrapper, -1,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
    }

    /** The view that is refreshed. */
    public final T getRefreshableView() {
        return mRefreshableView;
    }

    /** The frame around the refreshable view (empty views go in it too). */
    protected FrameLayout getRefreshableViewWrapper() {
        return mRefreshableViewWrapper;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public final void setMode(Mode mode) {
        mMode = mode != null ? mode : Mode.getDefault();
        if (!mMode.permitsPullToRefresh() && (mState == State.PULL_TO_REFRESH || mState == State.RELEASE_TO_REFRESH)) {
            setState(State.RESET);
        }
    }

    public final boolean isRefreshing() {
        return mState == State.REFRESHING || mState == State.MANUAL_REFRESHING;
    }

    /** Starts a refresh from code: the header shows its spinner and the listener is told. */
    public final void setRefreshing() {
        if (!isRefreshing()) {
            setState(State.MANUAL_REFRESHING);
        }
    }

    /** Ends the refresh: the header closes. */
    public final void onRefreshComplete() {
        if (isRefreshing()) {
            setState(State.RESET);
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        if (!mMode.permitsPullToRefresh()) {
            return false;
        }
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mIsBeingDragged = false;
            return false;
        }
        if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (isReadyForPullStart()) {
                    mLastMotionY = mInitialMotionY = event.getY();
                    mLastMotionX = event.getX();
                    mIsBeingDragged = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isRefreshing()) {
                    // the list does not scroll while refreshing
                    return true;
                }
                if (isReadyForPullStart()) {
                    final float y = event.getY();
                    final float x = event.getX();
                    final float diff = y - mLastMotionY;
                    if (diff > mTouchSlop && Math.abs(diff) > Math.abs(x - mLastMotionX)) {
                        mLastMotionY = y;
                        mLastMotionX = x;
                        mIsBeingDragged = true;
                    }
                }
                break;
            default:
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!mMode.permitsPullToRefresh()) {
            return false;
        }
        if (isRefreshing()) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (isReadyForPullStart()) {
                    mLastMotionY = mInitialMotionY = event.getY();
                    mLastMotionX = event.getX();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mIsBeingDragged) {
                    mLastMotionY = event.getY();
                    mLastMotionX = event.getX();
                    pullEvent();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    if (mState == State.RELEASE_TO_REFRESH && mOnRefreshListener != null) {
                        setState(State.REFRESHING);
                    } else {
                        setState(State.RESET);
                    }
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /** Shows the header for a moment, as far as a fling ran past the top (see {@link OverscrollHelper}). */
    void bounceHeader(int distance) {
        if (!mMode.permitsPullToRefresh() || mState != State.RESET || mIsBeingDragged) {
            return;
        }
        setHeaderHeight(Math.min(distance, mHeaderSize));
        mHandler.removeCallbacks(mEndBounce);
        mHandler.postDelayed(mEndBounce, BOUNCE_DURATION_MS);
    }

    private void pullEvent() {
        int distance = Math.round(Math.max(mLastMotionY - mInitialMotionY, 0) / FRICTION);
        setHeaderHeight(distance);
        if (distance > 0) {
            setState(distance >= mHeaderSize ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
        }
    }

    private void setState(State state) {
        mState = state;
        switch (state) {
            case RESET:
                mIsBeingDragged = false;
                setHeaderHeight(0);
                break;
            case PULL_TO_REFRESH:
            case RELEASE_TO_REFRESH:
                break;
            case REFRESHING:
            case MANUAL_REFRESHING:
                setHeaderHeight(mHeaderSize);
                // told once the header has settled, as the library does after its scroll animation
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isRefreshing() && mOnRefreshListener != null) {
                            mOnRefreshListener.onRefresh(PullToRefreshBase.this);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams params = mHeader.getLayoutParams();
        if (params.height == height) {
            return;
        }
        params.height = height;
        mHeader.setLayoutParams(params);
        mHeader.setVisibility(height > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{mode=" + mMode + ", style=" + mAnimationStyle + ", state=" + mState + "}";
    }
}
