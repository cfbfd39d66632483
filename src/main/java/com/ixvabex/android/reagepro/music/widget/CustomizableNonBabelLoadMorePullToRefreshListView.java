/*
 * Load-more pull-to-refresh list whose adapter is set unwrapped, so rows keep the source adapter's
 * own views instead of configured babel wrappers. The footer and load-more scrolling still come
 * from the parent.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

public class CustomizableNonBabelLoadMorePullToRefreshListView extends
        CustomizableLoadMorePullToRefreshListView {

    public CustomizableNonBabelLoadMorePullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizableNonBabelLoadMorePullToRefreshListView(Context context, PullToRefreshBase.Mode mode,
            PullToRefreshBase.AnimationStyle style) {
        super(context, mode, style);
    }

    public CustomizableNonBabelLoadMorePullToRefreshListView(Context context, PullToRefreshBase.Mode mode) {
        super(context, mode);
    }

    public CustomizableNonBabelLoadMorePullToRefreshListView(Context context) {
        super(context);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Sets the adapter on the inner ListView directly, skipping the inherited
        // CustomizableListItemAdapter wrapping.
        getRefreshableView().setAdapter(adapter);
    }
}
