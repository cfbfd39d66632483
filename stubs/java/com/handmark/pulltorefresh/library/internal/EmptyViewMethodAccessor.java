// Stand-in for the pull-to-refresh library's com.handmark.pulltorefresh.library.internal.EmptyViewMethodAccessor, which is not served here: only the members this app calls.
package com.handmark.pulltorefresh.library.internal;

import android.view.View;

/**
 * Implemented by a refreshable AdapterView whose setEmptyView() hands the empty view to its
 * {@link com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase}; the base then calls
 * {@link #setEmptyViewInternal(View)} to reach the AdapterView's own setEmptyView().
 */
public interface EmptyViewMethodAccessor {

    /** The AdapterView's own setEmptyView(). */
    void setEmptyViewInternal(View emptyView);

    /** Should call the owning PullToRefreshAdapterViewBase's setEmptyView(). */
    void setEmptyView(View emptyView);
}
