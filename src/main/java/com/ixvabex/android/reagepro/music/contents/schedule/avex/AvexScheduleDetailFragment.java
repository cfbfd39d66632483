/*
 * Shows one schedule entry. onCreate copies the entry's fields out of the argument bundle.
 * onCreateView colours and fills the header views from configuration, and onActivityCreated puts
 * the description into a raw HTML template and loads it into the web view. The custom-list badge
 * is picked by matching the full title against keywords parsed from the same arguments, and each
 * match is cached per title. A right swipe on the root view and the web view's back notification
 * both pop back through the activity. Share actions either send the title and URL or build a
 * one-hour calendar event from the date and the HHmm prefix of the schedule time.
 */
package com.ixvabex.android.reagepro.music.contents.schedule.avex;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.ConfigurationManager.CustomListStyle;
import com.ixvabex.android.reagepro.music.Share;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.menu.ContainShare;
import com.ixvabex.android.reagepro.music.menu.ContainSubmenu;
import com.ixvabex.android.reagepro.music.menu.ListMenuFragment;
import com.ixvabex.android.reagepro.music.menu.ListMenuFragment.ShareType;
import com.ixvabex.android.reagepro.music.widget.CustomWebView;
import com.ixvabex.android.reagepro.music.widget.CustomWebViewAppLinkClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.mk_group.mkportal.R;

/**
 * スケジュール詳細画面のフラグメント。
 *
 */
public class AvexScheduleDetailFragment extends CustomizableFragment implements ContainShare, ContainSubmenu {
	private static final String TAG = "InfoDetailFragment";

