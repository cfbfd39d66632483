/*
 * Adds infinite-scroll loading to the customizable pull-to-refresh list. A footer with a progress
 * bar and label is added to the inner list. An internal scroll listener watches for the last row
 * coming into view during a scroll; it then shows the footer, marks a load as in progress and
 * calls the registered OnLoadMoreListener. The caller must call onLoadMoreComplete when its data
 * arrives, which hides the footer and allows the next load.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import jp.co.mk_group.mkportal.R;

public class CustomizableLoadMorePullToRefreshListView extends CustomizablePullToRefreshListView {

    /**
     * Last state from onScrollStateChanged. It starts at 0, which is SCROLL_STATE_IDLE, so no load
     * fires before the first scroll.
     */
    private int mCurrentScrollState;

    private LinearLayout mFooterView;

    private ProgressBar mProgressBarLoadMore;

    private TextView mLabLoadMore;

    /**
     * Guards against repeated loads: set when a load starts and cleared only by
     * onLoadMoreComplete.
     */
    private boolean mIsLoadingMore = false;

    private OnLoadMoreListener mOnLoadMoreListener;

    /**
     * Optional outside listener to which the internal listener forwards every callback when it is
     * set.
     */
    private AbsListView.OnScrollListener mOnScrollListener;

    private LayoutInflater mInflater;

    public CustomizableLoadMorePullToRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public CustomizableLoadMorePullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomizableLoadMorePullToRefreshListView(Context context, PullToRefreshBase.Mode mode) {
        super(context, mode);
        init(context);
    }

    public CustomizableLoadMorePullToRefreshListView(Context context, PullToRefreshBase.Mode mode,
            PullToRefreshBase.AnimationStyle style) {
        super(context, mode, style);
        init(context);
    }

    private void init(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated against the inner list for its layout params but not attached; addFooterView
        // attaches it.
        mFooterView = (LinearLayout) mInflater.inflate(R.layout.load_more_footer,
                getRefreshableView(),
                false);
        mLabLoadMore = (TextView) mFooterView.findViewById(R.id.load_more_lab_view);
        mProgressBarLoadMore = (ProgressBar) mFooterView.findViewById(R.id.load_more_progressBar);

        getRefreshableView().addFooterView(mFooterView);

        super.setOnScrollListener(new InternalOnScrollListener());
    }

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.mOnLoadMoreListener = mOnLoadMoreListener;
    }

    /**
     * Calls the listener directly without touching the loading flag or the footer.
     */
    public void onLoadMore() {
        if (mOnLoadMoreListener != null) {
            mOnLoadMoreListener.onLoadMore();
        }
    }

    public void onLoadMoreComplete() {
        this.mIsLoadingMore = false;
        mProgressBarLoadMore.setVisibility(View.GONE);
        mLabLoadMore.setVisibility(View.GONE);
    }

    public interface OnLoadMoreListener {
        public void onLoadMore();
    }

    private class InternalOnScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
            if (mOnScrollListener != null) {
                mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }

            if (mOnLoadMoreListener != null) {
                // When every row fits on screen there is nothing more to reveal, so the footer
                // indicators are hidden and no load is requested. The total here includes the
                // footer row.
                if (visibleItemCount == totalItemCount) {
                    //所有项目都可见时隐藏进度显示
                    mProgressBarLoadMore.setVisibility(View.GONE);
                    mLabLoadMore.setVisibility(View.GONE);
                    return;
                }
                // True once the visible window reaches the end, e.g. first 10 + visible 8 >= total
                // 18.
                boolean isLastItemShow = firstVisibleItem + visibleItemCount
                        >= totalItemCount;

                // Requiring a non-idle scroll state keeps onScroll calls made during layout from
                // starting a load; only a user scroll or fling that reaches the end does.
                if (!mIsLoadingMore && isLastItemShow &&
                        mCurrentScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    mProgressBarLoadMore.setVisibility(View.VISIBLE);
                    mLabLoadMore.setVisibility(View.VISIBLE);
                    mIsLoadingMore = true;
                    onLoadMore();
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            mCurrentScrollState = scrollState;
            if (mOnScrollListener != null) {
                mOnScrollListener.onScrollStateChanged(view, scrollState);
            }
        }
    }
}
