/*
 * Lists SNS services read from the "services" entries of the fragment's arguments and refreshes
 * them with pull-to-refresh. A tapped service with exactly one item opens that item's URL
 * directly. Any other item count opens SnsAccountListFragment for the service, passing its key as
 * "_service_bundle_key". Refresh downloads the configuration in the background and rebuilds the
 * list, falling back to the current arguments when offline.
 */
package com.ixvabex.android.reagepro.music.contents.sns;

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
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.sns.adapter.SnsServiceAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import jp.co.mk_group.mkportal.R;

public class SnsServiceListFragment extends
		CustomizablePullToRefreshListFragment {

	private SnsServiceAdapter mAdapter = null;
	/**
	 * Static, so all instances share it; it holds the activity assigned by the last
	 * onActivityCreated and is what the background refresh uses.
	 */
	private static BaseActivity _baseActivity;
	private int mTextColor;
	private int mBgColor;
	private ConfigurationManager.CustomListStyle[] mCustomLists;

	public SnsServiceListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.pull_list_fragment, container,
				false);
		final CustomizablePullToRefreshListView listView = (CustomizablePullToRefreshListView) layout
				.findViewById(R.id.pull_listview);
		// List taps go to onListItemClick unless they end a swipe.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				if (BaseActivity.isSwipeInProgress()) {
					return;
				}

				onListItemClick(listView.getRefreshableView(),
						view, position, id);

			}
		});

		listView.setOnTouchListener(listView.getSwipeTouchListener(
				(BaseActivity) getActivity(), getArguments().getString(
						"__action_name")));

		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		SnsServiceListFragment._baseActivity = ((BaseActivity) getActivity());
		final ConfigurationManager configurationManager = ConfigurationManager
				.getInstance(getActivity());

		final Bundle arguments = getArguments();
		mTextColor = configurationManager.getColor(
				"default_contents_sub_text_color", Color.BLACK);
		mBgColor = configurationManager.getColor(
				"default_contents_text_background_color",
				Color.WHITE);

		mCustomLists = ConfigurationManager.parseCustomLists(getActivity(),
				arguments);

		final PullToRefreshListView listView = getPullToRefreshListView();
		listView.getRefreshableView().setDivider(null);
		listView.getRefreshableView().setDividerHeight(
				getResources().getDimensionPixelSize(
						R.dimen.default_list_divider_height));

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				new AsyncTask<Void, Void, Bundle>() {
					@Override
					protected Bundle doInBackground(Void... params) {
						Bundle bundle;
						// When offline, the refresh rebuilds from the bundle the fragment was
						// created with.
						if (Util.isNetworkConnected(_baseActivity)) {
							String config = ConfigurationManager.getInstance(_baseActivity)
									.downloadConfiguration();
							bundle = ActionManager.getInstance(_baseActivity)
									.parseActionArg(_baseActivity, config,
											SnsServiceListFragment.this);
						} else {
							bundle = arguments;
						}
						return bundle;
					}

					@Override
					protected void onPostExecute(Bundle bundle) {
						// The indicator is stopped before the detach check, so it always ends.
						listView.onRefreshComplete();
						if (getActivity() == null) {
							return;
						}
						showServiceList(bundle);
					}
				}.execute();
			}
		});

		showServiceList(arguments);
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {

		// The swipe check is repeated here, so direct calls also ignore taps made during a swipe.
		if (BaseActivity.isSwipeInProgress()) {
			return;
		}

		super.onListItemClick(listView, view, position, id);
		ActionManager actionManager = ActionManager.getInstance(getActivity());
		Bundle arguments = actionManager.getCachedArgument(this,
				getArguments());

		// One row precedes the services, so position 1 maps to services index 0.
		String key = JSONConverter.parseArrayKey("services",
				position - 1);
		Bundle service = arguments.getBundle(key);

		// アイテム数を数える
		int count;
		// Counts contiguous items starting at index 0 and stops at the first missing index.
		for (count = 0; service.getBundle(JSONConverter.parseArrayKey("items",
				count)) != null; count++) {
		}

		// Only a count of exactly one opens a URL directly; a service with no items also goes to
		// the account list. A single item without a URL makes the tap do nothing.
		if (count == 1) {
			String url = service.getBundle(
					JSONConverter.parseArrayKey("items", 0)).getString(
					"contents_sns_item_url");
			if (url != null) {
				String title = ((BaseActivity) getActivity()).getTitleText();
				Util.handleUrlOpen(getActivity(), url, title);
				Tracker.getSession().trackPageView(url, "SNS_Android");
			}
		} else {
			SnsAccountListFragment fragment = new SnsAccountListFragment();
			// The cached argument bundle itself receives the key and becomes the new fragment's
			// arguments.
			arguments.putString("_service_bundle_key", key);

			fragment.setArguments(arguments);
			((BaseActivity) getActivity()).setContent(fragment);
		}
	}

	/**
	 * Clears the adapter and appends services from index 0 until the first missing index; the
	 * adapter is created and attached only on the first call.
	 */
	private void showServiceList(Bundle argument) {
		if (mAdapter == null) {
			mAdapter = new SnsServiceAdapter(
					(BaseActivity) getActivity(),
					R.layout.contents_sns_item, mTextColor, mBgColor,
					mCustomLists);
			setListAdapter(mAdapter);
		}

		mAdapter.clearAllServices();

		ActionManager actionManager = ActionManager.getInstance(getActivity());
		Bundle cachedArgument = actionManager.getCachedArgument(this, argument);

		for (int i = 0; cachedArgument.getBundle(
				JSONConverter.parseArrayKey("services", i)) != null; i++) {
			mAdapter.addService(cachedArgument.getBundle(
					JSONConverter.parseArrayKey("services", i)));
		}
		mAdapter.notifyDataSetChanged();
	}
}
