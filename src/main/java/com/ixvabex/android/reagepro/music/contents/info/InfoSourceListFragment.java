/*
 * Lists information sources in a pull-to-refresh list and opens an InfoContentFragment for the
 * source that is tapped. onActivityCreated reads the text color and list styles, fills the list
 * from the arguments and installs a refresh listener. On a pull, the listener downloads the
 * configuration in the background, registers its data sources and parses new arguments through
 * ActionManager, then fills the list again. showSourceList always reads its bundle back through
 * ActionManager's cache for this fragment.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.ActionManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.info.adapter.InfoSourceAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import jp.co.mk_group.mkportal.R;

/**
 * 情報ソースリストフラグメント.
 */
public class InfoSourceListFragment extends CustomizablePullToRefreshListFragment {

	/** リスト style 配列. */
	private ConfigurationManager.CustomListStyle[]	mCustomLists;

	/** リストテキスト色. */
	private int mTextColor;

	/** リストアダプター. */
	private InfoSourceAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final ConfigurationManager cm = ConfigurationManager.getInstance(getActivity());
		final Bundle bundle = getArguments();
		// mTextColor and mCustomLists must be set before the first showSourceList call, because
		// the adapter copies them only when it is created.
		mTextColor = cm.getColor(bundle, "text_color", Color.BLACK);
		mCustomLists = ConfigurationManager.parseCustomLists(getActivity(), bundle);
		final PullToRefreshListView listView = getPullToRefreshListView();
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Each pull starts a new background task. The download and parsing stay off the
				// main thread, and onPostExecute fills the list on it.
				new AsyncTask<Void, Void, Bundle>() {

					@Override
					protected Bundle doInBackground(Void... params) {
						// Without a network the task returns the original arguments, so the list
						// is simply rebuilt from the same data.
						if (!Util.isNetworkConnected(getActivity())) {
							return bundle;
						}
						final ConfigurationManager cm = ConfigurationManager.getInstance(getActivity());
						String configuration = cm.downloadConfiguration();
						DataSourceManager dsm = DataSourceManager.getInstance(getActivity());
						dsm.registerNewDataSource(configuration);
						return ActionManager.getInstance(getActivity()).parseActionArg(getActivity(), configuration, InfoSourceListFragment.this);
					}

					@Override
					protected void onPostExecute(Bundle bundle) {
						// The pull indicator is ended before the list is filled again.
						listView.onRefreshComplete();
						showSourceList(bundle);
					}

				}.execute();
			}
		});
		showSourceList(bundle);
	}

	private void showSourceList(Bundle bundle) {
		// The adapter is created and attached once and then reused on every refresh.
		if (mAdapter == null) {
			mAdapter = new InfoSourceAdapter((BaseActivity) getActivity(), R.layout.contents_generic_icon_label_group_info_item, mTextColor, mCustomLists);
			setListAdapter(mAdapter);
		}
		// Old entries are cleared first, so a refresh replaces the list instead of adding to it.
		mAdapter.clearAllLinks();
		final ActionManager am = ActionManager.getInstance(getActivity());
		bundle = am.getCachedArgument(InfoSourceListFragment.this, bundle);
		int i = 0;
		Bundle source;
		// Entries are read as "items" index 0, 1, 2 and so on until the first index with no
		// bundle. With items 0, 1 and 3, only two rows appear.
		while ((source = bundle.getBundle(JSONConverter.parseArrayKey("items", i++))) != null) {
			mAdapter.addSource(source);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The list position is one ahead of the item index, so a tap on position 1 selects item 0.
		final String targetItem = JSONConverter.parseArrayKey("items", position - 1);
		final ActionManager am = ActionManager.getInstance(getActivity());
		// Starts from ActionManager's cached arguments for this fragment and adds "_target_item",
		// the key of the tapped entry, for the new fragment.
		Bundle arg = am.getCachedArgument(this, null);
		arg.putString("_target_item", targetItem);

		InfoContentFragment fragment = new InfoContentFragment();
		fragment.setArguments(arg);

		((BaseActivity) getActivity()).setContent(fragment, BaseActivity.DEFAULT_COMPONENTS);
	}
}
