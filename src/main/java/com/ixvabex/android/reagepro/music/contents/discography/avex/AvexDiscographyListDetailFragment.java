/*
 * Shows one product group of a discography as a list whose header holds the group title, an
 * optional custom-list label and the group's first comment in a web view, whose footer holds the
 * second comment, and whose rows come from an adapter over the group's packages. While the view is
 * built, the first package row supplies the title and link used for social sharing, and a
 * background task is started for every package whose music URL can be built, to download its
 * additional data. Tapping a row fills the shared argument bundle and replaces the content with a
 * package detail fragment. A right swipe or a back event from a web view pops back. onResume and
 * onPause set the parent frame padding and the share menu state, and _isShareON keeps the padding
 * in place while the share activity is open.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Share;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicData;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicListDownloadTask;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicProductGroupDetailAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.menu.ContainShare;
import com.ixvabex.android.reagepro.music.menu.ContainSubmenu;
import com.ixvabex.android.reagepro.music.menu.ListMenuFragment;
import com.ixvabex.android.reagepro.music.widget.CustomWebView;
import com.ixvabex.android.reagepro.music.widget.CustomWebViewAppLinkClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import jp.co.mk_group.mkportal.R;

/**
 * The menu calls shareClick and subMenuItemClick through the ContainShare and ContainSubmenu
 * interfaces, after onCreateView has registered this fragment with ListMenuFragment.
 */
public class AvexDiscographyListDetailFragment extends CustomizableFragment implements ContainShare, ContainSubmenu {
	
	/**
	 * Every padding change checks this for null, so a layout without the content frame skips those
	 * steps instead of failing.
	 */
	private FrameLayout _parentFrame = null;	// Web共有対応のためContentFragmentのFrameLayoutの参照を保存するための変数


	/**
	 * Filled from the link of the first package row. It stays null when the group has no packages,
	 * which makes onResume disable the share menu and makes shareClick do nothing.
	 */
	private String _url = null;						// 最終的に共有で使用するURL情報バッファ
	private String _title = null;					// 同上のTitle情報バッファ
	/**
	 * Set to true just before the share activity starts so that the pause this causes keeps the
	 * padding; onResume clears it again.
	 */
	private boolean _isShareON = false;

	private String _groupCD;

	private String  _groupName;
	private AvexMusicData _avexMusicData;
	/**
	 * The bundle handed in is read for "data_source" and then reused as the detail fragment's
	 * arguments, so keys written on one tap are still there on the next.
	 */
	private Bundle _arguments;

	/**
	 * コンストラクタ
	 */
	public AvexDiscographyListDetailFragment(
			String groupCD, String groupName,
			AvexMusicData avexMusicData, Bundle arguments) {
		_groupCD = groupCD;

		_groupName = groupName;
		_avexMusicData = avexMusicData;
		_arguments = arguments;
	}

