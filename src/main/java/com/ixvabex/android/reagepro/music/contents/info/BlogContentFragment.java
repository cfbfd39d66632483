/*
 * Shows RSS entries in a pull-to-refresh list, in one of two modes: a merged list over the feeds
 * of every data source under the "items" arguments, or the feeds of one data source, optionally
 * narrowed to a category. onCreate reads the arguments, builds the adapter and starts data source
 * updates. onActivityCreated wires pull-to-refresh, optional paging and the first load. UpdateTask
 * refreshes the sources in the background and then calls filterSubMenu to reload the cursor from a
 * set of feed URLs. In merged mode, the submenu picks which data source's URLs that reload uses.
 * Row clicks open the link or a BlogDetailFragment, as the item's view type directs.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import android.content.Context;
import android.database.Cursor;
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
import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.info.adapter.BlogRssAdapter;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomRssAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.menu.ContainSubmenu;
import com.ixvabex.android.reagepro.music.menu.ListMenuFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizableBabelView;
import com.ixvabex.android.reagepro.music.widget.CustomizableLoadMorePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.CustomozablePullToRefreshTopSwipeCancelable;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.mk_group.mkportal.R;

/**
 * Implements ContainSubmenu for the source filter and the swipe-cancel hooks used by the list's
 * swipe touch listener.
 */
public class BlogContentFragment extends CustomizablePullToRefreshListFragment implements ContainSubmenu, CustomozablePullToRefreshTopSwipeCancelable {
	
	/**
	 * Chosen in onCreate; stays null when the single-source config has no "data_source". Its type
	 * also decides the list view class and whether load-more is wired.
	 */
	private ListAdapter _adapter;
	private CustomizablePullToRefreshListView _listView;	

	private UpdateTask mUpdateTask;
	private DataSourceManager.DataSourceInfo _dataSource;
	
	private String _category;
	private String _dispCategory;
	private int _iconCategoryId;

	/**
	 * Paging starts with LIMIT rows loaded; each load-more asks for (mPage + 1) * LIMIT rows, so
	 * the first request is 40, then 60 if the count grew.
	 */
	protected static final int LIMIT = 20;
	/**
	 * Cleared once a load-more returns no more rows than mCurrentCount; paging never resumes for
	 * this instance.
	 */
	private boolean mHasNext = true;
	private int mPage = 1;
	private int mCurrentCount = LIMIT;
	private Bundle _itemConfig = null;
	
	/**
	 * Merged mode only: feed URL to "rss_item_view". A URL shared by two sources keeps the later
	 * source's view type.
	 */
	private Map<String, String> _rssItemViewMap = null;
	/**
	 * Data source name to submenu label, with the "all" string as both key and value in first
	 * place. Insertion order keeps map positions equal to submenu positions.
	 */
	private LinkedHashMap<String, String> _subMenuMap = new LinkedHashMap<String, String>();
	/**
	 * Feed URLs of every merged source in item order; duplicates are kept because each source's
	 * list is appended whole.
	 */
	private List<String> _feedAllUrls = new ArrayList<String>();
	private boolean _isAllList = false;
	private String _categoryName = null;
	private String _allString;
	private String _currentCategoryName = null;
	private Integer submenuPosition = null;
	/**
	 * True until a submenu row is clicked; after that, UpdateTask reloads from _feedUrlsList
	 * instead of all feeds.
	 */
	private boolean _isnew = true;
	private String _feedUrl;
	/**
	 * Single-source mode: every feed URL of the data source, reloaded after each update.
	 */
	private	List<String> _feedUrls = new ArrayList<String>();
	private boolean _isParent;

	private TextView _newsCategoryName;
	/**
	 * URLs of the currently selected submenu entry; for position 0 it is the same list object as
	 * _feedAllUrls.
	 */
	private List<String> _feedUrlsList = new ArrayList<String>();
	
	/**
	 * When isParent is false, the fragment registers itself through setChildFragment in
	 * onActivityCreated and again in onResume.
	 */
	public BlogContentFragment(boolean isParent){
		_isParent = isParent;
	}
	public Integer getSubmenuPosition() {
		return submenuPosition;
	}

	public void setSubmenuPosition(Integer submenuPosition) {
		this.submenuPosition = submenuPosition;
	}		

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		_allString = MultipleLanguagesManager.getInstance(getActivity()).getMessageResource("all_string");
		// Builds the submenu from getArguments() before any other argument is read, so labels
		// appear even though _itemConfig is set only below.
		ListMenuFragment.setSubMenuContent(getSubMenuItem(), this);
		
