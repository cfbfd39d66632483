/*
 * Shows a Twitter timeline for one SNS item, found through the "_serviceBundleKey" and
 * "_itemBundleKey" arguments that SnsAccountListFragment sets. onCreate resolves the item's data
 * source, and only for a Twitter source does it enable a follow action, build the adapter and
 * start an update. onActivityCreated attaches that adapter and wires pull-to-refresh to run
 * another update. onPause turns the follow action off.
 */
package com.ixvabex.android.reagepro.music.contents.sns;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomTwitterAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class TwitterFragment extends CustomizablePullToRefreshListFragment {

	private DataSourceManager.DataSourceInfo _dataSource;
	private String _screenName;
	private ListAdapter _adapter;

	private String _serviceBundleKey;
	private String _itemBundleKey;

	public TwitterFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both keys must be present and must name existing bundles, or the lookups below fail.
		_serviceBundleKey = getArguments().getString("_serviceBundleKey");
		_itemBundleKey = getArguments().getString("_itemBundleKey");

		Bundle service = getArguments().getBundle(_serviceBundleKey);
		Bundle item = service.getBundle(_itemBundleKey);
		String dataSourceId = item
				.getString("data_source");

		if (dataSourceId != null) {
			_dataSource = DataSourceManager.getInstance(getActivity())
					.getDataSourceInfo(dataSourceId);

			// Any other kind of data source leaves _adapter null, so no adapter is attached in
			// onActivityCreated.
			if (_dataSource instanceof DataSourceManager.TwitterDataSourceInfo) {
				_screenName = ((DataSourceManager.TwitterDataSourceInfo) _dataSource)
						.getScreenName();
				BaseActivity baseActivity = (BaseActivity) getActivity();
				baseActivity
						.setSocialAction(new BaseActivity.TwitterFollowAction(
								_screenName));

				_adapter = new CustomTwitterAdapter(getActivity(),
						(DataSourceManager.TwitterDataSourceInfo) _dataSource, item);

				DataSourceManager.getInstance(getActivity())
						.updateSafely(getActivity(), _dataSource);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final PullToRefreshListView listView = getPullToRefreshListView();

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The update runs off the main thread; onPostExecute only ends the refresh
				// indicator.
				new AsyncTask<Void, Void, DataSourceManager.UpdateResult>() {
					@Override
					protected DataSourceManager.UpdateResult doInBackground(Void... params) {
						DataSourceManager dataSourceManager = DataSourceManager
								.getInstance(getActivity());
						return dataSourceManager.update(getActivity(), _dataSource);
					}

					@Override
					protected void onPostExecute(DataSourceManager.UpdateResult result) {
						listView.onRefreshComplete();
					}
				}.execute();
			}
		});

		if (_adapter != null) {
			setListAdapter(_adapter);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		BaseActivity baseActivity = (BaseActivity) getActivity();
		// Runs on every pause, whether or not onCreate set a follow action.
		baseActivity.disableSocialAction();
	}

	@Override
	public boolean isFireActionOnSameAction() {
		return true;
	}
}
