/*
 * Lists the accounts of one SNS service picked in SnsServiceListFragment, under a header that
 * shows the service's label. The "_service_bundle_key" argument names the nested bundle whose
 * "items" entries are the accounts. Tapping an account opens a TwitterFragment when the item names
 * a known data source; otherwise it opens the item's URL and records a page view. Pull-to-refresh
 * downloads the configuration again, reparses it and rebuilds the list, reusing the current
 * arguments when offline. A right swipe pops back instead of navigating.
 */
package com.ixvabex.android.reagepro.music.contents.sns;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.ActionManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.sns.adapter.SnsAccountAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.CustomozablePullToRefreshTopSwipeCancelable;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import jp.co.mk_group.mkportal.R;

public class SnsAccountListFragment extends
		CustomizablePullToRefreshListFragment implements
		CustomozablePullToRefreshTopSwipeCancelable {

	/**
	 * Created by the first showAccountList call and reused after that; each later call clears and
	 * refills it.
	 */
	private SnsAccountAdapter mAdapter;
	private int mTextColor;
	private int mBgColor;
	private ConfigurationManager.CustomListStyle[] mCustomLists;
	/**
	 * Key of the service bundle inside the arguments; set from the same argument in both
	 * onCreateView and onActivityCreated.
	 */
	private String mServiceBundleKey;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setChildFragment(this);
		
		ConfigurationManager configurationManager = ConfigurationManager
				.getInstance(getActivity());

		final Bundle arguments = getArguments();
		mServiceBundleKey = arguments.getString("_service_bundle_key");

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

		// The download runs off the main thread and the list is rebuilt once it returns.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				new AsyncTask<Void, Void, Bundle>() {
					@Override
					protected Bundle doInBackground(Void... params) {
						Bundle bundle;
						Activity activity = getActivity();
						// With no attached activity or no network, the original arguments are
						// returned, so the list is rebuilt from what it already showed.
						if (activity != null && Util.isNetworkConnected(activity)) {
							String config = ConfigurationManager.getInstance(
									activity).downloadConfiguration();

							bundle = ActionManager.getInstance(activity)
									.parseActionArg(activity, config,
											SnsAccountListFragment.this);
						} else {
							bundle = arguments;
						}
						return bundle;
					}

					@Override
					protected void onPostExecute(Bundle bundle) {
						// The refresh indicator is stopped first, so it ends even when the
						// fragment has been detached and the list is not rebuilt.
						listView.onRefreshComplete();
						if (getActivity() == null) {
							return;
						}
						showAccountList(bundle);
					}
				}.execute();
			}
		});

		// Initial fill from the arguments passed in by SnsServiceListFragment.
		showAccountList(arguments);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.pull_list_fragment, container,
				false);
		final CustomizablePullToRefreshListView listView = (CustomizablePullToRefreshListView) layout
				.findViewById(R.id.pull_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// A tap that ends a swipe is dropped.
				if (BaseActivity.isSwipeInProgress()) {
					return;
				}

				onListItemClick(listView.getRefreshableView(), view, position, id);
			}
		});

		LayoutInflater headerInflater = inflater;
		View header = headerInflater.inflate(R.layout.contents_sns_header,
				null, false);

		ConfigurationManager configurationManager = ConfigurationManager
				.getInstance(getActivity());
		final Bundle arguments = getArguments();
		// Read here already because onCreateView runs before onActivityCreated and the header text
		// comes from the service bundle.
		mServiceBundleKey = arguments.getString("_service_bundle_key");
		String serviceText = arguments.getBundle(mServiceBundleKey).getString(
				"contents_sns_service_text");

		TextView headerTextView = (TextView) header
				.findViewById(R.id.contents_sns_header_text);
		headerTextView.setText(serviceText);
		// The configured subtitle colour wins; the "text_color" argument, or black, is only the
		// fallback.
		headerTextView.setTextColor(configurationManager.getColor(
				"default_contents_subtitle_text_color",
				configurationManager.getColor(
						arguments,
						"text_color",
						Color.BLACK)));
		headerTextView.setBackgroundColor(configurationManager.getColor(
				"default_title_subkey_color", Color.WHITE));

		// The header is added as not selectable, and it shifts every item position by one; see
		// onListItemClick.
		listView.getRefreshableView().addHeaderView(header, null, false);

		listView.setOnTouchListener(listView.getSwipeTouchListener(
				(BaseActivity) getActivity(), getArguments().getString(
						"__action_name")));
		return layout;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		// Positions count the header rows too, so position 2 is the first account: index 0 of
		// "items".
		super.onListItemClick(listView, view, position, id);

		// position - 2 は headerを減算するため
		String key = JSONConverter.parseArrayKey("items",
				position - 2);
		Bundle item = getArguments().getBundle(mServiceBundleKey)
				.getBundle(key);

		String dataSourceId = item
				.getString("data_source");
		String url = item.getString("contents_sns_item_url");

		// Both a missing value and the literal string "null" mean the item has no data source.
		if (dataSourceId != null && !dataSourceId.equals("null")) {
			DataSourceManager dataSourceManager = DataSourceManager
					.getInstance(getActivity());
			DataSourceManager.DataSourceInfo dataSourceInfo = dataSourceManager
					.getDataSourceInfo(dataSourceId);

			// An unknown data-source id makes the tap do nothing; the item's URL is not tried as a
			// fallback.
			if (dataSourceInfo == null) {
				return;
			}

			TwitterFragment fragment = new TwitterFragment();
			// The fragment's own arguments bundle is reused and gains the two keys that
			// TwitterFragment.onCreate reads to locate this item.
			Bundle argument = getArguments();
			argument.putString("_serviceBundleKey", mServiceBundleKey);
			argument.putString("_itemBundleKey", key);
			fragment.setArguments(argument);
			((BaseActivity) getActivity())
					.setContent(fragment, BaseActivity.DEFAULT_COMPONENTS);
		} else if (url != null) {

			// The current title is handed over together with the URL.
			String title = ((BaseActivity) getActivity()).getTitleText();
			Util.handleUrlOpen(getActivity(), url, title);
			Tracker.getSession().trackPageView(url, "SNS_Android");

		}

	}

	/**
	 * Rebuilds the adapter from the given bundle. All accounts are cleared, then items are
	 * appended from index 0 upward until the first missing index. A gap therefore ends the list,
	 * and a service with no items leaves it empty.
	 */
	private void showAccountList(Bundle arguments) {
		if (mAdapter == null) {
			mAdapter = new SnsAccountAdapter(
					(BaseActivity) getActivity(),
					R.layout.contents_generic_icon_label_group_info_item,
					mTextColor, mBgColor, mCustomLists);
			setListAdapter(mAdapter);
		}

		mAdapter.clearAllAccounts();

		ActionManager actionManager = ActionManager.getInstance(getActivity());

		Bundle account = actionManager.getCachedArgument(
				SnsAccountListFragment.this, arguments).getBundle(
				mServiceBundleKey);

		for (int i = 0; account.getBundle(JSONConverter.parseArrayKey("items", i)) != null; i++) {
			mAdapter.addAccount(account
					.getBundle(JSONConverter.parseArrayKey("items", i)));
		}
		mAdapter.notifyDataSetChanged();
	}

	/*********************** CustomozablePullToRefreshTopSwipeCancelable *****************************/
	@Override
	public void swipeLeftOverride() {
		// do nothing.
	}

	/**
	 * A right swipe pops the back stack instead of running the default swipe action; left swipes
	 * are ignored.
	 */
	@Override
	public void swipeRightOverride() {
		// スワイプをキャンセルしてポップバックする。
		((BaseActivity) getActivity()).performSwipeRightPopBack();
	}

	@Override
	public boolean isFireActionOnSameAction() {
		return true;
	}
}
