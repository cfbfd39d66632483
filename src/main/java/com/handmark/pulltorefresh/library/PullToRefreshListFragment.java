/*
 * A ListFragment whose default ListView is swapped, in onCreateView, for a PullToRefreshListView.
 * The new view goes at the same child index with the same layout params. Subclasses can change
 * which view is built by overriding onCreatePullToRefreshListView.
 */
package com.handmark.pulltorefresh.library;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class PullToRefreshListFragment extends ListFragment {
    /**
     * Null until onCreateView has run.
     */
    private PullToRefreshListView mPullToRefreshListView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        ListView lv = (ListView) root.findViewById(android.R.id.list);
        ViewGroup parent = (ViewGroup) lv.getParent();

        // Remove ListView and add PullToRefreshListView in its place
        int lvIndex = parent.indexOfChild(lv);
        // Reusing the removed view's index and layout params keeps the replacement in the same
        // place within the parent layout.
        parent.removeViewAt(lvIndex);
        mPullToRefreshListView = onCreatePullToRefreshListView(inflater, savedInstanceState);
        parent.addView(mPullToRefreshListView, lvIndex, lv.getLayoutParams());
        return root;
    }

    public final PullToRefreshListView getPullToRefreshListView() {
        return mPullToRefreshListView;
    }
    /**
     * Hook for subclasses. It is called once per onCreateView.
     */
    protected PullToRefreshListView onCreatePullToRefreshListView(LayoutInflater inflater, Bundle savedInstanceState) {
        return new PullToRefreshListView(getActivity());
    }
}