	/**
	 * 画面生成メソッド
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		ConfigurationManager cm = ConfigurationManager.getInstance(getActivity());
		LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.base_activity, container, false);

		// The frame is looked up with the design library's content id in the inflated base layout;
		// if it is absent, _parentFrame stays null.
		_parentFrame = (FrameLayout)ll.findViewById(android.support.design.R.id.content);
		if (_parentFrame != null) {
			// Left, right and bottom padding come from dimensions and top is zero; onResume later
			// sets the bottom to zero.
			_parentFrame.setPadding((int) getResources().getDimension(R.dimen.content_fragment_left), 0, (int) getResources().getDimension(R.dimen.content_fragment_right), (int) getResources().getDimension(R.dimen.content_fragment_bottom));
		}

		// メインレイアウトとしてリストを設定
		ListView list = new ListView(getActivity());
		list.setSelector(R.drawable.list_item_selector);
		list.setDrawSelectorOnTop(true);
		
		// 商品グループのアルバム情報のヘッダービューを作成しリストに追加
		View titleview = inflater.inflate(R.layout.contents_discography_uir_product_group_detail_list, null, false);
		View footer = inflater.inflate(R.layout.contents_discography_uir_product_group_detail_list_footer, null, false);
		
		TextView vAlbumGroupTitle = (TextView) titleview.findViewById(R.id.music_album_group_title);
		vAlbumGroupTitle.setText(_groupName);
		vAlbumGroupTitle.setBackgroundColor(cm.getColor("default_title_subkey_color", Color.WHITE));
		vAlbumGroupTitle.setTextColor(cm.getColor("default_contents_subtitle_text_color", Color.WHITE));
		// The group comments come back as an array: index 0 feeds the header web view and index 1
		// feeds the footer one, so the array must hold at least two entries.
		String[] group_comments = _avexMusicData.selectDiscographyGroupComment(_groupCD);
		String comment1 = group_comments[0];
		String comment2 = group_comments[1];
		
        LinearLayout labelContainer = (LinearLayout) titleview.findViewById(R.id.label_container);
        labelContainer.setBackgroundColor(cm.getColor("default_contents_text_background_color", Color.WHITE));

		// mCustomLists must be filled before searchCustomListRow runs, because the search walks
		// this array without a null check.
		mCustomLists = ConfigurationManager.parseCustomLists(getActivity(), getArguments());
		TextView vListLabel = (TextView)titleview.findViewById(R.id.custom_list_label);
        vListLabel.setTextColor(cm.getColor("default_contents_main_text_color", Color.BLACK));
        ImageView vListImage = (ImageView)titleview.findViewById(R.id.custom_list_image);
        // The style is matched against "_full_group_name" from the fragment arguments. A null
        // result hides the label row; otherwise the label text and image are shown, and the click
        // listener reuses both.
        ConfigurationManager.CustomListStyle customList = searchCustomListRow(getArguments().getString("_full_group_name"));
		if (customList == null) {
			labelContainer.setVisibility(View.GONE);
		}else{
            labelContainer.setVisibility(View.VISIBLE);
            vListLabel.setText(customList.getLabel());
            // The drawable loaded for the style's image is cast to BitmapDrawable so that its
            // bitmap can be set and later handed on in the arguments.
            vListImage.setImageBitmap(((BitmapDrawable)ConfigurationManager.getInstance(getActivity()).loadDrawable(customList.getImage())).getBitmap());
		}

		// アルバム評論が無い場合はWebViewを表示しないようにする
		CustomWebView webview1 = (CustomWebView)titleview.findViewById(R.id.music_album_group_desc1);
		// An empty or null first comment hides its web view. The title's bottom margin is then
		// reduced by one list divider height, the same height the list is given below.
		if (comment1 == null || "".equals(comment1)) {
			webview1.setVisibility(View.GONE);
			ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)vAlbumGroupTitle.getLayoutParams();
			marginParams.setMargins(marginParams.leftMargin, marginParams.topMargin, marginParams.rightMargin, marginParams.bottomMargin - (int)getResources().getDimension(R.dimen.default_list_divider_height));
			vAlbumGroupTitle.setLayoutParams(marginParams);
		}else{
			webview1.setVisibility(View.VISIBLE);
			setUpWebView(webview1, comment1);
		}
		
		// The second comment follows the same null-or-empty rule, but hiding it changes no
		// margins.
		CustomWebView webview2 = (CustomWebView)footer.findViewById(R.id.music_album_group_desc2);
		if (comment2 == null || "".equals(comment2)) {
			webview2.setVisibility(View.GONE);
		}else{
			webview2.setVisibility(View.VISIBLE);
			setUpWebView(webview2, comment2);
		}
		
		// ListViewに表示するデータセットを設定
		final AvexMusicProductGroupDetailAdapter albumAdapter = new AvexMusicProductGroupDetailAdapter(this, R.layout.contents_discography_uir_product_group_detail_item_main, _avexMusicData, _groupCD);
		
		// Header and footer go in before setAdapter, which older platform versions require. The
		// header takes position 0, which is why the click handler subtracts one.
		list.addHeaderView(titleview);
		list.addFooterView(footer);
		list.setDivider(new ColorDrawable(cm.getColor("default_contents_base_background_color", Color.WHITE)));
		list.setDividerHeight((int) getResources().getDimension(R.dimen.default_list_divider_height));
		list.setAdapter(albumAdapter);
		
		// ShareアイコンとSubmenuアイコンの有効化
		((BaseActivity)getActivity()).disableShareMenu(false);
		// The submenu content is cleared and this fragment becomes the share target; onResume
		// decides again whether sharing is enabled, based on _url.
		ListMenuFragment.setSubMenuContent(null, this);
		ListMenuFragment.setShareMenuContent(this, false);


		DataSourceManager dsmanager = DataSourceManager.getInstance(getActivity());
		// The data source named in the arguments is cast to the music source type so that its feed
		// URL can be used below.
		DataSourceManager.AvexMusicDataSourceInfo sourceinfo = (DataSourceManager.AvexMusicDataSourceInfo)dsmanager.getDataSourceInfo(_arguments.getString("data_source"));
		
		Cursor dcursor = _avexMusicData.selectDiscographyPackage(_groupCD);
		// A null or empty cursor skips the prefetch and leaves _title and _url null.
		if (dcursor != null && dcursor.getCount() > 0) {
			// 事前にアルバムの情報をダウンロード
			String prdcdtmp;

	        dcursor.moveToFirst();
	        // Title and link are taken from the first row only; the loop below reads the product
	        // codes of every row, starting from that same row.
	        _title = dcursor.getString(dcursor
	                .getColumnIndex("group_name"));
	        _url = dcursor.getString(dcursor.getColumnIndex("link"));

			do {
				prdcdtmp = dcursor.getString(dcursor
	                    .getColumnIndex("prd_cd"));

				// createMusicURL combines the source's feed URL with the product code; when it
				// returns null, no task is started for that package.
				String url = Util.createMusicURL(sourceinfo.getFeedUrl(), prdcdtmp);
				// 付加情報の取得
				if (url != null) {
	   		    	// No progress dialog is requested. The field is overwritten on each pass, so
	   		    	// afterwards it holds the most recently started task.
	   		    	mDownloadTask = new AdditionalDataDonwloadTask(false);
	   		    	// Product code first and URL second, the order doInBackground reads them in.
	   		    	mDownloadTask.execute(prdcdtmp, url);
				}
			} while(dcursor.moveToNext());
		}

		// リストアイテムクリック時のリスナーを設定
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> list, View v, int position, long id) {
				try{
					// The adapter index is the list position minus the header. Any exception
					// thrown while handling the tap is caught and ignored, so the tap then has no
					// effect.
					Cursor cursor = (Cursor)albumAdapter.getItem(position-1);
	                String prdcd = cursor.getString(cursor
	                        .getColumnIndex("prd_cd"));

					String productname = cursor.getString(cursor.getColumnIndex("prd_name"));


					cursor.close();

					// Group, product, share data and label are written into the same bundle this
					// fragment was given, and that bundle becomes the detail fragment's arguments.
					_arguments.putString("_group_cd", _groupCD);
					_arguments.putString("_prd_cd", prdcd);
					_arguments.putString("_prd_name", productname);
					_arguments.putString("_url", _url);
					_arguments.putString("_title", _title);
					// The label keys are set to null explicitly, because the reused bundle could
					// still hold values from an earlier tap.
					if (customList == null) {
						_arguments.putString("_label_name", null);
						_arguments.putParcelable("_label_image", null);
					}else{
						_arguments.putString("_label_name", customList.getLabel());
						// The bitmap is read back from the image view that onCreateView filled.
						Bitmap bitmap = ((BitmapDrawable)vListImage.getDrawable()).getBitmap();
						_arguments.putParcelable("_label_image", bitmap);
					}
						
					AvexDiscographyListPackageDetailFragment albumdetailfragment = new AvexDiscographyListPackageDetailFragment(_avexMusicData);
					albumdetailfragment.setArguments(_arguments);

					((BaseActivity)getActivity()).setContent(albumdetailfragment, BaseActivity.DEFAULT_COMPONENTS);

				}catch(Exception e){
				}
				}
		});

		// スワイパーの設定
		list.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext()) {
			// Only a right swipe acts, popping back the same way a back event from a web view
			// does.
			@Override
			public void onSwipeLeft() {
			}
			@Override
			public void onSwipeRight() {
				((BaseActivity)getActivity()).performSwipeRightPopBack();
			}
		});

		// The list itself is the fragment's view; the inflated base layout serves only to look up
		// _parentFrame.
		return list;
	}

	@Override
	public void onResume() {
		super.onResume();

		// 共通データの設定
		// Share関連
		if (_url == null || _url.length() == 0 || !URLUtil.isValidUrl(_url)) {
			// Shareにはそのままシェアできそうなデータは入っていない
			((BaseActivity)getActivity()).disableShareMenu(true);
		}else{
			// SocialShareできるデータが入っている
			((BaseActivity)getActivity()).disableShareMenu(false);
		}
		ListMenuFragment.setShareMenuContent(this, false);
		// Coming back into view means any share activity has finished, so the flag is cleared for
		// the next pause.
		_isShareON = false;
		if (_parentFrame != null) {
			// Unlike onCreateView, this sets the bottom padding to zero.
			_parentFrame.setPadding((int) getResources().getDimension(R.dimen.content_fragment_left), 0, (int) getResources().getDimension(R.dimen.content_fragment_right), 0);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Padding is cleared on pause unless the pause was caused by starting a share.
		if (_parentFrame != null && !_isShareON) {
			_parentFrame.setPadding(0, 0, 0, 0);
		}
		// Any sample that is still playing is stopped through a static call on the adapter class.
		AvexMusicProductGroupDetailAdapter.StopSamplePlay();
		
	}

	/**
	 * Only Social_Share is handled, and only when both title and URL are present; any other type
	 * is ignored.
	 */
	@Override
	public void shareClick(ListMenuFragment.ShareType type) {
		// Share関連
		if (type.equals(ListMenuFragment.ShareType.Social_Share) &&
				_title != null && _url != null) {
			// SocialShare用のデータが入っている場合はソーシャルシェアを実行する
			_isShareON = true;
			startActivity(Share.socialShare(_title, _url));
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mDownloadTask != null) {
			// cancel(false) does not interrupt a task that has already started; it only marks it
			// cancelled.
			mDownloadTask.cancel(false);
			mDownloadTask = null;
		}
	}


