/*
 * Fragment wrapping a CustomizablePullToRefreshListView, with the same adapter handoff as the
 * plain list fragment: an adapter set before the view exists is kept and applied in
 * onActivityCreated. Subclasses can supply their own list view and receive item clicks through
 * onListItemClick. The view is registered as the root view so that it is cleaned up on destroy.
 */
package com.ixvabex.android.reagepro.music.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import jp.co.mk_group.mkportal.R;

public class CustomizablePullToRefreshListFragment extends CustomizableFragment {

    private static CustomizablePullToRefreshListView mListViewListner;
    private CustomizablePullToRefreshListView mListView;
    private ListAdapter mListAdapter;
    private Fragment mChildFragment = null;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The subclass hook may return a subclass of the list view; the fixed id set next lets
        // onActivityCreated find it again.
        CustomizablePullToRefreshListView view = onCreateCustomizablePullToRefreshListView(inflater.getContext());
        view.setId(getListViewId());
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // スワイプ処理中はクリック処理をスキップする
                if (BaseActivity.isSwipeInProgress())
                    return;
                // Passes the inner ListView from getRefreshableView, read from mListView when the
                // click happens.
                CustomizablePullToRefreshListFragment.this.onListItemClick(
                        mListView.getRefreshableView(), view, position, id);
            }
        });
        // Swipe navigation is attached only when the host is a BaseActivity, and it needs non-null
        // arguments, whose "__action_name" value is passed to the swipe listener.
        if (getActivity() instanceof BaseActivity) // SearchActivity is a modal, with no swipe navigation
        view.setOnTouchListener(view.getSwipeTouchListener((BaseActivity) getActivity(),getArguments().getString("__action_name")));

        // The static field holds the most recently created view across all instances of this
        // fragment.
        mListViewListner = view;
        setRootView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListView = (CustomizablePullToRefreshListView) getView().findViewById(getListViewId());
        mListView.setConfiguration(getArguments());
        if (mListAdapter != null)
            mListView.setAdapter(mListAdapter);
    }

    public void setListAdapter(ListAdapter adapter) {
        mListAdapter = adapter;
        if (mListView != null)
            mListView.setAdapter(adapter);
    }

    /**
     * Returns null until onActivityCreated has run.
     */
    public final PullToRefreshListView getPullToRefreshListView() {
        return mListView;
    }


    protected CustomizablePullToRefreshListView onCreateCustomizablePullToRefreshListView(Context context) {
        return new CustomizablePullToRefreshListView(context);
    }

    /**
     * Must be called after onActivityCreated, because it uses mListView directly.
     */
    public void setChildFragment(Fragment mChildFragment) {
        this.mChildFragment = mChildFragment;
        mListView.setCancellableFragment(this.mChildFragment);
    }

    @SuppressWarnings("unused")
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    private int getListViewId() {
        return R.id.pull_listview;
    }



}
