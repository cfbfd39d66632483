/*
 * Shows the photo thumbnails of an RSS data source in a pull-to-refresh tile grid, under a header
 * that holds either the chosen category name with up to two album comments, or a title for all
 * categories. onCreate builds the PhotoAdapter from the data source's feed URLs and registers a
 * DataSetObserver on it. onCreateView then builds the grid and header from configuration values,
 * reading the adapter's cursor when a category is set. A pull to refresh records the current
 * category count and starts an UpdateTask that updates the data source in the background. When the
 * adapter reports a change, the observer either redraws the comments or, if the cursor is empty or
 * the category count has changed, shows an alert that returns to the category list; onDestroy
 * unregisters the observer, disposes the adapter and cancels any running task.
 */
package com.ixvabex.android.reagepro.music.contents.photo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.rss.RssAdapter;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.widget.TileListView;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.photo.adapter.PhotoAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.widget.CustomWebView;
import com.ixvabex.android.reagepro.music.widget.CustomWebViewAppLinkClient;
import com.ixvabex.android.reagepro.music.widget.PullToRefreshTileListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

import jp.co.mk_group.mkportal.R;

/**
 * フォトギャラリーのサムネイルを表示します
 */
public class PhotoThumbnailFragment extends CustomizableFragment {

	/**
	 * Grid built in onCreateView; the refresh listener and UpdateTask also use it to end the
	 * refresh indicator.
	 */
	private PullToRefreshTileListView _view;
	/**
	 * Created only in onCreate, when the data source is an RSS source; otherwise it stays null and
	 * onCreateView attaches no adapter or listeners.
	 */
	private RssAdapter _thumbnailAdapter;
	/**
	 * Category from the arguments. Null selects the "all categories" header and makes the observer
	 * do nothing.
	 */
	private String _rssCategory;
	/**
	 * Feed URLs of the RSS source, used both by the adapter and by getCategoryCount.
	 */
	private String[] _feedUrls;
	private DataSourceManager.DataSourceInfo mDataSource;
	/**
	 * Task of the latest refresh; runUpdateTask replaces it and onDestroy cancels it.
	 */
	private UpdateTask mUpdateTask;
	private TextView _rssCategoryName;
	private LinearLayout _albumComments;
	private CustomWebView _comment1;
	private CustomWebView _comment2;
	/**
	 * Category count when the fragment was created or last refreshed; the observer compares it
	 * with a fresh count to detect added or removed categories.
	 */
	private int _categoryCount;
	private View _divider;
	private boolean soloCategory = false;

	/**
	 * Set once the observer has been removed, either by itself when it shows the alert or by
	 * onDestroy, so that it is never unregistered twice.
	 */
	private boolean _isDataSetObserverUnregisted = false;

