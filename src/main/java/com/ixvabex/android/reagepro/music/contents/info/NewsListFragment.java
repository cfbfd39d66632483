/*
 * Shows the news sources held under indexed "items" entries of the fragment arguments as a
 * pull-to-refresh list. A pull re-downloads the configuration when the network is up and rebuilds
 * the rows from the newly parsed arguments; otherwise it reuses the original arguments. Tapping a
 * row opens a NewsContentFragment that receives the cached arguments plus the key of the tapped
 * item.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.ActionManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.info.adapter.NewsInfoSourceAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import jp.co.mk_group.mkportal.R;

public class NewsListFragment extends CustomizablePullToRefreshListFragment {
	private int mTextColor, mBgColor;
	private NewsInfoSourceAdapter mAdapter;
	private ConfigurationManager.CustomListStyle[] mCustomLists;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((BaseActivity)getActivity()).disableShareMenu(true);
		((BaseActivity)getActivity()).disableSubMenu(true);
		View view = inflater.inflate(R.layout.pull_list_fragment, container, false);
		final CustomizablePullToRefreshListView listView = (CustomizablePullToRefreshListView)view.findViewById(R.id.pull_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps are dropped while a swipe is in progress, so a swipe is not read as a
				// selection.
				if (BaseActivity.isSwipeInProgress()) {
					return;
				}
				NewsListFragment.this.onListItemClick(listView.getRefreshableView(), view, position, id);
			}
		});
		// Swipes on the list are handled by the list view's own listener, bound to this screen's
		// "__action_name".
		listView.setOnTouchListener(listView.getSwipeTouchListener((BaseActivity)getActivity(), getArguments().getString("__action_name")));
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ConfigurationManager cm = ConfigurationManager.getInstance(getActivity());
		final Bundle args = getArguments();
		mTextColor = cm.getColor("default_contents_sub_text_color", Color.BLACK);
		mBgColor = cm.getColor("default_contents_text_background_color", Color.WHITE);
		mCustomLists = ConfigurationManager.parseCustomLists(getActivity(), args);
		final PullToRefreshListView listView = getPullToRefreshListView();
		listView.getRefreshableView().setDivider(null);
		listView.getRefreshableView().setDividerHeight(getResources().getDimensionPixelSize(R.dimen.default_list_divider_height));
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				final BaseActivity activity = (BaseActivity)getActivity();
				new AsyncTask<Void, Void, Bundle>() {
					@Override
					protected Bundle doInBackground(Void... params) {
						if (Util.isNetworkConnected(activity)) {
							String json = ConfigurationManager.getInstance(activity).downloadConfiguration();
							DataSourceManager.getInstance(activity).registerNewDataSource(json);
							return ActionManager.getInstance(activity).parseActionArg(activity, json, NewsListFragment.this);
						} else {
							return args;
						}
					}
					
					@Override
					protected void onPostExecute(Bundle result) {
						// Refresh is marked complete before the detach check, so the pull
						// indicator stops even if the fragment has left its activity.
						listView.onRefreshComplete();
						if (getActivity() == null) {
							return;
						}
						showSourceList(result);
					}
				}.execute((Void)null);
			}
			
		});
		showSourceList(args);
	}
	
	/**
	 * Rebuilds all rows from args. The adapter is created once and cleared on every call, so a
	 * refresh replaces rows instead of appending them. getCachedArgument may substitute the bundle
	 * actually read.
	 */
	private void showSourceList(Bundle args) {
		// Reload adapted data:
		if (mAdapter == null) {
			mAdapter = new NewsInfoSourceAdapter((BaseActivity)getActivity(), R.layout.contents_generic_icon_label_group_info_item, mTextColor, mBgColor, mCustomLists);
			setListAdapter(mAdapter);
		}
		
		mAdapter.clearAllLinks();
		args = ActionManager.getInstance(getActivity()).getCachedArgument(this, args);
		int idx = 0;
		// Reads items at index 0, 1, 2 and so on, and stops at the first missing one. With three
		// items, indexes 0 to 2 are added and index 3 ends the loop, so a gap cuts off every later
		// item.
		while (true) {
			Bundle cell = args.getBundle(JSONConverter.parseArrayKey("items", idx++));
			if (cell == null){
				break;
			}
			// Each row carries the list's "__action_name" so the adapter can act on it.
			cell.putString("__action_name", args.getString("__action_name"));
			mAdapter.addSource(cell);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Checked again here because this method can also be called directly, not only through the
		// click wrapper.
		if (BaseActivity.isSwipeInProgress()) {
			return;
		}
		// The list position is shifted down by one to index the items, so position 1 maps to item
		// 0.
		String target = JSONConverter.parseArrayKey("items", position - 1);
		Bundle args = ActionManager.getInstance(getActivity()).getCachedArgument(this, null);
		args.putString("_target_item", target);
		NewsContentFragment f = new NewsContentFragment(false);
		f.setArguments(args);
		((BaseActivity)getActivity()).setContent(f, BaseActivity.DEFAULT_COMPONENTS);
	}
}
