/*
 * Shows the detail screen for one event schedule entry. onCreate copies the entry's fields out of
 * the fragment arguments, and every later step reads those fields. onCreateView inflates the
 * layout, starts the header image download, shows or hides map fragments according to the
 * coordinates, and builds a WebView with a swipe listener and a back-notify handler.
 * onActivityCreated then calls reload, which fills each row, hides rows whose value is empty,
 * wires the dial, link, map, calendar and back buttons, and loads the description into the WebView
 * through a raw HTML template coloured from ConfigurationManager. reload depends on getView(), so
 * it has to run after onCreateView has returned.
 */
package com.ixvabex.android.reagepro.music.contents.event;

import static android.content.ContentValues.TAG;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.WebActivity;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.widget.CustomWebView;
import com.ixvabex.android.reagepro.music.widget.CustomWebViewAppLinkClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.mk_group.mkportal.R;

import org.apache.commons.lang.StringUtils;

public class EventScheduleDetailFragment extends CustomizableFragment {

	/**
	 * Four-digit year, two-digit month and two-digit day, separated by dots, formatted with the
	 * Japanese locale.
	 */
	private static SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);

	/**
	 * Created in onCreateView; reload loads the description HTML into _webView, which lives inside
	 * this holder.
	 */
	private RelativeLayout _webViewHolder;
	private CustomWebView _webView;	
	// イベントスケジュール
	private String _title;
	/**
	 * getLong yields 0 for a missing key, so a value of 0 means no date was supplied; reload and
	 * the calendar button test for 0 rather than relying on null.
	 */
	private Long _pubDate; // 日付
	private Long _endDay; // 終了日
	private String _subtitle; // 会場
	private Long _selectDay; // カレンダー追加日付
	private String _location; // 場所
	/**
	 * Both coordinates stay strings and are parsed with Double.parseDouble wherever they are used;
	 * a missing, empty or zero value for either one turns off the map and the "go there" button.
	 */
	private String _geo_lat; // 緯度
	private String _geo_lon; // 経度
	private String _price; // お値段
	private String _tel;   //　連絡先
	private String _businessHour;  // 営業時間
	private String _description; //  詳細文
	private String _link;  //　リンク	
	private String _imageUrl;
	private ConfigurationManager _configurationManager;
	private MultipleLanguagesManager _multipleLanguagesManager;

	/**
	 * Handed to the web view together with mNotifyHandler, so that a back event from the web view
	 * runs BackNotify.run and pops this fragment.
	 */
	private BackNotify mNotify = new BackNotify();
	/**
	 * Created lazily in onCreateView, so a view that is created again reuses the same Handler.
	 */
	private Handler mNotifyHandler = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The fragment must be created with arguments, because b is dereferenced here without a
		// null check.
		Bundle b = getArguments();

		String titleoverride = b.getString("_title_override");
		// A non-empty _title_override wins over _title; removing the key afterwards means a later
		// onCreate with the same arguments falls back to _title.
		if(TextUtils.isEmpty(titleoverride) == true)
		{
			// overrideしてなければ通常処理
			_title = b.getString("_title");
		}
		else
		{
			// overrideタイトルセット
			_title = titleoverride;
		}

		// 使用済みの要素は削除する
		b.remove("_title_override");

		// Bundle.getLong returns 0 for absent keys, so the Long fields are never null after this
		// point.
		_pubDate = b.getLong("_pubDate");
		_endDay = b.getLong("_endDay");
		_selectDay = b.getLong("_selectDay");
		_subtitle = b.getString("_subtitle");
		_location = b.getString("_location");
		_geo_lat = b.getString("_geo_lat");
		_geo_lon = b.getString("_geo_lon");
		_price = b.getString("_price");
		_tel = b.getString("_tel");
		_businessHour = b.getString("_businessHour");
		_link = b.getString("_link");
		_description = b.getString("_description");
		_imageUrl = b.getString("_image_url");
		_selectDay = b.getLong("_selectDay");
	}

	/**
	 * Fragment 画面作成
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		_configurationManager = ConfigurationManager.getInstance(getActivity());
		_multipleLanguagesManager =  MultipleLanguagesManager.getInstance(getActivity());

		// Inflated without attaching to the container; the framework adds the returned view
		// itself.
		View layout = inflater.inflate(R.layout.contents_event_schedule_detail, null, false);
	    View base             = layout.findViewById(R.id.base);
	    base.setBackgroundColor(_configurationManager.getColor("default_contents_text_background_color", Color.WHITE));
	    TextView mySubText          = (TextView) layout.findViewById(R.id.info_title);
        mySubText.setTextColor(_configurationManager.getColor("default_contents_sub_text_color", Color.BLACK));
	    // The download runs asynchronously, and its result is placed into R.id.contents_top_image
	    // only if the view still exists when it finishes.
	    if(_imageUrl != null && !"".equals(_imageUrl)) {
			imageDownload(_imageUrl);
		}

		// 地図フラグメントを緯度経度の有無で表示／非表示にする
		for (Fragment f : getActivity().getSupportFragmentManager().getFragments()) 
        {
	    	// Searches the child fragment manager of every fragment in the activity, not this
	    	// fragment's own children, for a map fragment with id R.id.map; fragments without one
	    	// are skipped.
	    	SupportMapFragment smf = ((SupportMapFragment) f.getChildFragmentManager().findFragmentById( R.id.map));

	    	if(smf == null){
	    		continue; 
	    	}
	    	FragmentManager fm = f.getChildFragmentManager();
	    	// The map is hidden when either coordinate is null, empty or parses to zero. For
	    	// example, lat "35.6" with lon "0" gives 0.0 == 0, so the map is hidden.
	    	if(_geo_lat == null || _geo_lon == null || TextUtils.isEmpty(_geo_lat) || TextUtils.isEmpty(_geo_lon) 
	    			|| Double.parseDouble(_geo_lat) == 0L || Double.parseDouble(_geo_lon) == 0L){
	    		fm.beginTransaction().hide(smf).commit();
	    	}else{
	    		fm.beginTransaction().show(smf).commit();
	    		// The camera is placed only once the map is ready, at zoom 15 on a single marker
	    		// at the event.
	    		smf.getMapAsync(new OnMapReadyCallback() {
	    			@Override
	    			public void onMapReady(GoogleMap googleMap) {
	    				if(_geo_lat != null && _geo_lon != null){
	    					LatLng ll = new LatLng(Double.parseDouble(_geo_lat), Double.parseDouble(_geo_lon)); 
	    					googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 15));
	    					googleMap.addMarker(new MarkerOptions().position(ll));
	    				}
	    				// Disabling all gestures keeps the map as a fixed preview that the user
	    				// cannot pan or zoom.
	    				googleMap.getUiSettings().setAllGesturesEnabled(false);
	    			}
	    		});
	    	}
	    }

		// WebView setup
		_webViewHolder = (RelativeLayout)layout.findViewById(R.id.contents_info_detail_webview);

		_webView = new CustomWebView(getActivity());
		_webView.setBackgroundColor(_configurationManager.getColor("default_contents_text_background_color", Color.WHITE));
		// Only on API levels 14 and 15, the software layer type (value 1) is applied through
		// reflection. Any failure is swallowed, so the web view keeps its default layer type.
		if (android.os.Build.VERSION.SDK_INT == 14 || android.os.Build.VERSION.SDK_INT == 15) {
			// レイヤータイプの設定（ソフトウェア）
			try {
				_webView.getClass().getMethod("setLayerType", int.class, Paint.class).invoke(_webView, 1, null);
			} catch (Throwable e) {
				// do nothing.
			}
		}
		// Overview mode together with a wide viewport lets the page scale to the screen width.
		_webView.getSettings().setLoadWithOverviewMode(true);
		_webView.getSettings().setUseWideViewPort(true);
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.setVerticalScrollBarEnabled(false);
		// Navigation inside the web view goes through CustomWebViewAppLinkClient, which receives
		// this fragment.
		_webView.setWebViewClient(new CustomWebViewAppLinkClient(this));
		
		// The host activity must be a BaseActivity, since a right swipe casts to it and calls
		// performSwipeRightPopBack.
		layout.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext())
		{
			public void onSwipeRight() {
				// スワイプされたらAppBar戻るボタンをエミュレートする
				((BaseActivity)getActivity()).performSwipeRightPopBack();
			}
			
			@Override
			public void onSwipeLeft() {
				// スワイプに対して何もしないようにオーバーライド
			}
		});

		// バックボタン通知ハンドラセットアップ
		if(mNotifyHandler == null){ mNotifyHandler = new Handler(); }
		_webView.SetNotifyBackHandler(mNotifyHandler, mNotify);

		// The web view fills the holder's width, and its height follows its content.
		_webViewHolder.addView(_webView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		// An empty or null description hides the whole holder, although reload still loads HTML
		// into the web view.
		if (_description != null && !_description.equals(""))
		{
			_webViewHolder.setVisibility(View.VISIBLE);
		}
		else
		{
			_webViewHolder.setVisibility(View.GONE);
		}
		
		return layout;

	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// reload runs here rather than in onCreateView because it looks up views through
		// getView(), which returns null until onCreateView has returned.
		reload();
	}

	/**
	 * 画面リロード
	 */
	private void reload() {

		
		/////////////////////////////////////////////////////////////////
		// 終了日
		/////////////////////////////////////////////////////////////////
		TextView mEndDay = (TextView)getView().findViewById(R.id.end_day_text);
		// An end day of 0, meaning not supplied, hides the end-date row.
		if((_endDay == null)||(_endDay == 0))
		{
			mEndDay.setVisibility(View.GONE);
		}
		else
		{
			mEndDay.setVisibility(View.VISIBLE);
			// This formatter uses the same pattern as the static one but the device's default
			// locale.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
			String _end = sdf.format(new Date(_endDay));
			// Long.equals compares the values. A single-day event, where start equals end, shows
			// the bare date; otherwise the localized "sightSeeing_till" pattern receives the
			// formatted end date as its format argument.
			if(_pubDate.equals(_endDay))
			{
				mEndDay.setText(_end);
			}
			else
			{
				mEndDay.setText(String.format(_multipleLanguagesManager.getMessageResource("sightSeeing_till"), _end));
			}			
		}

		/////////////////////////////////////////////////////////////////
		// タイトル
		/////////////////////////////////////////////////////////////////
		TextView mTitle = (TextView)getView().findViewById(R.id.info_title);
		if((_title == null)|| (_title.equals("")))
		{
			mTitle.setVisibility(View.GONE);
		}
		else
		{
			mTitle.setVisibility(View.VISIBLE);
			mTitle.setText(_title);			
		}
		/////////////////////////////////////////////////////////////////
		// 会場ラベル
		/////////////////////////////////////////////////////////////////
		TextView mPlacename = (TextView)getView().findViewById(R.id.place_name);
		// The venue label is always set, even when the subtitle rows below are hidden.
		mPlacename.setText(_multipleLanguagesManager.getMessageResource("sightSeeing_venue"));
		/////////////////////////////////////////////////////////////////
		// サブタイトル
		/////////////////////////////////////////////////////////////////
		TextView mSubtitle = (TextView)getView().findViewById(R.id.subtitle);
		TextView mPlace = (TextView)getView().findViewById(R.id.place);
		
		// The subtitle fills two separate views, and both are shown or hidden together.
		if((_subtitle == null) || (_subtitle.equals("")))
		{
			mSubtitle.setVisibility(View.GONE);
			mPlace.setVisibility(View.GONE);
		}
		else
		{
			mSubtitle.setVisibility(View.VISIBLE);
			mSubtitle.setText(_subtitle);
			mPlace.setVisibility(View.VISIBLE);
			mPlace.setText(_subtitle);
		}

		/////////////////////////////////////////////////////////////////
		// ロケーションエリア
		/////////////////////////////////////////////////////////////////
		LinearLayout mLocationArea = (LinearLayout)getView().findViewById(R.id.location_area);
		ImageView    mLocationImg  = (ImageView)getView().findViewById(R.id.location_img);
		TextView     mLocation     = (TextView)getView().findViewById(R.id.location);
		// Each info row has an area, an icon and a text view, and all three are hidden together
		// when the value is null or empty; the price, business hour and link rows follow the same
		// pattern.
		if((_location == null) || (_location.equals("")))
		{
			mLocationArea.setVisibility(View.GONE);
			mLocationImg.setVisibility(View.GONE);
			mLocation.setVisibility(View.GONE);
		}
		else
		{
			mLocationArea.setVisibility(View.VISIBLE);
			mLocationImg.setVisibility(View.VISIBLE);
			mLocation.setVisibility(View.VISIBLE);
			mLocation.setText(_location);
		}

		/////////////////////////////////////////////////////////////////
		// プライスエリア
		/////////////////////////////////////////////////////////////////
		LinearLayout mPriceArea = (LinearLayout)getView().findViewById(R.id.price_area);
		ImageView    mPriceImg  = (ImageView)getView().findViewById(R.id.price_img);
		TextView     mPrice     = (TextView)getView().findViewById(R.id.price);
		if((_price == null) || (_price.equals("")))
		{
			mPriceArea.setVisibility(View.GONE);
			mPriceImg.setVisibility(View.GONE);
			mPrice.setVisibility(View.GONE);
		}
		else
		{
			mPriceArea.setVisibility(View.VISIBLE);
			mPriceImg.setVisibility(View.VISIBLE);
			mPrice.setVisibility(View.VISIBLE);
			mPrice.setText(_price);
		}

		/////////////////////////////////////////////////////////////////
		// 電話番号
		/////////////////////////////////////////////////////////////////
		LinearLayout mTelArea = (LinearLayout)getView().findViewById(R.id.tel_area);
		ImageView    mTelImg  = (ImageView)getView().findViewById(R.id.tel_img);
		TextView     mTel     = (TextView)getView().findViewById(R.id.tel);
		LinearLayout mToTelButtonArea = (LinearLayout)getView().findViewById(R.id.tel_button_area);
		ImageView    mToTelButtonImg  = (ImageView)getView().findViewById(R.id.tel_button_img);
		TextView     mToTelButtonText = (TextView)getView().findViewById(R.id.tel_button_text);

		if((_tel == null) || (_tel.equals("")))
		{
			mTelArea.setVisibility(View.GONE);
			mTelImg.setVisibility(View.GONE);
			mTel.setVisibility(View.GONE);
			mToTelButtonArea.setVisibility(View.GONE);
			mToTelButtonImg.setVisibility(View.GONE);
			mToTelButtonText.setVisibility(View.GONE);

		}
		else
		{
			mTelArea.setVisibility(View.VISIBLE);
			mTelImg.setVisibility(View.VISIBLE);
			mTel.setVisibility(View.VISIBLE);
			mTel.setText(_tel);

			mToTelButtonArea.setVisibility(View.VISIBLE);
			mToTelButtonImg.setVisibility(View.VISIBLE);
			mToTelButtonText.setVisibility(View.VISIBLE);

			mToTelButtonText.setText(_multipleLanguagesManager.getMessageResource("sightSeeing_to_call"));
			// ACTION_DIAL with a "tel:" URI opens the dialer with the number filled in; the user
			// still has to place the call.
			mToTelButtonArea.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 電話発信
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", _tel)));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			});

			// Replaces the button's background with a black rectangle with 7dp rounded corners.
			setBackgroundSelect(mToTelButtonArea);

		}

		/////////////////////////////////////////////////////////////////
		// Businessエリア
		/////////////////////////////////////////////////////////////////
		LinearLayout mBusinessHourArea = (LinearLayout)getView().findViewById(R.id.businessHour_area);
		ImageView    mBusinessHourImg = (ImageView)getView().findViewById(R.id.businessHour_img);
		TextView     mBusinessHour    = (TextView)getView().findViewById(R.id.businessHour);
		if((_businessHour == null) || (_businessHour.equals("")))
		{
			mBusinessHourArea.setVisibility(View.GONE);
			mBusinessHourImg.setVisibility(View.GONE);
			mBusinessHour.setVisibility(View.GONE);
		}
		else
		{
			mBusinessHourArea.setVisibility(View.VISIBLE);
			mBusinessHourImg.setVisibility(View.VISIBLE);
			mBusinessHour.setVisibility(View.VISIBLE);
			mBusinessHour.setText(_businessHour);
		}

		/////////////////////////////////////////////////////////////////
		// リンクエリア
		/////////////////////////////////////////////////////////////////
		LinearLayout mLinkArea = (LinearLayout)getView().findViewById(R.id.link_area);
		ImageView    mLinkImg  = (ImageView)getView().findViewById(R.id.link_img);
		TextView     mLink     = (TextView)getView().findViewById(R.id.link);
		if((_link == null) || (_link.equals("")))
		{
			mLinkArea.setVisibility(View.GONE);
			mLinkImg.setVisibility(View.GONE);
			mLink.setVisibility(View.GONE);
		}
		else
		{
			mLinkArea.setVisibility(View.VISIBLE);
			mLinkImg.setVisibility(View.VISIBLE);
			mLink.setVisibility(View.VISIBLE);
			mLink.setText(_link);
			// The link is opened through Util.handleUrlOpen, with null as its third argument.
			mLinkArea.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// リンク処理（通常のサイトに接続）
					Util.handleUrlOpen(getActivity(), _link , null);
				}
			});
		}

		// Colors come from configuration, with black defaults for text and gray defaults for the
		// navigation backgrounds.
		int MainTextColor = _configurationManager.getColor("default_contents_main_text_color", Color.BLACK);
		int TitleTextColor = _configurationManager.getColor("default_contents_title_text_color", Color.BLACK);
		int NaviBackColor = _configurationManager.getColor("default_navi_background_color", Color.GRAY);
		int NaviBackColor2 = _configurationManager.getColor("default_navi_background2_color", Color.GRAY);
	    
		/////////////////////////////////////////////////////////////////
		// 行ってみるボタン
		/////////////////////////////////////////////////////////////////
		LinearLayout mToMapButtonArea = (LinearLayout)getView().findViewById(R.id.to_map_button_area);
		TextView     mToMapButtonText = (TextView)getView().findViewById(R.id.to_map_button_text);

		mToMapButtonArea.setBackgroundDrawable(radiusbackground(NaviBackColor2));
		mToMapButtonText.setTextColor(TitleTextColor);
		mToMapButtonText.setText(_multipleLanguagesManager.getMessageResource("sightSeeing_to_go_there"));
		// The click handler checks the coordinates again because they are parsed only here; with
		// lat "35.6" and lon "139.7" it builds a directions URL whose daddr is "35.6,139.7".
		mToMapButtonArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if((_geo_lat != null) && (_geo_lon != null)){
						if(Double.parseDouble(_geo_lat) != 0L && Double.parseDouble(_geo_lon) != 0L){
				    	//地図表示
                        String uriStr = String.format(Locale.US, "http://maps.google.com/maps?daddr=%s,%s", _geo_lat, _geo_lon);
                        // Googleマップアプリが無ければWebActivityで開く
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_VIEW);
                        // The explicit class name targets the Google Maps app. If resolveActivity
                        // finds no match, or if starting it throws, the same URL is opened in
                        // WebActivity instead.
                        i.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        i.setData(Uri.parse(uriStr));
                        try {
                            // 地図アプリ有無判断
                            if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                                startActivity(i);
                            } else {
                                WebActivity.openWithUrl(getActivity(), uriStr, null);

                            }
                        } catch (Exception e) {
                            WebActivity.openWithUrl(getActivity(), uriStr, null);

                        }
                    }
				}
			}
		});
		
		// Uses the same visibility rule as the map fragment in onCreateView, so the button and the
		// map appear together.
		if((_geo_lat == null)||(_geo_lon==null)||
			TextUtils.isEmpty(_geo_lat)||TextUtils.isEmpty(_geo_lon)||
			Double.parseDouble(_geo_lat) == 0L || Double.parseDouble(_geo_lon) == 0L){
			mToMapButtonArea.setVisibility(View.GONE);
		}else{
			mToMapButtonArea.setVisibility(View.VISIBLE);
		}
		/////////////////////////////////////////////////////////////////
		// カレンダーに登録ボタン
		/////////////////////////////////////////////////////////////////
		LinearLayout mToCalendarButtonArea = (LinearLayout)getView().findViewById(R.id.to_calendar_button_area);
		TextView     mToCalendarButtonText = (TextView)getView().findViewById(R.id.to_calendar_button_text);

		mToCalendarButtonArea.setBackgroundDrawable(radiusbackground(NaviBackColor2));
		mToCalendarButtonText.setTextColor(TitleTextColor);
		mToCalendarButtonText.setText(_multipleLanguagesManager.getMessageResource("sightSeeing_reg_calendar"));
		mToCalendarButtonArea.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// A select day of 0 means no date was supplied, and the click then does nothing.
				// Otherwise an all-day event editor opens, with both begin and end set to
				// _selectDay and with the title and location filled in.
				if(_selectDay != 0 && _selectDay != null)
				{
					// カレンダーにAllDay登録
					Intent intent = new Intent(Intent.ACTION_EDIT);
				    // This MIME type addresses a single calendar event in the calendar provider's
				    // editor.
				    intent.setType("vnd.android.cursor.item/event");
				    
				    String description = _title;
				    intent.putExtra(Events.TITLE, description);

					String locname = _location;
				    intent.putExtra(Events.EVENT_LOCATION, locname);

				    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, _selectDay);
				    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, _selectDay);
				    intent.putExtra(Events.ALL_DAY, true);

				    startActivity(intent);
				}
			}
		});

		/////////////////////////////////////////////////////////////////
		// 戻るボタン
		/////////////////////////////////////////////////////////////////
		LinearLayout mToBackButtonArea = (LinearLayout)getView().findViewById(R.id.to_back_button_area);
		TextView     mToBackButtonText = (TextView)getView().findViewById(R.id.to_back_button_text);

		mToBackButtonArea.setBackgroundDrawable(radiusbackground(NaviBackColor));
		mToBackButtonText.setTextColor(TitleTextColor);
		mToBackButtonText.setText(_multipleLanguagesManager.getMessageResource("sightSeeing_back"));
		mToBackButtonArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Pops this fragment off the activity's back stack, the same result a right swipe
				// gives.
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});


		/////////////////////////////////////////////////////////////////
		// テキスト色設定
		/////////////////////////////////////////////////////////////////
		mEndDay.setTextColor(MainTextColor);
		// Text colors are applied after the rows are filled, so rows that are hidden still get
		// their colors.
		mTitle.setTextColor(MainTextColor);
		mPlacename.setTextColor(MainTextColor);
		mSubtitle.setTextColor(TitleTextColor);
		mSubtitle.setBackgroundColor(NaviBackColor2);
		mPlace.setTextColor(MainTextColor);
		mLocation.setTextColor(MainTextColor);
		mPrice.setTextColor(MainTextColor);
		mTel.setTextColor(MainTextColor);
		mToTelButtonText.setTextColor(Color.WHITE);		// Tel Button は白固定
		mBusinessHour.setTextColor(MainTextColor);
		mLink.setTextColor(MainTextColor);

		// Reads text_color from the fragment arguments, defaulting to white; it fills ${color} in
		// the template and is the fallback for the main and sub colors.
		int nTextColor = _configurationManager.getColor(getArguments(), "text_color", Color.WHITE);
		
		StringBuffer sbBuf = new StringBuffer();
		// The description is wrapped in fixed div and article markup. A null description is
		// formatted as the text "null".
		sbBuf.append(String.format("<div class=\"wrapbg\"><div class=\"main\"><article>%s</article></div></div>", _description));
		String formattedHtml = sbBuf.toString();
		// The template is filled first, and the result then goes through
		// Util.filterInformationHtml before loading.
		formattedHtml = Util.filterInformationHtml(_createHtmlSource(formattedHtml, nTextColor));
		
		// about:blank serves as the base URL, and the HTML is declared as UTF-8.
		_webView.loadDataWithBaseURL(
		   "about:blank", formattedHtml, "text/html", "UTF-8", null);		
	}
		
	/**
	 * 角丸背景の変更
	 */
	private Drawable radiusbackground(int Color){
		// The int parameter named Color shadows the android.graphics.Color class within this
		// method. The corner radius is 4dp converted to pixels, so 8px at density 2.0.
		GradientDrawable g = new GradientDrawable();
		g.mutate();
		g.setShape(GradientDrawable.RECTANGLE);
		g.setCornerRadius (4 * this.getActivity().getResources().getDisplayMetrics().density );
		g.setColor(Color);
		
		return g;
	}
	
	// 選択時の変更部分
	private void setBackgroundSelect(View v){
		GradientDrawable gd = new GradientDrawable();
		gd.mutate();
		gd.setShape(GradientDrawable.RECTANGLE);
		// With 7dp corners, density 3.0 gives a radius of 21px.
		gd.setCornerRadius (7 * this.getActivity().getResources().getDisplayMetrics().density);
		gd.setColor(Color.BLACK);
		v.setBackgroundDrawable(gd);
	}
	
	/**
	 * カスタムCSSを読み込みHTMLを作成します。
	 * 
	 * @param description 詳細
	 * @param textColor テキストの色
	 * @return HTMLソース
	 */
	private String _createHtmlSource(String description, int textColor)
	{
		// If the template cannot be read this is "", and every replace below then leaves the
		// result empty.
		String tempSource = _getHtmlTemplate();
		
		// 共通
		String strTextColor = String.format("#%02X%02X%02X", 
				Color.red(textColor),
				Color.green(textColor),
				Color.blue(textColor));
		
		ConfigurationManager conf = ConfigurationManager.getInstance(getActivity());
		
		// The main and sub colors fall back to textColor, while both background colors fall back
		// to gray.
		int nMainColor = conf.getColor("default_contents_main_text_color", textColor);
		String strMainTextColor = String.format("#%02X%02X%02X", 
				Color.red(nMainColor),
				Color.green(nMainColor),
				Color.blue(nMainColor));
		
		int nSubColor = conf.getColor("default_contents_sub_text_color", textColor);
		String strSubTextColor = String.format("#%02X%02X%02X", 
				Color.red(nSubColor),
				Color.green(nSubColor),
				Color.blue(nSubColor));
		
		int nBgColor = conf.getColor("default_contents_text_background_color", Color.GRAY);
		String strBgColor = String.format("#%02X%02X%02X", 
				Color.red(nBgColor),
				Color.green(nBgColor),
				Color.blue(nBgColor));

		int nBaseBgColor = conf.getColor("default_contents_base_background_color", Color.GRAY);
		String strBaseBgColor = String.format("#%02X%02X%02X", 
				Color.red(nBaseBgColor),
				Color.green(nBaseBgColor),
				Color.blue(nBaseBgColor));

		// Each replace substitutes every occurrence. Because the description is inserted first,
		// any placeholder text it contains is also replaced by the later calls.
		tempSource = tempSource.replace("${description}", description)
								.replace("${color}", strTextColor)
								.replace("${mainColor}", strMainTextColor)
								.replace("${subColor}", strSubTextColor)
								.replace("${bgColor}", strBgColor)
								.replace("${baseBgColor}", strBaseBgColor);
		
		return tempSource;
	}
	
	/**
	 * HTMLテンプレートを読込みます。
	 * 
	 * @return HTMLテンプレート
	 */
	private String _getHtmlTemplate()
	{
		InputStream is = null;
		try
		{
			// The template is found by name among the raw resources of the app's own package.
			int ResId = getActivity().getResources().getIdentifier("web_view_sightseeing_template", "raw", getActivity().getPackageName()); 			
			is = getActivity().getResources().openRawResource(ResId);
			// Lines are joined with "\n", so the result ends with a newline even if the file did
			// not.
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuffer sb = new StringBuffer();
			String line;
			while ((line = br.readLine()) != null)
			{
			      sb.append(line);
			      sb.append("\n");
			}
			
			return sb.toString();
		}
		catch(IOException e)
		{
			// Logs the error and falls through to the empty-string return after the stream is
			// closed.
			Log.e(TAG, "error while reading html template.", e);
		}
		finally
		{
			// The stream is closed whether reading succeeded or failed, and errors raised while
			// closing are ignored.
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e) { }
			}
		}

		return "";
	}
	
	    /**
     * 詳細画像を取得する
     * @param imgUrl 画像URL
     */
	private void imageDownload(String imgUrl) {

        // The download and decode run off the main thread. The result is null when opening the
        // stream fails or when BitmapFactory cannot decode the data.
        AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {
            protected Bitmap doInBackground(String... imgUrl) {
                Bitmap bitmap = null;
                InputStream in = null;
                try {
                    in = new URL(imgUrl[0]).openStream();
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                return bitmap;
            }

            // Runs on the main thread. It skips a failed download, and it also returns early when
            // the fragment's view has already been destroyed.
            protected void onPostExecute(Bitmap img) {
                if (img == null) {
                    return;
                }
                View layout = getView();
                if (layout == null) {
                    return;
                }
                ImageView imageView = (ImageView) layout.findViewById(R.id.contents_top_image);
                // The bitmap is scaled by Util.resizeBitmapToDisplaySize before it is shown.
                imageView.setImageBitmap(Util.resizeBitmapToDisplaySize(getActivity(), img));
            }
        };

        // The URL is passed as the task's single argument, read as imgUrl[0] in the background
        // step.
        task.execute(imgUrl);
    }
	
	/**
	 * Posted through mNotifyHandler when the web view reports a back event; it pops back through
	 * the host BaseActivity, the same way a right swipe does.
	 */
	public class BackNotify implements Runnable {
		// 戻るボタンのイベントを横取りでフラグメント戻るに変更しちゃいます。
		@Override
		public void run()
		{
			// 戻るボタンをエミュレートする
			((BaseActivity)getActivity()).performSwipeRightPopBack();
		}
	}
	
	/**
	 * Answers true to this CustomizableFragment query on every call.
	 */
	@Override
	public boolean isFireActionOnSameAction()
	{
		return true;
	}
}
