/*
 * Lists the items of an RSS, iCalendar or Twitter data source in a pull-to-refresh list. For RSS,
 * it also pages in more rows and opens a tapped item according to the configured view type.
 * onCreate takes the data source either from the arguments or from a nested bundle named by
 * "_target_item", and builds the matching adapter. onCreateView adds a category header when a
 * category was passed. onActivityCreated wires up refresh and load-more and starts an update when
 * the list is empty. mUpdateTask holds the current refresh task and is replaced by runUpdateTask.
 * mPage, mCurrentCount and mHasNext carry paging state between load-more calls.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.rss.RssData.CategoryField;
import com.ixvabex.android.lib.rss.RssData.Field;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.DataSourceManager.DataSourceInfo;
import com.ixvabex.android.reagepro.music.DataSourceManager.ICalendarDataSourceInfo;
import com.ixvabex.android.reagepro.music.DataSourceManager.RssDataSourceInfo;
import com.ixvabex.android.reagepro.music.DataSourceManager.TwitterDataSourceInfo;
import com.ixvabex.android.reagepro.music.DataSourceManager.UpdateResult;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomICalendarAdapter;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomRssAdapter;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomTwitterAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizableBabelView;
import com.ixvabex.android.reagepro.music.widget.CustomizableLoadMorePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.CustomozablePullToRefreshTopSwipeCancelable;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import jp.co.mk_group.mkportal.R;

public class InfoContentFragment extends CustomizablePullToRefreshListFragment implements CustomozablePullToRefreshTopSwipeCancelable {

	/**
	 * Page size in rows used to size each load-more request.
	 */
	protected static final int LIMIT = 20;
    
	private DataSourceInfo _dataSource;
	private ListAdapter _adapter;
	private String _category;
	private String _dispCategory;
	private int _iconCategoryId;
	private UpdateTask mUpdateTask;
	/**
	 * Paging state. mPage counts pages already requested. mCurrentCount is the row count last
	 * seen, starting at one page. mHasNext turns false once a load brings no new rows.
	 */
	private boolean mHasNext = true;
	private int mPage = 1;
	private int mCurrentCount = LIMIT;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// The category, label and icon keys are read from the outer bundle before args may be
		// switched to the nested bundle named by "_target_item".
		String name = args.getString("_target_item");
		_category = args.getString("_target_category");
		_dispCategory = args.getString("_target_disp_category");
		_iconCategoryId = args.getInt("_target_category_icon_id");
		if(name != null) {
			// From here, "data_source" and the adapter configuration come from the nested bundle.
			args = args.getBundle(name);
		}
		String dataSourceName = args.getString("data_source");
		if(dataSourceName != null) {
			_dataSource = DataSourceManager.getInstance(getActivity()).getDataSourceInfo(dataSourceName);
			if(_dataSource instanceof RssDataSourceInfo) {
				// Only RSS sources can be filtered by a category; the category overload is chosen
				// when the previous screen passed one.
				if(_category != null) {
					_adapter = createCustomRssAdapter(getActivity(), (RssDataSourceInfo) _dataSource, _category, args);
					DataSourceManager.getInstance(getActivity()).updateSafely(getActivity(), _dataSource);
				}else {
					_adapter = createCustomRssAdapter(getActivity(), (RssDataSourceInfo) _dataSource, args);
					DataSourceManager.getInstance(getActivity()).updateSafely(getActivity(), _dataSource);
				}
			} else if (_dataSource instanceof ICalendarDataSourceInfo) {
                _adapter = new CustomICalendarAdapter(getActivity(), (ICalendarDataSourceInfo) _dataSource, args);
                DataSourceManager.getInstance(getActivity()).updateSafely(getActivity(), _dataSource);
            } else if (_dataSource instanceof TwitterDataSourceInfo) {
				_adapter = new CustomTwitterAdapter(getActivity(), (TwitterDataSourceInfo) _dataSource, args);
				DataSourceManager.getInstance(getActivity()).updateSafely(getActivity(), _dataSource);
			}
		}
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(false) does not interrupt a running update. The task's isCancelled checks stop it
        // between steps, and AsyncTask skips onPostExecute for a cancelled task.
        if (mUpdateTask != null) {
            mUpdateTask.cancel(false);
            mUpdateTask = null;
        }
    }
	
	/**
	 * Subclass hook. The default ignores the context and info parameters and builds the adapter
	 * from getActivity(), _dataSource and _category.
	 */
	protected CustomRssAdapter createCustomRssAdapter(Context context, RssDataSourceInfo info, String category, Bundle args) {
		return new CustomRssAdapter(getActivity(), (RssDataSourceInfo) _dataSource, _category, args);
	}
	
	protected CustomRssAdapter createCustomRssAdapter(Context context, RssDataSourceInfo info, Bundle args) {
		return new CustomRssAdapter(getActivity(), (RssDataSourceInfo) _dataSource, args);
	}
	
	@Override
	protected CustomizablePullToRefreshListView onCreateCustomizablePullToRefreshListView(Context context) {
		// Runs after onCreate has set _adapter. This check must match the one in
		// onActivityCreated, which casts the list view to the load-more type under the same
		// condition.
		if(_adapter instanceof CustomRssAdapter) {
			return new CustomizableLoadMorePullToRefreshListView(context);
		}else {
			return new CustomizablePullToRefreshListView(context);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The header is added only for a category view. This extra header row is why
		// onListItemClick subtracts one more position when _category is set.
		if(_category != null) {
			CustomizablePullToRefreshListView prlv = (CustomizablePullToRefreshListView) super.onCreateView(inflater, container, savedInstanceState);
			
			View header = inflater.inflate(R.layout.contents_info_header, null, false);
			ConfigurationManager manager = ConfigurationManager.getInstance(getActivity());
			Bundle args = getArguments();
			CustomizableBabelView babel = (CustomizableBabelView) header.findViewById(R.id.contents_info_header);
			babel.setConfiguration(args);
			
			TextView headerText = (TextView) header.findViewById(R.id.contents_info_header_text);
			headerText.setText(_dispCategory);
			// Text colour falls back from "contents_photo_category_all_text_color" to
			// "text_color", then to black.
			headerText.setTextColor(
					manager.getColor(args, "contents_photo_category_all_text_color", manager.getColor(args, "text_color", Color.BLACK)));
			
			// getInt returns 0 for a missing "_target_category_icon_id" key, so in that case no
			// icon is set.
			if(_iconCategoryId > 0) {
				((ImageView) header.findViewById(R.id.contents_info_header_icon)).setImageResource(_iconCategoryId);
			}
			// Passing false makes the header unselectable, so tapping it does not reach
			// onListItemClick.
			prlv.getRefreshableView().addHeaderView(header, null, false);
			return prlv;
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		PullToRefreshListView prlv = getPullToRefreshListView();
		prlv.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                runUpdateTask();
			}
		});
		if(_adapter instanceof CustomRssAdapter) {
			final CustomizableLoadMorePullToRefreshListView listViewLoadable = (CustomizableLoadMorePullToRefreshListView) prlv;
			listViewLoadable.setOnLoadMoreListener(new CustomizableLoadMorePullToRefreshListView.OnLoadMoreListener() {
				@Override
				public void onLoadMore() {
					// Once paging is exhausted, the spinner is simply closed without a query.
					if(mHasNext) {
						new AsyncTask<Void, Void, Cursor>() {

							@Override
							protected Cursor doInBackground(Void... params) {
								// Each load asks for a cursor sized to the next page count, (mPage
								// + 1) * LIMIT, and that cursor replaces the adapter's cursor.
								return ((CustomRssAdapter) _adapter).newCursor(_category, (mPage + 1) * LIMIT, 0);
							}

							@Override
							protected void onPostExecute(Cursor result) {
								((CustomRssAdapter) _adapter).changeCursor(result);
								int count = result.getCount();
								// Worked example: the first load-more asks for 40 rows. If 35 come
								// back, 35 > 20, so mCurrentCount becomes 35 and mPage becomes 2.
								// The next load asks for 60 rows. If 35 come back again, 35 <= 35,
								// so mHasNext turns false.
								if(count <= mCurrentCount) {
									mHasNext = false;
								}else {
									mCurrentCount = count;
									mPage++;
								}
								listViewLoadable.onLoadMoreComplete();
							}

							@Override
							protected void onCancelled() {
								// A cancelled load must still close the load-more indicator, or it
								// would stay visible.
								listViewLoadable.onLoadMoreComplete();
							}
							
						}.execute((Void) null);
					}else {
						listViewLoadable.onLoadMoreComplete();
					}
				}
			});
		}
		if(_adapter != null) {
			this.setListAdapter(_adapter);
			if(_adapter.getCount() == 0) {
				this.getPullToRefreshListView().setRefreshing();
                runUpdateTask();
			}
		}
		// Registers this fragment as the active child; onResume repeats this each time the
		// fragment comes back.
		setChildFragment(this);
	}

    /**
     * At most one refresh task is tracked. The previous one is cancelled without interruption, so
     * its onPostExecute will not end the spinner that the new task now owns.
     */
    private void runUpdateTask() {
        if (mUpdateTask != null) {
            mUpdateTask.cancel(false);
            mUpdateTask = null;
        }
        mUpdateTask = new UpdateTask();
        mUpdateTask.execute((Void) null);
    }

	@Override
	public void onListItemClick(ListView l, View v, final int position, final long orgId) {
		// skip the pull-to-refresh header and, when shown, the category header
		Cursor cursor = (Cursor) _adapter.getItem(position - (_category != null ? 1 : 0) - 1);
		// Subclass hook; returning true replaces the default handling below.
		if (onRssItemClicked(l, v, cursor)) {
		    return;
		}
		Bundle arguments = getArguments();
		Bundle args = arguments;
		String name = arguments.getString("_target_item");
		if(name != null) {
			args = arguments.getBundle(name);
		}
		// Falls back to the outer bundle when "_target_item" names no nested bundle.
		if(args == null) {
			args = arguments;
		}
		String viewType = args.getString("rss_item_view");
		if(viewType == null) {
			viewType = "link";
		}
		long id = cursor.getLong(cursor.getColumnIndex(Field._id.name()));
		String title = cursor.getString(cursor.getColumnIndex(Field.title.name()));
		// The title override and custom label come from the row's views, so they carry whatever
		// text the adapter displayed.
		String titleOver = ((TextView) v.findViewById(R.id.rss_title)).getText().toString();
        String customLabel = ((TextView) v.findViewById(R.id.custom_list_label)).getText().toString();
		String url = cursor.getString(cursor.getColumnIndex(Field.link.name()));
		String desc = cursor.getString(cursor.getColumnIndex(Field.description.name()));
		byte[] thumb = cursor.getBlob(cursor.getColumnIndex(Field.thumbnail.name()));
		long pubDate = cursor.getLong(cursor.getColumnIndex(Field.pubDate.name()));
		
		// Dispatch rules: "link" with a non-empty URL opens the URL and tracks the page view.
		// "description" with a non-empty description opens InfoDetailFragment. "youtube" always
		// opens YoutubeDetailLinkFragment. Any other case, such as "link" with an empty URL, does
		// nothing.
		if(viewType.equals("link") && url != null && url.length() > 0) {
			Util.handleUrlOpen(getActivity(), url, ((BaseActivity) getActivity()).getTitleText());
            Tracker.getSession().trackPageView(url, "RSS_Android");
		}else if(viewType.equals("description") && desc != null && desc.length() > 0) {
			// These keys are written into this fragment's own arguments bundle, which is then
			// handed to the detail fragment.
			arguments.putString("_url", url);
			arguments.putString("_title", title);
			arguments.putString("_title_override", titleOver);
			arguments.putString("_custom_label", customLabel);
			arguments.putString("_description", desc);
			arguments.putLong("_pubDate", pubDate);
			InfoDetailFragment f = new InfoDetailFragment();
			f.setArguments(arguments);
			((BaseActivity)getActivity()).setContent(f, BaseActivity.DEFAULT_COMPONENTS);
		}else if(viewType.equals("youtube")) {

			StringBuffer catStr = new StringBuffer("");
			// Item categories are looked up through the data source named by the configuration's
			// "data_source" value, not through _dataSource.
			String prevDSName = ConfigurationManager.getInstance(getActivity()).getString("data_source", null);
			DataSourceInfo prevDSInfo = DataSourceManager.getInstance(getActivity()).getDataSourceInfo(prevDSName);
			if (prevDSInfo instanceof RssDataSourceInfo) {
				Cursor ctCursor = RssData.getInstance(getActivity(), ((RssDataSourceInfo) prevDSInfo).getFeedUrls()).selectCategoryForItem(id);
				try {
					if (ctCursor.moveToFirst()) {
						// Category names are joined with no separator; for example, "News" and
						// "Live" become "NewsLive".
						for (int i = 0; i < ctCursor.getCount(); i++) {
							String ctStr = ctCursor.getString(ctCursor.getColumnIndex(CategoryField.name.name()));
							catStr.append(ctStr);
							ctCursor.moveToNext();
						}
					}
				} finally {
					ctCursor.close();
				}
			}
			YoutubeDetailLinkFragment f = new YoutubeDetailLinkFragment();
			arguments.putString("_url", url);
			arguments.putString("_title", title);
			// The thumbnail key is set only when the row has an image blob.
			if(thumb != null) {
				arguments.putByteArray("_thumbnail", thumb);
			}
			arguments.putString("_description", desc);
			arguments.putLong("_pubDate", pubDate);
			arguments.putString("_category", catStr.toString());
			f.setArguments(arguments);
			((BaseActivity)getActivity()).setContent(f, BaseActivity.DEFAULT_COMPONENTS);
		}
	}

    protected boolean onRssItemClicked(AdapterView<?> l, View v, Cursor cursor) {
	    return false;
    }

    @Override
	public void onResume() {
		super.onResume();
		setChildFragment(this);
	}

	@Override
	public void swipeLeftOverride() {
		// nothing
	}

	@Override
	public void swipeRightOverride() {
		((BaseActivity) this.getActivity()).performSwipeRightPopBack();
	}

	@Override
	public boolean isFireActionOnSameAction() {
		return true;
	}

	/**
	 * For RSS sources, this clears the cached images before updating. Cancellation is checked
	 * before each step, so a replaced or destroyed task stops early and returns null.
	 */
	private class UpdateTask extends AsyncTask<Void, Void, UpdateResult> {
		@Override
		protected UpdateResult doInBackground(Void... params) {
			if(isCancelled()) {
				return null;
			}
			if (_dataSource instanceof RssDataSourceInfo) {
				RssData rssData = RssData.getInstance(getActivity(), ((RssDataSourceInfo) _dataSource).getFeedUrls());
				rssData.clearAllImage();
			}
			if(isCancelled()) {
				return null;
			}
			return DataSourceManager.getInstance(getActivity()).update(getActivity(), _dataSource);
		}
		@Override
		protected void onPostExecute(UpdateResult result) {
			// The spinner is ended only by a live, attached task; a cancelled task leaves it to
			// the task that replaced it.
			if(!isCancelled() && !isDetached()) {
				getPullToRefreshListView().onRefreshComplete();
			}
		}
	}
}
