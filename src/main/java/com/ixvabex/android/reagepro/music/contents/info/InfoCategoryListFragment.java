/*
 * Shows the categories of an RSS data source in a pull-to-refresh list and opens a content list
 * for the tapped category. onCreate looks up the data source named by the "data_source" argument
 * and builds an adapter only when that source is an RSS source. onActivityCreated binds the
 * adapter and starts a background update if it has no rows. A pull gesture runs the same update. A
 * tap stores the category's name and its displayed label in the arguments bundle and shows an
 * InfoContentFragment with that bundle.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssCategorySimpleAdapter;
import com.ixvabex.android.lib.rss.RssData.CategoryField;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.DataSourceManager.DataSourceInfo;
import com.ixvabex.android.reagepro.music.DataSourceManager.RssDataSourceInfo;
import com.ixvabex.android.reagepro.music.DataSourceManager.UpdateResult;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomRssCategoryAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;

import jp.co.mk_group.mkportal.R;

public class InfoCategoryListFragment extends CustomizablePullToRefreshListFragment {
	
	private DataSourceInfo _dataSource;
	private RssCategorySimpleAdapter _adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		String dataSourceName = args.getString("data_source");
		// When the "data_source" argument is absent or names a non-RSS source, _adapter stays
		// null, so onActivityCreated binds no adapter.
		if(dataSourceName != null) {
			_dataSource = DataSourceManager.getInstance(getActivity()).getDataSourceInfo(dataSourceName);
			if(_dataSource instanceof RssDataSourceInfo) {
				_adapter = createRssCategorySimpleAdapter(getActivity(), (RssDataSourceInfo) _dataSource, args);
				DataSourceManager.getInstance(getActivity()).updateSafely(getActivity(), _dataSource);
			}
		}
	}
	
	/**
	 * Subclass hook that lets another category adapter be used; the default passes the fragment
	 * arguments straight to CustomRssCategoryAdapter.
	 */
	protected RssCategorySimpleAdapter createRssCategorySimpleAdapter(Context context, RssDataSourceInfo info, Bundle args) {
		return new CustomRssCategoryAdapter(context, info, args);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getPullToRefreshListView().setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				new UpdateTask().execute((Void) null);
			}
		});
		if(_adapter != null) {
			this.setListAdapter(_adapter);
			// Only an empty adapter triggers the automatic first update. setRefreshing shows the
			// spinner, and UpdateTask.onPostExecute clears it.
			if(_adapter.getCount() == 0) {
				this.getPullToRefreshListView().setRefreshing();
				new UpdateTask().execute((Void) null);
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor cursor = _adapter.getCursor();
		onCategoryItemClick(cursor, l, v, position, id);
	}
	protected void onCategoryItemClick(Cursor cursor, ListView l, View v, int position, long id) {
		InfoContentFragment nextFragment = new InfoContentFragment();
		// List positions are one ahead of cursor rows because of the pull-to-refresh header row.
		// For example, position 1 reads cursor row 0. Position 0 gives -1, so moveToPosition fails
		// and the tap is ignored.
		if(cursor.moveToPosition(position -1)) {
			// The fragment's own arguments bundle is reused, so the next fragment also receives
			// "data_source" and every other key, plus the two category keys.
			Bundle arguments = getArguments();
			String catName = cursor.getString(cursor.getColumnIndex(CategoryField.name.name()));
			String dispCatName = ((TextView) v.findViewById(R.id.rss_category_name)).getText().toString();
			arguments.putString("_target_category", catName);
			arguments.putString("_target_disp_category", dispCatName);
			nextFragment.setArguments(arguments);
			((BaseActivity) getActivity()).setContent(nextFragment, BaseActivity.DEFAULT_COMPONENTS);
		}
	}

	/**
	 * Runs DataSourceManager.update off the main thread and ignores its result; its only job on
	 * completion is to end the refresh animation.
	 */
	private class UpdateTask extends AsyncTask<Void, Void, UpdateResult> {
		@Override
		protected UpdateResult doInBackground(Void... params) {
			return DataSourceManager.getInstance(getActivity()).update(getActivity(), _dataSource);
		}
		@Override
		protected void onPostExecute(UpdateResult result) {
			getPullToRefreshListView().onRefreshComplete();
		}
	}
}
