/*
 * Shows a schedule feed as a pull-to-refresh list filtered by one category, with a fixed header
 * above the list that copies the section header of the top visible row. onCreateView finds the
 * data source among the configured actions and loads category names into two lists: display names
 * for the submenu and stored names for queries. It then builds the list adapter for the selected
 * category, and the submenu, onResume and data-set changes rebuild or requery that adapter. After
 * a load or a category change, setCurrentListPosition scrolls to the first entry dated today or
 * later. The selected category index is static, so it outlives a fragment instance, and onPause
 * resets it unless the user picked a category from the submenu.
 */
package com.ixvabex.android.reagepro.music.contents.schedule.avex;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssAdapter;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomRssAdapter;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.adapter.AvexScheduleStickyListAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.menu.ContainSubmenu;
import com.ixvabex.android.reagepro.music.menu.ListMenuFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvexScheduleStickyListFragment extends CustomizablePullToRefreshListFragment implements ContainSubmenu {

	/**
	 * Argument key whose value names the action for the swipe touch listener built in
	 * onCreateView.
	 */
	private static final String ARGUMENT_KEY_ACTION_NAME = "__action_name";
	/**
	 * Stored category name used as the fallback query category and skipped when picking an item's
	 * own category for the detail screen.
	 */
	private String _allString;
	// カスタムRssAdapterのためのインナークラス
	private final DataSetObserver _dataSetObserver = new DataSetObserver() {

		// Runs when the feed adapter reports new data. Header info is refreshed before the cursor
		// is requeried, then new categories are merged into the submenu lists, the menu is
		// refreshed and the list scrolls back to today's entries for the current category.
		public void onChanged() {
			AvexScheduleStickyListAdapter.updateHeaderInfo();
			_adapter.getCursor().requery();
			updateSubMenuContents();
			setMenuComponents(true);
			setCurrentListPosition(_categoryPosition);
		}
	};
	private static final String CONFIGURATION_KEY_ACTION = "action";
	private static final String CONFIGURATION_KEY_ACTION_NAME = "action_name";
	private static final String CONFIGURATION_KEY_ACTION_TYPE = "action_type";
	private static final String CONFIGURATION_KEY_ACTION_ARG = "action_arg";
	private static final String CONFIGURATION_KEY_ITEMS = "items";
	
	private RssAdapter _rssAdapter;
	private MultipleLanguagesManager	_multipleLanguagesManager;
	/**
	 * Display names of categories; entries are only appended, never removed, so an index chosen in
	 * the submenu keeps pointing at the same entry.
	 */
	private List<String> _subMenuContent = new ArrayList<String>();
	/**
	 * Stored category names passed to queries; the selected position indexes this list.
	 */
	private List<String> _categoryName   = new ArrayList<String>();
	private RssData         _rssData	= null;
	private TextView _subTitle = null;
	private DataSourceManager.RssDataSourceInfo _dataSourceInfo = null;
	private UpdateTask mUpdateTask;
	private AvexScheduleStickyListAdapter _adapter = null;
	private CustomizablePullToRefreshListView _stickyList = null;
	/**
	 * Static, so it is shared by every instance of this fragment; onCreate and onPause reset it to
	 * 0 and subMenuItemClick sets it.
	 */
	private static int _categoryPosition;
	/**
	 * Also static; it is replaced on each onCreateView from the fragment arguments.
	 */
	private static AvexScheduleConfiguration _scheduleConfig;
	
	// コンフィグ読み込み処理用
	private Bundle _arguments;

	/**
	 * Adapter index whose header is currently shown in the fixed header view; -1 means none has
	 * been built yet.
	 */
	private int currentFirstItem = -1;
	
	/**
	 * Category to apply on the next onResume, set from outside; onResume applies it once and
	 * clears it.
	 */
	private Integer submenuPosition = null;
	public Integer getSubmenuPosition() {
		return submenuPosition;
	}

	public void setSubmenuPosition(Integer submenuPosition) {
		this.submenuPosition = submenuPosition;
	}

	@Override
    public void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
        // Each new instance starts on the first category, whatever index an earlier instance left
        // in the static field.
        _categoryPosition = 0;
		_multipleLanguagesManager = MultipleLanguagesManager.getInstance(getActivity());
		_allString = "ALL";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		// The inflated content view only has its padding cleared; the view this method returns is
		// the list layout inflated below.
		View view = ((LinearLayout) inflater.inflate(jp.co.mk_group.mkportal.R.layout.base_activity, parent,
				false)).findViewById(android.support.design.R.id.content);
		if (view != null) {
			view.setPadding(0, 0, 0, 0);
		}
		
		_arguments = getArguments();
		_scheduleConfig = AvexScheduleConfiguration.getInstance(getActivity().getApplicationContext(), _arguments);
		ConfigurationManager configurationManager = ConfigurationManager.getInstance(getActivity());
		final View listView = inflater.inflate(jp.co.mk_group.mkportal.R.layout.contents_schedule_uir_main_list, null, false);
		
		listView.setBackgroundColor(configurationManager.getColor("default_contents_base_background_color", 0x00000000 ));

		_subTitle = (TextView)listView.findViewById(jp.co.mk_group.mkportal.R.id.schedule_category_name);
		_subTitle.setBackgroundColor(configurationManager.getColor("default_title_subkey_color", 0xFFFFFFFF ));
		_subTitle.setTextColor(configurationManager.getColor("default_contents_subtitle_text_color", 0xFF000000 ));
		
		
		// Cleared so that leaving this screen resets the category unless the user later chooses
		// one from the submenu.
		_enterSubItem = false;
        JSONArray actionArray = configurationManager.getJSONArray(CONFIGURATION_KEY_ACTION);
        
		// Every action whose name starts with "avex_schedule" is read, so when several match the
		// last one sets the data source. The code after this loop uses _dataSourceInfo and
		// _rssData, so the configuration needs at least one such action. A malformed entry is
		// logged and skipped.
		if(actionArray != null){
			for(int i=0; i < actionArray.length();i++ ){
				try {
					JSONObject actionObject = actionArray.getJSONObject(i);
					String actionName =  actionObject.getString(CONFIGURATION_KEY_ACTION_NAME);
					if(actionName.startsWith("avex_schedule")){
						JSONObject arg = actionObject.getJSONObject(CONFIGURATION_KEY_ACTION_ARG);
						_dataSourceInfo = (DataSourceManager.RssDataSourceInfo) DataSourceManager.getInstance(getActivity()).getDataSourceInfo(arg.getString("data_source"));
						_rssData = RssData.getInstance(((BaseActivity)getActivity()).getApplicationContext(), _dataSourceInfo.getFeedUrls());
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
		}

		// Fills the category lists before they are indexed below; with no stored categories both
		// lists stay empty, and the "all_string" message and the ALL category are used.
		updateSubMenuContents();
		if(_subMenuContent!= null && _subMenuContent.size() != 0){
			if(_subMenuContent.size() >= _categoryPosition){
				_subTitle.setText(_subMenuContent.get(_categoryPosition));
			}else{
				_subTitle.setText(_multipleLanguagesManager.getMessageResource("all_string"));
			}
		}else{
			_subTitle.setText(_multipleLanguagesManager.getMessageResource("all_string"));
		}

		// 選択中カテゴリを判断.
		String _category;
		if(_categoryName != null && _categoryName.size() != 0){
			if(_categoryName.size() >= _categoryPosition){
				_category    = _categoryName.get(_categoryPosition	  );
			}else{
				_category    =  _allString;
			}
		}else{
			_category    =  _allString;
		}

		_adapter = new AvexScheduleStickyListAdapter( (BaseActivity) getActivity(),
				jp.co.mk_group.mkportal.R.layout.contents_schedule_uir_main_list_item, _rssData, _arguments, _category, this);
    	
		_stickyList = (CustomizablePullToRefreshListView)listView.findViewById(jp.co.mk_group.mkportal.R.id.pull_listview);
		// コンフィグレーション設定
		_stickyList.setConfiguration(_arguments);
		_stickyList.setAdapter(_adapter);

		// Called with false here and from onPostExecute, and with true from the data-set observer.
		setMenuComponents(false);
    	// A second adapter over the same feed URLs; here it only serves to notify the observer,
    	// which drives the requery and repositioning.
    	_rssAdapter = new RssAdapter(getActivity().getBaseContext(), 0, _dataSourceInfo.getFeedUrls(), CustomRssAdapter._dateFormat);
    	_rssAdapter.registerDataSetObserver(_dataSetObserver);

		// 項目クリック時の処理を登録
    	_stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	    @Override
    	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	    	// A tap that arrives while a swipe is in progress is ignored, so it does not open
    	    	// a detail page.
    	    	if(!BaseActivity.isSwipeInProgress()){
    	    		onListItemClick(_stickyList.getRefreshableView(), view, position, id);
    	    	}
    	    }
    	});
        // スワイプリスナーを登録する
        _stickyList.setOnTouchListener(_stickyList.getSwipeTouchListener((BaseActivity)getActivity(), getArguments().getString(ARGUMENT_KEY_ACTION_NAME)));
        
        // スクロールリスナーを登録
        _stickyList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				//Nothing to do
			}

			@Override
			public void onScroll(AbsListView scrolledView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Keeps the fixed header matched to the row at the top while scrolling.
				updateFixedHeaderView(listView, firstVisibleItem);
			}
		});

		return listView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Jumps to today's entries using the cached data before the update below starts.
		setCurrentListPosition(_categoryPosition);
		getPullToRefreshListView().setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			// Each pull starts a new task that is not stored in mUpdateTask, so the cancellation
			// below does not reach it.
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Do work to refresh the list here.
				new UpdateTask().execute();
			}
		});

		// An earlier task is cancelled without interruption before a fresh update starts; its
		// onPostExecute then returns early.
		if (mUpdateTask != null){
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}
		mUpdateTask = new UpdateTask();
		mUpdateTask.execute((Void)null);

	}

	@Override
	public void onPause() {
		super.onPause();
		// After a submenu choice the category is kept, so coming back from the detail screen shows
		// the same category; otherwise the next visit starts at the first one.
		if (_enterSubItem == false) {
			_categoryPosition = 0;
		}
	}


	// 7. 個別のクリックされた時の処理
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		// 選択されたカーソルデータから必要なデータを取り出す
		Cursor cursor = (Cursor) _adapter.getItem(position - 1);
		// The adapter is read at position - 1, so list row 1 maps to adapter item 0. A missing or
		// empty cursor ends the click with no action.
		if(cursor == null || cursor.getCount() <= 0){
			return;
		}
		String title = cursor.getString(cursor.getColumnIndex(RssData.Field.title.name()));
		String url = cursor.getString(cursor.getColumnIndex(RssData.Field.link.name()));
		String description = cursor.getString(cursor.getColumnIndex(RssData.Field.description.name()));
		String description_plain = cursor.getString(cursor.getColumnIndex(RssData.Field.description_plane.name()));
		long pubDate = cursor.getLong(cursor.getColumnIndex(RssData.Field.pubDate.name()));
		String scheduleTime = cursor.getString(cursor.getColumnIndex(RssData.Field.scheduleTime.name()));
		long	  _id = cursor.getLong(cursor.getColumnIndex(RssData.Field._id.name()));
		String category = null;
		// Takes the item's first category other than ALL; if the item has only ALL, category stays
		// null when passed to getDispCategory.
		Cursor categoryCursor = _rssData.selectCategoryForItem(_id);
		try{
			for(int i=0;i<categoryCursor.getCount();i++){
				categoryCursor.moveToPosition(i);
				String categoryName =  categoryCursor.getString(categoryCursor.getColumnIndex(RssData.CategoryField.name.name()));
				if(!categoryName.equals(_allString)){
					category = categoryName;
					break;
				}
			}
		}finally{
			categoryCursor.close();
		}
		// Only items with a description open a detail screen; tapping the others does nothing.
		if (description != null && description.length() > 0) {
			// 押されたデータをもとにして詳細画面を作るFragmentを指定して爆誕させる
			Bundle bundle = getArguments();

			// 画面に必要なデータを飛ばす
			bundle.putString("_url", url);
			// These values are written into this fragment's own arguments bundle, and that same
			// Bundle object is handed to the detail fragment.
			bundle.putString("_full_title", title);
			// The title with a custom list keyword stripped, while _full_title keeps the text
			// unchanged.
			bundle.putString("_title", removeCustomListKeyword(title));
			bundle.putString("_description", description);
			bundle.putString("_description_plain", description_plain);
			bundle.putLong  ("_pubDate",pubDate);
			bundle.putString  ("_scheduleTime",	scheduleTime);
			bundle.putString  ("_category",	 _scheduleConfig.getDispCategory(category));
			
			// Uses the same threshold as setMenuComponents: with fewer than three display
			// categories, the detail screen's submenu is disabled too.
			if(_subMenuContent.size()	< 3){
				// ALLのみの場合、サブメニューを非活性化
				bundle.putBoolean("_is_enable_submenu", false);
			}else{
				bundle.putBoolean("_is_enable_submenu", true);
			}

			// フラグメントのインスタンスを作成
			AvexScheduleDetailFragment  infoDetailFragment = new AvexScheduleDetailFragment();
			infoDetailFragment.setArguments(bundle);

			// ActivityにあるsetContent()というメソッドを読んでやる。
			((BaseActivity) getActivity()).setContent(infoDetailFragment, BaseActivity.DEFAULT_COMPONENTS, 3);
		}
	}

	private boolean _enterSubItem = false;

	/**
	 * Switches the list to the tapped category. The flag keeps the choice through onPause, and a
	 * new adapter is built for the stored name at that index. If that adapter has no rows, the
	 * pull indicator is shown and the data source is fetched again, then the list scrolls to
	 * today's entries.
	 */
	@Override 
	public void subMenuItemClick(int postion){
		_enterSubItem = true;
		_categoryPosition = postion;
		String _category;
		if(_categoryName != null && _categoryName.size() != 0){
			if(_categoryName.size() >= _categoryPosition){
				_category    = _categoryName.get(_categoryPosition	  );
			}else{
				_category    =  _allString;
			}
		}else{
			_category    =  _allString;
		}
		
		_subTitle.setText(_subMenuContent.get(_categoryPosition));
		
		_adapter = new AvexScheduleStickyListAdapter( (BaseActivity) getActivity(),
				jp.co.mk_group.mkportal.R.layout.contents_schedule_uir_main_list_item, _rssData, _arguments, _category, this);
		if(_adapter != null && _stickyList != null){
			_stickyList.setAdapter(_adapter);
			
			if(_adapter.getCount() == 0){
				// 引っ張って更新の状態にして再取得する。
				getPullToRefreshListView().setRefreshing();
				if (mUpdateTask != null){
					mUpdateTask.cancel(false);
					mUpdateTask = null;
				}
				mUpdateTask = new UpdateTask();
				mUpdateTask.execute((Void)null);
			}
		}
		setCurrentListPosition(_categoryPosition);
	}


	private void updateSubMenuContents(){
		// Each distinct display name and each distinct stored name is appended once, so a later
		// call only adds new categories. Example: a first call seeing ALL and X, then a second
		// seeing ALL, X and Y, appends only Y to each list.
		Cursor cursor = _rssData.selectCategory();
		try{
			if(cursor != null && cursor.getCount() > 0){
				cursor.moveToFirst();
				do{
					String   dbcategory = cursor.getString(cursor.getColumnIndex(RssData.CategoryField.name.name()));
					// リスト側の表示に合わせる。
					String category = _scheduleConfig.getDispCategory(dbcategory);
					if(!_subMenuContent.contains(category)){
						_subMenuContent.add(category);
					}
					if(!_categoryName.contains(dbcategory)){
						_categoryName.add(dbcategory);
					}
				}while(cursor.moveToNext());
			}
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
	}

	/**
	 * Finds the row to show first by walking the category's items in cursor order. The walk stops
	 * at the first item dated today or the first item on a later day, and passes over items on
	 * earlier days.
	 */
	private void setCurrentListPosition(int position){

		String _category;
		if(_categoryName != null && _categoryName.size() != 0){
			if(_categoryName.size() >= position){
				_category    = _categoryName.get(_categoryPosition	  );
			}else{
				_category    =  _allString;
			}
		}else{
			_category    =  _allString;
		}
		// 現在時刻と比較して規定値を設定.
		Cursor cursor = _rssData.selectWithCategorySchedule(_category);
		int currentListPosition = 0;
		try{
			if(cursor != null && cursor.getCount() > 0){
				cursor.moveToFirst();
				
				// Year, month and day of month are compared, so any item on today's date stops the
				// walk regardless of its hour.
				long millis = System.currentTimeMillis();
				Calendar now = Calendar.getInstance();
				now.setTimeInMillis(millis);
				do{
					long pubDate = cursor.getLong(cursor.getColumnIndex(RssData.Field.pubDate.name()));
					Calendar	 pubDateCal = Calendar.getInstance();
					pubDateCal.setTimeInMillis(pubDate);

					if ((now.get(Calendar.YEAR) != pubDateCal.get(Calendar.YEAR))
						|| (now.get(Calendar.MONTH) != pubDateCal.get(Calendar.MONTH))
						|| (now.get(Calendar.DATE) != pubDateCal.get(Calendar.DATE))) {
						// 日付が一致しない場合は、比較を実施する。
						if (pubDateCal.after(now)) {
							// 現在時刻より後の項目で止める
							break;
						}
					} else {
						// 同じ日の場合は現在時刻以降を設定する。
						break;
					}

				}while(cursor.moveToNext());
				
				// One is added to the cursor index, matching the shift in onListItemClick, and the
				// result is capped at the last item. Example: items dated yesterday, today and
				// tomorrow stop at index 1, giving row 2. If every item is past, the last item
				// (count - 1) is used. An empty cursor leaves row 0.
				if(cursor.isAfterLast()){
					currentListPosition = cursor.getCount() - 1;
				}else{
					if(cursor.getPosition() + 1 >= cursor.getCount()){
						currentListPosition = cursor.getCount() - 1;
					}else{
						currentListPosition = cursor.getPosition() + 1;
					}
				}
			}
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		
		_stickyList.getRefreshableView().setSelection(currentListPosition);
		// Redraws the fixed header for the new first row; the header container is looked up from
		// the list's parent.
		updateFixedHeaderView((View)_stickyList.getParent(), currentListPosition);
	}

	private void setMenuComponents(boolean hasProgress) {
		// Makes no changes when the fragment is no longer attached.
		if(getActivity() == null){
			return;
		}
		// シェアボタンを無効化.
		((BaseActivity)getActivity()).disableShareMenu(true);
		
		// With fewer than three display categories the submenu is hidden; when there are exactly
		// two, the subtitle shows the entry at index 1.
		if(_subMenuContent.size()	< 3){
			// サブメニュー項目が少ないので非表示.
			((BaseActivity)getActivity()).disableSubMenu(true);
			if(_subMenuContent!= null && _subMenuContent.size() > 1){
				_subTitle.setText(_subMenuContent.get(1));
			}
		}else{
			// サブメニュー有効化
			((BaseActivity)getActivity()).disableSubMenu(false);
		}

		// サブメニューの内容を設定.
		ListMenuFragment.setSubMenuContent(_subMenuContent, this);
	}
	
	/**
	 * Shows a copy of the section header for adapter item firstVisibleItem - 1 above the list, and
	 * clears it while the list is pulled down past its top. The header is rebuilt only when that
	 * item changes or the container is empty. For example, repeated callbacks at row 5 build item
	 * 4's header once, and row 0 never replaces an existing header.
	 */
	private void updateFixedHeaderView(View parent, int firstVisibleItem) {
		ViewGroup fixedHeaderView = (ViewGroup) parent.findViewById(jp.co.mk_group.mkportal.R.id.schedule_fixed_item_header);
		if(_stickyList.getScrollY() < 0){
			fixedHeaderView.removeAllViews();
		}else{
			if(fixedHeaderView.getChildCount() > 0 && (firstVisibleItem - 1  < 0 || currentFirstItem  == firstVisibleItem - 1 )){
				return;
			}
			currentFirstItem = firstVisibleItem - 1;
			
			// 一度、すべてを削除する.
			fixedHeaderView.removeAllViews();
			View headerView = _adapter.getHeaderView(firstVisibleItem - 1, null, fixedHeaderView);
			if(headerView != null){
				fixedHeaderView.addView(headerView);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Lets another screen choose the category before this one resumes; the submenu content is
		// cleared first, then the choice is applied once and dropped.
		if(submenuPosition != null){
			ListMenuFragment.setSubMenuContent( null, this);
			this.subMenuItemClick(submenuPosition);
			submenuPosition = null;
		}
	}

	// 非同期通信処理本体
	private class UpdateTask extends AsyncTask<Void, Void, DataSourceManager.UpdateResult> {
		/**
		 * Returns null without updating when the task was cancelled before it ran.
		 */
		@Override
		protected DataSourceManager.UpdateResult doInBackground(Void... providers) {

			// タスクがキャンセルされていたらここで終了
			if (isCancelled()) return null;

			// データの更新処理
			DataSourceManager.UpdateResult result =
					DataSourceManager.getInstance(getActivity()).update(getActivity(), _dataSourceInfo);

			return result;
		}

		@Override
		protected void onPostExecute(DataSourceManager.UpdateResult result) {
			// A task that was cancelled, or that finishes after the fragment lost its view, leaves
			// the screen untouched; the update result is not inspected.
			if (isCancelled() || isDetached() || getView() == null) return;

			// 更新中の表示を消す
			getPullToRefreshListView().onRefreshComplete();

			// 表示を更新する
			setMenuComponents(false);

			// ヘッダ同期更新
			updateFixedHeaderView((View)_stickyList.getParent(), _stickyList.getRefreshableView().getFirstVisiblePosition());
		}
	}

	/**
	 * Removes every occurrence, matched literally, of the first configured keyword found in text,
	 * and checks no further keywords after that. Example: keyword "[NEW]" turns "Tour [NEW] Live"
	 * into "Tour  Live". Null text comes back as null.
	 */
	private String removeCustomListKeyword(String text) {
		if(text == null){
			return text;
		}
		ConfigurationManager.CustomListStyle[] customListStyles = ConfigurationManager.parseCustomLists(getActivity(), getArguments());
		for (ConfigurationManager.CustomListStyle customListStyle: customListStyles) {
			String keyword = customListStyle.getKeyword();
			if (text.indexOf(keyword) != -1) {
				return text.replaceAll(Pattern.quote(keyword), "");
			}
		}
		return text;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detaches the observer registered in onCreateView so the feed adapter stops calling back
		// into this fragment.
		_rssAdapter.unregisterDataSetObserver(_dataSetObserver);
	}
}
