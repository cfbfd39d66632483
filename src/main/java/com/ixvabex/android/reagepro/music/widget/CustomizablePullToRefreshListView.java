/*
 * Pull-to-refresh list whose rows are wrapped in configured babel views and which can report
 * horizontal swipes. setConfiguration stores a bundle and styles the inner list, and setAdapter
 * wraps the adapter using that bundle. getSwipeTouchListener builds a swipe detector that
 * dispatchTouchEvent feeds. Each swipe goes to a cancellable fragment if one was set, and
 * otherwise to the activity.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class CustomizablePullToRefreshListView extends PullToRefreshListView {

    /**
     * Captured by the wrapping adapter in setAdapter, so setConfiguration must be called before
     * setAdapter for rows to use it; a later call only restyles the list.
     */
    private Bundle mConfiguration;

    private BaseActivity _baseActivity;

    private String _action;

    private OnSwipeTouchListener _onOnSwipeListener = null;

    private Fragment _fragment = null;

    public CustomizablePullToRefreshListView(Context context) {
        super(context);
    }

    public CustomizablePullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizablePullToRefreshListView(Context context, PullToRefreshBase.Mode mode) {
        super(context, mode);
    }

    public CustomizablePullToRefreshListView(Context context, PullToRefreshBase.Mode mode,
            PullToRefreshBase.AnimationStyle style) {
        super(context, mode, style);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        adapter = new CustomizableListItemAdapter(getContext(), mConfiguration, adapter);
        super.setAdapter(adapter);
    }

    /**
     * <p>
     * Set configuration to this list view.
     * 
     * @param configuration
     */
    public void setConfiguration(Bundle configuration) {
        this.mConfiguration = configuration;

        // set configuration
        CustomizableListViewHelper.setListViewConfiguration(getRefreshableView(), mConfiguration);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Every event goes to the swipe detector first. Its return value is ignored, so scrolling
        // and pull-to-refresh still receive the event.
        if (_onOnSwipeListener != null) {
            _onOnSwipeListener.onTouch(this, ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Replaces any earlier detector and remembers the activity and action used when no fragment
     * takes the swipe. The returned listener is the one dispatchTouchEvent now feeds.
     */
    public OnSwipeTouchListener getSwipeTouchListener(BaseActivity baseActivity, String action) {

        this._baseActivity = baseActivity;
        this._action = action;

        _onOnSwipeListener = new OnSwipeTouchListener(_baseActivity.getApplicationContext()) {
            @Override
            public void onSwipeRight() {
                // The fragment is checked at swipe time, so setCancellableFragment may be called
                // before or after this listener is built.
                if (_fragment != null
                        && _fragment instanceof CustomozablePullToRefreshTopSwipeCancelable)
                    ((CustomozablePullToRefreshTopSwipeCancelable) _fragment).swipeRightOverride();
                else
                    _baseActivity.performSwipeRight(_action);
            }

            @Override
            public void onSwipeLeft() {
                if (_fragment != null
                        && _fragment instanceof CustomozablePullToRefreshTopSwipeCancelable)
                    ((CustomozablePullToRefreshTopSwipeCancelable) _fragment).swipeLeftOverride();
                else
                    _baseActivity.performSwipeLeft(_action);
            }
        };

        return _onOnSwipeListener;
    }

    public void setCancellableFragment(Fragment fragment) {
        _fragment = fragment;
    }
}