    /** 情報取得用非同期タスク */
	private AdditionalDataDonwloadTask mDownloadTask;

    /**
     *
     * 情報取得用非同期タスク
     * <p/>
     * 商品情報に付加された情報を外部ネットワーク上から取得します
     * 
     * @see AsyncTask
     */
	private class AdditionalDataDonwloadTask extends AsyncTask<String, Void, Void>{

		/** プログレス表示用ダイアログ */
        private ProgressDialog mProgressDialog = null;
        
        /** プログレス表示の有無 */
        private boolean mIsShowProgressDialog;

        
        /**
         * コンストラクタ
         * 
         * @param is_show_progress プログレス表示の有無
         */
		AdditionalDataDonwloadTask(boolean is_show_progress) {
			this.mIsShowProgressDialog = is_show_progress;
		}

        /*
         * (非 Javadoc)
         * 
         * @see android.os.AsyncTask#onPreExecute()
         */
		@Override
		protected void onPreExecute() {
			// プログレス表示が有効な場合はダイアログを表示
            if (mIsShowProgressDialog) {
                // The dialog is built only when the flag is set, and the one place that creates
                // this task passes false.
                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setMessage("Loading...");
                mProgressDialog.setCancelable(true);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    	// Cancelling the dialog cancels the task without interrupting it, and then
                    	// closes the dialog.
                    	cancel(false);
                        dialog.dismiss();
                    }
                });

