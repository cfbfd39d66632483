/*
 * Shows one news item: a header, a publication date, a custom-list badge, a title, an optional
 * thumbnail and an HTML body in a web view. onCreate copies the item fields from the arguments
 * into fields. onCreateView builds and colours the views and creates the web view.
 * onActivityCreated then calls reload(), which needs that view tree and _webView to exist.
 * reload() fills the views and renders the description through a raw HTML template whose
 * placeholders are filled with configured colours. The submenu and share menu route back to the
 * list fragment or to a social share intent built from _title and _url.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Share;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.menu.ContainShare;
import com.ixvabex.android.reagepro.music.menu.ContainSubmenu;
import com.ixvabex.android.reagepro.music.menu.ListMenuFragment;
import com.ixvabex.android.reagepro.music.widget.CustomWebView;
import com.ixvabex.android.reagepro.music.widget.CustomWebViewAppLinkClient;
import com.ixvabex.android.reagepro.music.widget.CustomizableBabelView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.mk_group.mkportal.R;

public class NewsDetailFragment extends CustomizableFragment implements ContainShare, ContainSubmenu {
	private static final String TAG = "NewsDetailFragment";
	/**
	 * One static formatter shared by all instances. It gives a four-digit year, a two-digit month
	 * and a two-digit day, separated by dots.
	 */
	private static SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);
	private String _title, _url;
	private String _description, _imageUrl, _header_text;
	private int _header_icon_id;
	private long _pubDate = 0;
	private TextView _customListLabel;
	private ConfigurationManager.CustomListStyle[] _customLists;
	// Submenu:
	private final String SUBMENU_ALL = "ALL";
	private boolean _isAllList;
	/**
	 * Cache for searchCustomListRow, keyed by source title. Only matches are stored, so a title
	 * with no match is scanned again on every call.
	 */
	private Map<String, ConfigurationManager.CustomListStyle> _customListRows = new HashMap<String, ConfigurationManager.CustomListStyle>();
	// WebView:
	private RelativeLayout _webViewHolder;
	private CustomWebView _webView;

	/**
	 * Handed to the web view together with mNotifyHandler. When run, it pops back in the same way
	 * as a right swipe on the layout.
	 */
	public class BackNotify  implements Runnable {
		public void run() {
			((BaseActivity)getActivity()).performSwipeRightPopBack();
		}
	}
	
	private BackNotify mNotify = new BackNotify();
	private Handler mNotifyHandler = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		_url = args.getString("_url");
		// A non-empty "_title_override" takes precedence over "_title".
		String override = args.getString("_title_override");
		if (TextUtils.isEmpty(override)) {
			_title = args.getString("_title");
		} else {
			_title = override;
		}
		// The override is consumed here. A later onCreate with the same arguments falls back to
		// "_title".
		args.remove("_title_override");
		_pubDate = args.getLong("_pubDate");
		_description = args.getString("_description");
		_header_text = args.getString("_header_text");
		// getInt returns 0 when the key is absent, which onCreateView treats as "no icon".
		_header_icon_id = args.getInt("_header_icon_id");
		_imageUrl = args.getString("_image_url");
		_isAllList = args.getBoolean("is_all_list");
		setTitleOverwrite(false);
		// Reads from the full argument bundle. The result feeds searchCustomListRow, whose loop
		// reads _customLists directly.
		_customLists = ConfigurationManager.parseCustomLists(getActivity(), getArguments());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ConfigurationManager cm = ConfigurationManager.getInstance(getActivity());
		// Submenu:
		if (_isAllList) {
			((BaseActivity)getActivity()).disableSubMenu(false);
			// In the all-list case the submenu stays enabled and is given null content with this
			// fragment as the click target; see subMenuItemClick.
			ListMenuFragment.setSubMenuContent(null, this);
		} else {
			((BaseActivity)getActivity()).disableSubMenu(true);
		}
		ListMenuFragment.setShareMenuContent(this, false);
		View layout = inflater.inflate(R.layout.contents_news_detail, null, false);
		View header = layout.findViewById(R.id.contents_info_detail_header_container);
		View contentsBase = layout.findViewById(R.id.info_contents);
		contentsBase.setBackgroundColor(cm.getColor("default_contents_text_background_color", Color.WHITE));
		TextView pubDate = (TextView)layout.findViewById(R.id.info_pub_date);
		pubDate.setTextColor(cm.getColor("default_contents_main_text_color", Color.BLACK));
		_customListLabel = (TextView)layout.findViewById(R.id.custom_list_label);
		_customListLabel.setTextColor(cm.getColor("default_contents_main_text_color", Color.BLACK));
		TextView title = (TextView)layout.findViewById(R.id.info_title);
		title.setTextColor(cm.getColor("default_contents_sub_text_color", Color.BLACK));
		View separator = layout.findViewById(R.id.divider_Line);
		separator.setBackgroundColor(cm.getColor("default_contents_base_background_color", Color.GRAY));
		// The header is shown only when "_header_text" was supplied. Its label colour falls back
		// first to "text_color" and then to black.
		if (_header_text != null) {
			header.setVisibility(View.VISIBLE);
			Bundle configuration = getArguments();
			CustomizableBabelView cell = (CustomizableBabelView)header.findViewById(R.id.contents_info_detail_header);
			cell.setConfiguration(configuration);
			TextView label = (TextView)cell.findViewById(R.id.contents_info_detail_header_text);
			label.setText(_header_text);
			label.setTextColor(cm.getColor(configuration, "contents_photo_category_all_text_color", cm.getColor(configuration, "text_color", Color.BLACK)));
			label.setBackgroundDrawable(cm.getDrawable(configuration, "contents_photo_category_all_background"));
			if (_header_icon_id > 0)  {
				ImageView icon = (ImageView)header.findViewById(R.id.contents_info_detail_header_icon);
				icon.setImageResource(_header_icon_id);
			}
		} else {
			header.setVisibility(View.GONE);
		}
		
		// WebView:
		_webViewHolder = (RelativeLayout)layout.findViewById(R.id.contents_info_detail_webview);
		_webView = new CustomWebView(getActivity());
		_webView.setBackgroundColor(cm.getColor("default_contents_text_background_color", Color.WHITE));
		// Only on API levels 14 and 15, the web view is switched to a software layer by a
		// reflective call. Any failure is ignored, and other levels keep the default layer type.
		if (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15) {
			try {
				_webView.getClass().getMethod("setLayerType", int.class, Paint.class).invoke(_webView, View.LAYER_TYPE_SOFTWARE, null);
			} catch (Throwable t) {}
		}
		_webView.getSettings().setLoadWithOverviewMode(true);
		_webView.getSettings().setUseWideViewPort(true);
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.setVerticalScrollBarEnabled(false);
		_webView.setWebViewClient(new CustomWebViewAppLinkClient(this));
		// A right swipe anywhere on the layout pops back. A left swipe does nothing.
		layout.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext()) {
			public void onSwipeRight() {
				((BaseActivity)getActivity()).performSwipeRightPopBack();
			}
			
			public void onSwipeLeft() {
			}
		});
		// The handler is created once per fragment instance and reused when the view is rebuilt.
		if (mNotifyHandler == null) {
			mNotifyHandler = new Handler();
		}
		_webView.SetNotifyBackHandler(mNotifyHandler, mNotify);
		// Full width with wrap-content height, so the holder grows with the rendered page.
		_webViewHolder.addView(_webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		return layout;
	}
	@Override
	public void onResume() {
		super.onResume();
		// The share menu is enabled only when _url is non-empty and URLUtil accepts it as a valid
		// URL.
		if (_url != null && _url.length() != 0 && URLUtil.isValidUrl(_url)) {
			// Sharing only makes sense for a valid URL:
			((BaseActivity)getActivity()).disableShareMenu(false);
		} else {
			((BaseActivity)getActivity()).disableShareMenu(true);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getArguments().remove("contents_title_text_from_home");
		((BaseActivity)getActivity()).disableSocialAction();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		reload();
	}
	
	/**
	 * Replaces the shown item's title, description, date and URL, then redraws. _imageUrl and the
	 * custom-list lookup are left unchanged.
	 */
	public void reload(String title, String desc, long pubDate, String url) {
		_title = title;
		_description = desc;
		_pubDate = pubDate;
		_url = url;
		reload();
	}

	/**
	 * Needs getView() to be non-null and _webView to be created, so it may only run after
	 * onCreateView.
	 */
	private void reload() {
		TextView dateText = (TextView)getView().findViewById(R.id.info_pub_date);
		// A date of 0 or less hides the date row. This covers a missing "_pubDate", which getLong
		// reads as 0.
		if (_pubDate > 0) {
			dateText.setVisibility(View.VISIBLE);
			dateText.setText(String.format("%s", _dateFormat.format(new Date(_pubDate))));
		} else {
			dateText.setVisibility(View.GONE);
		}
		ImageView customListImage = (ImageView)getView().findViewById(R.id.custom_list_image);
		// The badge lookup uses the original "_title" argument, not _title, so neither an override
		// nor a reload(...) title changes which badge appears.
		ConfigurationManager.CustomListStyle customListStyle = searchCustomListRow(getArguments().getString("_title"));
		if (customListStyle == null) {
			_customListLabel.setVisibility(View.GONE);
			customListImage.setVisibility(View.GONE);
		} else {
			_customListLabel.setVisibility(View.VISIBLE);
			_customListLabel.setText(customListStyle.getLabel());
			customListImage.setVisibility(View.VISIBLE);
			BitmapDrawable drawable = (BitmapDrawable)ConfigurationManager.getInstance(getActivity()).loadDrawable(customListStyle.getImage());
			// Assumes the configured image loads as a BitmapDrawable.
			customListImage.setImageBitmap(drawable.getBitmap());
		}
		TextView textView = (TextView)getView().findViewById(R.id.info_title);
		textView.setText(_title);
		// A null or empty image URL leaves the thumbnail untouched. Any other value starts an
		// asynchronous download.
		if (_imageUrl != null && !"".equals(_imageUrl)) {
			imageDownload(_imageUrl);		
		}
		int color = ConfigurationManager.getInstance(getActivity()).getColor(getArguments(), "text_color", Color.WHITE);
		StringBuffer htmlv2 = new StringBuffer();
		// The description is inserted unescaped, so its HTML markup is kept inside the article
		// element.
		htmlv2.append(String.format("<div class=\"wrapbg\"><div class=\"main\"><article>%s</article></div></div>", _description));
		String body = Util.filterInformationHtml(_createHtmlSource(htmlv2.toString(), color));
		// The "about:blank" base URL means relative links in the body have no real base.
		_webView.loadDataWithBaseURL("about:blank", body, "text/html", "UTF-8", null);
	}
	
	/**
	 * Fills the template's ${...} placeholders. Each colour becomes "#RRGGBB" with alpha dropped;
	 * for example 0xFF336699 gives "#336699". ${color} is the argument colour itself, while main
	 * and sub fall back to it when not configured. The two background colours fall back to gray.
	 */
	private String _createHtmlSource(String desc, int color) {
		String template = _getHtmlTemplate();
		String text_color = String.format("#%02X%02X%02X", Color.red(color), Color.green(color), Color.blue(color));
		ConfigurationManager cm = ConfigurationManager.getInstance(getActivity());
		int main_color = cm.getColor("default_contents_main_text_color", color);
		String main_text_color = String.format("#%02X%02X%02X", Color.red(main_color), Color.green(main_color), Color.blue(main_color));
		int sub_color = cm.getColor("default_contents_sub_text_color", color);
		String sub_text_color = String.format("#%02X%02X%02X", Color.red(sub_color), Color.green(sub_color), Color.blue(sub_color));
		int bg_color = cm.getColor("default_contents_text_background_color", Color.GRAY);
		String bg_text_color = String.format("#%02X%02X%02X", Color.red(bg_color), Color.green(bg_color), Color.blue(bg_color));
		int base_bg_color = cm.getColor("default_contents_base_background_color", Color.GRAY);
		String base_bg_text_color = String.format("#%02X%02X%02X", Color.red(base_bg_color), Color.green(base_bg_color), Color.blue(base_bg_color));
		return template.replace("${description}", desc).replace("${color}", text_color).replace("${mainColor}", main_text_color).replace("${subColor}", sub_text_color).replace("${bgColor}", bg_text_color).replace("${baseBgColor}", base_bg_text_color);
	}
	
	/**
	 * Looks up the raw resource "web_view_news_template" by name. It reads the resource as UTF-8
	 * line by line and re-appends "\n" after every line, including the last.
	 */
	private String _getHtmlTemplate() {
		InputStream is = null;
		try {
			int resId = getActivity().getResources().getIdentifier("web_view_news_template", "raw", getActivity().getPackageName());
			is = getActivity().getResources().openRawResource(resId);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuffer sb = new StringBuffer();
			String buff;
			while ((buff = reader.readLine()) != null) {
				sb.append(buff);
				sb.append("\n");
			}
			return sb.toString();
		} catch (IOException e) {
			// On a read error the method returns "". _createHtmlSource then has no placeholders to
			// fill, so the web view gets an empty document.
			Log.e(TAG, "error while reading html template.", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioex) {}
			}
		}
		return "";
	}
	@Override
	public void shareClick(ListMenuFragment.ShareType shareType) {
		// Only the social share type is handled; other share types are ignored.
		if (shareType.equals(ListMenuFragment.ShareType.Social_Share)) {
			startActivity(Share.socialShare(_title, _url));
		}
	}

	private void imageDownload(String imageUrl) {
		AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {
			// Runs off the main thread. A network error or an undecodable stream yields null,
			// which leaves the thumbnail unchanged.
			protected Bitmap doInBackground(String... params) {
				InputStream stream = null;
				try {
					stream = new URL(params[0]).openStream();
					return BitmapFactory.decodeStream(stream);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if(stream != null){
						try {
							stream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				return null;
			}
	
			protected void onPostExecute(Bitmap result) {
				if (result != null) {
					// The view may be gone by the time the download finishes, so the bitmap is
					// applied only while it still exists.
					View v = getView();
					if (v != null) {
						((ImageView) v.findViewById(R.id.news_detail_thumbnail)).setImageBitmap(Util.resizeBitmapToDisplaySize(getActivity(), result));
					}
				}
			}
		};
		task.execute(imageUrl);
	}

	@Override
	public void subMenuItemClick(int id) {
		// Passes the chosen submenu id to the first NewsContentFragment in this fragment manager.
		// It then pops this detail screen so that fragment is shown again.
		List<Fragment> fl = getFragmentManager().getFragments();
		for (Fragment f:fl) {
			if (f instanceof NewsContentFragment) {
				((NewsContentFragment)f).setSubmenuPosition(id);
				break;
			}
		};
		getFragmentManager().popBackStack();
	}
	
	/**
	 * Returns the first custom list, in array order, whose keyword is a substring of sourceTitle,
	 * or null if none matches. For example, with keywords "Live" then "Tour", the title "Live Tour
	 * News" matches "Live". sourceTitle must be non-null whenever _customLists is non-empty,
	 * because contains is called on it.
	 */
	private ConfigurationManager.CustomListStyle searchCustomListRow(String sourceTitle) {
		// Search from Cache:
		if (_customListRows.containsKey(sourceTitle)) {
			return _customListRows.get(sourceTitle);
		}
		
		// Search from the list start:
		for (int i = 0; i < _customLists.length; i++) {
			if (sourceTitle.contains(_customLists[i].getKeyword())) {
				// Found:
				_customListRows.put(sourceTitle, _customLists[i]);
				return _customLists[i];
			}
		}
		return null;
	}
	
	@Override
	public boolean isFireActionOnSameAction() {
		return true;
	}
}
