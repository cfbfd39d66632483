/*
 * Customizable pull-to-refresh list that shows the source adapter's rows unwrapped, without babel
 * views or configured arrows and backgrounds.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

public class CustomizableNonBabelPullToRefreshListView extends CustomizablePullToRefreshListView {

    public CustomizableNonBabelPullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizableNonBabelPullToRefreshListView(Context context, PullToRefreshBase.Mode mode,
            PullToRefreshBase.AnimationStyle style) {
        super(context, mode, style);
    }

    public CustomizableNonBabelPullToRefreshListView(Context context, PullToRefreshBase.Mode mode) {
        super(context, mode);
    }

    public CustomizableNonBabelPullToRefreshListView(Context context) {
        super(context);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Bypasses the inherited override that wraps the adapter. A configuration passed to
        // setConfiguration still styles the list's selector and divider.
        getRefreshableView().setAdapter(adapter);
    }
}