	/**
	 * Static and shared by every instance; it formats only the date part, and createScheduleTime
	 * supplies the time that is appended after a space.
	 */
	private static final SimpleDateFormat _pubDateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);

	private String _full_title = null;
	private String _url;
	/**
	 * Milliseconds since the epoch; Util.isNoDate decides when this counts as absent, and in that
	 * case the date line is hidden.
	 */
	private long _pubDate = 0;
	/**
	 * The first four characters are read as HHmm, and values shorter than six characters are
	 * treated as having no time, both for display and for calendar sharing.
	 */
	private String _scheduleTime;
	private String _title;
	private String _description;
	private String _description_plain;
	private String _category;
	private CustomWebView _webView;
	private RelativeLayout _webViewHolder;
	/**
	 * Built in onCreateView and read by reload, so reload can only run after the view has been
	 * created.
	 */
	ConfigData _configData = null;
	private boolean _isEnableSubMenu = false;

	private CustomListStyle[] mCustomLists;
	/**
	 * Handed to the web view with mNotifyHandler through SetNotifyBackHandler; when run it pops
	 * back the same way a right swipe does.
	 */
	private BackNotify mNotify = new BackNotify();
	private Handler mNotifyHandler = null;
	/**
	 * Caches keyword matches per title so that repeated lookups for the same title skip the scan.
	 */
	private Map<String, CustomListStyle> mCustomListRows = new HashMap<String, CustomListStyle>();

	@Override
	public boolean isFireActionOnSameAction() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		_url = args.getString("_url");
		_pubDate = args.getLong("_pubDate");
		_scheduleTime = args.getString("_scheduleTime");
		_description = args.getString("_description");
		_description_plain = args.getString("_description_plain");
		_category = args.getString("_category");
		_title = args.getString("_title");
		_isEnableSubMenu = args.getBoolean("_is_enable_submenu");
		// The flag is consumed here; because getBoolean defaults to false, a later onCreate that
		// reads the same bundle gets false.
		args.remove("_is_enable_submenu");

		_full_title = args.getString("_full_title");
		// Must be set before onCreateView, because searchCustomListRow loops over this array.
		mCustomLists = ConfigurationManager.parseCustomLists(getActivity(), args);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Every colour comes from configuration with a hard-coded fallback, and reload later
		// reuses mainTextColor for the web text.
		final ConfigurationManager config = ConfigurationManager.getInstance(((BaseActivity)getActivity()).getApplicationContext());

		_configData = new ConfigData();
		_configData.subKeyColor = config.getColor("default_title_subkey_color", Color.BLUE);
		_configData.subTextColor = config.getColor("default_contents_sub_text_color", Color.BLUE);
		_configData.mainTextColor = config.getColor("default_contents_main_text_color", Color.BLUE);
		_configData.bgColor = config.getColor("default_contents_text_background_color", Color.BLUE);
		_configData.baseBgColor = config.getColor("default_contents_base_background_color", Color.WHITE);
		_configData.subTitleTextColor = config.getColor("default_contents_subtitle_text_color", Color.WHITE);

		final View rootView = inflater.inflate(R.layout.contents_schedule_uir_detail, null, false);
		rootView.setBackgroundColor(_configData.baseBgColor);
		final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.schedule_item_detail);
		scrollView.setBackgroundColor(_configData.baseBgColor);

		final LinearLayout contents = (LinearLayout)rootView.findViewById(R.id.schedule_item_detail_1);
		contents.setBackgroundColor(_configData.bgColor);

		final TextView categoryTextView = (TextView)rootView.findViewById(R.id.schedule_item_category);
		categoryTextView.setText(_category);
		categoryTextView.setBackgroundColor(_configData.subKeyColor);
		categoryTextView.setTextColor(_configData.subTitleTextColor);

		final TextView dateTimeTextView = (TextView)rootView.findViewById(R.id.schedule_item_date_time);
		// 日付
		if (Util.isNoDate(_pubDate)) {
			dateTimeTextView.setVisibility(View.GONE);
		} else {
			dateTimeTextView.setVisibility(View.VISIBLE);
			final Date dateTime = new Date(_pubDate);
			dateTimeTextView.setText(_pubDateFormat.format(dateTime) + " " + createScheduleTime());
			dateTimeTextView.setBackgroundColor(_configData.bgColor);
			dateTimeTextView.setTextColor(_configData.mainTextColor);
		}
		final TextView customListLabelView = (TextView) rootView.findViewById(R.id.custom_list_label);
		customListLabelView.setTextColor(_configData.mainTextColor);
		final ImageView customListImageView = (ImageView) rootView.findViewById(R.id.custom_list_image);
		// The badge is shown only when the full title contains a configured keyword; a null full
		// title hides both the label and the image.
		CustomListStyle customListStyle = searchCustomListRow(_full_title); 
		if (customListStyle == null) {
			customListLabelView.setVisibility(View.GONE);
			customListImageView.setVisibility(View.GONE);
		} else {
			customListLabelView.setVisibility(View.VISIBLE);
			customListLabelView.setText(customListStyle.getLabel());
			customListImageView.setVisibility(View.VISIBLE);
			BitmapDrawable drawable = (BitmapDrawable) ConfigurationManager.getInstance(getActivity()).loadDrawable(customListStyle.getImage());
			customListImageView.setImageBitmap(drawable.getBitmap());
		}

		final TextView titleTextView = (TextView)rootView.findViewById(R.id.schedule_item_title);
		titleTextView.setText(_title);
		titleTextView.setBackgroundColor(_configData.bgColor);
		titleTextView.setTextColor(_configData.subTextColor);

		final View divider = rootView.findViewById(R.id.divider_line);
		divider.setBackgroundColor(_configData.baseBgColor);

		_webView = (CustomWebView)rootView.findViewById(R.id.contents_info_detail_webview);
		_webView.setBackgroundColor(Color.TRANSPARENT);
		// Only on API 14 and 15 does this switch the web view to a software layer through
		// reflection, using 1 for View.LAYER_TYPE_SOFTWARE; any failure is ignored and the view
		// keeps its default layer.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			try {
				// invoke method which disable hardware acceleration
				Method method = _webView.getClass().getMethod("setLayerType", int.class, Paint.class);
				method.invoke(_webView, 1, null);
			} catch (Throwable e) {
			}
		}
		_webView.getSettings().setLoadWithOverviewMode(true);
		_webView.getSettings().setUseWideViewPort(true);//ズーム状態にて表示します。
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.setVerticalScrollbarOverlay(true);
		_webView.setWebViewClient(new CustomWebViewAppLinkClient(this));

		// A right swipe pops this screen off through the activity, and a left swipe does nothing.
		rootView.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)this.getActivity()).getApplicationContext()) {
			public void onSwipeRight() {
				((BaseActivity)getActivity()).performSwipeRightPopBack();
			}

			public void onSwipeLeft() {
			}
		});

		// The handler is created once and kept, so a recreated view registers the same handler and
		// runnable with its new web view.
		if (mNotifyHandler == null) {
			mNotifyHandler = new Handler();
		}
		_webView.SetNotifyBackHandler(mNotifyHandler, mNotify);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The share menu is set up on every view creation, and then the sub-menu is enabled or
		// disabled according to the flag consumed in onCreate.
		setupShareMenu();


		if (_isEnableSubMenu == true) {
			((BaseActivity)getActivity()).disableSubMenu(false);
			ListMenuFragment.setSubMenuContent(null, this);
		} else {
			((BaseActivity)getActivity()).disableSubMenu(true);
		}
	}

	private void setupShareMenu() {
		// Social sharing is offered only when the URL is non-empty, while the share menu itself is
		// enabled in both cases.
		if (_url == null || "".equals(_url)) {
			ListMenuFragment.setShareSocial(false);
		} else {
			ListMenuFragment.setShareSocial(true);
		}
		((BaseActivity)getActivity()).disableShareMenu(false);
		ListMenuFragment.setShareMenuContent(this, true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Loading happens here because it needs both the web view and the colours from
		// onCreateView and an attached activity for the template resource.
		reload();
	}

	private void reload() {
		final int textColor = _configData.mainTextColor;

		// htmlを作成してロード
		final String enclosedDesc = String.format("<article>%s</article>", _description);

        String html ;
		// The description is wrapped in an article element, merged into the template, and passed
		// through Util.filterInformationHtml before loading.
		html = Util.filterInformationHtml(_createHtmlSource(enclosedDesc, textColor));


		// about:blank is the base URL, so relative links in the description have no real base to
		// resolve against.
		_webView.loadDataWithBaseURL("about:blank", html, "text/html", "UTF-8", null);
	}

	/**
	 * テンプレートにHTMLを流し込みます。<br>
	 * タグとして、${color}と${description}が使用できます。
	 *
	 * @param description 説明文のHTML
	 * @param textColor webviewに表示するテキストのカラー
	 * @return HTMLのソース
	 */
	private String _createHtmlSource(String description, int textColor) {
		final String template = _getHtmlTemplate();

		// The alpha channel is dropped; for example, 0xFF336699 becomes "#336699".
		final String color = String.format("#%02X%02X%02X", Color.red(textColor), Color.green(textColor), Color.blue(textColor));

		// The description is substituted first, so a literal "${color}" inside the description
		// text is replaced with the colour too.
		return template.replace("${description}", description).replace("${color}", color);
	}

	private String _getHtmlTemplate() {
		InputStream stream = null;

		try {
			final int resId = getActivity().getResources().getIdentifier("web_view_template", "raw", getActivity().getPackageName());
			stream = getActivity().getResources().openRawResource(resId);

			final BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

			final StringBuffer buf = new StringBuffer();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Lines are joined with "\n", and a trailing newline follows the last line.
				buf.append(line).append("\n");
			}

			return buf.toString();
		} catch (IOException e) {
			Log.e(TAG, "error while reading html template.", e);

			// On a read failure the template is empty, so neither placeholder is found and the
			// page loads with no content.
			return "";
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public void shareClick(ShareType shareType) {
		if (shareType.equals(ShareType.Social_Share)) {
			startActivity(Share.socialShare(_title, _url));
		} else if (shareType.equals(ShareType.Scheduel_Share)) {
			Calendar from = Calendar.getInstance();
			from.setTimeInMillis(_pubDate);
			// For example, "193000" gives 19:30 on the publication day; a non-numeric prefix, or a
			// string of five characters or fewer, falls back to midnight.
			if (_scheduleTime != null && _scheduleTime.length() > 5) {
				try {
					from.set(Calendar.HOUR_OF_DAY, Integer.parseInt(_scheduleTime.substring(0, 2)));
					from.set(Calendar.MINUTE, Integer.parseInt(_scheduleTime.substring(2, 4)));
				} catch (Exception e) {
					from.set(Calendar.HOUR_OF_DAY, 0);
					from.set(Calendar.MINUTE, 0);
				}
			} else {
				from.set(Calendar.HOUR_OF_DAY, 0);
				from.set(Calendar.MINUTE, 0);
			}
			// The event ends exactly one hour, 3600000 ms, after its start.
			startActivity(Share.calendarAdd(_title, _description_plain, from.getTimeInMillis(), from.getTimeInMillis() + 3600000));
		}
	}

	private String createScheduleTime() {
		if (_scheduleTime == null || "".equals(_scheduleTime) || _scheduleTime.length() < 6) {
			return "";
		}
		// For example, "193000" becomes "19:30"; characters beyond the fourth are ignored.
		return _scheduleTime.substring(0, 2) + ":" + _scheduleTime.substring(2, 4);
	}


	@Override
	public void subMenuItemClick(int position) {
		// The position goes to the first sticky list fragment found in the manager, and this
		// detail screen is then popped so that list is shown.
		List<Fragment> list = getFragmentManager().getFragments();
		for (Fragment f : list) {
			if (f instanceof AvexScheduleStickyListFragment) {
				((AvexScheduleStickyListFragment)f).setSubmenuPosition(position);
				break;
			}
		}

		getFragmentManager().popBackStack();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Runs on every pause, so a title passed from the home screen applies only until this
		// screen is first paused.
		getArguments().remove("contents_title_text_from_home");
	}

	private ConfigurationManager.CustomListStyle searchCustomListRow(String title) {
		if (title == null) {
			return null;
		}

		// Only matches are cached; a title with no match rescans the keyword list on each call.
		if (mCustomListRows.containsKey(title)) {
			return mCustomListRows.get(title);
		}

		// The first keyword in array order that occurs anywhere in the title wins.
		for (int idx = 0; idx < mCustomLists.length; idx++) {
			if (title.contains(mCustomLists[idx].getKeyword())) {
				mCustomListRows.put(title, mCustomLists[idx]);
				return mCustomLists[idx];
			}
		}
		return null;
	}

	private class ConfigData {
		public int subKeyColor;
		public int subTextColor;
		public int mainTextColor;
		public int bgColor;
		public int baseBgColor;
		public int subTitleTextColor;
	}

	/**
	 * Posted through the web view's notify handler; it assumes the fragment is still attached to a
	 * BaseActivity when it runs.
	 */
	public class BackNotify implements Runnable {
		@Override
		public void run() {
			((BaseActivity)getActivity()).performSwipeRightPopBack();
		}

	}

}
