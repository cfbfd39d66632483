/*
 * Shows one information item as an HTML page in a web view. onCreate copies the title, body, date,
 * URL, label and header settings from the fragment arguments into fields. onCreateView builds the
 * optional header and adds a CustomWebView to the holder layout, then onActivityCreated calls
 * reload. reload wraps the fields in HTML, puts that and the configured text color into the raw
 * "web_view_template" resource, passes the result through Util and loads it. A back signal from
 * the web view and a right swipe both pop back through BaseActivity.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.widget.CustomWebView;
import com.ixvabex.android.reagepro.music.widget.CustomWebViewAppLinkClient;
import com.ixvabex.android.reagepro.music.widget.CustomizableBabelView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.mk_group.mkportal.R;

public class InfoDetailFragment extends CustomizableFragment {

	/** ロガー. */
	private static final String TAG = "InfoDetailFragment";

	/** 汎用フォーマッタ J. */
	private static SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);

	/** WebView ホルダー. */
	private RelativeLayout _webViewHolder;

	/** 内容を表示する WebView. */
	private CustomWebView _webView;

	/** タイトル. */
	private String _title;

	/** 本文. */
	private String _description;

	/** カスタムラベル. */
	private String _customLabel = "";

	/** 日付. */
	private long _pubDate = 0;

	/** URL. */
	private String _url;

	/** ヘッダテキスト. */
	private String _header_text;

	/** ヘッダアイコン. */
	private int _header_icon_id;

	/** WebViewの戻るボタンを押した時に呼ばれるハンドラ定義. */
	public class BackNotify implements Runnable {
		@Override
		public void run() {
			((BaseActivity) getActivity()).performSwipeRightPopBack();
		}
	};
	/**
	 * One BackNotify is kept per fragment and handed with mNotifyHandler to the web view, which
	 * runs it on a back press to pop the screen the same way a right swipe does.
	 */
	private BackNotify	mNotify	= new BackNotify();
	/**
	 * Created lazily in onCreateView on the thread that builds the view, and kept if the view is
	 * built again.
	 */
	private Handler		mNotifyHandler = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments must not be null here, since it is read without a check.
		final Bundle bundle = getArguments();
		this._url = bundle.getString("_url");
		String titleOverride = bundle.getString("_title_override");
		// A non-empty "_title_override" wins over "_title".
		if (TextUtils.isEmpty(titleOverride)) {
			this._title = bundle.getString("_title");
		} else {
			this._title = titleOverride;
		}
		// The override and the label are removed from the arguments bundle itself, so a later
		// onCreate with the same arguments falls back to "_title" and an empty label.
		bundle.remove("_title_override");

		String customLabel = bundle.getString("_custom_label");
		if (!TextUtils.isEmpty(customLabel)) {
			this._customLabel = customLabel;
		}
		bundle.remove("_custom_label");

		this._pubDate = bundle.getLong("_pubDate");
		this._description = bundle.getString("_description");

		this._header_text = bundle.getString("_header_text");
		// getInt gives 0 for a missing key, and onCreateView sets the header icon only for values
		// above 0.
		this._header_icon_id = bundle.getInt("_header_icon_id");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// WebViewHolder にWebView追加.
		View view = inflater.inflate(R.layout.contents_info_detail, null, false);
		View headerContainer = view.findViewById(R.id.contents_info_detail_header_container);
		// The header shows whenever "_header_text" was given, even as an empty string, and is
		// otherwise removed from the layout with GONE.
		if (this._header_text != null) {
			headerContainer.setVisibility(View.VISIBLE);
			final ConfigurationManager cm = ConfigurationManager.getInstance(getActivity());
			final Bundle bundle = getArguments();

			CustomizableBabelView header = (CustomizableBabelView) headerContainer.findViewById(R.id.contents_info_detail_header);
			header.setConfiguration(bundle);

			TextView headerText = (TextView) header.findViewById(R.id.contents_info_detail_header_text);
			headerText.setText(this._header_text);
			// The color falls back in steps: "contents_photo_category_all_text_color", then
			// "text_color", then black.
			headerText.setTextColor(
				cm.getColor(
					bundle,
					"contents_photo_category_all_text_color",
					cm.getColor(
						bundle,
						"text_color",
						Color.BLACK
					)
				)
			);
			headerText.setBackgroundDrawable(cm.getDrawable(bundle, "contents_photo_category_all_background"));

			if (this._header_icon_id > 0) {
				ImageView headerIcon = (ImageView) headerContainer.findViewById(R.id.contents_info_detail_header_icon);
				headerIcon.setImageResource(this._header_icon_id);
			}
		} else {
			headerContainer.setVisibility(View.GONE);
		}
		_webViewHolder = (RelativeLayout) view.findViewById(R.id.contents_info_detail_webview);

		_webView = new CustomWebView(getActivity());
		// Alpha 0 makes the web view transparent, so whatever lies behind the holder shows through
		// the page.
		_webView.setBackgroundColor(0x00000000);
		// Only on API 14 and 15, setLayerType(1, null) is called by reflection, which selects
		// software layers. Any failure is ignored and the view keeps its default layer type.
		if ((Build.VERSION.SDK_INT == 14) || (Build.VERSION.SDK_INT == 15)) {
		    try{
		           Method method = _webView.getClass().getMethod("setLayerType", new Class[]{int.class, Paint.class});
		           method.invoke(_webView, new Object[]{Integer.valueOf(1), null});
		    } catch(Throwable t) {
		           // do nothing
		    }
		}
		// Overview mode with a wide viewport lets the page be scaled to fit the screen width.
		// JavaScript is on for the template's content.
		_webView.getSettings().setLoadWithOverviewMode(true);
		_webView.getSettings().setUseWideViewPort(true);
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.setVerticalScrollbarOverlay(true);
		_webView.setWebViewClient(new CustomWebViewAppLinkClient(this));

		if( mNotifyHandler == null ){
			mNotifyHandler = new Handler();
		}
		// Wires the back signal: the web view posts mNotify through this handler.
		_webView.SetNotifyBackHandler(mNotifyHandler, mNotify );

		_webViewHolder.addView(_webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		// A right swipe on the root view pops back like BackNotify. A left swipe is ignored.
		view.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext()) {
			@Override
			public void onSwipeRight() {
				((BaseActivity) getActivity()).performSwipeRightPopBack();
			}
			public void onSwipeLeft() {};
		});

		return view;
	}

	@Override
	public void onResume() {
		// The share action uses the URL and title held when the fragment resumes, and onPause
		// takes it away again.
		super.onResume();
		((BaseActivity) getActivity()).setSocialAction(new BaseActivity.ShareAction(this._url, this._title));
	}

	@Override
	public void onPause() {
		super.onPause();
		((BaseActivity) getActivity()).disableSocialAction();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// reload needs _webView, which onCreateView has already created by the time this runs.
		reload();
	}

	/**
	 * コンテンツを表示する.
	 * @param title		アイテムタイトル.
	 * @param description	本文.
	 * @param pubDate	日付.
	 * @param url		URL.
	 */
	public void reload(String title, String description, long pubDate, String url) {
		// Replaces the item in place. The label and header stay as they were set in onCreate, and
		// _webView must already exist.
		this._title = title;
		this._description = description;
		this._pubDate = pubDate;
		this._url = url;
		reload();
	}

	/**
	 * コンテンツを表示する.
	 */
	private void reload() {
		final ConfigurationManager cm = ConfigurationManager.getInstance(getActivity());
		final Bundle bundle = getArguments();
		// Defaults to white here, while the header text in onCreateView falls back to black.
		final int textColor = cm.getColor(bundle, "text_color", Color.WHITE);

		StringBuffer sb = new StringBuffer();

		// Title and body are put into the HTML as given, without escaping, so markup inside them
		// is rendered. A dated item reads: date paragraph, three spaces, label, then h1 title and
		// article body.
		if (this._pubDate > 0) {
			sb.append( String.format("<p class=\"date\">%s&nbsp;&nbsp;&nbsp;%s</p><h1>%s</h1><article>%s</article>", _dateFormat.format( new Date( this._pubDate ) ),  this._customLabel, this._title, this._description ) );
		} else {
			sb.append( String.format("<h1>%s</h1><article>%s</article>", this._title, this._description ) );
		}

		String htmlSource = _createHtmlSource( sb.toString(), textColor );

		htmlSource = Util.filterInformationHtml(htmlSource);

		// With the base URL "about:blank", relative links in the content do not point to any site.
		// The text is read as UTF-8.
		_webView.loadDataWithBaseURL( "about:blank", htmlSource, "text/html", "UTF-8", null );
	}

	/**
	 * コンテンツを HTML テンプレートに埋め込む.
	 *
	 * @param source コンテンツ.
	 * @param textColor 本文の色.
	 * @return HTML.
	 */
	private String _createHtmlSource( String source, int textColor ) {
		String htmlTemplate = _getHtmlTemplate();
		// Only the red, green and blue parts are kept, and alpha is dropped, so 0xFF336699 becomes
		// "#336699".
		String color = String.format( "#%02X%02X%02X", Color.red( textColor ), Color.green( textColor ), Color.blue( textColor ) );
		// Every "${description}" is replaced before "${color}", so a "${color}" that appears
		// inside the content is also turned into the color.
		return htmlTemplate.replace( "${description}", source ).replace( "${color}", color );
	}

	/**
	 * HTML テンプレートを取得する.
	 *
	 * @return HTML テンプレートの文字列.
	 */
	private String _getHtmlTemplate() {
		InputStream is = null;
		try {
			// The template is found by name at runtime. A missing resource makes openRawResource
			// throw a NotFoundException, which is not an IOException and so is not caught below.
			int r = getActivity().getResources().getIdentifier( "web_view_template", "raw", getActivity().getPackageName() );
			is = getActivity().getResources().openRawResource( r );
			BufferedReader reader = new BufferedReader( new InputStreamReader( is, "UTF-8" ) );
			StringBuffer sb = new StringBuffer();
			String line = null;
			while ( ( line = reader.readLine() ) != null ) {
				// Every line, the last one included, gets a trailing "\n", whatever line ending
				// the resource uses.
				sb.append( line ).append( "\n" );
			}
			return sb.toString();
		} catch ( IOException e ) {
			Log.e( TAG, "error while reading html template.", e );
			// On a read error the template is empty, so _createHtmlSource has nothing to replace
			// and the loaded page is whatever Util makes of an empty string.
			return "";
		} finally {
			if ( is != null ) {
				try {
					is.close();
				} catch ( IOException e ) {
				}
			}
		}
	}
	
	/**
	 * 同じアクションを繰り返し実行するかどうかを返す.
	 */
	@Override
	public boolean isFireActionOnSameAction() {
		return true;
	}
}
