/*
 * Shows paged search results for a keyword from its arguments, using SearchAdapter both to fetch
 * pages and to back the list. The first page (offset 0) is loaded by UpdateTask when the activity
 * is created with an empty adapter or on pull-to-refresh; further pages come from a load-more
 * AsyncTask whose offset is mPage times LIMIT. Both append to the adapter and store the page in
 * mResult, and the refresh path also writes the keyword and total count into the list header.
 * mHasNext, mPage and mCurrentCount carry paging state between load-more calls. Tapping a row
 * opens a discography detail fragment inside SearchActivity.
 */
package com.ixvabex.android.reagepro.music.contents.search.avex;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.CustomizableActivity;
import com.ixvabex.android.reagepro.music.SearchActivity;
import com.ixvabex.android.reagepro.music.contents.discography.avex.NewAvexDiscographyDetailFragment;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.header.CustomizableHeader;
import com.ixvabex.android.reagepro.music.widget.CustomizableBabelView;
import com.ixvabex.android.reagepro.music.widget.CustomizableLoadMorePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import jp.co.mk_group.mkportal.R;

public class SearchFragment extends CustomizablePullToRefreshListFragment {

	/**
	 * Arguments key holding the keyword that every query sends.
	 */
	public static final String ARG_KEY_KEYWORD = "_keyword";

	/**
	 * Page size for every query and the step by which load-more offsets advance.
	 */
	public static final int LIMIT = 20;

	private SearchAdapter mAdapter;

	private UpdateTask mUpdateTask;

	private TextView mListHeader;
	private SearchAdapter.SearchResult mResult;

	private int mTextColor;

	private String mKeyword;

	/**
	 * Cleared once a load-more page is no larger than mCurrentCount; afterwards load-more
	 * completes at once without a request.
	 */
	private boolean mHasNext = true;
	/**
	 * Multiplied by LIMIT to give the next load-more offset; starts at 1 because the refresh loads
	 * offset 0.
	 */
	private int mPage = 1;
	private int mCurrentCount = LIMIT;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();

		mKeyword = arguments.getString(ARG_KEY_KEYWORD);

		// Defaults to white for row text, while the header below falls back to black.
		mTextColor = ConfigurationManager.getInstance(getActivity()).getColor(
				arguments, "text_color", Color.WHITE);

		mAdapter = new SearchAdapter(getActivity(), arguments, mTextColor);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		CustomizablePullToRefreshListView listView = (CustomizablePullToRefreshListView) super
				.onCreateView(inflater, container, savedInstanceState);

		View header = inflater.inflate(
				R.layout.contents_photo_category_header, null, false);

		ConfigurationManager manager = ConfigurationManager
				.getInstance(getActivity());
		Bundle arguments = getArguments();

		CustomizableBabelView allFrameButton = (CustomizableBabelView) header
				.findViewById(R.id.category_all_frame);
		allFrameButton.setConfiguration(arguments);

		mListHeader = (TextView) header.findViewById(R.id.category_all_text);

		// mResult outlives the view, so a view rebuilt after a search has finished shows the count
		// immediately instead of an empty header.
		if (mResult != null) {
			mListHeader.setText(String.format("%sの検索結果 (%d件)", mKeyword,
					mResult.getTotalCount()));
		} else {
			mListHeader.setText("");
		}

		int textColor = manager.getColor(arguments, "text_color", Color.BLACK);
		mListHeader.setTextColor(manager.getColor(arguments,
				"contents_photo_category_all_text_color", textColor));

		header.setBackground(manager.getDrawable(arguments,
				"contents_photo_category_all_background"));

		mListHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		listView.getRefreshableView().addHeaderView(header, null, true);

		// Requires the host activity to be a CustomizableActivity, or the cast throws.
		CustomizableActivity activity = ((CustomizableActivity) getActivity());
		activity.disableSocialShare();

		return listView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This cast holds because onCreateCustomizablePullToRefreshListView returns the load-more
		// list view.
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
				if (!mHasNext) {
					listView.onLoadMoreComplete();
					return;
				}

