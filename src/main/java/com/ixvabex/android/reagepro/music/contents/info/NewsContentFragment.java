package com.ixvabex.android.reagepro.music.contents.info;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.UnreadManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.info.adapter.NewsRssAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.menu.ContainSubmenu;
import com.ixvabex.android.reagepro.music.menu.ListMenuFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.CustomozablePullToRefreshTopSwipeCancelable;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.mk_group.mkportal.R;

/**
 * Articles of one news source, or of all the news sources of the action
 * (<code>is_all_list</code>, where the sub menu filters by source).
 * <p>
 * Arguments: the action's arguments, with <code>_target_item</code> naming the
 * <code>items[]</code> entry shown (absent for the whole list).
 */
public class NewsContentFragment extends CustomizablePullToRefreshListFragment implements ContainSubmenu, CustomozablePullToRefreshTopSwipeCancelable {

	private NewsRssAdapter _adapter;
	private CustomizablePullToRefreshListView _listView;
	private UpdateTask mUpdateTask;

	private Bundle _itemConfig = null;
	private boolean _isParent;
	private boolean _isAllList = false;
	private String _actionName;
	private String _allString;
	private String _categoryName = null;
	private String _currentCategoryName = null;
	private Integer submenuPosition = null;
	private boolean _resumedOnce = false;

	/** data source name (or the "all" label) -> label shown in the sub menu */
	private LinkedHashMap<String, String> _subMenuMap = new LinkedHashMap<String, String>();
	/** data source of the single source list */
	private DataSourceManager.DataSourceInfo _dataSource;
	/** data sources of the whole list */
	private List<DataSourceManager.DataSourceInfo> _dataSources = new ArrayList<DataSourceManager.DataSourceInfo>();
	/** rss_item_view by feed URL for the whole list */
	private Map<String, String> _rssItemViewMap = new LinkedHashMap<String, String>();
	private List<String> _feedAllUrls = new ArrayList<String>();
	/** feed URLs shown now */
	private String[] _currentFeedUrls = new String[0];

	private TextView _newsCategoryName;

	/**
	 * Create the article list
	 *
	 * @param isParent true when the list is the action's own screen, false when
	 *                 opened from the source list
	 */
	public NewsContentFragment(boolean isParent) {
		_isParent = isParent;
	}

	public Integer getSubmenuPosition() {
		return submenuPosition;
	}