	/**
	 * インスタンス化
	 * 
	 * @param category 表示するカテゴリ名。指定しない場合はnull
	 * @param args Fragmentに渡す引数
	 * @return 生成されたインスタンス
	 */
	public static PhotoThumbnailFragment createInstance(String category, Bundle args) {

		// Writes the category into the caller's own bundle, which then becomes the fragment's
		// arguments; args must not be null.
		args.putString("data_rss_category", category);
		PhotoThumbnailFragment fragment = new PhotoThumbnailFragment();
		fragment.setArguments(args);
		return fragment;
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		// getInt gives 0 when the key is absent.
		this._categoryCount = bundle.getInt("ARGS_CATEGORY_COUNT");
		
		if (bundle.getBoolean("ARGS_SOLO_CATEGORY")) {
			if (bundle.getBoolean("ARGS_SOLO_CATEGORY")) {
				soloCategory = true;
			}
		}

		// Without "data_source", or with a source that is not an RSS source, no adapter is made
		// and the fragment shows only its header.
		String dataSourceName = getArguments().getString("data_source");
		if (dataSourceName != null) {
			mDataSource = DataSourceManager.getInstance(getActivity())
					.getDataSourceInfo(dataSourceName);
			if (mDataSource instanceof DataSourceManager.RssDataSourceInfo) {
				mDataSource.setDataSourceType("Photo");
				String category = getArguments().getString(
						"data_rss_category");
				_feedUrls = ((DataSourceManager.RssDataSourceInfo) mDataSource)
						.getFeedUrls();
				_thumbnailAdapter = new PhotoAdapter(
						getActivity(),
						R.layout.contents_photo_thumbnail_tile_item,
						_feedUrls, category, this);
				// Registered in onCreate and removed in onDestroy rather than with the view, so
				// the observer stays active across view re-creation.
				_thumbnailAdapter
						.registerDataSetObserver(_dataSetObserver);
				_isDataSetObserverUnregisted = false;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
    	View rootView = inflater.inflate(R.layout.contents_photo_thumbnail, container, false);
    	// Inflated without a parent because it is later added to the grid as a header view.
    	View headerView = inflater.inflate(R.layout.contents_photo_thumbnail_header, null, false);
    	
        Bundle args = getArguments();
		Resources resources = getResources();

        ConfigurationManager cnfManager = ConfigurationManager.getInstance(getActivity());

		// スクロールリスト要素を準備
        FrameLayout tileFrame = (FrameLayout)rootView.findViewById(R.id.photo_thumbnail_list);
        PullToRefreshTileListView tileList = new PullToRefreshTileListView(getActivity());
        // A cache color hint of 0 makes the scrolling cache transparent.
        tileList.getRefreshableView().setCacheColorHint(0);
        tileList.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);

        // 表示カテゴリとアルバムコメントを準備
        _rssCategory = args.getString("data_rss_category");
        _albumComments = (LinearLayout) headerView.findViewById(R.id.album_comments);
        _comment1 = (CustomWebView)headerView.findViewById(R.id.album_comment1);
        _comment2 = (CustomWebView)headerView.findViewById(R.id.album_comment2);
        _divider = headerView.findViewById(R.id.photo_header_divider);

        _rssCategoryName = (TextView)headerView.findViewById(R.id.rss_category_name);
        if (_rssCategory != null) {
	        	_rssCategoryName.setTextColor(cnfManager.getColor("default_contents_subtitle_text_color", Color.BLACK));
	        	_rssCategoryName.setBackgroundColor(cnfManager.getColor("default_title_subkey_color", Color.WHITE));
	        	// The category is shown with any custom-list keyword removed.
	        	_rssCategoryName.setText(removeCustomListKeyword(_rssCategory));
	        	
	        	Cursor cursor = _thumbnailAdapter.getCursor();
	        	// With an empty cursor, the comment views keep their layout defaults.
	        	if (cursor.getCount() > 0) {
	        		// select first record
	        		cursor.moveToFirst();
	        		_divider.setVisibility(View.VISIBLE);
	        		_divider.setBackgroundColor(cnfManager.getColor("default_contents_base_background_color", Color.WHITE));
	        		// The divider stays visible only when both comments have text. For example, if
	        		// comment 1 is empty and comment 2 has text, comment 1 and the divider are
	        		// hidden and only comment 2 shows.
	        		if (cursor.getString(cursor.getColumnIndex("album_comment1")) == null || cursor.getString(cursor.getColumnIndex("album_comment1")).length() <= 0) {
	        			_comment1.setVisibility(View.GONE);
	        			_divider.setVisibility(View.GONE);
	        		} else {
	        			_comment1.setVisibility(View.VISIBLE);
	        			setUpWebView(_comment1, cursor.getString(cursor.getColumnIndex("album_comment1")));
	        		}
        			
	        		if (cursor.getString(cursor.getColumnIndex("album_comment2")) == null || cursor.getString(cursor.getColumnIndex("album_comment2")).length() <= 0) {
	        			_comment2.setVisibility(View.GONE);
	        			// A hidden divider here means comment 1 was also empty, so the whole
	        			// comment area is hidden; otherwise only the divider goes.
	        			if (_divider.getVisibility() == View.GONE) {
	        				_albumComments.setVisibility(View.GONE);
	        			} else {
	        				_divider.setVisibility(View.GONE);
	        			}
	        		} else {
	        			_comment2.setVisibility(View.VISIBLE);
	        			setUpWebView(_comment2, cursor.getString(cursor.getColumnIndex("album_comment2")));
	        			if (_comment1.getVisibility() == View.GONE) {
		        			_divider.setVisibility(View.GONE);
	        			}
	        		}
	        	}
	        	
				// Same view as _albumComments, looked up again to set its background.
				LinearLayout comments = (LinearLayout) headerView.findViewById(R.id.album_comments);
	        	comments.setBackgroundColor(cnfManager.getColor("default_contents_text_background_color", Color.WHITE));

	        	tileList.getRefreshableView().addHeaderView(headerView);
		} else {
        	// ヘッダ項目を準備
        	View categoryHeaderView = inflater.inflate(R.layout.contents_photo_category_header, null, false);
        	Bundle bundle = getArguments();
			// カテゴリタイトル
			TextView categoryName = (TextView) categoryHeaderView.findViewById(R.id.category_all_text);
			categoryName.setText(MultipleLanguagesManager.getInstance(getActivity()).getMessageResource("photo_category_all"));
			categoryName.setGravity(Gravity.CENTER);
			// Text color is the configured subtitle color, falling back to the argument
			// "text_color", then to black.
			categoryName.setTextColor(cnfManager.getColor("default_contents_subtitle_text_color", cnfManager.getColor(bundle, "text_color", Color.BLACK)));
			categoryName.setBackgroundColor(cnfManager.getColor("default_title_subkey_color", Color.WHITE));
			// 矢印
			ImageView imageView = (ImageView) categoryHeaderView.findViewById(R.id.customizable_list_item_next_arrow);
			imageView.setVisibility(View.GONE);
			tileList.getRefreshableView().addHeaderView(categoryHeaderView);
		}

        // Tile列数を指定
        int tileHorizonalDivide = cnfManager.getInt(args, "tile_horizonal_divide", 4);
		tileList.getRefreshableView().setHorizonalDivide(tileHorizonalDivide);

		// Tile間隔のスタイルを指定して間隔広さを決定
		String tilePaddingType = cnfManager.getString(args, "tile_padding", "normal");
		String showFramePadding = cnfManager.getString(args, "tile_show_frame_padding", "true");

		// "slim", "wide" and "none" pick their own spacing; any other value, including a missing
		// one, uses the normal dimension.
		int padding = 0;
		if (tilePaddingType.equals("slim")) {
			padding = resources.getDimensionPixelSize(R.dimen.tile_padding_slim);
		} else if (tilePaddingType.equals("wide")) {
			padding = resources.getDimensionPixelSize(R.dimen.tile_padding_wide);
		} else if (tilePaddingType.equals("none")) {
			padding = 0;
		} else {
			// デフォルトはnormal
			padding = resources.getDimensionPixelSize(R.dimen.tile_padding_normal);
		}

        // Tile間隔に適用
        tileList.getRefreshableView().setClipToPadding(false);
		tileList.getRefreshableView().setVerticalDividerWidth(padding);
		tileList.getRefreshableView().setHorizonalDividerHeight(padding);
		// Only the literal "false" removes the outer padding; any other value puts the tile
		// spacing on all four sides.
		if (showFramePadding.equals("false")) {
			tileList.getRefreshableView().setPadding(0, 0, 0, 0);
		} else {
			tileList.getRefreshableView().setPadding(padding, padding, padding, padding);
		}

		// タイルアニメーションを指定
		String animationName = "none";
        if ("fade".equals(animationName)) {
        	tileList.getRefreshableView().setItemLayoutAnimation(android.R.anim.fade_in);
        } else if ("grow_center".equals(animationName)) {
        	tileList.getRefreshableView().setItemLayoutAnimation(R.anim.grow_center);
        } else if ("grow_vertical".equals(animationName)) {
        	tileList.getRefreshableView().setItemLayoutAnimation(R.anim.grow_vertical);
        } else if ("grow_horizonal".equals(animationName)) {
        	tileList.getRefreshableView().setItemLayoutAnimation(R.anim.grow_horizonal);
        } else if (!"none".equals(animationName)) {
        	// デフォルトはスライドイン
        	tileList.getRefreshableView().setItemLayoutAnimation(R.anim.slide_in_right);
        }
		// ビューにスクロールリストを適用
        tileFrame.addView(tileList);
        // Stored so that the refresh listener and UpdateTask can end the refresh on this view.
        _view = tileList;

		if (_view != null && _thumbnailAdapter != null) {
			_view.setAdapter(_thumbnailAdapter);
			// リスナーに定義されたイベントを登録
            _view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// Negative ids are ignored, so only adapter items open the pager.
					if (id < 0) {
						return;
					}
					
					// 選択された画像を表示
					PhotoPagerFragment fragment = new PhotoPagerFragment(_thumbnailAdapter);
					fragment.setArguments(getArguments());
					fragment.setPosition(position);
					((BaseActivity)getActivity()).setContent(
							fragment,
							BaseActivity.DEFAULT_COMPONENTS);
				}
            });

