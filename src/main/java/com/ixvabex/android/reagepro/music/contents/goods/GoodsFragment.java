/*
 * Lists goods from the data source named in the arguments, with pull-to-refresh and load-more, and
 * opens GoodsDetailFragment for a tapped row. Pulling down, or starting with an empty list, runs
 * UpdateTask, which cancels any update already running, clears stored goods images and updates the
 * data source. Load-more re-queries with a larger row limit and treats a result no larger than the
 * last count as the end of the data. mPage, mCurrentCount and mHasNext carry that paging state
 * between loads.
 */
package com.ixvabex.android.reagepro.music.contents.goods;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.contents.goods.adapter.CustomGoodsAdapter;
import com.ixvabex.android.reagepro.music.data.goods.GoodsData;
import com.ixvabex.android.reagepro.music.data.goods.avex.AvexGoodsData;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizableLoadMorePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import jp.co.mk_group.mkportal.R;

public class GoodsFragment extends CustomizablePullToRefreshListFragment {

	private DataSourceManager.DataSourceInfo _dataSource;
	private CustomGoodsAdapter _adapter;
	/**
	 * Set to false once a load-more returns no new rows; from then on, every later load-more ends
	 * immediately.
	 */
	private boolean mHasNext = true;
	private int mPage = 1;
	/**
	 * Starts at LIMIT on the assumption that the first query filled a full page; if it returned
	 * fewer rows, the first load-more can only stop paging.
	 */
	private int mCurrentCount = LIMIT;

	public static final int LIMIT = 20;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		String dataSourceName = args.getString("data_source");

		if (dataSourceName != null) {
			_dataSource = DataSourceManager.getInstance(getActivity()).getDataSourceInfo(dataSourceName);
			
			if (_dataSource instanceof DataSourceManager.AvexGoodsDataSourceInfo) {
				// An adapter is created only for Avex goods data sources; any other source leaves
				// _adapter null, so no list adapter is set.
				_adapter = new CustomGoodsAdapter(getActivity(), AvexGoodsData.getInstance(getActivity()), args, LIMIT, 0);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final CustomizableLoadMorePullToRefreshListView listView = (CustomizableLoadMorePullToRefreshListView) getPullToRefreshListView();
		
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				runUpdateTask();
			}
		});
		

		listView.setOnLoadMoreListener(new CustomizableLoadMorePullToRefreshListView.OnLoadMoreListener() {
			
			@Override
			public void onLoadMore() {
				if (mHasNext) {
					new AsyncTask<Void, Void, Cursor>() {
						@Override
						protected Cursor doInBackground(Void... params) {
							// Asks for a cumulative row count rather than the next slice; with
							// mPage at 1, this requests 40 rows.
							return _adapter.newCursor((mPage + 1) * LIMIT, 0);
						}
						
						@Override
						protected void onPostExecute(Cursor result) {
							_adapter.changeCursor(result);
							
							int newCount = result.getCount();
							
							// Example: 35 rows after 20 counts as growth, so mCurrentCount becomes
							// 35 and mPage becomes 2. The next load then asks for 60 rows, and if
							// 35 come back again, paging stops.
							if (newCount <= mCurrentCount) {
								mHasNext = false;
							} else {
								mCurrentCount = newCount;
								mPage += 1;
							}
							
							// Every path, including cancellation and having no more pages, calls
							// onLoadMoreComplete so the list leaves its loading state.
							listView.onLoadMoreComplete();
						}
						
						@Override
						protected void onCancelled() {
							listView.onLoadMoreComplete();
						}
					}.execute((Void) null);
				} else {
					listView.onLoadMoreComplete();
				}				
			}
		});		

		if (_adapter != null) {
			setListAdapter(_adapter);

			// An empty list on first display shows the refresh indicator and starts fetching
			// immediately.
			if (_adapter.getCount() == 0) {
				getPullToRefreshListView().setRefreshing();
				runUpdateTask();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mUpdateTask != null) {
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}
	}

	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		// List positions are offset by one relative to the adapter, so position - 1 selects the
		// matching cursor row.
		Cursor cursor = (Cursor)_adapter.getItem(position - 1);
		cursor.moveToPosition(position - 1);

		// The title and label are read from the row's own views and passed as the name override
		// and custom label. This fragment's arguments become the detail screen's configuration
		// bundle.
		String name = ((TextView)v.findViewById(R.id.goods_title)).getText().toString();
		String artistName = ((TextView)v.findViewById(R.id.custom_list_label)).getText().toString();
		
		GoodsDetailFragment detailFragment = GoodsDetailFragment.newInstance(getArguments(), cursor.getLong(cursor.getColumnIndex(GoodsData.ProductField._id.getName())), name, artistName);
		((BaseActivity)getActivity()).setContent(detailFragment, this);
	}

	@Override
	protected CustomizablePullToRefreshListView onCreateCustomizablePullToRefreshListView(
			Context context) {
		return new CustomizableLoadMorePullToRefreshListView(context);
	}	
	
	private UpdateTask mUpdateTask;
	
	private void runUpdateTask() {
		
		// Only one update runs at a time; cancel(false) lets the old background work finish but
		// drops its onPostExecute.
		if (mUpdateTask != null) {
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}
		
		mUpdateTask = new UpdateTask();
		mUpdateTask.execute((Void) null);
		
	}
	
	private class UpdateTask extends AsyncTask<Void, Void, DataSourceManager.UpdateResult> {
		
		@Override
		protected DataSourceManager.UpdateResult doInBackground(Void... params) {
			if (isCancelled())
				return null;
			
			// Stored images are cleared before each update, so detail screens afterwards download
			// their thumbnails.
			AvexGoodsData.getInstance(getActivity()).clearAllImage();
			
			return DataSourceManager.getInstance(getActivity()).update(getActivity(), _dataSource);
		}
		
		@Override
		protected void onPostExecute(DataSourceManager.UpdateResult result) {
			if (isCancelled() || isDetached())
				return;

			// The update result is not inspected; this step only ends the refresh indicator.
			getPullToRefreshListView().onRefreshComplete();
		}
	}
}
