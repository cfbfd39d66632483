/*
 * Shows a pull-to-refresh list of music product groups that the user can filter by category
 * through a submenu. onCreate builds language-keyed tables from string resources: one maps a
 * category label to its group type codes, the other maps a category id (1, 2, 16, 32, 255) to its
 * label. onCreateView builds the header and an adapter filtered by the remembered submenu
 * position, and setMenuComponents fills the submenu with the All label plus each category found in
 * the database. Pulling to refresh, or opening an empty list, runs UpdateTask to update the data
 * source in the background and then rebuilds the submenu. The submenu position is static, so it
 * carries over to new instances, and onPause resets it unless the user is leaving through a
 * submenu click.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicData;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicProductGroupAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.menu.ContainSubmenu;
import com.ixvabex.android.reagepro.music.menu.ListMenuFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.mk_group.mkportal.R;

public class AvexDiscographyListFragment extends CustomizablePullToRefreshListFragment implements ContainSubmenu {

	/** プルダウン種別選択用*/
	public static final String TYPE_SINGLE = "シングル";
	public static final String TYPE_ALBUM  = "アルバム";
	public static final String TYPE_VIDEO  = "DVD";
	public static final String TYPE_NEW_RELEASE  = "ニューリリース";
	public static final String TYPE_OTHER  = "その他";
	public static final String TYPE_ALL    = "ALL";
	public static final String TYPE_MUSIC_ALL = "Music";

	// 親フラグメント
	private CustomizablePullToRefreshListView _discMainList = null;
	private FrameLayout _parentFrame = null;
	// メニュー遷移内容格納用
	List<String> _subMenuContent = new ArrayList<String>();
	/**
	 * Static, so every instance shares the activity set in onCreateView; setMenuComponents depends
	 * on it, so it only works once a view has been created.
	 */
	private static BaseActivity _baseActivity;
	// 遷移中かどうか
	private boolean _enterSubMenu = false;
	/**
	 * Index into _subMenuContent for the selected category, where 0 is the All entry;
	 * setMenuComponents always puts All there first.
	 */
	private static int _menuPosition =0;
	// 前回保持していたメニューポション
	private Integer submenuPosition = null;

	private String _listType;
	private TextView _headerText;

	/**
	 * Language suffix to (category label to group type codes), for example the album label to
	 * {"20","25"}.
	 */
	private Map<String, Map<String, String[]>> _categoryMap = new HashMap<String, Map<String,String[]>>();
	private Map<String,String[]> _categoryCodeMap = new HashMap<String, String[]>();
	/**
	 * Language suffix to (category id to label), using 1 single, 2 album, 16 video, 32 other and
	 * 255 all.
	 */
	private Map<String,Map<Integer, String>> _typeListMap = new HashMap<String,Map<Integer, String>>();
	private Map<Integer,String> _typeList = new HashMap<Integer,String>();

	public Integer getSubmenuPosition() {
		return submenuPosition;
	}
	public void setSubmenuPosition(Integer submenuPosition) {
		this.submenuPosition = submenuPosition;
	}
	/**
	 * コンストラクタ
	 * @param type
	 */
	public AvexDiscographyListFragment(String type) {
		// Used as header text when the data is not flagged as a new release.
		_listType = type;
	}
	//メインCursorアダプタ
	private AvexMusicProductGroupAdapter _adapter;
	private AvexMusicData _avexMusicData;
	private DataSourceManager.AvexMusicDataSourceInfo _dataSource;
	private MultipleLanguagesManager _multipleLanguagesManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_multipleLanguagesManager = MultipleLanguagesManager.getInstance(getActivity());
		// Must run before setCategoryCode, which only picks the current language's maps out of the
		// tables built here.
		createCategoryCode();
		setCategoryCode();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		_baseActivity = (BaseActivity) getActivity();
		// 親フレーム取得
		LinearLayout baseLayout = (LinearLayout) inflater.inflate(R.layout.base_activity, container, false);
		_parentFrame = (FrameLayout) baseLayout.findViewById(android.support.design.R.id.content);
		// フレームコンテンツのマージンを変更
		if(_parentFrame != null) {
			_parentFrame.setPadding(
					((int) getResources().getDimension(R.dimen.content_fragment_left)),
					0,
					((int) getResources().getDimension(R.dimen.content_fragment_right)),
					((int) getResources().getDimension(R.dimen.content_fragment_bottom)));
		}
		// 音楽一覧のリスト表示
		_discMainList = (CustomizablePullToRefreshListView)super.onCreateView(inflater, container, savedInstanceState);

		// 新着カテゴリの表示
		View listHeader = inflater.inflate(R.layout.contents_discography_uir_main_list, null, false);

		_avexMusicData = AvexMusicData.getInstance(getActivity().getApplicationContext());
		_headerText = (TextView) listHeader.findViewById(R.id.discography_category_name);
		// A new-release flag overrides the type passed to the constructor.
		if (_avexMusicData.isNewrelease()) {
			_headerText.setText(getTypeNewRelease());
		}else {
			_headerText.setText(_listType);
		}
		ConfigurationManager configuratoinManager = ConfigurationManager.getInstance(getActivity());
		Bundle arg = this.getArguments();
		// サブタイトルヘッダ部の背景
		_headerText.setBackgroundColor(configuratoinManager.getColor("default_title_subkey_color", Color.WHITE));
		// サブタイトルヘッダ部の文言色
		_headerText.setTextColor(configuratoinManager.getColor("default_contents_subtitle_text_color", Color.BLUE));

		// ヘッダをリストに追加
		ListView headerListView = _discMainList.getRefreshableView();
		// Added as a non-selectable header row, so list positions no longer match adapter
		// positions.
		headerListView.addHeaderView(listHeader, null, false);

		// Cleared so that onPause resets the static position unless subMenuItemClick sets this
		// again.
		_enterSubMenu = false;

		// メニューからの場合にのみサブメニューのチェックを行う
		if(_menuPosition != 0 && _subMenuContent.size() > 0) {
	        // _subMenuContent is an instance field and starts empty on a new instance, so this
	        // branch only runs when the view is rebuilt on an instance whose menu is already
	        // filled; the label at the saved position selects its codes, for example the album
	        // label gives {"20","25"}.
	        _adapter = new AvexMusicProductGroupAdapter(this, R.layout.contents_discography_uir_main_list_item, _avexMusicData,60, _categoryCodeMap.get(_subMenuContent.get(_menuPosition)));
			_headerText.setText(_subMenuContent.get(_menuPosition));
		}else {
			// 255 is the "all categories" filter, the same id the All label is stored under.
			_adapter = new AvexMusicProductGroupAdapter(this, R.layout.contents_discography_uir_main_list_item, _avexMusicData,60, 255);
		}
		// The data source name is read from the fragment arguments, so arguments must be set
		// before the view is created.
		_dataSource =  (DataSourceManager.AvexMusicDataSourceInfo) DataSourceManager.getInstance(getActivity()).getDataSourceInfo(getArguments().getString("data_source"));

        setMenuComponents();
		return _discMainList;
	}

	/**
	 * Builds the submenu: All first, then each category label in the order its group type first
	 * appears in the cursor, with no duplicates, even though the list survives repeated calls.
	 */
	private void setMenuComponents() {
		_baseActivity.disableShareMenu(true);
		_baseActivity.disableSubMenu(false);
		// プルダウンメニューの設定
        Cursor groupTypeCursor = _avexMusicData.selectGroupTypeCdList();

        // The contains check stops repeated calls from adding All again, which keeps All at index
        // 0.
        if (!_subMenuContent.contains(_typeList.get(255))) {
            _subMenuContent.add(_typeList.get(255));
        }

        if(groupTypeCursor != null && groupTypeCursor.getCount() > 0) {
	        groupTypeCursor.moveToFirst();
	        do{
	        	// DBに登録されている―全てのパッケージ区分の中で、
	        	// シングル、アルバム、DVD、その他の区分判定を行う
	        	int categoryType = AvexMusicData.packagePrdTypeToAlbumType(groupTypeCursor.getString(groupTypeCursor.getColumnIndex("group_type_cd")));

	        	// packagePrdTypeToAlbumType collapses database package codes to 1, 2, 16 or 32;
	        	// any other value adds nothing.
	        	if (categoryType == 1) {
		        	if (!_subMenuContent.contains(_typeList.get(1)))
		        		_subMenuContent.add(_typeList.get(1));
	        	} else if (categoryType == 2) {
	        		if (!_subMenuContent.contains(_typeList.get(2)))
	        			_subMenuContent.add(_typeList.get(2));
	        	}else if (categoryType == 16) {
	        		if (!_subMenuContent.contains(_typeList.get(16)))
	        			_subMenuContent.add(_typeList.get(16));
	        	}else if (categoryType == 32) {
	        		if (!_subMenuContent.contains(_typeList.get(32)))
	        			_subMenuContent.add(_typeList.get(32));
	        	}

	        }while(groupTypeCursor.moveToNext());
        }
	    groupTypeCursor.close();

        // サブメニューの内容がALL以外に1種類以下の場合はサブメニューを非表示に
        if (_subMenuContent.size() < 3) {
        	// Fewer than three entries means All plus at most one category, so the header shows
        	// the last entry; for example, [All, Album] shows "Album", and [All] alone shows the
        	// All label.
        	_baseActivity.disableSubMenu(true);
            _headerText.setText(_subMenuContent.get(_subMenuContent.size() - 1));
        }
        // Hands the list and this fragment to ListMenuFragment, which calls subMenuItemClick back
        // with the chosen index.
        ListMenuFragment.setSubMenuContent(_subMenuContent, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		PullToRefreshListView pullToRefreshListView = getPullToRefreshListView();
		// セパレータ除去
		pullToRefreshListView.getRefreshableView().setDivider(null);
		pullToRefreshListView.getRefreshableView().setDividerHeight(getResources().getDimensionPixelSize(R.dimen.default_list_divider_height));
		// Each pull starts a new update, and runUpdateTask replaces any update that is still
		// running.
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// アップデートタスクの実行
				runUpdateTask();
			}
		});

		// Hookup the adapter to AdapterView
		if(_adapter != null) {
			setListAdapter(_adapter);
			// An empty list shows the refreshing indicator and fetches data without waiting for
			// the user to pull.
			if(_adapter.getCount() == 0) {
				getPullToRefreshListView().setRefreshing();
				// アップデートタスクの実行
	    		runUpdateTask();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// With no pending position the submenu is rebuilt; otherwise the menu content is cleared,
		// the stored selection is replayed through subMenuItemClick, and the pending value is
		// dropped so it is applied only once.
		if(submenuPosition == null) {
	        setMenuComponents();
		}else {
			if(submenuPosition != null) {
				ListMenuFragment.setSubMenuContent(null, this);
				subMenuItemClick(submenuPosition);
				submenuPosition = null;
			}
		}
		// フレームコンテンツのマージンを変更
		if(_parentFrame != null) {
			_parentFrame.setPadding(
					((int) getResources().getDimension(R.dimen.content_fragment_left)),
					0,
					((int) getResources().getDimension(R.dimen.content_fragment_right)),
					0);
		}
	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// SwipeInProgressがon状態の場合は処理を中断
		if(BaseActivity.isSwipeInProgress()) {
			return;
		}

		// Adapter rows are read at position - 2, so the clicked position is taken to be two rows
		// ahead of the adapter's items.
		super.onListItemClick(l, v, position, id);
		// カーソル取得
		Cursor cursor = (Cursor) _adapter.getItem(position - 2);
		// キーの取得
		String groupCd = cursor.getString(cursor.getColumnIndex("group_cd"));
		String fullGtoupName = cursor.getString(cursor.getColumnIndex("group_name"));
		// 新着か否かでＣＵＲ切替
		String groupName = null;
		// New-release rows show the group name in a different view; if the shown text is empty,
		// the full group_name column is used instead.
		if (cursor.getInt(cursor.getColumnIndex("is_newrelease")) == 1) {
			groupName = ((TextView)v.findViewById(R.id.music_new_album_group)).getText().toString();
		}else {
			groupName = ((TextView)v.findViewById(R.id.music_album_group)).getText().toString();
		}
		if(groupName.length() <= 0) {
			groupName = cursor.getString(cursor.getColumnIndex("group_name"));
		}
		AvexMusicData _avexMusicData = AvexMusicData.getInstance(getActivity().getApplicationContext());
		// 追加パラメータのセット
		getArguments().putString("_full_group_name", fullGtoupName);
		// コンテント詳細の表示
        AvexDiscographyListDetailFragment contentDetail = new AvexDiscographyListDetailFragment(groupCd, groupName, _avexMusicData, getArguments());
        // クリック情報の持ち回り
        contentDetail.setArguments(getArguments());
        ((BaseActivity)getActivity()).setContent(contentDetail, BaseActivity.DEFAULT_COMPONENTS, 3);
	}

	/**
	 * Runs the data source update off the main thread; only the result callback touches views.
	 */
	private class UpdateTask extends AsyncTask<Void, Void, DataSourceManager.UpdateResult> {
		@Override
		protected DataSourceManager.UpdateResult doInBackground(Void... params) {
			if(isCancelled()) {
				return null;
			}
			// データインポートタスクの呼び出し
			return DataSourceManager.getInstance(getActivity()).update(getActivity(), _dataSource);
		}

		@Override
		protected void onPostExecute(DataSourceManager.UpdateResult result) {
			// The refresh indicator is stopped only while the fragment is attached, but the
			// submenu is rebuilt in either case so new categories from the update appear.
			if(!isCancelled() && !isDetached()) {
				getPullToRefreshListView().onRefreshComplete();
			}
			// サブメニューを算出しなおして、表示
	        setMenuComponents();
	        // With All selected, the header goes back to the new-release title if the updated data
	        // carries that flag.
	        if (_menuPosition == 0) {
	        	if (_avexMusicData.isNewrelease()) {
	        		_headerText.setText(getTypeNewRelease());
	        	}
	        }
		}
	}

	/**
	 * At most one update task is tracked at a time.
	 */
	private AvexDiscographyListFragment.UpdateTask mUpdateTask;

	/**
	 * DB情報更新タスクの開始
	 */
	private void runUpdateTask() {
		if(mUpdateTask != null) {
			// cancel(false) lets the old update keep running, but AsyncTask then calls onCancelled
			// instead of onPostExecute, so only the newest task updates the UI.
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}
		mUpdateTask = new AvexDiscographyListFragment.UpdateTask();
		mUpdateTask.execute((Void) null);

        // Rebuilds the menu right away from the current database contents, before the update
        // finishes.
        setMenuComponents();
	}


	@Override
	public void onPause() {

		// メニューの抜けでない場合にはサブメニュー選択を無視
		if(_enterSubMenu == false) {
			// Because the position is static, the next instance opens on All unless a submenu
			// click led here.
			_menuPosition = 0;
		}
		super.onPause();
		// フレームコンテンツのマージンを変更
		if(_parentFrame != null) {
			_parentFrame.setPadding(
					0,
					0,
					0,
					0);
		}
	}

	@Override
	public void subMenuItemClick(int position) {

		// Marks the exit as submenu-driven so onPause keeps the chosen position.
		_enterSubMenu = true;
		_menuPosition = position;
		AvexMusicData musicData = AvexMusicData.getInstance(getActivity().getApplicationContext());

		// リストフラグメントの処理
		if (position == 0) {
			// 新着からALLにしたときにテキスト調整
			if (musicData.isNewrelease()) {
				_headerText.setText(getTypeNewRelease());
			}else {
				_headerText.setText(_subMenuContent.get(position));
			}
	        // Index 0 is always All, so the list uses the 255 all filter instead of a code list.
	        _adapter = new AvexMusicProductGroupAdapter(this, R.layout.contents_discography_uir_main_list_item, musicData,60,255);
		}else {
			_headerText.setText(_subMenuContent.get(position));
	        // The label at the index selects its group type codes from the current language map.
	        _adapter = new AvexMusicProductGroupAdapter(this, R.layout.contents_discography_uir_main_list_item, musicData,60,_categoryCodeMap.get(_subMenuContent.get(position)));
		}
		if (_adapter != null) {
			setListAdapter(_adapter);
			if(_adapter.getCount() == 0) {
				getPullToRefreshListView().setRefreshing();
				// アップデートタスクの実行
	    		runUpdateTask();
			}
		}
	}

	/**
	 * For each of six language suffixes, reads string resources named
	 * discography_type_<kind>_<language>, for example discography_type_album_en; a missing
	 * resource gives id 0, and getString then throws, so all thirty must exist.
	 */
	private void createCategoryCode() {
		String[] languages = new String[]{"ja","en","zh_cn","zh_tw","ko","fr"};
		String dbKey = "discography_type_";

		for (String language: languages) {
			Map<String, String[]> subCategoryMap = new HashMap<String, String[]>();
			Map<Integer, String> subTypeListMap = new HashMap<Integer, String>();

			Context context = getActivity();

		  	// シングル
			String typeKey = "single";
		  	int resourceId = context.getResources().getIdentifier(dbKey + typeKey + "_" + language, "string",context.getPackageName());
		  	String name = context.getResources().getString(resourceId);
		  	// Group type codes that the adapter filters on for this category.
		  	String[] values = new String[]{"10","15"};
		  	subCategoryMap.put(name,values);
		  	subTypeListMap.put(1, name);

		  	// アルバム
			typeKey = "album";
		  	resourceId = context.getResources().getIdentifier(dbKey + typeKey + "_" + language, "string",context.getPackageName());
		  	name = context.getResources().getString(resourceId);
		  	values = new String[]{"20","25"};
		  	subCategoryMap.put(name,values);
		  	subTypeListMap.put(2, name);

		  	// ビデオ・DVD
			typeKey = "video";
		  	resourceId = context.getResources().getIdentifier(dbKey + typeKey + "_" + language, "string",context.getPackageName());
		  	name = context.getResources().getString(resourceId);
		  	values = new String[]{"30","40","60"};
		  	subCategoryMap.put(name,values);
		  	subTypeListMap.put(16, name);

		  	// その他
			typeKey = "other";
		  	resourceId = context.getResources().getIdentifier(dbKey + typeKey + "_" + language, "string",context.getPackageName());
		  	name = context.getResources().getString(resourceId);
		  	values = new String[]{"50","70","80","90"};
		  	subCategoryMap.put(name,values);
		  	subTypeListMap.put(32, name);

		  	// All
			typeKey = "all";
		  	resourceId = context.getResources().getIdentifier(dbKey + typeKey + "_" + language, "string",context.getPackageName());
		  	name = context.getResources().getString(resourceId);
		  	// All gets a label but no code list; its filter is the id 255.
		  	subTypeListMap.put(255, name);

		  	_categoryMap.put(language, subCategoryMap);
		  	_typeListMap.put(language, subTypeListMap);
		}
	}

	private void setCategoryCode() {
		// The suffix must be one of the six built above, or both maps become null.
		_categoryCodeMap = _categoryMap.get(_multipleLanguagesManager.getLanguagesSuffix());
		_typeList = _typeListMap.get(_multipleLanguagesManager.getLanguagesSuffix());
	}

	private String getTypeNewRelease() {
		return _multipleLanguagesManager.getMessageResource("discography_type_new_release");
		}

}