			_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<TileListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<TileListView> refreshView) {
					// リロード時にカテゴリ数を更新
					_categoryCount = getCategoryCount();
					runUpdateTask(getActivity(), _view, mDataSource);
				}
			});
			_view.setOnTouchListener(_view.getSwipeTouchListener((BaseActivity)getActivity(), getArguments().getString("__action_name"), soloCategory));
			// The header gets its own swipe handling: a right swipe pops back, a left swipe does
			// nothing.
			headerView.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity) getActivity()).getApplicationContext()) {
				@Override
				public void onSwipeLeft() {
				}

				@Override
				public void onSwipeRight() {
					((BaseActivity) PhotoThumbnailFragment.this.getActivity()).performSwipeRightPopBack();
				}
			});
		}

        return rootView;
	}

	@Override
	public boolean isFireActionOnSameAction() {
		return true;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (_thumbnailAdapter != null) {
			// Called with false when only the view goes; the no-argument dispose runs in
			// onDestroy.
			_thumbnailAdapter.dispose(false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// DataSetObserverを解除
		if (!_isDataSetObserverUnregisted && _thumbnailAdapter != null) {
			_thumbnailAdapter.unregisterDataSetObserver(_dataSetObserver);
			_isDataSetObserverUnregisted = true;
		}

		// アダプタを停止
		if (_thumbnailAdapter != null) {
			_thumbnailAdapter.dispose();
		}

		// データ更新処理を停止
		if (mUpdateTask != null) {
			// cancel(false) does not interrupt a running update; AsyncTask then skips
			// onPostExecute for the cancelled task.
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}
	}

	/**
	 * 表示名からカスタムリストのキーワードを取り除きます
	 * @param displayName 表示名
	 * @return キーワードが取り除かれた表示名
	 */
	private String removeCustomListKeyword(String displayName) {

		// Null is returned unchanged.
		if (displayName == null) {
			return displayName;
		}

		// リストアイテム用設定を取得
		ConfigurationManager.CustomListStyle[] customLists = ConfigurationManager.parseCustomLists(getActivity(), getArguments());
		for (ConfigurationManager.CustomListStyle customList : customLists) {
			// 表示名にキーワードがあれば削除
			String keyword = customList.getKeyword();
			// Only the first matching keyword is used, and every occurrence of it is removed.
			// Pattern.quote makes regex characters in the keyword match literally, so "Trip (A)"
			// with the keyword "(A)" becomes "Trip ".
			if (displayName.indexOf(keyword) != -1) {
				return displayName.replaceAll(Pattern.quote(keyword),"");
			}
		}
		return displayName;
	}

	/**
	 * フィード更新処理を開始
	 */
	private void runUpdateTask(Context context, PullToRefreshTileListView listView, DataSourceManager.DataSourceInfo dataSource) {

		// Any earlier task is cancelled first, so only the latest refresh ends the refresh
		// indicator.
		if (mUpdateTask != null) {
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}
		mUpdateTask = new UpdateTask(context, listView, dataSource);
		mUpdateTask.execute((Void) null);
	}

	/**
	 * データ更新処理
	 */
	private static class UpdateTask extends AsyncTask<Void, Void, DataSourceManager.UpdateResult> {

		private Context mContext;
		private PullToRefreshTileListView mListView;
		private DataSourceManager.DataSourceInfo mDataSource;

		/**
		 * インスタンス化
		 * @param context コンテキスト
		 * @param listView データ更新のリストビュー
		 * @param dataSource データ更新先
		 */
		UpdateTask(Context context, PullToRefreshTileListView listView, DataSourceManager.DataSourceInfo dataSource) {

			mContext = context;
			mListView = listView;
			mDataSource = dataSource;
		}

		@Override
		protected DataSourceManager.UpdateResult doInBackground(Void... params) {
			// A task cancelled before it starts skips the update entirely.
			if (isCancelled()) {
				return null;
			}
			DataSourceManager.UpdateResult updated = DataSourceManager.getInstance(mContext).update(mContext, mDataSource);
			return updated;
		}

		@Override
		protected void onPostExecute(DataSourceManager.UpdateResult result) {
			if (isCancelled()) {
				return;
			}
			// Ends the pull-to-refresh animation; the data change itself reaches the screen
			// through the adapter and observer.
			mListView.onRefreshComplete();
		}
	}

	private void  setUpWebView(CustomWebView webView, String comment) {
		CustomWebView albumComment = webView;
        ConfigurationManager cnfManager = ConfigurationManager.getInstance(getActivity());
        albumComment.setBackgroundColor(cnfManager.getColor("default_contents_text_background_color", Color.WHITE));
        
        // API 14/15ではソフトウェアレイヤーで描画する
        if (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15) {
        	 try {
        	     Method setLayerType = albumComment.getClass().getMethod("setLayerType", int.class, Paint.class);
        	     setLayerType.invoke(albumComment, View.LAYER_TYPE_SOFTWARE, null);
        	 } catch (Throwable t) {
        	 }
        }

        // ページ表示するための設定(1/2)
        albumComment.getSettings().setLoadWithOverviewMode(true);
        albumComment.getSettings().setUseWideViewPort(true);

        // ページ表示するための設定(2/2)
        albumComment.getSettings().setJavaScriptEnabled(true);
        albumComment.setVerticalScrollBarEnabled(false);
        // Links in the comment are handled by CustomWebViewAppLinkClient bound to this fragment.
        albumComment.setWebViewClient(new CustomWebViewAppLinkClient(this));

        // アルバム説明文表示処理
		Bundle bundle = getArguments();

		// Defaults to white here, unlike the header text, which defaults to black.
		int defaultTextColor = cnfManager.getColor(bundle, "text_color", Color.WHITE);
		StringBuffer html = new StringBuffer();
		// The comment is inserted as is into the article element, then wrapped into the raw
		// template and passed through Util.filterInformationHtml before loading.
		html.append(
				String.format(
						"<div class=\"wrapbg\">" +
						"<div class=\"main\">" +
						"<article>%s</article>" +
						"</div></div>", comment));
		String album = html.toString();
		album = _createHtmlSource(album, defaultTextColor);
		albumComment.loadDataWithBaseURL("about:blank", Util.filterInformationHtml(album), "text/html", "UTF-8", null);

        // The handler is created on the first call and reused, and the same BackNotify is passed
        // to both comment views.
        if (mNotifyHandler == null) {
            mNotifyHandler = new Handler();
        }
        albumComment.SetNotifyBackHandler(mNotifyHandler, mNotify);
	}
	
    /**
     * フォトギャラリーに渡すイベント処理
     */
    public class BackNotify implements Runnable {
        @Override
        public void run() {
        }
    }

    private Handler mNotifyHandler = null;
    private BackNotify mNotify = new BackNotify();


	/**
	 * Reacts to adapter changes only when a category is shown. It either leaves the category
	 * through an alert or recomputes every comment and divider visibility from the first row.
	 */
	private final DataSetObserver _dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			if (_rssCategory != null) {
				
	        	Cursor cursor = _thumbnailAdapter.getCursor();
	        	// Re-runs the cursor's query so that the count and first row reflect the updated
	        	// data.
	        	cursor.requery();
	        	// For example, if three categories existed at the last refresh and only two remain
	        	// now, the alert is shown.
	        	if (cursor.getCount() == 0 || _categoryCount != getCategoryCount()) {
					// Removed before the dialog so that further change notifications cannot open
					// more alerts.
					_thumbnailAdapter.unregisterDataSetObserver(_dataSetObserver);
					_isDataSetObserverUnregisted = true;
	        		// Activity and fragment manager are captured when the alert is built and used
	        		// later by the click handler.
	        		final BaseActivity activity = (BaseActivity)getActivity();
					final FragmentManager fragmentManager = getFragmentManager();
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(getString(R.string.photo_data_update_alert))
					.setPositiveButton("OK",
							new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// バックスタックをすべて戻す
							int backStacks = fragmentManager.getBackStackEntryCount();
							// The entry count is read once and one pop is queued for each entry,
							// clearing the whole back stack before the category list opens.
							for (int i = 0; i < backStacks; i++) {
								fragmentManager.popBackStack();
							}
							Fragment nextFragment = new PhotoCategoryListFragment();
							nextFragment.setArguments(getArguments());
							activity.setContent(nextFragment);
						}
					});
					builder.show();
					return;
	        	} else {
		    		cursor.moveToFirst();
		    		if (cursor.getString(cursor.getColumnIndex("album_comment1")) == null || cursor.getString(cursor.getColumnIndex("album_comment1")).length() <= 0) {
		    			_comment1.setVisibility(View.GONE);
		    		} else {
		    			_comment1.setVisibility(View.VISIBLE);
		    			setUpWebView(_comment1, cursor.getString(cursor.getColumnIndex("album_comment1")));
		    		}
		    		if (cursor.getString(cursor.getColumnIndex("album_comment2")) == null || cursor.getString(cursor.getColumnIndex("album_comment2")).length() <= 0) {
		    			_comment2.setVisibility(View.GONE);
		    		} else {
		    			_comment2.setVisibility(View.VISIBLE);
		    			setUpWebView(_comment2, cursor.getString(cursor.getColumnIndex("album_comment2")));
		    		}
		    		
		    		// Unlike onCreateView, the container and divider are fully recomputed: neither
		    		// comment hides both, both comments show both, and exactly one comment shows
		    		// the container without the divider.
		    		if (_comment1.getVisibility() == View.GONE && _comment2.getVisibility() == View.GONE) {
		    			_albumComments.setVisibility(View.GONE);
		    			_divider.setVisibility(View.GONE);
		    		} else if (_comment1.getVisibility() == View.VISIBLE && _comment2.getVisibility() == View.VISIBLE) {
		    			_albumComments.setVisibility(View.VISIBLE);
		    			_divider.setVisibility(View.VISIBLE);
		    		} else {
		    			_albumComments.setVisibility(View.VISIBLE);
		    			_divider.setVisibility(View.GONE);
		    		}
	        	}
			}
		}
	};
	
	private int getCategoryCount() {
		// カテゴリ数チェック
		if (_feedUrls != null && _feedUrls[0] != null) {
			Cursor categoryAllCursor = RssData.getInstance(getActivity(), _feedUrls).selectCategory();
			int categoryCount = categoryAllCursor.getCount();
			categoryAllCursor.close();
			return categoryCount;
		}
		return 0;
	}
	
	private String _createHtmlSource(String article, int color) {

		String template = _getHtmlTemplate();
		// Colors become "#RRGGBB" with alpha dropped; Color.WHITE gives "#FFFFFF".
		String textColorHex = String.format("#%02X%02X%02X",Color.red(color), Color.green(color), Color.blue(color));

		ConfigurationManager cnfManager = ConfigurationManager.getInstance(getActivity());

		// Main and sub text colors fall back to the passed text color, and both background colors
		// fall back to gray.
		int mainColor = cnfManager.getColor("default_contents_main_text_color", color);
		String mainTextColorHex = String.format("#%02X%02X%02X",Color.red(mainColor), Color.green(mainColor), Color.blue(mainColor));

		int subColor = cnfManager.getColor("default_contents_sub_text_color", color);
		String subTextColorHex = String.format("#%02X%02X%02X",Color.red(subColor), Color.green(subColor), Color.blue(subColor));

		int backgroundColor = cnfManager.getColor("default_contents_text_background_color", Color.GRAY);
		String backgroundColorHex = String.format("#%02X%02X%02X",Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor));

		int baseBackgroundColor = cnfManager.getColor("default_contents_base_background_color", Color.GRAY);
		String baseBackgroundColorHex = String.format("#%02X%02X%02X",Color.red(baseBackgroundColor), Color.green(baseBackgroundColor), Color.blue(baseBackgroundColor));

		// String.replace is literal, not a regex, and replaces every occurrence of each
		// placeholder.
		return template
	            	.replace("${description}", article)
	            	.replace("${color}", textColorHex)
            		.replace("${mainColor}", mainTextColorHex)
	            	.replace("${subColor}", subTextColorHex)
	            	.replace("${bgColor}", backgroundColorHex)
	            	.replace("${baseBgColor}", baseBackgroundColorHex);
	}

    
    private String  _getHtmlTemplate() {
		String template = "";
		InputStream is = null;
		
		try {
			// The template is found by resource name at runtime rather than through a generated R
			// constant.
			int id = this.getActivity().getResources().getIdentifier("web_view_photo_template", "raw", this.getActivity().getPackageName());
			is = this.getActivity().getResources().openRawResource(id);
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuffer sb = new StringBuffer();
			
			String str = null;
			// Lines are rejoined with "\n", so the result always ends with a newline.
			while ((str = br.readLine()) != null) {
				sb.append(str).append("\n");
			}
			template = sb.toString();
		} catch (IOException exp) {
            // A read failure gives an empty template, so the comment view loads an empty page.
            return "";
			
		} finally {
			if (is != null) {
				// Errors while closing the stream are ignored.
				try { is.close(); } catch (IOException exp) {}
			}
		}
		return template;
    }
}