		Bundle args = getArguments();
		String targetItem = args.getString("_target_item");
		_category = args.getString("_target_category");
		_dispCategory = args.getString("_target_disp_category");
		_iconCategoryId = args.getInt("_target_category_icon_id");		
		_isAllList = args.getBoolean("is_all_list");
		// A "_target_item" key points to a nested bundle holding this item's config; without it,
		// the top-level arguments serve as the config.
		if(targetItem != null) {
			_itemConfig = args.getBundle(targetItem);
		}else{
			_itemConfig = args;
		}
		if(_isAllList){
			_categoryName = _allString;
		}else{
			_categoryName = _itemConfig.getString("tab_item_indicator_text");
		}
		ConfigurationManager c_manager = ConfigurationManager.getInstance(this.getActivity());
		String defaultThumnail = c_manager.getString("default_thumbnail", null);
		// When _itemConfig is the arguments bundle itself, this writes the default thumbnail into
		// the fragment's arguments.
		if(defaultThumnail != null){
			_itemConfig.putString("default_thumbnail", defaultThumnail);
		}
		
		//条件つきjson
		if(_isAllList){
			_rssItemViewMap = new HashMap<String, String>();
			// Walks items[0], items[1], … until a key has no bundle; zero items leaves
			// _feedAllUrls empty and the adapter built over no URLs.
			for(int i = 0; ;i++){
				Bundle itemBundle = _itemConfig.getBundle(JSONConverter.parseArrayKey("items", i));
				if(itemBundle == null){
					break;
				}
				final String dataSourceName = itemBundle.getString("data_source");
				_dataSource = DataSourceManager.getInstance(this.getActivity()).getDataSourceInfo(dataSourceName);
				// The cast requires every listed data source to be an RSS source; any other type
				// throws ClassCastException.
				final String[] feedUrls = ((DataSourceManager.RssDataSourceInfo)_dataSource).getFeedUrls();
				_feedAllUrls.addAll(Arrays.asList(feedUrls));
				String viewType = itemBundle.getString("rss_item_view");				
				for(int j=0; j< feedUrls.length; j++){
					_rssItemViewMap.put(feedUrls[j] , viewType);
				}
				// Each source is updated as it is read, so after the loop _dataSource holds only
				// the last item's source.
				DataSourceManager.getInstance(this.getActivity()).updateSafely(getActivity(), _dataSource);				
			}
			//全件リストを表示
			_adapter = createBlogRssAdapter(this.getActivity(), _feedAllUrls, _itemConfig);
		}else{
			final String dataSourceName = _itemConfig.getString("data_source");			
			if(dataSourceName !=null){
				_dataSource = DataSourceManager.getInstance(this.getActivity()).getDataSourceInfo(dataSourceName);	
				final String[] feedUrls = ((DataSourceManager.RssDataSourceInfo)_dataSource).getFeedUrls();
				// The adapter is built from the whole data source rather than the loop URL; each
				// pass rebuilds it, and _feedUrls collects every URL in order.
				for(String feedurl :feedUrls){
					if(_category != null){
						_feedUrl = feedurl;
						_adapter = createBlogRssAdapter(this.getActivity(), (DataSourceManager.RssDataSourceInfo)_dataSource, _category, _itemConfig);
						DataSourceManager.getInstance(this.getActivity()).updateSafely(getActivity(), _dataSource);
					}else{
						_feedUrl = feedurl;
						_adapter = createBlogRssAdapter(this.getActivity(), (DataSourceManager.RssDataSourceInfo)_dataSource, _itemConfig);
						DataSourceManager.getInstance(this.getActivity()).updateSafely(getActivity(), _dataSource);
					}
					_feedUrls.add(_feedUrl);
				}	
			}
			//指定フィードのリストを表示
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mUpdateTask != null) {
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}
	}
	
	protected BlogRssAdapter createBlogRssAdapter(Context context, DataSourceManager.RssDataSourceInfo  dataSource,String category,Bundle itemConfig) {
		return (new BlogRssAdapter(getActivity(), dataSource, _category, itemConfig));
	}
	
	protected BlogRssAdapter createBlogRssAdapter(Context context, DataSourceManager.RssDataSourceInfo  dataSource, Bundle itemConfig) {
		return (new BlogRssAdapter(getActivity(),dataSource,itemConfig));
	}

	/**
	 * Merged-mode adapter spanning all given feed URLs, later re-cursored by filterSubMenu.
	 */
	protected BlogRssAdapter createBlogRssAdapter(Context context, List<String> feedUrls, Bundle itemConfig) {
		return (new BlogRssAdapter(getActivity(),feedUrls,itemConfig));
	}

	@Override
	protected CustomizablePullToRefreshListView onCreateCustomizablePullToRefreshListView(Context context) {
		// Must match the cast in onActivityCreated: only a CustomRssAdapter gets the load-more
		// list view.
		boolean useLoadMore = (_adapter instanceof CustomRssAdapter);
		if(useLoadMore) {
			return (new CustomizableLoadMorePullToRefreshListView(context));
		}else{
			return (new CustomizablePullToRefreshListView(context));
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		BaseActivity activity = ((BaseActivity)getActivity());
		// The share menu is disabled in both modes; the submenu (source filter) is enabled only
		// for the merged list.
		if(_isAllList){
			activity.disableShareMenu(true);
			activity.disableSubMenu(false);
		}else{
			activity.disableShareMenu(true);
			activity.disableSubMenu(true);
		}
		View retval = inflater.inflate(R.layout.pull_list_fragment, container, false);
		_listView = (CustomizablePullToRefreshListView)retval.findViewById(R.id.pull_listview);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// swipeの実行中に重なってクリックが発行される場合があるので対応
				if(!BaseActivity.isSwipeInProgress()) {
					// Receives the raw list position; onListItemClick maps it to an adapter index.
					onListItemClick(_listView.getRefreshableView(), view, position, id);
				}
			}
		});
		// Swipe handling is keyed by the "__action_name" argument and calls back into
		// swipeLeftOverride/swipeRightOverride.
		_listView.setOnTouchListener(_listView.getSwipeTouchListener((BaseActivity)getActivity(),
				getArguments().getString("__action_name")));
		
		ConfigurationManager c_manager = ConfigurationManager.getInstance(this.getActivity());	
		
		// A category list gets a header with the display category and optional icon, and
		// _newsCategoryName stays null. Otherwise the header shows _categoryName in
		// _newsCategoryName, which the submenu and onPause/onResume later rewrite.
		if(_category !=null){
			View header_box = inflater.inflate(R.layout.contents_blog_header, null, false);
			CustomizableBabelView configBabel = (CustomizableBabelView) header_box.findViewById(R.id.contents_blog_header);
			configBabel.setConfiguration(getArguments());
			TextView categoryText = (TextView) header_box.findViewById(R.id.contents_blog_header_text);
			categoryText.setText(_dispCategory);
			// Text color falls back from the config key to the arguments' "text_color" to opaque
			// black.
			int defaultTextColor = c_manager.getColor(getArguments(), "text_color", 0xFF000000);
			categoryText.setTextColor(c_manager.getColor("default_contents_subtitle_text_color", defaultTextColor));
			categoryText.setBackgroundColor(c_manager.getColor("default_title_subkey_color", 0xFFFFFFFF));
			if(_iconCategoryId > 0) {
				ImageView headerIcon = (ImageView) header_box.findViewById(R.id.contents_blog_header_icon);
				headerIcon.setImageResource(_iconCategoryId);
			}
			// Added as a non-selectable header, so it takes a list position but cannot be clicked.
			_listView.getRefreshableView().addHeaderView(header_box, null, false);
		}else{
			View header_box = inflater.inflate(R.layout.contents_blog_header, null, false);
			_newsCategoryName = (TextView)header_box.findViewById(R.id.blog_category_name);
			_newsCategoryName.setText(_categoryName);
			int defaultTextColor = c_manager.getColor(getArguments(), "text_color", 0xFF000000);
			_newsCategoryName.setTextColor(c_manager.getColor("default_contents_subtitle_text_color", defaultTextColor));
			_newsCategoryName.setBackgroundColor(c_manager.getColor("default_title_subkey_color", 0xFFFFFFFF));			
			_listView.getRefreshableView().addHeaderView(header_box, null, false);
		}
		return retval;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		PullToRefreshListView listView = getPullToRefreshListView();
		// The default divider is removed and only its height kept, so rows are separated by a gap
		// of default_list_divider_height.
		listView.getRefreshableView().setDivider(null);
		listView.getRefreshableView().setDividerHeight(getResources().getDimensionPixelSize(R.dimen.default_list_divider_height));
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				runUpdateTask();
			}
		});
		
		//RSS一覧
		if(_adapter instanceof CustomRssAdapter){
			// Safe only because onCreateCustomizablePullToRefreshListView returned the load-more
			// view for the same adapter type.
			final CustomizableLoadMorePullToRefreshListView listViewLoadable = (CustomizableLoadMorePullToRefreshListView)listView;
			listViewLoadable.setOnLoadMoreListener(new CustomizableLoadMorePullToRefreshListView.OnLoadMoreListener() {
				//カウントアップ
				@Override
				public void onLoadMore() {
					if(mHasNext){
						new AsyncTask<Void, Void, Cursor>() {
							@Override
							protected Cursor doInBackground(Void... params) {
								// Runs off the UI thread and re-queries from offset 0 with a
								// larger limit, replacing the whole cursor rather than appending.
								return ((CustomRssAdapter)_adapter).newCursor(_category, (mPage + 1 ) * LIMIT, 0);
							}
							@Override
							protected void onPostExecute(Cursor cursor) {
								((CustomRssAdapter)_adapter).changeCursor(cursor);
								// Example: with mCurrentCount 20, a query for 40 that returns 33
								// rows sets mCurrentCount to 33 and mPage to 2. A later query for
								// 60 that returns 33 again ends paging.
								int cnt = cursor.getCount();
								if(cnt <= mCurrentCount) {
									mHasNext = false;
								} else {
									mCurrentCount = cnt;
									mPage ++ ;
								}
								
								// Every branch, including cancellation and the no-more-data case,
								// calls onLoadMoreComplete so the footer leaves its loading state.
								listViewLoadable.onLoadMoreComplete();
							}
							@Override
							protected void onCancelled() {
								listViewLoadable.onLoadMoreComplete();
							}
						}.execute((Void)null);
					}else{
						listViewLoadable.onLoadMoreComplete();
					}
				}
			});
		}
		
		if(_adapter != null) {
			setListAdapter(_adapter);
			
			// 最初の1回だけ更新
			if(_adapter.getCount() == 0) {
				getPullToRefreshListView().setRefreshing();
				runUpdateTask();
			}
		}		
		if (!_isParent) {
			setChildFragment(this);
		}		
	}
	
	/**
	 * A running update is cancelled without interrupting it. Its doInBackground stops at the next
	 * isCancelled check, and AsyncTask skips onPostExecute for a cancelled task.
	 */
	private void runUpdateTask() {
		if(mUpdateTask != null) {
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}
		mUpdateTask = new UpdateTask();
		mUpdateTask.execute((Void)null);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		// Subtracts 2 for the rows ahead of the adapter's first item, which include the header
		// from onCreateView. For example, position 2 reads adapter item 0.
		Cursor item = (Cursor)_adapter.getItem(position-2);
		// Subclasses may consume the click by returning true; the default lets the view-type
		// handling run.
		if(onRssItemClicked(l, v, item)) {
			return;
		}
		Bundle args = getArguments();
		String targetItem = args.getString("_target_item");
		Bundle curItemConfig = null;
		if(targetItem != null) {
			curItemConfig = args.getBundle(targetItem);
		}
		// Same nested-or-top-level config choice as onCreate, recomputed from the current
		// arguments.
		Bundle itemConfig = (curItemConfig != null)?(curItemConfig):(args);
		String view = null;
		if(_isAllList){
			// In merged mode the view type follows the clicked row's source feed URL. A URL not
			// found in the map falls back to "link".
			final String feedUrl = item.getString(item.getColumnIndex(RssData.SourceField.feed_url.name()));
			for(Map.Entry<String, String> entry :_rssItemViewMap.entrySet()){
				if(feedUrl.equals(entry.getKey())){
					view = entry.getValue();
					break;
				}
			}
			if (view == null) {
				view = "link";
			}
		}else{
			view = (itemConfig.getString("rss_item_view") == null) ? "link" : itemConfig.getString("rss_item_view");
		}
		
		String title = item.getString(item.getColumnIndex(RssData.Field.title.name()));
		// The title as displayed in the row, passed separately as "_title_override" alongside the
		// stored title.
		String res_title =((TextView)v.findViewById(R.id.rss_title)).getText().toString(); 
		String url = item.getString(item.getColumnIndex(RssData.Field.link.name()));
		String description = item.getString(item.getColumnIndex(RssData.Field.description.name()));
		long pubDate = item.getLong(item.getColumnIndex(RssData.Field.pubDate.name()));
		String imageUrl = item.getString(item.getColumnIndex(RssData.Field.thumbnail_url.name()));
		
		// A "link" row with an empty URL, or any view type other than "link" and "description",
		// does nothing.
		if(view.equals("link") && (url != null) && (url.length() > 0)) {
			Util.handleUrlOpen(this.getActivity() , url, ((BaseActivity)getActivity()).getTitleText());
			Tracker.getSession().trackPageView(url, "RSS_Android");
		} else if(view.equals("description")) {
			// These keys are written into this fragment's own arguments bundle, which is then
			// handed to the detail fragment.
			args.putString("_url", url);
			args.putString("_title", title);
			args.putString("_title_override", res_title);
			args.putString("_description", description);
			args.putLong("_pubDate", pubDate);
			args.putString("_image_url", imageUrl);
			args.putBoolean("is_all_list", _isAllList);
			BlogDetailFragment desc = new BlogDetailFragment();
			desc.setArguments(args);
			((BaseActivity)getActivity()).setContent(desc, BaseActivity.DEFAULT_COMPONENTS);
		}
		
		
	}
	
	/**
	 * Hook for subclasses; returning true skips the default click handling.
	 */
	protected boolean onRssItemClicked(AdapterView<?> l, View v, Cursor item) {
		return false;
	}
	//子メニュー
	@Override
	public void subMenuItemClick(int position) {
		_isnew = false;
		//submenuPositionのpositonに合わせて一覧のフィルターを変更
		List<String> mapKey = new ArrayList<String>();
		
		for(String key :_subMenuMap.keySet()){
			mapKey.add(key);
		}
		int index = 0;
		for(String value : _subMenuMap.values()){
			//ここでキーを取得
			
			if(position == index){
				if(position == 0){
					// Shares the list object, so later changes to _feedAllUrls also show in
					// _feedUrlsList.
					_feedUrlsList = _feedAllUrls;
				}else{
					final String dataSourceName = mapKey.get(index);
					DataSourceManager.RssDataSourceInfo _tmpdataSource = (DataSourceManager.RssDataSourceInfo)DataSourceManager.getInstance(this.getActivity()).getDataSourceInfo(dataSourceName);
					_feedUrlsList = Arrays.asList(_tmpdataSource.getFeedUrls());
				}
				
				/*RSS一覧タイトルのテキストが変えて*/
				_newsCategoryName.setText(value);
				break;
			}
			index ++ ;
		}
		
		 final String key =  mapKey.get(position);
		 String[] filterUrl;
		// Position 0 has the "all" string as its key, so it selects every merged feed; any other
		// key is looked up as a data source name.
		if(_allString.equals(key)){
			filterUrl = _feedAllUrls.toArray(new String[_feedAllUrls.size()]);
		}else{
			DataSourceManager.RssDataSourceInfo _tmpdataSource = (DataSourceManager.RssDataSourceInfo)DataSourceManager.getInstance(this.getActivity()).getDataSourceInfo(key);
			final String[] tmp_feedUrls = _tmpdataSource.getFeedUrls();
			filterUrl = tmp_feedUrls;
		}
		filterSubMenu(filterUrl);
	}
	@Override
    public void swipeLeftOverride() {
    }	
    @Override
    public void swipeRightOverride() {
   		((BaseActivity)getActivity()).performSwipeRightPopBack();
    }
    @Override
    public boolean isFireActionOnSameAction() {
    	return true;
    }	
	//子メニューをクリックしたときの処理
	private void filterSubMenu( final String[] feedUrl) {
		new AsyncTask<Void, Void, Cursor>() {
			@Override
			protected Cursor doInBackground(Void... params) {
				// カーソルを取得
				
				RssData _rssdata = RssData.getInstance(BlogContentFragment.this.getActivity(), feedUrl);
				// selectIsAll returns the entries of every URL passed to getInstance, with no
				// category or paging limit.
				Cursor retval = _rssdata.selectIsAll();
				return retval;
			}
			@Override
			protected void onPostExecute(Cursor result) {
				((BlogRssAdapter)_adapter).changeCursor(result);
				
				ListView lv = _listView.getRefreshableView();
				
				lv.setSelection(0);
			}
			
		}.execute((Void)null);

	}	
	
	/**
	 * Rebuilt from the arguments on each call. A repeated "data_source" updates its label but
	 * keeps its first position, which LinkedHashMap preserves on reinsertion.
	 */
	private void createSubMenu(){
		_subMenuMap.clear();
		_subMenuMap.put(_allString, _allString);
		Bundle _args = getArguments();
		for(int i = 0; ;i++){
			Bundle itemBundle = _args.getBundle(JSONConverter.parseArrayKey("items", i));
			if(itemBundle == null){
				break;
			}
			_subMenuMap.put(itemBundle.getString("data_source"), itemBundle.getString("tab_item_indicator_text"));
		}
	}
	
	
	/**
	 * Labels in submenu order, with the "all" string first.
	 */
	private List<String>getSubMenuItem(){
		List<String> retval  = new ArrayList<String>();
		createSubMenu();
		for(String value : _subMenuMap.values()) {
			retval.add(value);
		}
		return retval;
	}
	@Override
	public void onPause(){
		super.onPause();
		if (_newsCategoryName != null) {
			// Saves the header label so a submenu selection survives the view being rebuilt;
			// onResume writes it back.
			_currentCategoryName =  _newsCategoryName.getText().toString();	
		}
	}
	@Override
	public void onResume(){
		super.onResume();
		
		if (!_isParent) {
			setChildFragment(this);
		}
		
		if (_currentCategoryName != null && _newsCategoryName != null){
			_newsCategoryName.setText(_currentCategoryName);
		}
		// A position set from outside before resume replays that submenu click once and is then
		// cleared. Otherwise the label list is published again.
		if (submenuPosition == null) {
			ListMenuFragment.setSubMenuContent(getSubMenuItem(), this);	
		} else if (submenuPosition != null){
			ListMenuFragment.setSubMenuContent(null, this);
			subMenuItemClick(submenuPosition);
			submenuPosition = null;
		}
	}
	
	/**
	 * Refreshes the data sources off the UI thread, then reloads the list from the URL set that
	 * matches the current mode and selection.
	 */
	private class UpdateTask extends AsyncTask<Void, Void, DataSourceManager.UpdateResult> {
		@Override
		protected DataSourceManager.UpdateResult doInBackground(Void... prams) {
			if(isCancelled()) return null;
			
			// Merged mode clears cached images for all feeds, then updates each listed source in
			// turn. It returns only the last source's result, or null when there are no items.
			if(_isAllList){
				RssData _allrssdata = RssData.getInstance(BlogContentFragment.this.getActivity(), _feedAllUrls.toArray(new String[_feedAllUrls.size()]));
				_allrssdata.clearAllImage();
				DataSourceManager.UpdateResult retval = null;
				for(int i = 0; ;i++){
					Bundle itemBundle = _itemConfig.getBundle(JSONConverter.parseArrayKey("items", i));
					if(itemBundle == null){
						break;
					}
					// Checked between sources so a cancel during a long merged update stops before
					// the next source.
					if(isCancelled()) return null;
					DataSourceManager.DataSourceInfo info = DataSourceManager.getInstance(BlogContentFragment.this.getActivity()).getDataSourceInfo(itemBundle.getString("data_source"));
					retval = DataSourceManager.getInstance(BlogContentFragment.this.getActivity()).update(getActivity(), info);
				}
				return retval;
			}
			
			// Images are cleared only for an RSS source; update still runs for any non-null
			// _dataSource type.
			if(_dataSource instanceof DataSourceManager.RssDataSourceInfo){
				RssData _rssdata = RssData.getInstance(BlogContentFragment.this.getActivity(), ((DataSourceManager.RssDataSourceInfo)_dataSource).getFeedUrls());
				_rssdata.clearAllImage();
			}
			
			
			if(isCancelled()) return null;
			return DataSourceManager.getInstance(BlogContentFragment.this.getActivity()).update(getActivity(), _dataSource);
		}
		@Override
		protected void onPostExecute(DataSourceManager.UpdateResult result) {
			// Ends the refresh spinner only while attached. The cursor reload below runs either
			// way, on the URLs of the current filter.
			if(!isCancelled() && !BlogContentFragment.this.isDetached()) {
				// リフレッシュを完了
				getPullToRefreshListView().onRefreshComplete();
			}
			//Rss全件の時
			if(_isAllList){
				// Before any submenu click, all feeds are reloaded; afterwards, only the selected
				// entry's feeds.
				if(_isnew){
					String[] filterUrl = _feedAllUrls.toArray(new String[_feedAllUrls.size()]);
					filterSubMenu(filterUrl);
				}else{
					String[] filterUrl = _feedUrlsList.toArray(new String[_feedUrlsList.size()]);
					filterSubMenu(filterUrl);
				}
			}else{
				String[] filterUrl = _feedUrls.toArray(new String[_feedUrls.size()]);
				filterSubMenu(filterUrl);
			}
		}
	}
}
