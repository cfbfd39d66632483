/*
 * Shows a ranking feed in a pull-to-refresh list and, on a tap, opens
 * NewAvexDiscographyDetailFragment for that item's detail URL. onCreate resolves the data source
 * from the "data_source" argument; onActivityCreated reads the text color and starts an
 * UpdateTask, and each pull starts another. The task calls downloadXmlAndRebuildCache on the
 * AvexRankingData instance for the feed URL. On success, showList fetches that instance again and
 * hands its item list to the adapter, which is created once and reused afterwards.
 */
package com.ixvabex.android.reagepro.music.contents.ranking.avex;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.contents.discography.avex.NewAvexDiscographyDetailFragment;
import com.ixvabex.android.reagepro.music.data.ranking.avex.AvexRankingData;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.List;

public class AvexRankingFragment
	extends CustomizablePullToRefreshListFragment
{
	private AvexRankingAdapter mAdapter = null;
	private AvexRankingFragment.UpdateTask mUpdateTask;
	private CustomizablePullToRefreshListView mListView = null;
	private DataSourceManager.AvexRankingDataSourceInfo mDataSource;
	private int mTextColor;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		final String dataSourceKey = getArguments().getString("data_source");
		
		// Without this key mDataSource stays null.
		if (dataSourceKey != null)
		{
			mDataSource = (DataSourceManager.AvexRankingDataSourceInfo)
					DataSourceManager.getInstance(getActivity()).getDataSourceInfo(dataSourceKey);
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if (mUpdateTask != null)
		{
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Set before the first update runs, because the adapter takes the color only when showList
		// first creates it.
		mTextColor = ConfigurationManager.getInstance(getActivity()).getColor(
				getArguments(), "text_color", Color.BLACK);
		
		getPullToRefreshListView().setOnRefreshListener(
				new PullToRefreshBase.OnRefreshListener<ListView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				runUpdateTask();
			}
		});
		
		runUpdateTask();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mListView = (CustomizablePullToRefreshListView)super.onCreateView(inflater, container, savedInstanceState);
		return mListView;
	}

	/**
	 * Keeps at most one task referenced. The previous one is cancelled with false, so a running
	 * download is not interrupted, but AsyncTask then skips its onPostExecute.
	 */
	private void runUpdateTask()
	{
		if (mUpdateTask != null)
		{
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}
		
		mUpdateTask = new UpdateTask(this, mDataSource);
		mUpdateTask.execute();
	}
	
	private void showList()
	{
		final AvexRankingData data = AvexRankingData.getInstance(getActivity(), mDataSource.getFeedUrl());

		showList(data.getItemList());
	}

	private void showList(List<AvexRankingData.RankingItem> itemList)
	{
		if (mAdapter == null)
		{
			mAdapter = new AvexRankingAdapter(getActivity(), itemList, mTextColor);
			setListAdapter(mAdapter);
		}
		else
		{
			mAdapter.setItems(itemList);
		}

		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// Subtracts one so that list position 1 maps to adapter item 0, since the list counts one
		// row ahead of the adapter's items.
		final AvexRankingData.RankingItem item = (AvexRankingData.RankingItem)mAdapter.getItem(position - 1);

		final NewAvexDiscographyDetailFragment fragment = new NewAvexDiscographyDetailFragment();
		// The fragment's own arguments bundle, with the detail URL added, becomes the detail
		// fragment's arguments.
		final Bundle args = getArguments();
		args.putString("_detail_url", item.getDetailUrl());
		fragment.setArguments(args);

		((BaseActivity)getActivity()).setContent(fragment);
	}

	/**
	 * Static, so it reaches the fragment only through its explicit field; the result is whatever
	 * downloadXmlAndRebuildCache returns.
	 */
	private static class UpdateTask
		extends AsyncTask<Void, Void, Boolean>
	{
		private AvexRankingFragment mFragment;
		private DataSourceManager.AvexRankingDataSourceInfo mDataSource;
		
		UpdateTask(AvexRankingFragment fragment, DataSourceManager.AvexRankingDataSourceInfo dataSource)
		{
			mFragment = fragment;
			mDataSource = dataSource;
		}
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			if (isCancelled())
			{
				return false;
			}

			return AvexRankingData.getInstance(
					mFragment.getActivity(), mDataSource.getFeedUrl()).downloadXmlAndRebuildCache();
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			// The refresh indicator is stopped only while the task is live and the fragment is
			// still attached.
			if (!isCancelled() && !mFragment.isDetached())
			{
				mFragment.getPullToRefreshListView().onRefreshComplete();
			}
			
			// showList reads the item list from the data instance rather than receiving it from
			// the task.
			if (success)
			{
				mFragment.showList();
			}
		}
	}
}
