/*
 * Shows the detail screen for one sightseeing spot, whose text fields are copied from the fragment
 * arguments in onCreate. onCreateView applies configured colors, starts an async image download,
 * shows or hides an embedded map and centers it on the spot, and builds a WebView.
 * onActivityCreated then calls reload, which fills the info rows, wires the dial, link, route,
 * check-in and back buttons, and loads the description as HTML built from a raw template. Check-in
 * state is worked out by getCheckinStatus from a stored record, its validity period and the device
 * location captured in onCreate. changeStatus shows that state on the check-in button on every
 * resume and after CheckinTask checks the clock and records the check-in.
 */
package com.ixvabex.android.reagepro.music.contents.event;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.rss.RssData.CheckinField;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.WebActivity;
import com.ixvabex.android.reagepro.music.contents.event.util.CheckinUtil;
import com.ixvabex.android.reagepro.music.contents.framecamera.FrameCameraUtil;
import com.ixvabex.android.reagepro.music.contents.point.PointManager;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.header.CustomizableHeader;
import com.ixvabex.android.reagepro.music.setting.ServiceUtil;
import com.ixvabex.android.reagepro.music.widget.CustomWebView;
import com.ixvabex.android.reagepro.music.widget.CustomWebViewAppLinkClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import jp.co.mk_group.mkportal.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for a single spot; every field below belongs to one instance, and reload must run after
 * the view exists because it looks everything up through getView.
 */
public class SightSeeingDetailFragment extends CustomizableFragment {

	/**
	 * Runnable handed with mNotifyHandler to the web view, so the web view can trigger the same
	 * swipe-right back navigation as the outer touch listener; the host activity must be a
	 * BaseActivity or the cast fails.
	 */
	public class BackNotify implements Runnable {

		@Override
		public void run() {
			((BaseActivity) getActivity()).performSwipeRightPopBack();
		}
		
	}
	
    /**
     * Used only when logging a failure to read the HTML template.
     */
    private static final String TAG = "BlogDetailFragment";
    private CustomWebView _webView = null;

	/**
	 * Display fields copied from the arguments in onCreate; null or empty values make reload hide
	 * the matching row.
	 */
	private String _title;
	private String _subtitle;
	private String _location;
	/**
	 * Coordinates are kept as strings and parsed with Double.parseDouble wherever they are used,
	 * so a non-numeric value throws NumberFormatException at that point.
	 */
	private String _geo_lat;
	private String _geo_lon;
	private String _price;
	private String _tel;
	private String _businessHour;
	private String _link;
    private String _description;
    private String _imageUrl;
    /**
     * Key of this spot's check-in record in SightseeingDao; CheckinTask expects a "/" in the
     * stored guid, with a numeric id after it.
     */
    private String _guid;
	
	/**
	 * Status codes produced by getCheckinStatus and consumed by changeStatus and the check-in
	 * click handler.
	 */
	private static final int CHECKIN_NOT_DATA = 0;
	private static final int CHECKIN_STATUS_IN_AREA = 1;
	private static final int CHECKIN_STATUS_OUT_AREA = 2;
	private static final int CHECKIN_STATUS_CHECKINED = 3;
	private static final int CHECKIN_STATUS_CANNOT = 4;

	private RelativeLayout _webViewHolder;
    /**
     * Device location read once in onCreate and never refreshed, so every area check compares
     * against the position at creation time.
     */
    private double mylocationLatitude = 0;
    private double mylocationLongitude= 0;
	/**
	 * Holds the last computed status; callers use the return value of getCheckinStatus rather than
	 * reading this field.
	 */
	private int checkinStatus = CHECKIN_NOT_DATA;

	private ConfigurationManager _configurationManager;
	private MultipleLanguagesManager _multipleLanguagesManager;
    private BackNotify mNotify = new BackNotify();
    /**
     * Created lazily in onCreateView and then reused, so a recreated view gets the same handler.
     */
    private Handler mNotifyHandler = null;
	
