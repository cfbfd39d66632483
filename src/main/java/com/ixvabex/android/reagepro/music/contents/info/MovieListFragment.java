/*
 * Builds a tabbed list screen from the fragment arguments, adding one tab per item bundle, each a
 * pull-to-refresh list backed by an RSS, iCalendar or Twitter data source named by the item's
 * "data_source". Each tab's content factory picks a builder by the runtime type of the data source
 * info. Every refresh, whether the user pulls or an empty adapter starts one, goes through
 * runUpdateTask. That method keeps one UpdateTask in mUpdateTask and cancels the previous one
 * before replacing it. The task runs the data source update off the main thread and then ends the
 * refresh spinner on its list.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomICalendarAdapter;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomTwitterAdapter;
import com.ixvabex.android.reagepro.music.contents.info.adapter.MovieRssAdapter;
import com.ixvabex.android.reagepro.music.contents.info.view.ContentsView;
import com.ixvabex.android.reagepro.music.contents.info.view.RssContentView;
import com.ixvabex.android.reagepro.music.fragment.CustomizableTabFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.TabIndicatorView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import jp.co.mk_group.mkportal.R;

public class MovieListFragment extends CustomizableTabFragment {

	/**
	 * The update currently in flight for any tab; runUpdateTask replaces it and onDestroy cancels
	 * it.
	 */
	private UpdateTask mUpdateTask;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle param = getArguments();
		
		int tabCount = 0;
		// Reads item bundles for indices 0, 1, 2... and stops at the first missing one, so a gap
		// ends the tabs: with indices 0, 1 and 3 present, tabCount is 2 and index 3 is never read.
		for (int i = 0; ; i++) {
			final Bundle itemConfig = param.getBundle(JSONConverter.parseArrayKey("items", i));
			if (itemConfig != null) {
				TabIndicatorView tabIndicator = new TabIndicatorView(getActivity());
				tabIndicator.setConfiguration(itemConfig);
				// The factory captures this item's final itemConfig, so each tab builds its
				// content from its own bundle.
				addTab(tabIndicator, new TabHost.TabContentFactory() {
					@Override
					public View createTabContent(String tag) {
						String dataSource = itemConfig.getString("data_source");
						if (dataSource != null) {		
							DataSourceManager.DataSourceInfo dataSourceInfo = DataSourceManager.getInstance(getActivity()).getDataSourceInfo(dataSource);
							
							if (dataSourceInfo instanceof DataSourceManager.RssDataSourceInfo) {
								return createRssTabContent(getActivity(), (DataSourceManager.RssDataSourceInfo) dataSourceInfo, itemConfig);
							} else if (dataSourceInfo instanceof DataSourceManager.ICalendarDataSourceInfo) {
								return createIcalTabContent(getActivity(), (DataSourceManager.ICalendarDataSourceInfo) dataSourceInfo, itemConfig);
							} else if (dataSourceInfo instanceof DataSourceManager.TwitterDataSourceInfo) {
								return createTwitterTabContent(getActivity(), (DataSourceManager.TwitterDataSourceInfo) dataSourceInfo, itemConfig);
							}
						}
						// Reached when "data_source" is absent or names no RSS, iCalendar or
						// Twitter source (including a null lookup, since instanceof is false for
						// null).
						return new View(getActivity());
					}
				});
				tabCount++;
			} else {
				break;
			}
		}
		// With zero or one tab the tab bar is hidden, e.g. tabCount 1 shows the single list
		// without indicators.
		if (tabCount < 2) {
			setTabVisibility(false);
		}
		showTab(0);
	}
	
	private View createRssTabContent(final Context context, final DataSourceManager.DataSourceInfo dataSourceInfo, final Bundle itemConfig) {
		DataSourceManager.getInstance(context).updateSafely(context, dataSourceInfo);
		
		// The RSS adapter is the only one given extra numeric arguments; the other builders pass
		// just the item config.
		final MovieRssAdapter adapter = new MovieRssAdapter(context, (DataSourceManager.RssDataSourceInfo) dataSourceInfo, itemConfig, 20, 0);
		
		// Sends any adapter given to setAdapter straight to the inner ListView from
		// getRefreshableView.
		final CustomizablePullToRefreshListView listView = new RssContentView(context, getArguments(), itemConfig, adapter) {
			@Override
			public void setAdapter(ListAdapter adapter) {
				getRefreshableView().setAdapter(adapter);
			}
		};
		// Equal top and bottom padding with clipToPadding false lets rows scroll through the
		// padding instead of being cut at it.
		listView.getRefreshableView().setPadding(0, getResources().getDimensionPixelSize(R.dimen.default_list_vertical_padding), 0, getResources().getDimensionPixelSize(R.dimen.default_list_vertical_padding));
		listView.getRefreshableView().setClipToPadding(false);
		// setDivider resets the divider height from the drawable, so setDividerHeight must come
		// after setDivider(null) to keep a gap between rows.
		listView.getRefreshableView().setDivider(null);
		listView.getRefreshableView().setDividerHeight(getResources().getDimensionPixelSize(R.dimen.default_list_divider_height));
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				runUpdateTask(context, listView, dataSourceInfo);
			}
		});
		
		// An empty adapter shows the spinner and forces a full update at once; otherwise the
		// existing rows stay and only updateSafely has run.
		if (adapter.getCount() == 0) {
			listView.setRefreshing();
			runUpdateTask(context, listView, dataSourceInfo);
		}
		
		// Inflated with no parent so the wrapper is returned unattached for the tab host to add.
		View tabContent = LayoutInflater.from(context).inflate(R.layout.movie_tab_fragment, null, false);
		((ViewGroup) tabContent.findViewById(R.id.movie_tab_root)).addView(listView);
		return tabContent;
	}

	/**
	 * Same flow as the RSS builder, but the list is returned without padding changes or a wrapper
	 * layout.
	 */
	private View createIcalTabContent(final Context context, final DataSourceManager.DataSourceInfo dataSourceInfo, final Bundle itemConfig) {
		DataSourceManager.getInstance(context).updateSafely(context, dataSourceInfo);
		
		CustomICalendarAdapter adapter = new CustomICalendarAdapter(context, (DataSourceManager.ICalendarDataSourceInfo) dataSourceInfo, itemConfig);
		final CustomizablePullToRefreshListView listView = new ContentsView(context, getArguments(), adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				runUpdateTask(context, listView, dataSourceInfo);
			}
		});
		
		if (adapter.getCount() == 0) {
			listView.setRefreshing();
			runUpdateTask(context, listView, dataSourceInfo);
		}
		
		return listView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mUpdateTask != null) {
			// cancel(false) does not interrupt a running background step.
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}
	}
	
	/**
	 * Same flow as the iCalendar builder, with a Twitter adapter.
	 */
	private View createTwitterTabContent(final Context context, final DataSourceManager.DataSourceInfo dataSourceInfo, final Bundle itemConfig) {
		DataSourceManager.getInstance(context).updateSafely(context, dataSourceInfo);
		
		CustomTwitterAdapter adapter = new CustomTwitterAdapter(context, (DataSourceManager.TwitterDataSourceInfo) dataSourceInfo, itemConfig);
		final CustomizablePullToRefreshListView listView = new ContentsView(context, getArguments(), adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				runUpdateTask(context, listView, dataSourceInfo);
			}
		});
		
		if (adapter.getCount() == 0) {
			listView.setRefreshing();
			runUpdateTask(context, listView, dataSourceInfo);
		}
		
		return listView;
	}
	
	private void runUpdateTask(final Context context, final PullToRefreshListView listView, final DataSourceManager.DataSourceInfo dataSourceInfo) {		
		if (mUpdateTask != null) {
			mUpdateTask.cancel(false);
			// A cancelled task never completes its list, so a different list's spinner is stopped
			// here; e.g. tab A refreshing when tab B is pulled ends A's spinner, while re-pulling
			// A leaves it for the new task to end.
			if (mUpdateTask.mListView != listView) {
				mUpdateTask.mListView.onRefreshComplete();
			}
			mUpdateTask = null;
		}
		mUpdateTask = new UpdateTask(context, listView, dataSourceInfo);
		mUpdateTask.execute((Void) null);
	}
	
	/**
	 * Static so the task holds no hidden reference to the fragment, only the context, list and
	 * source it was given.
	 */
	private static class UpdateTask extends AsyncTask<Void, Void, DataSourceManager.UpdateResult> {
		private Context mContext;
		private PullToRefreshListView mListView;
		private DataSourceManager.DataSourceInfo mDataSource;
		
		UpdateTask(final Context context, final PullToRefreshListView listView, final DataSourceManager.DataSourceInfo dataSource) {
			mContext = context;
			mListView = listView;
			mDataSource = dataSource;
		}
		
		@Override
		protected DataSourceManager.UpdateResult doInBackground(Void... params) {
			// Checked before and after clearing images so a cancelled task skips the update call.
			if (isCancelled()) {
				return null;
			}
			
			if (mDataSource instanceof DataSourceManager.RssDataSourceInfo) {
				// For RSS sources, cached images for the feed URLs are cleared before the feed is
				// refreshed.
				RssData.getInstance(mContext, ((DataSourceManager.RssDataSourceInfo) mDataSource).getFeedUrls()).clearAllImage();
			}
			
			if (isCancelled()) {
				return null;
			}
			
			return DataSourceManager.getInstance(mContext).update(mContext, mDataSource);
		}
		
		@Override
		protected void onPostExecute(DataSourceManager.UpdateResult result) {
			// The result is not inspected; a task that was not cancelled only ends its list's
			// refresh spinner.
			if (!isCancelled()) {
				mListView.onRefreshComplete();
			}
		}
	}
	
	@Override
	public void onResume() {
		// The share menu is disabled again on every resume.
		super.onResume();
		((BaseActivity) getActivity()).disableShareMenu(true);
	}
}
