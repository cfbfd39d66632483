/*
 * Builds one tab for each "items" entry in the arguments. Each tab is a pull-to-refresh list for
 * the entry's data source, chosen by the DataSourceManager info type as RSS, iCalendar or Twitter.
 * Tab content is made lazily by a factory, and each list starts an UpdateTask on every pull, and
 * also at once if its adapter starts empty. Only the latest UpdateTask is tracked, across all
 * tabs: runUpdateTask cancels the one before it, and onDestroy cancels the last.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomICalendarAdapter;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomRssAdapter;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomTwitterAdapter;
import com.ixvabex.android.reagepro.music.contents.info.view.ContentsView;
import com.ixvabex.android.reagepro.music.contents.info.view.RssContentView;
import com.ixvabex.android.reagepro.music.fragment.CustomizableTabFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.TabIndicatorView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class InfoTabFragment extends CustomizableTabFragment {

	/** 更新タスク. */
	private UpdateTask mUpdateTask;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// サブメニューを無効化する
		((BaseActivity) getActivity()).disableSubMenu(true);

		// タブ追加.
		final Bundle bundle = getArguments();
		int tabCount = 0;
		// Tabs are added in index order until the first "items" index that has no bundle.
		for (int i = 0; ; i++) {
			final Bundle itemConfig = bundle.getBundle(JSONConverter.parseArrayKey("items", i));
			if (itemConfig == null) {
				// 該当アイテムが無くなったらループ終了.
				break;
			}

			TabIndicatorView indicator = new TabIndicatorView(getActivity());
			indicator.setConfiguration(itemConfig);
			// The factory runs when the tab's content is first needed. It keeps the itemConfig of
			// its own loop pass.
			addTab(indicator, new TabHost.TabContentFactory() {
				@Override
				public View createTabContent(String tag) {
					// With no "data_source", or a source of another type, the tab gets an empty
					// placeholder View.
					final String dataSource = itemConfig.getString("data_source");
					if (dataSource != null) {
						final DataSourceManager dm = DataSourceManager.getInstance(getActivity());
						final DataSourceManager.DataSourceInfo info = dm.getDataSourceInfo(dataSource);
						if (info instanceof DataSourceManager.RssDataSourceInfo) {
							return createRssTabContent(getActivity(), info, itemConfig);
						} else if (info instanceof DataSourceManager.ICalendarDataSourceInfo) {
							return createIcalTabContent(getActivity(), info, itemConfig);
						} else if (info instanceof DataSourceManager.TwitterDataSourceInfo) {
							return createTwitterTabContent(getActivity(), info, itemConfig);
						}
					}
					return new View(getActivity());
				}
			});
			tabCount++;
		}

		// With fewer than two tabs the tab strip is hidden. The first tab is still shown.
		if (tabCount < 2) {
			// タブが 2 つ未満のときはタブレイアウトを表示しない
			setTabVisibility(false);
		}
		showTab(0);

	}

	private View createRssTabContent(final Context context, final DataSourceManager.DataSourceInfo info, final Bundle itemConfig) {

		// The manager is asked to update the source before the adapter reads it. A full update is
		// still started below if the adapter comes up empty.
		DataSourceManager.getInstance(context).updateSafely(context, info);

		final CustomRssAdapter adapter = new CustomRssAdapter(context, (DataSourceManager.RssDataSourceInfo) info, itemConfig, 20, 0);

		final CustomizablePullToRefreshListView listView = new RssContentView(context, getArguments(), itemConfig,
				adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				runUpdateTask(context, listView, info);
			}
		});
		// With nothing to show yet, the indicator is set and the first update is started straight
		// away, without waiting for a pull.
		if (adapter.getCount() == 0) {
			// 最初の更新は update する.
			listView.setRefreshing();
			runUpdateTask(context,listView, info);
		}
		return listView;
	}

	private View createIcalTabContent(final Context context, final DataSourceManager.DataSourceInfo info, final Bundle itemConfig) {

		DataSourceManager.getInstance(context).updateSafely(context, info);

		// Same pattern as the RSS tab, with an iCalendar adapter shown in a ContentsView.
		final CustomICalendarAdapter adapter = new CustomICalendarAdapter(context, (DataSourceManager.ICalendarDataSourceInfo) info, itemConfig);

		final CustomizablePullToRefreshListView listView = new ContentsView(context, getArguments(), adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				runUpdateTask(context, listView, info);
			}
		});
		if (adapter.getCount() == 0) {
			// 最初の更新は update する.
			listView.setRefreshing();
			runUpdateTask(context,listView, info);
		}
		return listView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mUpdateTask != null) {
			// cancel(false) does not interrupt a running background call. It only stops the task's
			// onPostExecute from running.
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}
	}

	private View createTwitterTabContent(final Context context, final DataSourceManager.DataSourceInfo info, final Bundle itemConfig) {

		DataSourceManager.getInstance(context).updateSafely(context, info);

		// Same pattern again, with a Twitter adapter in a ContentsView.
		final CustomTwitterAdapter adapter = new CustomTwitterAdapter(context, (DataSourceManager.TwitterDataSourceInfo) info, itemConfig);

		final CustomizablePullToRefreshListView listView = new ContentsView(context, getArguments(), adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				runUpdateTask(context, listView, info);
			}
		});
		if (adapter.getCount() == 0) {
			// 最初の更新は update する.
			listView.setRefreshing();
			runUpdateTask(context,listView, info);
		}
		return listView;
	}

	private void runUpdateTask(Context context,
			PullToRefreshListView listView,
			DataSourceManager.DataSourceInfo info) {
		// A cancelled task never runs onPostExecute, so if it belonged to another list, that
		// list's indicator is ended here. On the same list, the new task will end it.
		if (mUpdateTask != null) {
			mUpdateTask.cancel(false);
			if (mUpdateTask.mListView != listView) {
				mUpdateTask.mListView.onRefreshComplete();
			}
			mUpdateTask = null;
		}
		mUpdateTask = new UpdateTask(context, listView, info);
		mUpdateTask.execute();
	}
	
	/**
	 * Static, so it keeps no reference to the fragment. It holds only the context, the list whose
	 * indicator it ends, and the source to update.
	 */
	private static class UpdateTask extends AsyncTask<Void, Void, DataSourceManager.UpdateResult> {

		private Context mContext;

		private PullToRefreshListView mListView;

		private DataSourceManager.DataSourceInfo mDataSource;

		UpdateTask(Context context, PullToRefreshListView listView, DataSourceManager.DataSourceInfo dataSource) {
			mContext = context;
			mListView = listView;
			mDataSource = dataSource;
		}

		@Override
		protected DataSourceManager.UpdateResult doInBackground(Void... params) {
			// Cancellation is checked before and after clearing images, so a task cancelled in
			// between skips the update.
			if (isCancelled()) {
				return null;
			}
			if (mDataSource instanceof DataSourceManager.RssDataSourceInfo) {
				// For RSS sources, the images cached for the feed URLs are cleared before the
				// update.
				RssData.getInstance(mContext, ((DataSourceManager.RssDataSourceInfo) mDataSource).getFeedUrls()).clearAllImage();
			}
			if (isCancelled()) {
				return null;
			}
			// The result is not inspected. onPostExecute only ends the pull indicator.
			return DataSourceManager.getInstance(mContext).update(mContext, mDataSource);
		}

		@Override
		protected void onPostExecute(DataSourceManager.UpdateResult updateResult) {
			if (!isCancelled()) {
				mListView.onRefreshComplete();
			}
		}
	}
}