				new AsyncTask<Void, Void, SearchAdapter.SearchResult>() {

					@Override
					protected SearchAdapter.SearchResult doInBackground(
							Void... params) {
						// Example: with mPage 1 the request asks for 20 rows from offset 20, after
						// the rows the refresh loaded from offset 0.
						return mAdapter.query(mKeyword, LIMIT, mPage * LIMIT);
					}

					@Override
					protected void onPostExecute(SearchAdapter.SearchResult result) {
						// The fragment is no longer attached, so the result is dropped.
						if (getActivity() == null) {
							return;
						}
						if (result.isError()) {
							Toast.makeText(getActivity(),
									"検索中にエラーが発生しました。",
									Toast.LENGTH_SHORT).show();
							listView.onLoadMoreComplete();
							return;
						}
						mResult = result;
						mAdapter.mergeResult(mResult);

						int itemsCount = result.getItemsCount();
						// A page with no more items than mCurrentCount ends paging; a larger one
						// raises mCurrentCount to its size and advances mPage.
						if (itemsCount <= mCurrentCount) {
							mHasNext = false;
						} else {
							mCurrentCount = itemsCount;
							mPage += 1;
						}

						listView.onLoadMoreComplete();
					}

					@Override
					protected void onCancelled() {
						listView.onLoadMoreComplete();
					}
				}.execute((Void) null);
			}
		});

		// Fetching only when the adapter is empty keeps a recreated view with rows already loaded
		// from querying again.
		if (mAdapter != null) {
			setListAdapter(mAdapter);
			if (mAdapter.getCount() == 0) {
				getPullToRefreshListView().setRefreshing();
				runUpdateTask();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		CustomizableHeader header = (CustomizableHeader) getFragmentManager()
				.findFragmentById(R.id.header);

		if (header != null)
			header.setTitleText("検索結果");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// After cancel, AsyncTask skips onPostExecute, so a late result cannot touch the destroyed
		// fragment.
		if (mUpdateTask != null) {
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position,
			long id) {
		// Offset by the two list header rows
		SearchAdapter.SearchResultItem item = (SearchAdapter.SearchResultItem) mAdapter
				.getItem(position - 2);

		NewAvexDiscographyDetailFragment fragment = new NewAvexDiscographyDetailFragment();
		// The fragment's own arguments bundle gains the detail URL and is handed to the detail
		// fragment as its arguments.
		Bundle args = getArguments();
		args.putString("_detail_url", item.getDetailUrl());
		fragment.setArguments(args);

		((SearchActivity) getActivity()).setContent(fragment);
	}

	@Override
	protected CustomizablePullToRefreshListView onCreateCustomizablePullToRefreshListView(
			Context context) {
		// Returns the load-more list view that the cast in onActivityCreated depends on.
		return new CustomizableLoadMorePullToRefreshListView(context);
	}

	private void runUpdateTask() {
		// Cancelling the previous task keeps an older, slower query from applying its result after
		// a newer one.
		if (mUpdateTask != null) {
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}

		mUpdateTask = new UpdateTask();
		mUpdateTask.execute((Void) null);
	}

	private class UpdateTask extends
			AsyncTask<Void, Void, SearchAdapter.SearchResult> {

		@Override
		protected SearchAdapter.SearchResult doInBackground(Void... params) {
			if (isCancelled()) {
				return null;
			}

			return mAdapter.query(mKeyword, LIMIT, 0);
		}

		@Override
		protected void onPostExecute(SearchAdapter.SearchResult result) {
			if (isCancelled() || isDetached()) {
				return;
			}

			// Ends the refresh indicator before the error check so it stops on failure too.
			getPullToRefreshListView().onRefreshComplete();

			if (result.isError()) {
				Toast.makeText(getActivity(), "検索中にエラーが発生しました。",
						Toast.LENGTH_SHORT).show();
				return;
			}

			mResult = result;
			mAdapter.mergeResult(mResult);
			mListHeader.setText(String.format("%sの検索結果 (%d件)", mKeyword,
					result.getTotalCount()));
		}
	}

}
