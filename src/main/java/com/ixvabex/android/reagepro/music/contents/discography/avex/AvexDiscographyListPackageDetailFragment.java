/*
 * Shows the detail screen for one album package and its tracks, grouped by disc. onCreate reads
 * the group and product codes from the arguments. onCreateView then fills the header, cover,
 * label, type, date, price and code from the package row in AvexMusicData, and wires buy, download
 * and two HTML comment views. An AsyncTask runs AvexMusicListDownloadTask for the product's feed
 * URL and rebuilds the track list from the database when it finishes. Sample playback uses one
 * static MediaPlayer and a static pause flag shared by every instance, and _mediaButton marks the
 * row whose button currently shows the pause icon.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Share;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Tracker.MusicEvent;
import com.ixvabex.android.reagepro.music.Tracker.MusicType;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicData;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicListDownloadTask;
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
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.mk_group.mkportal.R;

public class AvexDiscographyListPackageDetailFragment extends
		CustomizableFragment implements ContainShare,ContainSubmenu {

	/**
	 * Colors are read in onCreateView before selectMusicList runs, and setTrackInfo reuses them
	 * when the download task rebuilds the track rows later.
	 */
	private int _textMainColor;
	private int _textTitleColor;
	private int _textSubColor;
	private int _baseBGColor;
	private int _textBGColor;

	/**
	 * Filled from the arguments in onCreate; _prdCd keys every database query in this class as
	 * well as the feed URL.
	 */
	private String _groupCD;
	private String _prdCd;
	private String _prdName;
	private String _url;
	private String _title;
	private String _groupName;
	/**
	 * Kept so onCreateView can look up the "data_source" entry after onCreate has run.
	 */
	private Bundle _arguments;

	private FrameLayout _parentFrame = null;

	/**
	 * Set by shareClick when a share activity starts, so onPause keeps the frame padding; onResume
	 * clears it again.
	 */
	private boolean _isShareON = false;

	// 音源プレイ用
	private static MediaPlayer _mediaPlayer = null;
	/**
	 * The button whose tags hold the playing or last-touched track; the completion listener resets
	 * its icon and state tag, and rebuilt rows re-point it at the matching track.
	 */
	private Button _mediaButton = null;
	/**
	 * Compared with the next URL so that a paused sample of the same track resumes instead of
	 * being recreated.
	 */
	private String _lastPlayUrl = null;

	// Avex music data
	private AvexMusicData _avexMusicData = null;

	// 自動戻る用
	private Handler mNotifyHandler = null;
	/**
	 * Run through mNotifyHandler by the comment web views to pop this screen.
	 */
	private BackNotify mNotify = new BackNotify();

	// 日付フォーマット
	private final static SimpleDateFormat FORMAT_RELEASE_DATE = new SimpleDateFormat(
			"yyyy.MM.dd", Locale.JAPAN);

	private MultipleLanguagesManager _multipleLanguagesManager;
	/**
	 * True only after PauseSamplePlay; StopSamplePlay and a successful start clear it.
	 */
	private static boolean _isPaused = false;	//pauseなのかストップなのかフラグ
	/**
	 * Held so onDestroy can cancel it before it touches a destroyed view.
	 */
	private AdditionalDataDonwloadTask mDownloadTask;

	/**
	 * Track container; assigned only when a feed URL could be built, and read by selectMusicList
	 * at the end of onCreateView.
	 */
	private LinearLayout musicList;
	
	/**
	 * The music data passed here serves every query and is handed on to the shop list fragments.
	 */
	public AvexDiscographyListPackageDetailFragment(
			AvexMusicData avexArtistData) {
		super();
		_avexMusicData = avexArtistData;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are required: getArguments() must be non-null, because each key is read
		// without a check.
		Bundle arguments = getArguments();
		_groupCD = arguments.getString("_group_cd") ;
		_prdCd = arguments.getString("_prd_cd") ;
		_prdName = arguments.getString("_prd_name") ;
		_url = arguments.getString("_url") ;
		_title = arguments.getString("_title") ;
		_arguments = arguments;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ConfigurationManager cfgmgr = ConfigurationManager
				.getInstance(getActivity());
		_textMainColor = cfgmgr.getColor("default_contents_main_text_color", Color.BLACK);
		_textTitleColor = cfgmgr.getColor("default_contents_title_text_color", Color.BLACK);
		_textSubColor = cfgmgr.getColor("default_contents_sub_text_color", Color.BLACK);
		_baseBGColor = cfgmgr.getColor("default_contents_base_background_color", Color.WHITE);
		_textBGColor = cfgmgr.getColor("default_contents_text_background_color", Color.WHITE);

		// レイアウトを膨らませる
		View rootView = inflater.inflate(
				R.layout.contents_discography_uir_product_package_detail_list,
				null, false);

		// 背景色の設定
		LinearLayout linearLayout = (LinearLayout) rootView
				.findViewById(R.id.music_list_container);
		linearLayout.setBackgroundColor(_textBGColor);
		
		TextView headerTextView = (TextView) rootView
				.findViewById(R.id.music_album_package_title);
		headerTextView.setText(_prdName);
		headerTextView.setBackgroundColor(cfgmgr.getColor("default_title_subkey_color", Color.WHITE));
		headerTextView.setTextColor(cfgmgr.getColor("default_contents_subtitle_text_color", Color.WHITE));

		_multipleLanguagesManager = MultipleLanguagesManager
				.getInstance(getActivity());

		((BaseActivity) getActivity()).disableShareMenu(false);
		// Registers this fragment so submenu clicks arrive at subMenuItemClick and share clicks at
		// shareClick.
		ListMenuFragment.setSubMenuContent(null,this);
		ListMenuFragment.setShareMenuContent(this, false);

		// 指定したXMLの取得処理を引数から行う
		DataSourceManager.AvexMusicDataSourceInfo info = (DataSourceManager.AvexMusicDataSourceInfo) DataSourceManager
				.getInstance(getActivity()).getDataSourceInfo(
						_arguments.getString("data_source"));

		// 情報が無いはありえ無いのだが
		Cursor cursor = null;
		// Only the first row of the package cursor is used; no row skips every field below and
		// leaves the layout defaults.
		cursor = _avexMusicData.selectDiscographyPackage(_groupCD, _prdCd);
		if (cursor != null && cursor.getCount() > 0) {

			cursor.moveToFirst();

			// XML取得処理を開始する。(ここでは非同期で行う)
			String musicUrl = Util.createMusicURL(info.getFeedUrl(),
					_prdCd) ;
			if (musicUrl != null) {
				musicList =(LinearLayout) rootView.findViewById(
						R.id.music_album_group_list_item_disc_container);
				// false means no progress dialog; the container is passed so onPostExecute
				// rebuilds the same view.
				mDownloadTask = new AdditionalDataDonwloadTask(false, _prdCd,musicList);
				mDownloadTask.execute(_prdCd, musicUrl);
			}

			// Image情報の設定
			byte[] imageData = cursor.getBlob(cursor
					.getColumnIndex("image"));
			if (imageData != null) {
				ImageView imageView = (ImageView) rootView
						.findViewById(R.id.music_album_image);
				imageView.setImageBitmap(BitmapFactory.decodeByteArray(
						imageData, 0, imageData.length));
			} else {
				ImageView imageView = (ImageView) rootView
						.findViewById(R.id.music_album_image);
				imageView.setImageBitmap(null);
			}
			
			LinearLayout labelLinearLayout;
			labelLinearLayout = (LinearLayout) rootView.findViewById(R.id.label_container);

			// No "_label_name" argument hides the label row; otherwise the "_label_image"
			// parcelable is shown as a Bitmap beside it.
			String sGroupLabel = getArguments().getString("_label_name") ;
			if (sGroupLabel == null ) {
				labelLinearLayout.setVisibility(View.GONE);
			} else {
				labelLinearLayout.setVisibility(View.VISIBLE);
				TextView labelTextView =(TextView) rootView.findViewById(R.id.custom_list_label);
				labelTextView.setText(sGroupLabel);
				ImageView imageView = (ImageView) rootView.findViewById(R.id.custom_list_image);
				imageView.setImageBitmap((Bitmap) getArguments().getParcelable("_label_image"));
			}
			

			// product typeの設定
			TextView textView = (TextView) rootView
					.findViewById(R.id.music_album_prd_type);
			textView.setText(cursor.getString(cursor
					.getColumnIndex("prd_type")));
			textView.setTextColor(_textSubColor);

			// release_dateの設定
			textView = (TextView) rootView
					.findViewById(R.id.music_album_release_date);
			long releaseDate = cursor.getLong(cursor
					.getColumnIndex("release_date"));
			// A release_date of 0 marks an unknown date and hides the field; other values are
			// epoch milliseconds shown as year.month.day.
			if (0 == releaseDate) {
				textView.setVisibility(View.GONE);
			} else {
				textView.setVisibility(View.VISIBLE);
				Date date = new Date(releaseDate);
				textView.setText(FORMAT_RELEASE_DATE.format(date));
				textView.setTextColor(_textMainColor);
			}

			// 価格情報の設定
			textView = (TextView) rootView.findViewById(R.id.music_album_price);
			Double price = cursor.getDouble(cursor
					.getColumnIndex("price"));
			// Zero and negative prices are hidden. Positive prices go through the Japanese
			// currency format, so 3000.0 shows as 3,000 with the yen sign in front.
			if (0 == price) {
				textView.setVisibility(View.GONE);
			} else if (0 > price) {
				textView.setVisibility(View.GONE);
			} else {
				textView.setText(NumberFormat.getCurrencyInstance(Locale.JAPAN)
						.format(price));
				textView.setTextColor(_textMainColor);
			}

			// product code
			textView = (TextView) rootView.findViewById(R.id.music_album_code);
			textView.setText(cursor.getString(cursor
					.getColumnIndex("prd_cd")));
			textView.setTextColor(_textMainColor);

			// One tinted drawable instance is shared as the background of both the buy and the
			// download button.
			final Drawable sitesBg = getActivity().getResources().getDrawable(
					R.drawable.shape_rounded_square);
			sitesBg.setColorFilter(cfgmgr.getColor(
					"default_title_key_color",
					Color.CYAN), Mode.SRC_ATOP);

			// 「購入サイトへ」リンクボタン
			Button buy = (Button) rootView.findViewById(R.id.music_buy_button);

			// Count, name and URL are copied into finals before the cursor closes, because the
			// click listener runs later. With one site the listener opens that first row's URL
			// directly; with more it opens a shop list fragment with the same site kind, passing
			// this fragment's arguments.
			Cursor siteListCursor = _avexMusicData.selectSiteList(_prdCd,
					1,0,0);
			if (siteListCursor.moveToFirst()) {
				final int count = siteListCursor.getCount();
				final String siteName = siteListCursor
						.getString(siteListCursor
								.getColumnIndex("site_name"));
				final String siteUrl = siteListCursor
						.getString(siteListCursor
								.getColumnIndex("site_url"));
				siteListCursor.close();

				if (count > 0) {
					buy.setVisibility(View.VISIBLE);
				} else {
					buy.setVisibility(View.GONE);
				}
				buy.setText(_multipleLanguagesManager
						.getMessageResource("buy_button"));
				buy.setBackgroundDrawable(sitesBg);
				buy.setTextColor(_textTitleColor);
				buy.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						Tracker.getSession().trackMusicEvent(MusicType.Album,
								MusicEvent.Buy, _prdName);

						// サイトが1つの場合はそのサイトへ飛ばす。複数の場合はサイト一覧へ
						if (count == 1) {
							Util.handleUrlOpen(getActivity(), siteUrl,
									siteName);
							Tracker.getSession().trackPageView(siteUrl,
									"Discography_Android");

						} else {
							// サイト一覧画面へ
							Fragment fragment;
							fragment = new AvexDiscographyShopDlListFragment(
									_prdCd, _avexMusicData,
									1,0,0);
							fragment.setArguments(getArguments());
							((BaseActivity) getActivity()).setContent(fragment,
									BaseActivity.DEFAULT_COMPONENTS,
									3);
						}
					}
				});
			} else {
				siteListCursor.close();
				buy.setVisibility(View.GONE);
			}

			// 「ダウンロードサイトへ」リンクボタン
			Button download = (Button) rootView
					.findViewById(R.id.music_download_button);
			// Same flow as the buy button, but with site kind 2 and the download text and event.
			siteListCursor = _avexMusicData.selectSiteList(_prdCd,
					2,0,0);
			if (siteListCursor.moveToFirst()) {
				final int count = siteListCursor.getCount();
				final String siteName = siteListCursor
						.getString(siteListCursor
								.getColumnIndex("site_name"));
				final String siteUrl = siteListCursor
						.getString(siteListCursor
								.getColumnIndex("site_url"));
				siteListCursor.close();

				if (count > 0) {
					download.setVisibility(View.VISIBLE);
				} else {
					download.setVisibility(View.GONE);
				}
				download.setText(_multipleLanguagesManager
						.getMessageResource("download_button"));
				download.setBackgroundDrawable(sitesBg);
				download.setTextColor(_textTitleColor);
				download.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						Tracker.getSession().trackMusicEvent(MusicType.Album,
								MusicEvent.Download, _prdName);

						// サイトが1つの場合はそのサイトへ飛ばす。複数の場合はサイト一覧へ
						if (count == 1) {
							Util.handleUrlOpen(getActivity(), siteUrl,
									siteName);
							Tracker.getSession().trackPageView(siteUrl,
									"Discography_Android");

						} else {
							// サイト一覧画面へ
							Fragment fragment;
							fragment = new AvexDiscographyShopDlListFragment(
									_prdCd, _avexMusicData,
									2,0,0);
							fragment.setArguments(getArguments());
							((BaseActivity) getActivity()).setContent(fragment,
									BaseActivity.DEFAULT_COMPONENTS,
									3);
						}
					}
				});
			} else {
				siteListCursor.close();
				download.setVisibility(View.GONE);
			}

			
			// WebViewの表示
			// 仕分け用のdrawable取得
			final ImageView divLine1 = (ImageView) rootView
					.findViewById(R.id.divider_Line1);
			// One drawable is set on both dividers, so both tint calls act on the same object.
			Drawable div = getResources().getDrawable(R.drawable.shape_rounded_square);
			divLine1.setImageDrawable(div);
			Drawable divDrawable = divLine1.getDrawable();
			if (divDrawable != null) {
				divDrawable.setColorFilter(_baseBGColor, Mode.SRC_ATOP);
			}
			
			// package_comment1
			CustomWebView webView1 = (CustomWebView) rootView
					.findViewById(R.id.music_album_package_comment1);

			// A null or empty comment hides the web view and its divider; otherwise the comment
			// HTML is loaded.
			String sComment1 = cursor.getString(cursor.getColumnIndex("package_comment1"));
			if (sComment1 != null && !"".equals(sComment1)) {
				webView1.setVisibility(View.VISIBLE);
				divLine1.setVisibility(View.VISIBLE);
				setUpWebView(webView1, cursor.getString(cursor.getColumnIndex("package_comment1")));
			} else {
				webView1.setVisibility(View.GONE);
				divLine1.setVisibility(View.GONE);
			}
			
			// 仕分け用のdrawable取得
			final ImageView divLine2 = (ImageView) rootView
					.findViewById(R.id.divider_Line2);
			divLine2.setImageDrawable(div);
			divDrawable = divLine2.getDrawable();
			if (divDrawable != null) {
				divDrawable.setColorFilter(_baseBGColor, Mode.SRC_ATOP);
			}
			
			// package_comment2
			CustomWebView webView2 = (CustomWebView) rootView
					.findViewById(R.id.music_album_package_comment2);

			// Same rule as the first comment, applied to package_comment2 and the second divider.
			if (cursor.getString(cursor.getColumnIndex("package_comment2")) != null && 
					!"".equals(cursor.getString(cursor.getColumnIndex("package_comment2")))) {
				webView2.setVisibility(View.VISIBLE);
				divLine2.setVisibility(View.VISIBLE);
				setUpWebView(webView2, cursor.getString(cursor.getColumnIndex("package_comment2")));
			} else {
				webView2.setVisibility(View.GONE);
				divLine2.setVisibility(View.GONE);
			}
		}

		cursor.close();

		// スワイプを反応させる
		OnSwipeTouchListener swipeTouchLisner = new OnSwipeTouchListener(
				((BaseActivity) getActivity()).getApplicationContext()) {
			@Override
			public void onSwipeLeft() {
			}

			@Override
			public void onSwipeRight() {
				((BaseActivity) getActivity()).performSwipeRightPopBack();
			}
		};
		rootView.setOnTouchListener(swipeTouchLisner);
		
		// Builds the track list at once from what the database already holds; the download task
		// rebuilds it when it finishes.
		selectMusicList(musicList);
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Share無しの設定
		String url = _url;
		// Share is disabled when _url is null, empty or not a valid URL, and enabled otherwise.
		if(url == null || url.length() == 0 || !URLUtil.isValidUrl( url )){
			((BaseActivity) getActivity()).disableShareMenu(true);
		} else {
			((BaseActivity) getActivity()).disableShareMenu(false);
		}
		ListMenuFragment.setShareMenuContent(this, false);
		_isShareON = false;

		if (_parentFrame != null) {
			_parentFrame.setPadding(
					(int) getResources().getDimension(
							R.dimen.content_fragment_left),
					0,
					(int) getResources().getDimension(
							R.dimen.content_fragment_right), 0);
		}
	}

	@Override
	public void onPause() {
		// Leaving the screen stops any sample; padding is dropped unless a share activity was just
		// started.
		super.onPause();
		if (_parentFrame != null && _isShareON == false) {
			_parentFrame.setPadding(0, 0, 0, 0);
		}
		StopSamplePlay();
	}

	/**
	 * Rows are grouped by disc only when equal disc_number values sit next to each other. A new
	 * disc view starts whenever the number differs from the previous row, so numbers 1,1,2 give
	 * two disc views, holding two tracks and one. prevDisc starts at 0, so leading rows whose
	 * disc_number is 0 add nothing while child is still null. With no rows, the existing children
	 * stay in place.
	 */
	private void selectMusicList(LinearLayout pLinearLayout) {

		// Holds the lock on this fragment while the container is cleared and refilled, so two
		// rebuilds cannot run at the same time.
		synchronized (this) {
			Cursor cursor = null;

			// productデータの選択
			cursor = _avexMusicData.selectDiscographyMusicList(_prdCd);
			if (null != cursor && 0 < cursor.getCount()) {

				LayoutInflater layoutInflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// 既存の子Viewを削除
				pLinearLayout.removeAllViews();

				cursor.moveToFirst();

				int prevDisc = 0;
				int currentDisc = 0;
				View child = null;
				
				LinearLayout tracksParent = null;
				do {
					currentDisc = cursor.getInt(cursor
							.getColumnIndex("disc_number"));
					// resources準備
					if (prevDisc != currentDisc) {
						child = layoutInflater
								.inflate(
										R.layout.contents_discography_uir_product_group_detail_item_disc,
										pLinearLayout, false);
						// 仕分け用のdrawable取得
						final ImageView divLine = (ImageView) child
								.findViewById(R.id.divider_Line_disc);
						Drawable div = getResources().getDrawable(
								R.drawable.shape_rounded_square);
						divLine.setImageDrawable(div);
						Drawable divDrawable = divLine.getDrawable();
						if (divDrawable != null) {
							divDrawable.setColorFilter(_baseBGColor, Mode.SRC_ATOP);
						}
						
						// ディスク番号の設定
						TextView dischNumTextView = (TextView) child
								.findViewById(R.id.music_disc_name);
						String dischName = cursor
								.getString(cursor
										.getColumnIndex("disc_name"));
						if ( dischName != null && !"".equals(dischName) ) {
							dischNumTextView.setText(dischName);
						} else {
							// Without a disc_name the header reads "Disc :" plus the number, for
							// example "Disc :2".
							dischNumTextView
									.setText("Disc :"
											+ currentDisc);
						}
						dischNumTextView.setTextColor(_textSubColor);
						tracksParent = (LinearLayout) child
								.findViewById(R.id.music_album_group_list_item_track_container);

						// The first track of each disc is added here, because the else branch only
						// runs for later rows of the same disc.
						View trackView = setTrackInfo(cursor,tracksParent,child,layoutInflater);
						tracksParent.addView(trackView);

						pLinearLayout.addView(child);

					} else if (child != null && tracksParent != null) {
						View trackView = setTrackInfo(cursor,tracksParent,child,layoutInflater);
						tracksParent.addView(trackView);
					}

					prevDisc = currentDisc;
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
	}

	@Override
	public void onDestroy() {
		// cancel(false) lets a running doInBackground finish, but AsyncTask then skips
		// onPostExecute, so the list is not rebuilt after destruction.
		super.onDestroy();

		if (mDownloadTask != null) {
			mDownloadTask.cancel(false);
			mDownloadTask = null;
		}
	}

	/**
	 * Inflates one track row from the cursor's current row without moving the cursor; the caller
	 * adds the returned view to the disc container.
	 */
	private View setTrackInfo(Cursor cursor,LinearLayout pTracksParent,View pDiscLayout,LayoutInflater pLayoutInflater){
		
		Button downloadButton;
		
		ConfigurationManager cfgmgr = ConfigurationManager
				.getInstance(getActivity());

		// ダウンロードボタンのbackGroundを変える
		final Drawable sitesBgForDownload = getActivity().getResources().getDrawable(
				R.drawable.shape_rounded_square);
		sitesBgForDownload.setColorFilter(cfgmgr.getColor(
				"default_title_key_color",
				Color.CYAN), Mode.SRC_ATOP);

		// 再生ボタンのbackGroundを変える
		final Drawable sitesBgForPlay = getActivity().getResources()
				.getDrawable(R.drawable.shape_rounded_square);
		sitesBgForPlay.setColorFilter(cfgmgr.getColor(
				"default_title_key_color",
				Color.CYAN), Mode.SRC_ATOP);

		View ll = pLayoutInflater
				.inflate(
						R.layout.contents_discography_uir_product_group_detail_item_tracks,
						pTracksParent, false);

		TextView textView3 = (TextView) ll
				.findViewById(R.id.music_song_additional_information_bottom);
		textView3.setText(cursor
				.getString(cursor
						.getColumnIndex("music_comment1")));
		textView3.setTextColor(_textMainColor);

		TextView textView1 = (TextView) ll.findViewById(R.id.music_song_title);

		final String tracName = cursor.getString(cursor.
			getColumnIndex("music_name"));
		
		textView1.setText(tracName);
		textView1.setTextColor(_textMainColor);

		// PlayButtonの表示
		// trialのURLがある場合のみ表示
		final String trail = cursor.getString(cursor
				.getColumnIndex("trial"));
		
		Button playButton = (Button) ll.findViewById(R.id.music_song_play);
		playButton.setPadding((int) getResources().getDimension(
				R.dimen.play_button_left_padding), 0, (int) getResources()
				.getDimension(R.dimen.play_button_right_padding), 0);
		// Play state is kept as the strings "TRUE" and "FALSE" in a view tag; the trial link and
		// the row _id sit in two more tags.
		playButton.setTag(R.id.discography_disc_play_state, "FALSE");
		
		if (trail != null && trail.length() > 0 && Build.VERSION.SDK_INT > 13) {
			
			playButton.setBackgroundDrawable(sitesBgForPlay);
			playButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.play, 0);
			playButton.setTag(R.id.discography_disc_play_link, trail);
			playButton.setTag(R.id.discography_disc_play_id,
					cursor.getString(cursor.getColumnIndex("_id")));

			// When the list is rebuilt during playback, the row whose _id matches the playing
			// button shows pause and becomes _mediaButton, so the new row keeps the state.
			if (_mediaPlayer != null && _mediaPlayer.isPlaying() && _mediaButton.getTag(R.id.discography_disc_play_id).equals(cursor.getString(cursor.getColumnIndex("_id")))) {
				playButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.pause, 0);
				playButton.setTag(R.id.discography_disc_play_state, "TRUE");
				playButton.invalidate();
				_mediaButton = playButton;
			} 
			
			playButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// While a sample plays, tapping its own button pauses it. Tapping another
					// button stops the current sample, resets the old button and starts the new
					// one. When nothing plays, including a paused sample, a tap starts playback,
					// and the same URL resumes from the pause point.
					String trail = (String) view.getTag(R.id.discography_disc_play_link);
					String state = (String) view.getTag(R.id.discography_disc_play_state);

					//サンプルプレイ再生フラグ
					if (_mediaPlayer != null && _mediaPlayer.isPlaying()){
						//ストップボタンの場合
						if (state.equals("TRUE")){
							PauseSamplePlay();
							Button btn = (Button) view;
							btn.setCompoundDrawablesWithIntrinsicBounds(0, 0,
									R.drawable.play, 0);
							btn.setTag(R.id.discography_disc_play_state,"FALSE");
							view.invalidate();
							_mediaButton = btn;
						} else {
							StopSamplePlay();
							_mediaButton.setTag(R.id.discography_disc_play_state, "FALSE");
							Tracker.getSession().trackMusicEvent(MusicType.Track, MusicEvent.SamplePlay, tracName);
							//サンプルプレイ開始
							if (StartSamplePlay(trail)) {
								_mediaButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play, 0);
								_mediaButton.invalidate();
								Button btn = (Button) view;
								btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.pause, 0);
								btn.setTag(R.id.discography_disc_play_state, "TRUE");
								view.invalidate();
								_mediaButton = btn;
							} 
						}
					} else {
						Tracker.getSession().trackMusicEvent(MusicType.Track,MusicEvent.SamplePlay, tracName);
						if (StartSamplePlay(trail)) {
							Button btn = (Button) view;
							btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.pause, 0);
							btn.setTag(R.id.discography_disc_play_state, "TRUE");
							view.invalidate();
							_mediaButton = btn;
						} 
					}


				}
			});
		} else {
			playButton.setVisibility(View.INVISIBLE);
		}
		
		// track,disc番号を取得
		Holder holder = new Holder();
		holder.discNum = cursor.getInt(cursor.getColumnIndex("disc_number"));
		holder.trackNum = cursor.getInt(cursor.getColumnIndex("track_number"));
		holder.prodCD = cursor.getString(cursor.getColumnIndex("prd_cd"));
		View downloadButtonTag = ll.findViewById(R.id.music_song_dl);
		downloadButton = (Button) downloadButtonTag;
		downloadButton.setText(_multipleLanguagesManager
				.getMessageResource("song_dl"));

		// ダウンロードリンクの設定
		Cursor diskTrackcursor = _avexMusicData.selectDiscographyMusicListDownloadSiteList(holder.prodCD,
				holder.discNum, holder.trackNum);
		final int count = diskTrackcursor.getCount();
		diskTrackcursor.close();
		if (count > 0) {
			downloadButton.setBackgroundDrawable(sitesBgForDownload);
			downloadButton.setTextColor(_textTitleColor);
			downloadButton.setTag(holder);
			if (null != downloadButton) {
				downloadButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {

						Tracker.getSession().trackMusicEvent(MusicType.Track,MusicEvent.Download, tracName);
						// 各トラック
						Holder holder;
						holder = (Holder) view.getTag();

						Fragment fragment;
						// Opens the shop list with site kind 3 plus this row's disc and track
						// numbers; unlike the album buttons, no arguments are set on it.
						fragment = new AvexDiscographyShopDlListFragment(
								holder.prodCD, _avexMusicData,
								3,
								holder.discNum, holder.trackNum);
						((BaseActivity) getActivity()).setContent(fragment,
								BaseActivity.DEFAULT_COMPONENTS,
								3);
					}
				});			
			}
		} else {
			// 非表示処理
			downloadButton.setVisibility(View.INVISIBLE);
		}

		TextView textView2 = (TextView) ll
				.findViewById(R.id.music_song_additional_information_top);
		textView2.setText(cursor.getString(cursor
				.getColumnIndex("music_comment2")));
		textView2.setTextColor(_textMainColor);
		return ll;
	}

	/**
	 * Value object stored as the download button tag; fields are filled in setTrackInfo and read
	 * in its click listener.
	 */
	public class Holder {
		int discNum;
		int trackNum;
		String prodCD;
	}

	/**
	 * Returns false only when an exception is thrown. For example, MediaPlayer.create returns null
	 * when it fails, and start then throws. Below SDK 14 nothing plays, yet it still returns true.
	 * A fresh player is needed after StopSamplePlay, since a stopped MediaPlayer cannot start
	 * again without being prepared. The old player is released first, and the URL is encoded
	 * before parsing.
	 */
	private boolean StartSamplePlay(String url) {
		try {

			if (Build.VERSION.SDK_INT >= 14) {
				// 一時停止中の同じ曲は再開のみ
				if (!_isPaused || !url.equals(_lastPlayUrl)) {
					if (_mediaPlayer != null) {
						_mediaPlayer.release();
					}
					_mediaPlayer = MediaPlayer.create(getActivity(),
							Uri.parse(Util.allUrlEncode(url)));
					_lastPlayUrl = url;
					_mediaPlayer
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								// On completion the tracked button returns to PLAY text, play icon
								// and "FALSE" state.
								public void onCompletion(MediaPlayer mp) {
									_mediaButton
											.setText("PLAY");
									_mediaButton
											.setCompoundDrawablesWithIntrinsicBounds(0, 0,
													R.drawable.play, 0);
									_mediaButton
									.setTag(R.id.discography_disc_play_state,"FALSE");
									_mediaButton.invalidate();
								}
							});
				}

				_mediaPlayer.start();
				_isPaused = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Static so other code can stop the shared player; it acts only while playing, so a paused
	 * player keeps its _isPaused flag.
	 */
	public static void StopSamplePlay() {
		if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
			_mediaPlayer.stop();
			_isPaused = false;
		}
	}
	
	public static void PauseSamplePlay(){
		// The flag is set even when nothing is playing, so the next start of the same URL calls
		// start on the existing player.
		_isPaused = true;
		if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
			_mediaPlayer.pause();
		}
	}

	/**
	 * Prepares one comment view: background color, wide viewport, JavaScript, in-app link handling
	 * and a back handler. The description is wrapped in div and article markup, merged into the
	 * raw template, filtered by Util.filterInformationHtml and loaded with an about:blank base.
	 */
	private void setUpWebView(final CustomWebView pWebView,
			final String pDescription) {
		final ConfigurationManager cfgMgr = ConfigurationManager
				.getInstance(getActivity());

		// 背景
		pWebView.setBackgroundColor(cfgMgr.getColor(
				"default_contents_text_background_color",
				Color.WHITE));

		// ソフトウェアレイヤー指定
		if (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15) {
			// setLayerType is called by reflection on SDK 14 and 15 only; any Throwable is
			// swallowed, leaving the default layer.
			try {
				Method invokeMethod = pWebView.getClass().getMethod(
						"setLayerType", int.class, Paint.class);
				invokeMethod.invoke(pWebView, 1, null);
			} catch (Throwable t) {
			}
		}

		// スクロール
		final WebSettings webSetting = pWebView.getSettings();
		webSetting.setLoadWithOverviewMode(true);
		webSetting.setUseWideViewPort(true);
		webSetting.setJavaScriptEnabled(true);
		pWebView.setVerticalScrollBarEnabled(false);

		// リンク
		pWebView.setWebViewClient(new CustomWebViewAppLinkClient(this));

		// The "text_color" argument, defaulting to white, fills ${color} and is the fallback for
		// the main and sub colors.
		final int defaultTextColor = ConfigurationManager.getInstance(
				getActivity()).getColor(getArguments(),
				"text_color", Color.WHITE);
		pWebView.loadDataWithBaseURL("about:blank", Util
				.filterInformationHtml(_createHtmlSource(
						new StringBuffer().append(
								String.format("<div class=\"wrapbg\"><div class=\"main\"><article>%s</article></div></div>",
										pDescription)).toString(),
						defaultTextColor)), "text/html", "UTF-8", null);

		// handlerの作成
		if (mNotifyHandler == null) {
			// Created once and shared by both comment views.
			mNotifyHandler = new Handler();
		}
		// 通知登録
		pWebView.SetNotifyBackHandler(mNotifyHandler, mNotify);
	}

	public class BackNotify implements Runnable {
		@Override
		public void run() {
			((BaseActivity) getActivity()).performSwipeRightPopBack();
		}
	}

	/**
	 * Colors become #RRGGBB with alpha dropped, so 0xFF336699 gives "#336699". Each replace swaps
	 * every occurrence. The description is inserted first, so any placeholder text inside it is
	 * replaced by the later calls as well. Both background colors fall back to gray.
	 */
	private String _createHtmlSource(final String pTagSource,
			final int pDefaultTextColor) {
		final String tpl = _getHtmlTemplate();
		final String sColor = String.format("#%02X%02X%02X",
				Color.red(pDefaultTextColor), Color.green(pDefaultTextColor),
				Color.blue(pDefaultTextColor));

		final ConfigurationManager cfgMgr = ConfigurationManager
				.getInstance(getActivity());
		final int nMainColor = cfgMgr.getColor(
				"default_contents_main_text_color", pDefaultTextColor);
		final String sMainColor = String.format("#%02X%02X%02X",
				Color.red(nMainColor), Color.green(nMainColor),
				Color.blue(nMainColor));

		final int nSubColor = cfgMgr.getColor(
				"default_contents_sub_text_color", pDefaultTextColor);
		final String sSubColor = String.format("#%02X%02X%02X",
				Color.red(nSubColor), Color.green(nSubColor),
				Color.blue(nSubColor));

		final int bgColor = cfgMgr.getColor(
				"default_contents_text_background_color", Color.GRAY);
		final String sbgColor =String.format("#%02X%02X%02X",
				Color.red(bgColor), Color.green(bgColor),Color.blue(bgColor));

		final int baseBgColor = cfgMgr.getColor("default_contents_base_background_color", Color.GRAY);
		final String sBaseBgColor = String.format("#%02X%02X%02X",
				Color.red(baseBgColor), Color.green(baseBgColor),Color.blue(baseBgColor));

		return tpl.replace("${description}", pTagSource)
				.replace("${color}", sColor)
				.replace("${mainColor}", sMainColor)
				.replace("${subColor}", sSubColor)
				.replace("${bgColor}", sbgColor)
				.replace("${baseBgColor}", sBaseBgColor);
	}

	/**
	 * The template is found by resource name at run time and read as UTF-8 line by line, with each
	 * line ending in "\n". An IOException yields an empty string.
	 */
	private String _getHtmlTemplate() {
		InputStream inputStream = null;

		try {
			int rawId = getActivity().getResources().getIdentifier(
					"web_view_discography_template", "raw",
					getActivity().getPackageName());
			inputStream = getActivity().getResources().openRawResource(rawId);
			BufferedReader bufReader = new BufferedReader(
					new InputStreamReader(inputStream, "UTF-8"));

			StringBuffer stringBuffer = new StringBuffer();
			String line;
			while ((line = bufReader.readLine()) != null) {
				stringBuffer.append(line + "\n");
			}

			return stringBuffer.toString();
		} catch (IOException e) {
			return "";
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	@Override
	public void shareClick(com.ixvabex.android.reagepro.music.menu.ListMenuFragment.ShareType pType) {
		// Only the social share type acts, and only when both _title and _url are set; _isShareON
		// then keeps the padding through onPause.
		if(pType.equals(ListMenuFragment.ShareType.Social_Share) ){
			if(_title != null && _url != null){
				_isShareON = true;
				startActivity(Share.socialShare(_title,_url));
			}
		}
	}
	
	/**
	 * Runs the product's list download off the main thread, then rebuilds the track rows from the
	 * database on the UI thread.
	 */
	private class AdditionalDataDonwloadTask extends AsyncTask<String, Void, Void> {

		private boolean mIsShowProgressDialog;
		private String _prdCd = null;
		private ProgressDialog mProgressDialog = null;
		private LinearLayout _container = null;

		// コンストラクタ
		AdditionalDataDonwloadTask(boolean pshowProgress,String pPrdCd,LinearLayout container) {
			super();
			mIsShowProgressDialog = pshowProgress;
			_prdCd = pPrdCd;
			_container = container;
		}

		@Override
		protected void onPreExecute() {

			// progress dialogの表示
			if (mIsShowProgressDialog) {
				// The optional dialog is cancelable; cancelling it cancels the task, so
				// onPostExecute and the rebuild are skipped.
				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.setMessage("Loading...");
				mProgressDialog.setCancelable(true);
				mProgressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								cancel(false);
								dialog.dismiss();
							}
						});

				mProgressDialog.show();
			}
		}


		@Override
		protected Void doInBackground(String... params) {

			if (isCancelled()) {
				return null;
			}

			// params[0] is the product code and params[1] the feed URL, in the order passed by
			// onCreateView.
			AvexMusicListDownloadTask dlurlTask = new AvexMusicListDownloadTask(
					getActivity(), AvexMusicData.getDownloadSiteNames(getActivity()));
			dlurlTask.execute(params[0], params[1]);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// Rebuilds from the database, so rows written by the download now appear.
			selectMusicList(_container);
		}
	}

	@Override
	public void subMenuItemClick(int pPos) {

		// Hands the position to the first AvexDiscographyListFragment among the manager's
		// fragments. Then it pops every back stack entry above the one at index 1 and keeps that
		// entry. At least two entries must exist, or getBackStackEntryAt throws.
		FragmentManager fm = getFragmentManager();
		List<Fragment> fragList = fm.getFragments();
		for(Fragment fragment : fragList){
			if(fragment instanceof AvexDiscographyListFragment ){
				AvexDiscographyListFragment listFrgment = (AvexDiscographyListFragment)fragment;
				listFrgment.setSubmenuPosition(pPos);
				break;
			}
		}
		fm.popBackStack(fm.getBackStackEntryAt(1).getId(),0);
	}
}
