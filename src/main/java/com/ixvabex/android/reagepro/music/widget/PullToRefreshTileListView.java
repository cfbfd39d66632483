/*
 * Adapts a TileListView to the pull-to-refresh library: it creates an inner TileListView subclass
 * as the refreshable view, reports a vertical pull direction, and sends over-scroll and empty-view
 * calls back to this wrapper. It can also watch every touch event for horizontal swipes.
 * getSwipeTouchListener builds and stores a listener, and dispatchTouchEvent feeds that listener
 * each event before normal dispatch. A swipe goes first to a fragment registered with
 * setCancellableFragment if that fragment implements CustomozablePullToRefreshTopSwipeCancelable;
 * otherwise it goes to the BaseActivity and action given. No swipes are handled until
 * getSwipeTouchListener has been called.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.widget.TileListView;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.handmark.pulltorefresh.library.OverscrollHelper;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.internal.EmptyViewMethodAccessor;

/**
 * PullToRefresh TileList
 * 
 */
public class PullToRefreshTileListView extends PullToRefreshAdapterViewBase<TileListView> {

    /**
     * _action and _baseActivity are set by getSwipeTouchListener and read only when a swipe fires.
     */
    private String _action;
    private BaseActivity _baseActivity;
    private OnSwipeTouchListener _onOnSwipeListener = null;
    /**
     * While null, every swipe is handled by the activity.
     */
    private Fragment _fragment = null;

    /**
     * コンストラクタ
     * 
     * @param context
     */
    public PullToRefreshTileListView(Context context) {
        super(context);
    }

    /**
     * コンストラクタ
     * 
     * @param context
     * @param attrs
     */
    public PullToRefreshTileListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * コンストラクタ
     * 
     * @param context
     * @param mode
     */
    public PullToRefreshTileListView(Context context, PullToRefreshBase.Mode mode) {
        super(context, mode);
    }

    /**
     * コンストラクタ
     * 
     * @param context
     * @param mode
     * @param style
     */
    public PullToRefreshTileListView(Context context, PullToRefreshBase.Mode mode, PullToRefreshBase.AnimationStyle style) {
        super(context, mode, style);
    }

    @Override
    public ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // The cast holds because createRefreshableView only returns InternalTileListViewSDK9, a
        // subclass of InternalTileListView.
        return ((InternalTileListView) getRefreshableView()).getContextMenuInfo();
    }

    @Override
    public PullToRefreshBase.Orientation getPullToRefreshScrollDirection() {
        // Pulls are tracked along the vertical axis, matching the list's scroll direction.
        return PullToRefreshBase.Orientation.VERTICAL;
    }

    @Override
    protected TileListView createRefreshableView(Context context, AttributeSet attrs) {
        return new InternalTileListViewSDK9(context, attrs);
    }

    @TargetApi(9)
    final class InternalTileListViewSDK9 extends InternalTileListView {
        /**
         * コンストラクタ
         * 
         * @param context
         * @param attrs
         */
        public InternalTileListViewSDK9(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
                boolean isTouchEvent) {
            // The list handles the scroll first and its own result is returned unchanged; the
            // helper only tells the wrapper how far the list over-scrolled so it can react to the
            // pull.
            final boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);

            // Does all of the hard work...
            OverscrollHelper.overScrollBy(PullToRefreshTileListView.this, deltaX, scrollX, deltaY, scrollY, isTouchEvent);

            return returnValue;
        }
    }

    /**
     * Internal TileList View
     */
    class InternalTileListView extends TileListView implements EmptyViewMethodAccessor {

        /**
         * コンストラクタ
         * 
         * @param context
         * @param attrs
         */
        public InternalTileListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setEmptyView(View emptyView) {
            // An empty view set on the inner list is redirected to the wrapper, which manages it.
            PullToRefreshTileListView.this.setEmptyView(emptyView);
        }

        @Override
        public void setEmptyViewInternal(View emptyView) {
            // This reaches the list's own implementation directly, so the wrapper can attach the
            // empty view without going through the redirect above and looping.
            super.setEmptyView(emptyView);
        }

        /**
         * View.getContextMenuInfo is protected; this override makes it public so the wrapper's
         * getContextMenuInfo can call it.
         */
        @Override
        public ContextMenu.ContextMenuInfo getContextMenuInfo() {
            return super.getContextMenuInfo();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The listener sees every event before normal dispatch, including events that children
        // consume; its result is ignored, so it never stops scrolling or pulling.
        if (_onOnSwipeListener != null) {
            _onOnSwipeListener.onTouch(this, ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * スワイプを使用必要になった時点でセットアップをやり直すAPI
     * 
     * @param activity
     * @param action
     * @param isAlwaySwipe
     *                trueの場合左右、falseでは右スワイップだけの厳格モードでOnSwipeListenerをロードする
     */
    public OnSwipeTouchListener getSwipeTouchListener(BaseActivity activity, String action, Boolean isAlwaySwipe) {
        // The callbacks below read these fields when a swipe fires, so a later call changes the
        // target for swipes too, and it also replaces the listener.
        _baseActivity = activity;
        _action = action;
        // 左スワイプアクション有効時設定
        if (isAlwaySwipe) {
            _onOnSwipeListener = new OnSwipeTouchListener(_baseActivity.getApplicationContext()) {
                @Override
                public void onSwipeLeft() {
                    // カスタマイズ用インタフェースを継承したフラグメントの場合は処理を譲渡
                    if (_fragment != null && _fragment instanceof CustomozablePullToRefreshTopSwipeCancelable) {
                        ((CustomozablePullToRefreshTopSwipeCancelable) _fragment).swipeLeftOverride();
                    } else {
                        // In the full mode both directions pass the stored action to the activity.
                        _baseActivity.performSwipeLeft(_action);
                    }
                }

                @Override
                public void onSwipeRight() {
                    // カスタマイズ用インタフェースを継承したフラグメントの場合は処理を譲渡
                    if (_fragment != null && _fragment instanceof CustomozablePullToRefreshTopSwipeCancelable) {
                        ((CustomozablePullToRefreshTopSwipeCancelable) _fragment).swipeRightOverride();
                    } else {
                        _baseActivity.performSwipeRight(_action);
                    }
                }
            };
        } else {
            // if not always swipe, install only right swipe listener.
            _onOnSwipeListener = new OnSwipeTouchListener(_baseActivity.getApplicationContext()) {

                @Override
                public void onSwipeLeft() {
                    // 左スワイプは無視する
                }

                @Override
                public void onSwipeRight() {
                    // In strict mode a left swipe does nothing and a right swipe pops back, unless
                    // the fragment takes over the swipe.
                    if (_fragment != null && _fragment instanceof CustomozablePullToRefreshTopSwipeCancelable) {
                        ((CustomozablePullToRefreshTopSwipeCancelable) _fragment).swipeRightOverride();
                    } else {
                        _baseActivity.performSwipeRightPopBack();
                    }
                }
            };
        }

        // The listener is already in use through dispatchTouchEvent; it is also returned to the
        // caller.
        return _onOnSwipeListener;
    }

    /**
     * スワイプキャンセル処理にフラグメントを使用する場合設定
     * 
     * @param fragment
     */
    public void setCancellableFragment(Fragment fragment) {
        // The fragment is checked on each swipe, so it can be set before or after
        // getSwipeTouchListener; null hands swipes back to the activity.
        _fragment = fragment;
    }
}