	/**
	 * Sub menu position to apply when the list comes back to the front
	 *
	 * @param submenuPosition position of the sub menu row
	 */
	public void setSubmenuPosition(Integer submenuPosition) {
		this.submenuPosition = submenuPosition;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		_allString = MultipleLanguagesManager.getInstance(getActivity()).getMessageResource("all_string");
		ListMenuFragment.setSubMenuContent(getSubMenuItem(), this);

		Bundle args = getArguments();
		_actionName = args.getString("__action_name");
		_isAllList = args.getBoolean("is_all_list");
		String targetItem = args.getString("_target_item");
		if (targetItem != null && args.getBundle(targetItem) != null) {
			_itemConfig = args.getBundle(targetItem);
		} else {
			_itemConfig = args;
		}
		// the adapter reads the action name for the unread marks
		_itemConfig.putString("__action_name", _actionName);

		ConfigurationManager cm = ConfigurationManager.getInstance(getActivity());
		String defaultThumbnail = cm.getString("default_thumbnail", null);
		if (defaultThumbnail != null) {
			_itemConfig.putString("default_thumbnail", defaultThumbnail);
		}

		DataSourceManager dsm = DataSourceManager.getInstance(getActivity());
		if (_isAllList) {
			_categoryName = _allString;
			for (int i = 0; ; i++) {
				Bundle itemBundle = _itemConfig.getBundle(JSONConverter.parseArrayKey("items", i));
				if (itemBundle == null) {
					break;
				}
				DataSourceManager.DataSourceInfo info = dsm.getDataSourceInfo(itemBundle.getString("data_source"));
				if (!(info instanceof DataSourceManager.RssDataSourceInfo)) {
					continue;
				}
				String viewType = itemBundle.getString("rss_item_view");
				for (String feedUrl : ((DataSourceManager.RssDataSourceInfo) info).getFeedUrls()) {
					_feedAllUrls.add(feedUrl);
					_rssItemViewMap.put(feedUrl, viewType);
				}
				_dataSources.add(info);
				dsm.updateSafely(getActivity(), info);
			}
			_currentFeedUrls = _feedAllUrls.toArray(new String[_feedAllUrls.size()]);
			_adapter = new NewsRssAdapter(getActivity(), _feedAllUrls, _itemConfig);
		} else {
			_categoryName = _itemConfig.getString("tab_item_indicator_text");
			String dataSourceName = _itemConfig.getString("data_source");
			DataSourceManager.DataSourceInfo info = (dataSourceName != null ? dsm.getDataSourceInfo(dataSourceName) : null);
			if (info instanceof DataSourceManager.RssDataSourceInfo) {
				_dataSource = info;
				_currentFeedUrls = ((DataSourceManager.RssDataSourceInfo) info).getFeedUrls();
				_adapter = new NewsRssAdapter(getActivity(), (DataSourceManager.RssDataSourceInfo) info, _itemConfig);
				dsm.updateSafely(getActivity(), info);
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		BaseActivity activity = (BaseActivity) getActivity();
		activity.disableShareMenu(true);
		activity.disableSubMenu(!_isAllList);

		View retval = inflater.inflate(R.layout.pull_list_fragment, container, false);
		_listView = (CustomizablePullToRefreshListView) retval.findViewById(R.id.pull_listview);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!BaseActivity.isSwipeInProgress()) {
					onListItemClick(_listView.getRefreshableView(), view, position, id);
				}
			}
		});
		_listView.setOnTouchListener(_listView.getSwipeTouchListener(activity, getArguments().getString("__action_name")));

		ConfigurationManager cm = ConfigurationManager.getInstance(getActivity());
		View header = inflater.inflate(R.layout.contents_blog_header, null, false);
		_newsCategoryName = (TextView) header.findViewById(R.id.blog_category_name);
		_newsCategoryName.setText(_categoryName);
		int defaultTextColor = cm.getColor(getArguments(), "text_color", 0xFF000000);
		_newsCategoryName.setTextColor(cm.getColor("default_contents_subtitle_text_color", defaultTextColor));
		_newsCategoryName.setBackgroundColor(cm.getColor("default_title_subkey_color", 0xFFFFFFFF));
		_listView.getRefreshableView().addHeaderView(header, null, false);
		return retval;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		PullToRefreshListView listView = getPullToRefreshListView();
		listView.getRefreshableView().setDivider(null);
		listView.getRefreshableView().setDividerHeight(getResources().getDimensionPixelSize(R.dimen.default_list_divider_height));
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				runUpdateTask();
			}
		});

		if (_adapter != null) {
			setListAdapter(_adapter);
			// first time only
			if (_adapter.getCount() == 0) {
				getPullToRefreshListView().setRefreshing();
				runUpdateTask();
			}
		}
		if (!_isParent) {
			setChildFragment(this);
		}
	}

	private void runUpdateTask() {
		if (mUpdateTask != null) {
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}
		mUpdateTask = new UpdateTask();
		mUpdateTask.execute((Void) null);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (_adapter == null) {
			return;
		}
		// the pull-to-refresh header and the category header come first
		Cursor item = (Cursor) _adapter.getItem(position - 2);
		if (item == null) {
			return;
		}

		String url = item.getString(item.getColumnIndex(RssData.Field.link.name()));
		String title = item.getString(item.getColumnIndex(RssData.Field.title.name()));
		String description = item.getString(item.getColumnIndex(RssData.Field.description.name()));
		long pubDate = item.getLong(item.getColumnIndex(RssData.Field.pubDate.name()));
		String imageUrl = item.getString(item.getColumnIndex(RssData.Field.thumbnail_url.name()));
		String guid = item.getString(item.getColumnIndex(RssData.Field.guid.name()));

		String view;
		if (_isAllList) {
			String feedUrl = item.getString(item.getColumnIndex(RssData.SourceField.feed_url.name()));
			view = _rssItemViewMap.get(feedUrl);
		} else {
			view = _itemConfig.getString("rss_item_view");
		}
		if (view == null) {
			view = "link";
		}

		UnreadManager.getInstance(getActivity()).setNewsAlreadyRead(guid);

		TextView titleView = (TextView) v.findViewById(R.id.rss_title);
		String shownTitle = (titleView != null && titleView.getTag() instanceof String) ? (String) titleView.getTag() : title;
		TextView labelView = (TextView) v.findViewById(R.id.custom_list_label);
		String customLabel = (labelView != null) ? labelView.getText().toString() : "";

		if (view.equals("link")) {
			if (url != null && url.length() > 0) {
				boolean point = ConfigurationManager.getInstance(getActivity()).isNewsReadPoint(_actionName);
				Util.handleUrlOpen(getActivity(), url, ((BaseActivity) getActivity()).getTitleText(), point);
				Tracker.getSession().trackPageView(url, "RSS_Android");
			}
		} else if (view.equals("description")) {
			Bundle args = getArguments();
			args.putString("_url", url);
			args.putString("_title", title);
			args.putString("_title_override", shownTitle);
			args.putString("_custom_label", customLabel);
			args.putString("_description", description);
			args.putLong("_pubDate", pubDate);
			args.putString("_image_url", imageUrl);
			args.putBoolean("is_all_list", _isAllList);
			NewsDetailFragment detail = new NewsDetailFragment();
			detail.setArguments(args);
			((BaseActivity) getActivity()).setContent(detail, BaseActivity.DEFAULT_COMPONENTS);
		}
	}

	@Override
	public void subMenuItemClick(int position) {
		List<String> keys = new ArrayList<String>(_subMenuMap.keySet());
		if (position < 0 || position >= keys.size()) {
			return;
		}
		String key = keys.get(position);
		String[] feedUrls;
		if (position == 0) {
			feedUrls = _feedAllUrls.toArray(new String[_feedAllUrls.size()]);
		} else {
			DataSourceManager.DataSourceInfo info = DataSourceManager.getInstance(getActivity()).getDataSourceInfo(key);
			if (!(info instanceof DataSourceManager.RssDataSourceInfo)) {
				return;
			}
			feedUrls = ((DataSourceManager.RssDataSourceInfo) info).getFeedUrls();
		}
		if (_newsCategoryName != null) {
			_newsCategoryName.setText(_subMenuMap.get(key));
		}
		_currentFeedUrls = feedUrls;
		showFeeds(feedUrls);
	}

	@Override
	public void swipeLeftOverride() {
	}

	@Override
	public void swipeRightOverride() {
		((BaseActivity) getActivity()).performSwipeRightPopBack();
	}

	@Override
	public boolean isFireActionOnSameAction() {
		return true;
	}

	/**
	 * Show the articles of the given feeds
	 *
	 * @param feedUrls feed URLs
	 */
	private void showFeeds(final String[] feedUrls) {
		if (_adapter == null || feedUrls.length == 0) {
			return;
		}
		final Context context = getActivity().getApplicationContext();
		new AsyncTask<Void, Void, Cursor>() {
			@Override
			protected Cursor doInBackground(Void... params) {
				return RssData.getInstance(context, feedUrls).selectIsAll();
			}

			@Override
			protected void onPostExecute(Cursor result) {
				if (getActivity() == null) {
					if (result != null) {
						result.close();
					}
					return;
				}
				_adapter.changeCursor(result);
				if (_listView != null) {
					_listView.getRefreshableView().setSelection(0);
				}
			}
		}.execute((Void) null);
	}

	private void createSubMenu() {
		_subMenuMap.clear();
		_subMenuMap.put(_allString, _allString);
		Bundle args = getArguments();
		for (int i = 0; ; i++) {
			Bundle itemBundle = args.getBundle(JSONConverter.parseArrayKey("items", i));
			if (itemBundle == null) {
				break;
			}
			_subMenuMap.put(itemBundle.getString("data_source"), itemBundle.getString("tab_item_indicator_text"));
		}
	}

	private List<String> getSubMenuItem() {
		createSubMenu();
		return new ArrayList<String>(_subMenuMap.values());
	}

	@Override
	public void onPause() {
		super.onPause();
		if (_newsCategoryName != null) {
			_currentCategoryName = _newsCategoryName.getText().toString();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!_isParent) {
			setChildFragment(this);
		}
		if (_currentCategoryName != null && _newsCategoryName != null) {
			_newsCategoryName.setText(_currentCategoryName);
		}
		if (submenuPosition != null) {
			ListMenuFragment.setSubMenuContent(null, this);
			subMenuItemClick(submenuPosition);
			submenuPosition = null;
		} else {
			ListMenuFragment.setSubMenuContent(getSubMenuItem(), this);
			if (_resumedOnce) {
				// back from an article: show the read marks
				showFeeds(_currentFeedUrls);
			}
		}
		_resumedOnce = true;
	}

	private class UpdateTask extends AsyncTask<Void, Void, Void> {
		private final Context mContext = getActivity().getApplicationContext();

		@Override
		protected Void doInBackground(Void... params) {
			List<DataSourceManager.DataSourceInfo> sources = new ArrayList<DataSourceManager.DataSourceInfo>();
			if (_isAllList) {
				sources.addAll(_dataSources);
			} else if (_dataSource != null) {
				sources.add(_dataSource);
			}
			DataSourceManager dsm = DataSourceManager.getInstance(mContext);
			for (DataSourceManager.DataSourceInfo info : sources) {
				if (isCancelled()) {
					return null;
				}
				RssData.getInstance(mContext, ((DataSourceManager.RssDataSourceInfo) info).getFeedUrls()).clearAllImage();
				dsm.update(mContext, info);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!isCancelled() && !NewsContentFragment.this.isDetached()) {
				getPullToRefreshListView().onRefreshComplete();
			}
			showFeeds(_currentFeedUrls);
		}
	}
}