                mProgressDialog.show();
            }
		}

        /*
         * (非 Javadoc)
         * 
         * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
         */
		@Override
		protected Void doInBackground(String... param) {
            // A task that was cancelled before it started returns here without starting the
            // download.
            if (isCancelled()) {
            	return null;
            }
            // 商品コードとURLを渡して付加情報をダウンロード
            AvexMusicListDownloadTask mDataDownloadTask = new AvexMusicListDownloadTask(getActivity(), AvexMusicData.getDownloadSiteNames(getActivity()));
            // param[0] is the product code and param[1] the URL, as onCreateView passes them.
            mDataDownloadTask.execute(param[0], param[1]);

            return null;
		}

		/*
         * (非 Javadoc)
         * 
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
		@Override
		protected void onPostExecute(Void result) {
		    // プログレス表示が有効な場合はダイアログの表示を終了
            if (mProgressDialog != null) {
                // The dialog exists only when progress display was requested, hence the null check
                // before dismissing.
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
		}

	}
	
	/** カスタムリストの外見情報 */
	private ConfigurationManager.CustomListStyle[] mCustomLists;
	
	/** グループ名ごとに検索済みのカスタムリスト外見情報のキャッシュ */
	private Map<String, ConfigurationManager.CustomListStyle> mCustomListRows = new HashMap<String, ConfigurationManager.CustomListStyle>();
	
    /**
     * グループ名にキーワードが含まれるカスタムリストの外見情報を検索
     * 
     * @return カスタムリストの外見情報またはnull
     */
	private ConfigurationManager.CustomListStyle searchCustomListRow(String groupname) {
		// A null group name gives null. A cached name returns its stored style. Otherwise the
		// first style, in array order, whose keyword the name contains wins and is cached. With
		// keywords ["Hits", "Best"], the name "Best Hits 2" matches "Hits". Names with no match
		// are not cached and are scanned again on the next call.
		if (groupname != null) {
			if (mCustomListRows.containsKey(groupname)) {
				return mCustomListRows.get(groupname);
			}
			for (int n=0; n < mCustomLists.length; n++) {
				if (groupname.contains(mCustomLists[n].getKeyword())) {
					mCustomListRows.put(groupname, mCustomLists[n]);
					return mCustomLists[n];
				}
			}
		}
		return null;
	}
    
	/**
	 * HTMLソース生成メソッド
	 */
	private String _createHtmlSource(String description, int color) {
		
		String css = _getHtmlTemplate();

		// Each colour becomes a "#RRGGBB" string without alpha; for example, 0xFF336699 gives
		// "#336699".
		String c = String.format("#%02X%02X%02X", Color.red(color), Color.green(color), Color.blue(color));

		ConfigurationManager cm = ConfigurationManager.getInstance(getActivity());
		// Main and sub text colours fall back to the colour passed in, while both background
		// colours fall back to gray.
		int mainColor = cm.getColor("default_contents_main_text_color", color);
		String mc = String.format("#%02X%02X%02X", Color.red(mainColor), Color.green(mainColor), Color.blue(mainColor));
		int subColor = cm.getColor("default_contents_sub_text_color", color);
		String sc = String.format("#%02X%02X%02X", Color.red(subColor), Color.green(subColor), Color.blue(subColor));
		int bgColor = cm.getColor("default_contents_text_background_color", Color.GRAY);
		String bc = String.format("#%02X%02X%02X", Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
		int baseBgColor = cm.getColor("default_contents_base_background_color", Color.GRAY);
		String bb = String.format("#%02X%02X%02X", Color.red(baseBgColor), Color.green(baseBgColor), Color.blue(baseBgColor));

		
		// 色の埋め込み
		css = css.replace("${description}", description)
				.replace("${color}", c)		
				.replace("${mainColor}", mc)		
				.replace("${subColor}", sc)		
				.replace("${bgColor}", bc)		
				.replace("${baseBgColor}", bb);		

		return css;
	} 
	
	/**
	 * HTMLテンプレート取得メソッド
	 */
	private String _getHtmlTemplate() {
		InputStream in = null;
	    try {
	        // rawとして保存したHTMLファイルを参照
	        int rawFile = getActivity().getResources().getIdentifier("web_view_discography_template", "raw", getActivity().getPackageName());
	        in = getActivity().getResources().openRawResource(rawFile);
	        
	        String line;
	        // The template is decoded as UTF-8 and rebuilt line by line.
	        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
	        StringBuffer result = new StringBuffer();
	        
	        // HTMLファイルのコードを読み込み
	        while ((line = br.readLine()) != null) {
	            // readLine drops line endings, so each line is given "\n" back, and the result
	            // always ends with a newline.
	            result.append(line).append("\n");
	        }
	        
	        return result.toString();
	        
	    } catch (IOException e) {
	    	// A read failure gives an empty template, so the web view gets no page content.
	    	return "";
	    } finally {
	    	// The stream is closed whether or not reading succeeded, and errors from closing are
	    	// ignored.
	    	if (in != null) {
		    	try { 
		    		in.close();
	    		} catch (IOException e) {}
	    	}
	    }
	}
    
    /**
     * Backキーイベント通知時に前の画面へ戻るRunnable
     */
	public class BackNotify implements Runnable {
        /**
         * Handed to every set-up web view, so a back key pressed inside a comment pops back just
         * like a right swipe.
         */
        @Override
        public void run() {
			((BaseActivity)getActivity()).performSwipeRightPopBack();
        }
    }
	
    // WebブラウザからのBackキーイベント通知用ハンドラ
    private Handler mNotifyHandler = null;
    // WebブラウザからのBackキーイベント通知用実行クラスオブジェクト
    private BackNotify mNotify = new BackNotify();
	
	/**
     * CustomWebView向けセットアップ
     * 
     * @param view 対象CustomWebViewオブジェクト
     * @param comment 表示するコメント
     */
    private void setUpWebView(CustomWebView view, String comment) {
        // The view's background is set to the text background colour that the HTML template also
        // receives as ${bgColor}.
        int color = ConfigurationManager.getInstance(getActivity()).getColor("default_contents_text_background_color", Color.WHITE);
        view.setBackgroundColor(color);

        // Only on API levels 14 and 15 is the view switched to a software layer by reflection; any
        // failure is ignored and the view keeps its default layer.
        if((android.os.Build.VERSION.SDK_INT == 14) || 
                (android.os.Build.VERSION.SDK_INT == 15)) {
            try {
                // ハードウェアレイヤーの無効化
                final Method setLayerTypeMethod = view.getClass().getMethod(
                        "setLayerType", new Class[]{ int.class, Paint.class });
                // 第1引数は「View.LAYER_TYPE_SOFTWARE」で、定数の値は「1」
                setLayerTypeMethod.invoke(view, new Object[]{ 1, null });
            } catch (Throwable ignored) {}
        }

        boolean mOverView = true;
        boolean mWideView = true;
        
        view.getSettings().setLoadWithOverviewMode(mOverView);	// Webページの内容が画面に収まるように調整
        view.getSettings().setUseWideViewPort(mWideView);		// HTMLのViewPort値を使用する

        // JavaScript有効設定
        view.getSettings().setJavaScriptEnabled(true);

        // スクロールバー無効設定
        view.setVerticalScrollBarEnabled(false);
        
        // アプリ内ブラウザの設定
        view.setWebViewClient(new CustomWebViewAppLinkClient(this));
        
        // 表面テキストの指定
        int textcolor = ConfigurationManager.getInstance(getActivity())
                .getColor(getArguments(), "text_color", Color.WHITE);
        
        // The text colour comes from the "text_color" key of the fragment arguments, white by
        // default, and becomes ${color}. The comment is placed into the wrapper divs as HTML, as
        // it is.
        StringBuffer buffer = new StringBuffer();
        buffer.append("<div class=\"wrapbg\"><div class=\"main\"><article>")
        .append(comment)
        .append("</article></div></div>");
        
        // HTMLソース生成メソッドを使用する
        String template = _createHtmlSource(buffer.toString(), textcolor);

        // 生成したHTMLを反映
        view.loadDataWithBaseURL("about:blank", Util.filterInformationHtml(template), "text/html", "UTF-8", null);
        // A single handler, created on the first call, is shared by both web views together with
        // the same BackNotify instance.
        if (mNotifyHandler == null) {
            mNotifyHandler = new Handler();
        }
        // Backイベント通知設定
        view.SetNotifyBackHandler(mNotifyHandler, mNotify);
    }

	/**
	 * The position goes to the first list fragment found among the manager's fragments, if there
	 * is one, and the back stack is popped in either case.
	 */
	@Override
	public void subMenuItemClick(int pos) {
		// 指定表示のサブメニューが選択された
		// 一覧まで戻ってから表示の切り替えを自動で反映
		for (Fragment f : getFragmentManager().getFragments()) {
			if (f instanceof AvexDiscographyListFragment) {
				((AvexDiscographyListFragment)f).setSubmenuPosition(pos);
				break;
			}
		}
		getFragmentManager().popBackStack();
	}

}