	/**
	 * Returns true unconditionally; what this enables is decided by the base class.
	 */
	@Override
    public boolean isFireActionOnSameAction()
    {
            return true;
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// getArguments must be non-null here; every value below is read from it.
		Bundle args = getArguments();
		
		// A non-empty override title wins over "_title"; the override key is then removed, so any
		// later onCreate on these same arguments falls back to "_title".
		String titleOverride = args.getString("_title_override");

		if(TextUtils.isEmpty(titleOverride))
		{
			_title = args.getString("_title");
		}
		else
		{
			_title = titleOverride;
		}
		
		args.remove("_title_override");
		
		_subtitle = args.getString("_subtitle");
		_location = args.getString("_location");
		_geo_lat = args.getString("_geo_lat");
		_geo_lon = args.getString("_geo_lon");
		_price = args.getString("_price");
		_tel = args.getString("_tel");
		_businessHour = args.getString("_businessHour");
		_link = args.getString("_link");
        _description = args.getString("_description");
        _imageUrl = args.getString("_image_url");
		_guid = args.getString("_guid");
		
        // 位置情報を取得
		mylocationLatitude = ApplicationStateManager.getInstance(getActivity().getApplicationContext()).getMyLocationLatitude();
        mylocationLongitude= ApplicationStateManager.getInstance(getActivity().getApplicationContext()).getMyLocationLongitude();
		

	}
	

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
		// Kept in fields because reload and the HTML builder use them after the view is built.
		_configurationManager = ConfigurationManager.getInstance(getActivity());
		_multipleLanguagesManager = MultipleLanguagesManager.getInstance(getActivity());
		
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.contents_sight_seeing_detail, null, false);
        // Background colors come from configuration, with the defaults used when a key is absent.
        view.findViewById(R.id.base).setBackgroundColor(_configurationManager.getColor("default_contents_text_background_color", 0xFFFFFFFF));
        view.findViewById(R.id.divider_line).setBackgroundColor(_configurationManager.getColor("default_navi_background2_color", 0xFF888888));
        
        // The download runs asynchronously; the bitmap is placed into contents_top_image only if
        // the view still exists when it finishes.
        if(_imageUrl != null && !"".equals(_imageUrl)){
        	imageDownload(_imageUrl);
        }

     // mapsの設定
		for(Fragment f : getActivity().getSupportFragmentManager().getFragments()){

			SupportMapFragment map = (SupportMapFragment)f.getChildFragmentManager().findFragmentById(R.id.map);
			if(map == null){
				continue;
			}
		
			FragmentManager fm = f.getChildFragmentManager();
			// The map is shown only when both coordinates are present and non-zero; for example a
			// latitude of "0" hides it.
			if(_geo_lat != null && _geo_lon != null && Double.parseDouble(_geo_lat)!=0 && Double.parseDouble(_geo_lon)!=0){
				fm.beginTransaction().show(map).commit();
			}else{
				fm.beginTransaction().hide(map).commit();
			}
			
			//mapの準備ができた際にコールされる
			map.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					// マップの表示中心とMarkerの設定
					if (_geo_lat != null && _geo_lon != null) {
						LatLng location = new LatLng(
								Double.parseDouble(_geo_lat), Double.parseDouble(_geo_lon));
						CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(
								location, 15);
						googleMap.moveCamera(camera);
						googleMap.addMarker(new MarkerOptions().position(location));
					}

					// マップをスクロールさせない
					googleMap.getUiSettings().setAllGesturesEnabled(false);

				}
			});
			
		}


		
		_webViewHolder = (RelativeLayout)view.findViewById(R.id.contents_info_detail_webview);
		_webView = new CustomWebView(getActivity());
		_webView.setBackgroundColor(_configurationManager.getColor("default_contents_text_background_color", 0xFFFFFFFF));
		

		// Only on API 14 and 15, setLayerType is called by reflection to force software rendering;
		// any failure is ignored and the default layer type stays.
		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ||
				Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				// setLayerType()を呼び出す
				Method invokeMethod = _webView.getClass().getMethod(
						"setLayerType", new Class[]{ int.class, Paint.class });
				invokeMethod.invoke(_webView, new Object[]{ WebView.LAYER_TYPE_SOFTWARE, null });
			} catch(Throwable e) {
			}
		}


		//viewportを適用
		_webView.getSettings().setLoadWithOverviewMode(true);
		_webView.getSettings().setUseWideViewPort(true);
		_webView.getSettings().setJavaScriptEnabled(true);
        
        _webView.setVerticalScrollBarEnabled(false);

		_webView.setWebViewClient(new CustomWebViewAppLinkClient(this));
		// A right swipe anywhere on the view pops back through BaseActivity; a left swipe is
		// ignored.
		view.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext()) {
	        @Override
	        public void onSwipeLeft() {
	        }
	        @Override
	        public void onSwipeRight() {
				((BaseActivity)getActivity()).performSwipeRightPopBack();
	        }
	    });
		if(mNotifyHandler == null)
			mNotifyHandler = new Handler();
		// Lets the web view post mNotify on the main-thread handler to request the same back
		// navigation.
		_webView.SetNotifyBackHandler(mNotifyHandler, mNotify);
		
		// The web view is always added, but the holder is hidden below when there is no
		// description.
		_webViewHolder.addView(_webView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		if(_description != null && !_description.equals("")){
			_webViewHolder.setVisibility(View.VISIBLE);
		}else{
			_webViewHolder.setVisibility(View.GONE);
		}
		// The header is updated only if a CustomizableHeader fragment is present; title
		// overwriting is turned off first so the configured name stays.
		String headerName = getHeaderName();
		CustomizableHeader header = (CustomizableHeader)getFragmentManager().findFragmentById(R.id.header);
		if (header != null) {
            this.setTitleOverwrite(false);
            header.showDrawable(false);
            header.setTitleText(headerName);
		}
        return view;
    }
    
    @Override
	public void onResume()
	{
		super.onResume();
		 // Recomputes the check-in state each time the screen returns, so changes made elsewhere
		 // show up; it does nothing before the view exists.
		 changeStatus(getActivity()
				 .getApplicationContext());
	}
    
    @Override
    public void onPause()
    {
        super.onPause();
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		

		
		// reload needs getView, so it runs here, after onCreateView has returned the view.
		reload();


	}

	/**
	 * Each optional row follows one pattern: a non-empty value shows the area, icon and text
	 * together, and a null or empty value hides all three.
	 */
	private void reload() {

		TextView title = (TextView)getView().findViewById(R.id.info_title);
		if(_title != null && !_title.equals("")){
			title.setVisibility(View.VISIBLE);
			title.setText(_title);
		}else{
			title.setVisibility(View.GONE);
		}

		TextView subtitle = (TextView)getView().findViewById(R.id.subtitle);
		if(_subtitle != null && !_subtitle.equals("")){
			subtitle.setVisibility(View.VISIBLE);
			subtitle.setText(_subtitle);
		}else{
			subtitle.setVisibility(View.GONE);
		}

		LinearLayout location_area = (LinearLayout)getView().findViewById(R.id.location_area);
		ImageView location_img = (ImageView)getView().findViewById(R.id.location_img);
		TextView location = (TextView)getView().findViewById(R.id.location);
		if(_location != null && !_location.equals("")){
			location_area.setVisibility(View.VISIBLE);
			location_img.setVisibility(View.VISIBLE);
			location.setVisibility(View.VISIBLE);
			location.setText(_location);
		}else{
			location_area.setVisibility(View.GONE);
			location_img.setVisibility(View.GONE);
			location.setVisibility(View.GONE);
		}

		LinearLayout price_area = (LinearLayout)getView().findViewById(R.id.price_area);
		ImageView price_img = (ImageView)getView().findViewById(R.id.price_img);
		TextView price = (TextView)getView().findViewById(R.id.price);
		if(_price != null && !_price.equals("")){
			price_area.setVisibility(View.VISIBLE);
			price_img.setVisibility(View.VISIBLE);
			price.setVisibility(View.VISIBLE);
			price.setText(_price);
		}else{
			price_area.setVisibility(View.GONE);
			price_img.setVisibility(View.GONE);
			price.setVisibility(View.GONE);
		}

		LinearLayout tel_area = (LinearLayout)getView().findViewById(R.id.tel_area);
		ImageView tel_img = (ImageView)getView().findViewById(R.id.tel_img);
		TextView tel = (TextView)getView().findViewById(R.id.tel);
		
		LinearLayout tel_button_area = (LinearLayout)getView().findViewById(R.id.tel_button_area);
		ImageView tel_button_img = (ImageView)getView().findViewById(R.id.tel_button_img);
		TextView tel_button_text = (TextView)getView().findViewById(R.id.tel_button_text);
		
		// A phone number shows both the info row and a separate dial button with its localized
		// label.
		if(_tel != null && !_tel.equals("")){
			tel_area.setVisibility(View.VISIBLE);
			tel_img.setVisibility(View.VISIBLE);
			tel.setVisibility(View.VISIBLE);
			tel.setText(_tel);
			
			tel_button_area.setVisibility(View.VISIBLE);
			tel_button_img.setVisibility(View.VISIBLE);
			tel_button_text.setVisibility(View.VISIBLE);
			tel_button_text.setText(_multipleLanguagesManager.getMessageResource("sightSeeing_to_call"));
			setBackgroundSelect(tel_button_area);
			tel_button_area.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	// ACTION_DIAL opens the dialer with "tel:" plus the raw value filled in; it
		        	// does not place the call.
		        	Intent phoneIntent = new Intent(
		        			Intent.ACTION_DIAL,
		        			Uri.parse(String.format("tel:%s", _tel)));
		        	phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		        	startActivity(phoneIntent);
		        }
			});

		}else{
			tel_area.setVisibility(View.GONE);
			tel_img.setVisibility(View.GONE);
			tel.setVisibility(View.GONE);
			
			tel_button_area.setVisibility(View.GONE);
			tel_button_img.setVisibility(View.GONE);
			tel_button_text.setVisibility(View.GONE);
		}

		LinearLayout businessHour_area = (LinearLayout)getView().findViewById(R.id.businessHour_area);
		ImageView businessHour_img = (ImageView)getView().findViewById(R.id.businessHour_img);
		TextView businessHour = (TextView)getView().findViewById(R.id.businessHour);
		if(_businessHour != null && !_businessHour.equals("")){
			businessHour_area.setVisibility(View.VISIBLE);
			businessHour_img.setVisibility(View.VISIBLE);
			businessHour.setVisibility(View.VISIBLE);
			businessHour.setText(_businessHour);
		}else{
			businessHour_area.setVisibility(View.GONE);
			businessHour_img.setVisibility(View.GONE);
			businessHour.setVisibility(View.GONE);
		}

		LinearLayout link_area = (LinearLayout)getView().findViewById(R.id.link_area);
		ImageView link_img = (ImageView)getView().findViewById(R.id.link_img);
		TextView link = (TextView)getView().findViewById(R.id.link);
		// Tapping the link row hands the URL to Util.handleUrlOpen, which decides how to open it.
		if(_link != null && !_link.equals("")){
			link_area.setVisibility(View.VISIBLE);
			link_img.setVisibility(View.VISIBLE);
			link.setVisibility(View.VISIBLE);
			link.setText(_link);
			link_area.setOnClickListener(new OnClickListener() {

		        @Override
		        public void onClick(View v) {
		        	Util.handleUrlOpen(getActivity(), _link, null);

		        }
			});
		}else{
			link_area.setVisibility(View.GONE);
			link_img.setVisibility(View.GONE);
			link.setVisibility(View.GONE);
		}
		
		// configスタイルの取得
		int main_text_color = _configurationManager.getColor("default_contents_main_text_color", Color.BLACK);
		int title_text_color = _configurationManager.getColor("default_contents_title_text_color", Color.BLACK);
		int navi_background_color = _configurationManager.getColor("default_navi_background_color", Color.GRAY);
		int navi_background2_color = _configurationManager.getColor("default_navi_background2_color", Color.GRAY);
		
		LinearLayout to_map_button_area = (LinearLayout)getView().findViewById(R.id.to_map_button_area);
		TextView to_map_button_text = (TextView)getView().findViewById(R.id.to_map_button_text);
		to_map_button_area.setBackgroundDrawable(radiusbackground(navi_background2_color));
		to_map_button_text.setTextColor(title_text_color);
		to_map_button_text.setText(_multipleLanguagesManager.getMessageResource("sightSeeing_to_go_there"));
		to_map_button_area.setOnClickListener(new OnClickListener() {

		        @Override
		        public void onClick(View v) {
		        	// Builds a directions URL from the coordinates with Locale.US, so the decimals
		        	// are not localized, and targets the Maps app directly. If no activity
		        	// resolves or starting it throws, the same URL opens in the in-app
		        	// WebActivity. With a null coordinate, the tap does nothing.
		        	if(_geo_lat != null && _geo_lon != null){
		        		String url = String.format(
		        				Locale.US, "http://maps.google.com/maps?daddr=%s,%s", _geo_lat, _geo_lon);
		    			Intent itnt = new Intent();
		    			itnt.setAction(Intent.ACTION_VIEW);
		    			itnt.setClassName("com.google.android.apps.maps",
		    					"com.google.android.maps.MapsActivity");
		    			itnt.setData(Uri.parse(url));
		    			try {
		    				if (itnt.resolveActivity(getActivity().getPackageManager()) != null) {
		    					startActivity(itnt);
		    				} else {
		    					WebActivity.openWithUrl(getActivity(),url,null);
		    				}
		    			} catch (Exception e) {
		    				WebActivity.openWithUrl(getActivity(),url,null);
		    			} 

		        	}

		        }
		});
		
		// The button label is not set here; changeStatus sets it along with visibility and enabled
		// state.
		final LinearLayout to_checkin_area = (LinearLayout)getView().findViewById(R.id.to_checkin_area);
		final TextView to_checkin_button_text = (TextView)getView().findViewById(R.id.to_checkin_button_text);
		to_checkin_area.setBackgroundDrawable(radiusbackground(navi_background2_color));
		to_checkin_button_text.setTextColor(title_text_color);
		to_checkin_area.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Check-in proceeds only while the service reports it is working; otherwise the
				// host's check-in-off dialog is shown.
				if(ServiceUtil.isServiceWorking(getActivity().getApplicationContext())){
				// Status is recomputed at tap time. With no record, the button hides and the view
				// refreshes. Inside the area, a progress indicator appears and CheckinTask runs.
				// All other states are ignored.
				switch (getCheckinStatus(_guid)) {
				case CHECKIN_NOT_DATA:
					to_checkin_area.setVisibility(View.GONE);
					SightSeeingDetailFragment.this.changeStatus(getActivity().getApplicationContext());
					
					break;
				case CHECKIN_STATUS_IN_AREA:
					if (getActivity() instanceof BaseActivity) {
						((BaseActivity)getActivity()).showProgress(false);
					}
					new CheckinTask().execute("");
					break;
				default:
					break;
				}
				
				}else{
					if (getActivity() instanceof BaseActivity) {
						final BaseActivity baseActivity =
								(BaseActivity)getActivity();
						baseActivity.checkinOFFDialog(baseActivity.getApplicationContext());
					}
				}

			}
			
		});
		
		
		LinearLayout to_back_button_area = (LinearLayout)getView().findViewById(R.id.to_back_button_area);
		TextView to_back_button_text = (TextView)getView().findViewById(R.id.to_back_button_text);
		to_back_button_area.setBackgroundDrawable(radiusbackground(navi_background_color));
		to_back_button_text.setTextColor(title_text_color);
		to_back_button_text.setText(_multipleLanguagesManager.getMessageResource("sightSeeing_back"));
		to_back_button_area.setOnClickListener(new OnClickListener() {

	        @Override
	        public void onClick(View v) {
	           // Pops the activity's fragment back stack rather than going through the swipe path.
	           getActivity().getSupportFragmentManager().popBackStack();
	        }
		});


		title.setTextColor(main_text_color);
		subtitle.setTextColor(main_text_color);
		location.setTextColor(main_text_color);
		price.setTextColor(main_text_color);
		tel.setTextColor(main_text_color);
		// White text contrasts with the black background that setBackgroundSelect gives the dial
		// button.
		tel_button_text.setTextColor(Color.WHITE);
		businessHour.setTextColor(main_text_color);
		link.setTextColor(main_text_color);
		
		
		// Read from the arguments with a white default; it fills ${color} and serves as the
		// fallback for the main and sub text colors in _createHtmlSource.
		int text_color = _configurationManager.getColor(
				getArguments(), "text_color", 0xFFFFFFFF);
        // The description is wrapped in fixed div and article markup before templating.
        // String.format turns a null description into the text "null", but the holder is hidden in
        // that case.
        String cssTemp = _createHtmlSource(
		new StringBuffer().append(
			String.format(
				"<div class=\"wrapbg\"><div class=\"main\"><article>%s</article></div></div>", _description))
			.toString(),
		text_color);
		String descriptionHtml = Util.filterInformationHtml(cssTemp);
		// The HTML is loaded as inline data with about:blank as its base URL.
		_webView.loadDataWithBaseURL(
												"about:blank",
												descriptionHtml,
												"text/html",
												"UTF-8",
												null);
	}
	
    /**
     * Returns a new rounded rectangle for each call, so buttons never share drawable state; the
     * radius is 4dp in pixels, for example 8px at density 2.0.
     */
    private Drawable radiusbackground(int color) {

        GradientDrawable backgroundXml = new GradientDrawable();
        backgroundXml.mutate();
        backgroundXml.setShape(GradientDrawable.RECTANGLE);
        backgroundXml.setCornerRadius(4 * getActivity().getResources().getDisplayMetrics().density);// 角を丸める
        backgroundXml.setColor(color);  // ボタンの色

        return backgroundXml;
    }

    /**
     * Gives the dial button a black background with a 5dp corner radius, set directly on the view
     * passed in.
     */
    private void setBackgroundSelect(final View view) {

        GradientDrawable backgroundXml = new GradientDrawable();
        backgroundXml.mutate();
        backgroundXml.setShape(GradientDrawable.RECTANGLE);
        backgroundXml.setCornerRadius(5* getActivity().getResources().getDisplayMetrics().density);// 角を丸める
        backgroundXml.setColor(Color.BLACK);  // ボタンの色

        view.setBackgroundDrawable(backgroundXml);
    }
	   
    /**
     * Fills the template's placeholders with the body and five colors. Each color becomes #RRGGBB
     * with alpha dropped, so 0xFF336699 gives "#336699". String.replace swaps every occurrence,
     * and an empty template yields an empty result.
     */
    private String _createHtmlSource(final String body, final int color)
    {
        final String orgHtml = _getHtmlTemplate();

        final String colorStr = String.format("#%02X%02X%02X", Color.red(color), Color.green(color), Color.blue(color));

        final ConfigurationManager configurationManager = ConfigurationManager.getInstance(getActivity());
        
        // mainTextColor
        final int mainTextColor = configurationManager.getColor("default_contents_main_text_color", color);
        String mainTextColorStr = String.format("#%02X%02X%02X", Color.red(mainTextColor), Color.green(mainTextColor), Color.blue(mainTextColor));
        
        // subTextColor
        final int subTextColor = configurationManager.getColor("default_contents_sub_text_color", color);
        String subTextColorStr = String.format("#%02X%02X%02X", Color.red(subTextColor), Color.green(subTextColor), Color.blue(subTextColor));
        
        // bgTextColor
        final int textBackgroundColor = configurationManager.getColor("default_contents_text_background_color", 0xFF888888);
        String bgColorStr = String.format("#%02X%02X%02X", Color.red(textBackgroundColor), Color.green(textBackgroundColor), Color.blue(textBackgroundColor));
        
        // baseBgColor
        final int baseBgColor = configurationManager.getColor("default_contents_base_background_color", 0xFF888888);
        String baseBgColorStr = String.format("#%02X%02X%02X", Color.red(baseBgColor), Color.green(baseBgColor), Color.blue(baseBgColor));
        
        return orgHtml.replace("${description}", body)
        		.replace("${color}", colorStr)
        		.replace("${mainColor}", mainTextColorStr)
        		.replace("${subColor}", subTextColorStr)
        		.replace("${bgColor}", bgColorStr)
        		.replace("${baseBgColor}", baseBgColorStr);
    }
    
    /**
     * Finds the raw resource by name at run time and reads it as UTF-8, rejoining lines with "\n".
     * An IOException is logged and yields an empty string, and the stream is closed in finally on
     * every path.
     */
    private String _getHtmlTemplate() {
        InputStream instrm = null;
        try {
            // init resource
            int resId = getActivity()
                    .getResources()
                    .getIdentifier(
                            "web_view_sightseeing_template", "raw",
                            getActivity().getPackageName());
            instrm = getActivity().getResources().openRawResource(resId);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(instrm, "UTF-8"));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        } catch (IOException e) {
            Log.e(TAG, "error while reading html template.", e);
            return "";
        }finally {
            if (instrm != null) {
                try {
                    instrm.close();
                } catch (IOException e) {
                }
            }
        }
    }

	// 写真のダウンロード
	private void imageDownload(final String imageUrl) {

		// Fetches and decodes the image off the main thread; it returns null on an IO error or
		// when the data cannot be decoded.
		new AsyncTask<String, Void, Bitmap>() {
			
			@Override
			protected Bitmap doInBackground(final String... params) {
				
				InputStream istream = null;
				try {
					istream = new URL(params[0]).openStream();
					return BitmapFactory.decodeStream(istream);
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				} finally {
					if (istream != null) {
						try {
							istream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				
			}
			
			@Override
			protected void onPostExecute(Bitmap bmp) {
				if (bmp != null) {
					View view = getView();
					if (view != null) {
						ImageView imageView = (ImageView)view.findViewById(R.id.contents_top_image);
						bmp = Util.resizeBitmapToDisplaySize(getActivity(), bmp);
						imageView.setImageBitmap(bmp);
					}
				}
			}
			
		}.execute(imageUrl);

	}
	
	/**
	 * The checks run in order, and the first match wins: no record means NOT_DATA. An existing
	 * check-in beats the validity and area checks. A period outside validity gives CANNOT, and
	 * only then is the location tested.
	 */
	private int getCheckinStatus(String guid)
	{
		ContentValues cv = 
				SightseeingDao.getInstance(
						getActivity().getApplicationContext())
						.getCheckinData(guid);
		if (cv == null) {
			checkinStatus = CHECKIN_NOT_DATA; // 情報なし
		} else if (cv.getAsInteger(CheckinField.is_checkin.name()) == 1) {
			checkinStatus = CHECKIN_STATUS_CHECKINED; // チェックイン済み
		} else if (!CheckinUtil.isCheckinValidity(
				cv.getAsInteger(CheckinField.checkin_type.name()),
				cv.getAsLong(CheckinField.fromDate.name()),
				cv.getAsLong(CheckinField.toDate.name()))) {
			checkinStatus = CHECKIN_STATUS_CANNOT; // 有効期限内ではない場合
		} else if (!isInnerArea(
				cv.getAsString(CheckinField.close_north_east_lat.name()),
				cv.getAsString(CheckinField.close_north_east_lon.name()),
				cv.getAsString(CheckinField.close_south_west_lat.name()),
				cv.getAsString(CheckinField.close_south_west_lon.name()))) {
			checkinStatus = CHECKIN_STATUS_OUT_AREA; // エリア範囲外
		} else {
			checkinStatus = CHECKIN_STATUS_IN_AREA; // エリア範囲内
		}
		return checkinStatus;
	}

	/**
	 * エリア範囲内であるかチェックする。
	 * 
	 * @return true : エリア範囲内、false : エリア範囲外
	 */
	private boolean isInnerArea(
			String northEastLat,
			String northEastLon,
			String southWestLat,
			String southWestLon) {
		// A missing or empty corner counts as outside the area, giving OUT_AREA.
		if (northEastLat == null ||
				northEastLon == null ||
				southWestLat == null ||
				southWestLon == null ||
				northEastLat.isEmpty() ||
				northEastLon.isEmpty() ||
				southWestLat.isEmpty() ||
				southWestLon.isEmpty()) {
			return false;
		}
		double neLat = Double.parseDouble(northEastLat);
		double neLon = Double.parseDouble(northEastLon);
		double swLat = Double.parseDouble(southWestLat);
		double swLon = Double.parseDouble(southWestLon);
		// Bounds run from the south-west to the north-east corner; for example, a box from (35.0,
		// 139.0) to (35.1, 139.1) contains a location of (35.05, 139.05).
		LatLngBounds bound = new LatLngBounds(
				new LatLng(swLat, swLon),
				new LatLng(neLat, neLon));
		return bound.contains(new LatLng(
				mylocationLatitude, mylocationLongitude));
	}
	
	/**
	 * Scans the configured "action" array without breaking, so the last entry whose name starts
	 * with "sight_seeing" wins. Entries that fail to parse are skipped, and a fixed fallback
	 * string is returned when none match.
	 */
	private String getHeaderName() {
		String headerTitle = null;
		JSONArray jsonArray = ConfigurationManager.getInstance(getActivity()).getJSONArray("action");
		if(jsonArray != null){
			for(int i = 0 ;i < jsonArray.length() ; i++){
				JSONObject obj;
				try {
					obj = jsonArray.getJSONObject(i);
					String actionName = obj.getString("action_name");
					if(actionName.startsWith("sight_seeing")){
						JSONObject args = obj.getJSONObject("action_arg");
						headerTitle = args.getString("contents_title_text");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		}
		if(headerTitle == null){
			return "Sightsheeing";
		}
		return headerTitle;
	}
	
	/**
	 * チェックイン状態をもとに表示/非表示、押下可否、ボタンのテキストを変更
	 */
	private void changeStatus(Context context) {
		// Does nothing without a view. Defaults are set first: half-transparent icon and the
		// normal check-in label. Each case then overrides them. NOT_DATA and CANNOT hide the
		// button. IN_AREA shows it enabled and opaque. OUT_AREA and CHECKINED show it disabled
		// with their own labels.
		MultipleLanguagesManager mlm = MultipleLanguagesManager.getInstance(context);
		if (getView() != null) {
			LinearLayout to_checkin_area = (LinearLayout) getView().findViewById(R.id.to_checkin_area);
			TextView to_checkin_button_text = (TextView) getView().findViewById(R.id.to_checkin_button_text);
			ImageView to_checkin_button_img = (ImageView) getView().findViewById(R.id.to_checkin_button_img);
			
			to_checkin_button_img.setAlpha(0.5f);
			to_checkin_button_text.setText(String.format(mlm.getMessageResource("checkin_button_checkin")));
			
			switch (getCheckinStatus(_guid)) {
			case CHECKIN_NOT_DATA:
				to_checkin_area.setEnabled(false);
				to_checkin_area.setVisibility(View.GONE);
				break;
			case CHECKIN_STATUS_IN_AREA:
				to_checkin_area.setEnabled(true);
				to_checkin_area.setVisibility(View.VISIBLE);
				to_checkin_button_img.setAlpha(1.0f);
				break;
			case CHECKIN_STATUS_OUT_AREA:
				to_checkin_area.setEnabled(false);
				to_checkin_area.setVisibility(View.VISIBLE);
				to_checkin_button_text.setText(String.format(mlm.getMessageResource("checkin_button_disabled")));
				break;
			case CHECKIN_STATUS_CHECKINED:
				to_checkin_area.setEnabled(false);
				to_checkin_area.setVisibility(View.VISIBLE);
				to_checkin_button_text.setText(String.format(mlm.getMessageResource("checkin_button_checkined")));
				break;
			case CHECKIN_STATUS_CANNOT:
				to_checkin_area.setEnabled(false);
				to_checkin_area.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	}
	
	
	/**
	 * Verifies the device clock in the background, then records the check-in on the main thread.
	 * The application context is captured at construction, so the task does not depend on the
	 * activity later.
	 */
	private class CheckinTask extends AsyncTask<String, Void, Boolean> {
		private final Context _context = getActivity().getApplicationContext();

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			PointManager pm = PointManager.getInstance(_context);
			try {
				// A ConnectException while checking the clock is treated like a wrong clock, so
				// nothing is recorded.
				result = pm.isClientTimeCorrect();
			} catch (ConnectException e) {
				e.printStackTrace();
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result){
				// The record is re-read at completion, so a record deleted in the meantime skips
				// the whole update.
				SightseeingDao dao = SightseeingDao.getInstance(_context);
				ContentValues pushCv = dao.getCheckinData(_guid);
				if (pushCv != null) {
					// Marks the record checked in with the current time and saves it before the id
					// is queued.
					pushCv.put(CheckinField.is_checkin.name(), 1);
					pushCv.put(CheckinField.checkin_date.name(), System.currentTimeMillis());
					dao.registration(pushCv);
					String guid = pushCv.getAsString("guid");
					// The guid is split at its first "/". For "area/123", notifyId is 123, "123"
					// joins the unsent list, and "area/" is the prefix used below to rebuild full
					// guids. A non-numeric suffix makes parseInt throw.
					int notifyId = Integer.parseInt(guid.substring(guid.indexOf("/")+1));
					ArrayList<String> notSendCheckinStateManager = ApplicationStateManager.getInstance(_context).getNotSendCheckin();
					notSendCheckinStateManager.add(guid.substring(guid.indexOf("/")+1));
					ApplicationStateManager.getInstance(_context).saveNotSendCheckin(notSendCheckinStateManager);
					// Every queued id, including earlier ones, is submitted again with its
					// record's from and to dates formatted; ids whose record is gone are skipped.
					for(int i = 0; i < notSendCheckinStateManager.size(); i++ ){
						String checkinGuid = notSendCheckinStateManager.get(i);
						ContentValues checkinCv = dao.getCheckinData(guid.substring(0, guid.indexOf("/")+1) + checkinGuid);
						if (checkinCv == null) {
							continue;
						}
						String fromDate = Util.dateTimeFromString(
								checkinCv.getAsLong(CheckinField.fromDate.name()));
						String toDate = Util.dateTimeFromString(
								checkinCv.getAsLong(CheckinField.toDate.name()));
						CheckinUtil.userAddCheckinInfomation(
								_context,
								checkinGuid, 
								fromDate, 
								toDate);					
					}
					// Cancels the notification whose id equals the guid's numeric suffix.
					NotificationManager nm = (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);
					if (nm != null)
						nm.cancel(notifyId);
					FrameCameraUtil.getFrame(_context, String.valueOf(notifyId), pushCv.getAsString(CheckinField.title.name()));
				}
			}
			// Runs whether or not the check-in succeeded, so the button shows the current state,
			// then closes the progress shown by the click handler.
			changeStatus(_context);
			if (getActivity() instanceof BaseActivity) {
				((BaseActivity)getActivity()).dismissProgress();
			}
		}

	}


}
