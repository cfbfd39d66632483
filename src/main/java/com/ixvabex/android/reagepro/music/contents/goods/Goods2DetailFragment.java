/*
 * Shows one goods group as a list: a header with the group title, an optional label and image
 * picked by keyword, and up to two HTML descriptions in web views, with the group's items between
 * header and footer. The constructor takes the group code, display name, data source and a bundle
 * carrying the share link, share name and full group name, and onCreateView builds the whole list
 * from these, the configuration and the group comment query. Tapping an item adds its group code,
 * item id and label to this fragment's arguments and opens an item detail fragment with them.
 * onResume enables sharing only for a valid share URL, which shareClick then sends as a social
 * share intent. A right swipe and a back notice from either web view both pop back to the previous
 * screen.
 */
package com.ixvabex.android.reagepro.music.contents.goods;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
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
import com.ixvabex.android.reagepro.music.contents.goods.adapter.CustomGoods2DetailAdapter;
import com.ixvabex.android.reagepro.music.data.goods.avex.AvexGoods2Data;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.menu.ContainShare;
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

public class Goods2DetailFragment extends CustomizableFragment implements ContainShare {
	private CustomGoods2DetailAdapter _detailAdapter;

	private String _url = null;
	private String _title = null;
	private String _groupCD;
	private String _groupName;
	/**
	 * Full group name from the bundle's "_group_name"; used only as the text searched for custom
	 * list keywords, not for display.
	 */
	private String _fullGroupName = null;
	/**
	 * Reset to false on every resume and set to true when a social share intent is started.
	 */
	private boolean _isShareON = false;

	private DataSourceManager.DataSourceInfo _dataSourceInfo;

	/**
	 * Created on the first setUpWebView call and then reused, so both web views post back notices
	 * to the same handler.
	 */
	private Handler mNotifyHandler = null;
	/**
	 * One runnable handed to every web view; running it pops back to the previous screen.
	 */
	private BackNotify mNotify = new BackNotify();

	// -------------------------------------------------------------------------
	// member variable for custom list
	// -------------------------------------------------------------------------
	private ConfigurationManager.CustomListStyle[] mCustomLists;
	/**
	 * Cache from group name to its matched style, filled by searchCustomListRow so a repeated name
	 * skips the keyword scan.
	 */
	private Map<String, ConfigurationManager.CustomListStyle> mCustomListRows = new HashMap<String, ConfigurationManager.CustomListStyle>();

	/**
	 * The bundle must not be null; a missing key leaves its field null, and a null share link
	 * keeps the share menu disabled in onResume.
	 */
	public Goods2DetailFragment(String groupCD, String groupName,
			DataSourceManager.DataSourceInfo dataSourceInfo, Bundle bundle) {
		_groupCD = groupCD;
		_groupName = groupName;
		_dataSourceInfo = dataSourceInfo;

		_url = bundle.getString("_share_link");
		_title = bundle.getString("_share_name");
		_fullGroupName = bundle.getString("_group_name");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ConfigurationManager config = ConfigurationManager.getInstance(this
				.getActivity());

		// Built in code; the header added below takes position 0, so adapter rows start at list
		// position 1.
		ListView list = new ListView(this.getActivity());

		list.setSelector(R.drawable.list_item_selector);
		list.setDrawSelectorOnTop(true);

		// ヘッダーフッター
		View listHeader = inflater.inflate(
				R.layout.contents_goods2_detail_header, null, false);
		View listFooter = inflater.inflate(
				R.layout.contents_goods2_detail_footer, null, false);

		// タイトル部分
		TextView groupTitle = (TextView) listHeader
				.findViewById(R.id.goods2_group_title);
		groupTitle.setText(_groupName);
		groupTitle.setBackgroundColor(config.getColor("default_title_subkey_color", Color.WHITE)) ;
		groupTitle.setTextColor(config.getColor("default_contents_subtitle_text_color", Color.WHITE)) ;

		// 説明部分
		String[] comments = AvexGoods2Data.getInstance(getActivity())
				.selectGoods2GroupComment(_groupCD);

		// ヘッダのコンテナ取得
		LinearLayout mHeaderContainer = (LinearLayout) listHeader.findViewById(R.id.label_container);
		mHeaderContainer.setBackgroundColor(ConfigurationManager.getInstance(getActivity()).getColor(
				"default_contents_text_background_color", Color.WHITE));

		// -------------------------------------------------------------------------
		// CustomListのカスタマイズ
		// -------------------------------------------------------------------------
		mCustomLists = ConfigurationManager.parseCustomLists(getActivity(),
				this.getArguments());

		// タイトルの取得
		final TextView categoryLabel = (TextView) listHeader
				.findViewById(R.id.custom_list_label);
		categoryLabel.setTextColor(config.getColor(
				"default_contents_main_text_color", Color.BLACK));
		final ImageView categoryImage = (ImageView) listHeader
				.findViewById(R.id.custom_list_image);

		// Matched against the full group name from the bundle, not the display name shown in the
		// title.
		final ConfigurationManager.CustomListStyle myCustomListStyle = searchCustomListRow(_fullGroupName);

		// With no keyword match the whole label area is hidden rather than left empty.
		if (myCustomListStyle == null) {
			// マッチしたラベルが見つからなかった場合の処理
			mHeaderContainer.setVisibility(View.GONE);
		} else {
			mHeaderContainer.setVisibility(View.VISIBLE);
			categoryLabel.setText(myCustomListStyle.getLabel());
			// Casts the loaded drawable to BitmapDrawable; the click handler later reads this same
			// bitmap back from the image view.
			categoryImage.setImageBitmap(((BitmapDrawable) (ConfigurationManager
					.getInstance(this.getActivity())
					.loadDrawable(myCustomListStyle.getImage()))).getBitmap());
		}

		//ヘッダーのWebViewを設定
		CustomWebView webView = (CustomWebView) listHeader.findViewById(R.id.goods2_group_desc1);
		// A null or empty comment hides its web view so no blank block is left in the header.
		if(comments[0] != null && !"".equals(comments[0])) {
			webView.setVisibility(View.VISIBLE);
			setUpWebView(webView, comments[0]);
		} else {
			webView.setVisibility(View.GONE);
		}

		webView = (CustomWebView) listFooter.findViewById(R.id.goods2_group_desc2);
		if(comments[1] != null && !"".equals(comments[1])) {
			webView.setVisibility(View.VISIBLE);
			setUpWebView(webView, comments[1]);
		} else {
			webView.setVisibility(View.GONE);
		}

		// Header and footer are added before setAdapter, since ListView on older platform versions
		// rejects addHeaderView once an adapter is set.
		_detailAdapter = new CustomGoods2DetailAdapter(this,
				R.layout.contents_goods2_deatail_items, _dataSourceInfo,
				_groupCD);

		list.addHeaderView(listHeader);
		list.addFooterView(listFooter);

		list.setDivider(null);
		list.setPadding((int) this.getResources().getDimension(R.dimen.content_fragment_left),
				(int) this.getResources().getDimension(R.dimen.content_fragment_top),
				(int) this.getResources().getDimension(R.dimen.content_fragment_right),
				(int) this.getResources().getDimension(R.dimen.default_list_vertical_padding));

		list.setAdapter(_detailAdapter);
		// Only a right swipe acts; a left swipe is ignored.
		list.setOnTouchListener(new OnSwipeTouchListener(
				((BaseActivity)this.getActivity()).getApplicationContext()) {
			@Override
			public void onSwipeLeft() {

			}

			@Override
			public void onSwipeRight() {
				((BaseActivity)getActivity()).performSwipeRightPopBack();
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the header, so position - 1 gives the adapter row; for example
				// list position 3 reads adapter row 2.
				if (position == 0)
					return;

				Cursor cursor = (Cursor) _detailAdapter
						.getItem(position - 1);
				String group_cd = cursor.getString(cursor
						.getColumnIndex("group_cd"));
				String item_id = cursor.getString(cursor
						.getColumnIndex("item_id"));

				// Writes into this fragment's own arguments, and that same Bundle becomes the item
				// fragment's arguments.
				Bundle goods2ItemArgs = getArguments();
				goods2ItemArgs.putString("_group_cd", group_cd);
				goods2ItemArgs.putString("_item_id", item_id);
				goods2ItemArgs.putString("_group_name", _groupName);
				// Nulls are written on purpose so label values left in the shared bundle by an
				// earlier click are overwritten.
				if (myCustomListStyle == null) {
					// マッチしたラベルが見つからなかった場合の処理
					goods2ItemArgs.putString("_label_name", null);
					goods2ItemArgs.putParcelable("_label_image", null);
				} else {
					goods2ItemArgs.putString("_label_name",
							myCustomListStyle.getLabel());
					// Reuses the bitmap set on the header image view, which exists only when a
					// style matched.
					goods2ItemArgs
							.putParcelable(
									"_label_image",
									((BitmapDrawable) categoryImage
											.getDrawable()).getBitmap());
				}

				Goods2ItemDetailFragment goods2ItemDetailFragment = new Goods2ItemDetailFragment();
				goods2ItemDetailFragment.setArguments(goods2ItemArgs);

				((BaseActivity) getActivity()).setContent(
						goods2ItemDetailFragment,
						BaseActivity.DEFAULT_COMPONENTS, 3);
			}
		});
		return list;
	}

	@Override
	public void onResume() {
		super.onResume();

		_isShareON = false;

		// A null, empty or malformed link disables sharing; for example "" disables it and a full
		// http address enables it.
		if (_url == null || _url.length() == 0 || !URLUtil.isValidUrl(_url)) {
			((BaseActivity) getActivity()).disableShareMenu(true);
		} else {
			((BaseActivity) getActivity()).disableShareMenu(false);
		}
		ListMenuFragment.setShareMenuContent(this, false);
		// サブメニューを無効化
		((BaseActivity) this.getActivity()).disableSubMenu(true) ;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	// region SHARE_CLICK
	@Override
	public void shareClick(ListMenuFragment.ShareType type) {
		// Only social share is handled, and only when both title and link are present; other share
		// types do nothing.
		if (type.equals(ListMenuFragment.ShareType.Social_Share)) {
			if (_title != null && _url != null) {
				_isShareON = true;

				Intent intent = Share.socialShare(_title, _url);
				startActivity(intent);
			}
		}
	}

	// endregion

	// -------------------------------------------------------------------------
	// component
	// -------------------------------------------------------------------------
	public class BackNotify implements Runnable {
		/**
		 * Runs on the handler passed to each web view when that web view reports a back action.
		 */
		@Override
		public void run() {
			// 前画面に戻る.
			((BaseActivity) getActivity()).performSwipeRightPopBack();
		}
	}

	/**
	 * Prepares one web view: background, layer type, viewport, JavaScript, link client, then loads
	 * the comment wrapped in the HTML template.
	 */
	private void setUpWebView(final CustomWebView c, String mContent) {
		//WebViewの背景を設定
		c.setBackgroundColor(ConfigurationManager.getInstance(getActivity()).getColor(
				"default_contents_text_background_color", Color.WHITE));

		// Only on API 14 and 15, the layer is switched to software through reflection; any failure
		// is swallowed so setup goes on with the default layer.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			try {
				Method method = c.getClass().getMethod("setLayerType", new Class[]{
						int.class, Paint.class});
				method.invoke(c, View.LAYER_TYPE_SOFTWARE, null);
			} catch (Throwable th) {
			}
		}

		//WebViewを全体表示に設定
		c.getSettings().setLoadWithOverviewMode(true);
		c.getSettings().setUseWideViewPort(true);

		//javaScript起動
		c.getSettings().setJavaScriptEnabled(true);

		//Webはスクロールバー無し
		c.setVerticalScrollBarEnabled(false);

		//WebViewClientを指定
		c.setWebViewClient(new CustomWebViewAppLinkClient(this));

		// Text color comes from this fragment's arguments, white if absent, and fills the
		// template's ${color} slot.
		int color = ConfigurationManager.getInstance(this.getActivity()).getColor(this.getArguments(), "text_color", Color.WHITE);
		// The comment is wrapped in div and article tags, merged into the template, filtered by
		// Util and loaded as UTF-8 HTML with an about:blank base URL.
		c.loadDataWithBaseURL("about:blank", Util.filterInformationHtml(this._createHtmlSource(new StringBuffer().append(String.format("<div class=\"wrapbg\"><div class=\"main\"><article>%s</article></div></div>", mContent)).toString(), color)), "text/html", "UTF-8", null);

		//WebViewから戻る操作の通知を受け取る
		if (mNotifyHandler == null) {
			mNotifyHandler = new Handler();
		}
		c.SetNotifyBackHandler(mNotifyHandler, mNotify);
	}

	/**
	 * Fills the template placeholders in order, starting with the description, so placeholder text
	 * inside the description is also replaced by the later steps. Each color becomes #RRGGBB with
	 * alpha dropped: 0xFF336699 gives "#336699". Main and sub text colors fall back to the passed
	 * color and the two backgrounds to gray. An empty template gives an empty result.
	 */
	private String _createHtmlSource(final String description, int color) {
		final String template = this._getHtmlTemplate();
		final String colorString = String.format("#%02X%02X%02X", Color.red(color), Color.green(color), Color.blue(color));

		ConfigurationManager config = ConfigurationManager.getInstance(getActivity()) ;

		int mainColor = config.getColor("default_contents_main_text_color", color) ;
		final String mainColorString = String.format("#%02X%02X%02X", Color.red(mainColor), Color.green(mainColor), Color.blue(mainColor));

		int subColor = config.getColor("default_contents_sub_text_color", color) ;
		final String subColorString = String.format("#%02X%02X%02X", Color.red(subColor), Color.green(subColor), Color.blue(subColor));

		int bgColor = config.getColor("default_contents_text_background_color", Color.GRAY) ;
		final String bgColorString = String.format("#%02X%02X%02X", Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));

		int baseBgColor = config.getColor("default_contents_base_background_color", Color.GRAY) ;
		final String baseBgString = String.format("#%02X%02X%02X", Color.red(baseBgColor), Color.green(baseBgColor), Color.blue(baseBgColor));

		return template
				.replace("${description}", description)
				.replace("${color}", colorString)
				.replace("${mainColor}", mainColorString)
				.replace("${subColor}", subColorString)
				.replace("${bgColor}", bgColorString)
				.replace("${baseBgColor}", baseBgString)
		;
	}

	private String _getHtmlTemplate() {
		InputStream resource = null;
		try {
			// The raw resource is looked up by name at run time rather than through a generated
			// id.
			final int rawId = this.getActivity().getResources().getIdentifier("web_view_goods2_item_template", "raw", this.getActivity().getPackageName());
			resource = this.getActivity().getResources().openRawResource(rawId);
			final BufferedReader reader = new BufferedReader(new InputStreamReader(resource, "UTF-8"));
			final StringBuffer html = new StringBuffer();
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine strips line endings, so "\n" is added back to keep the template's line
				// breaks.
				html.append(line).append("\n");
			}
			return html.toString();
		} catch (IOException e) {
		} finally {
			// Closed in finally so the stream is released whether reading succeeds or fails.
			if(resource != null) {
				try {
					resource.close();
				} catch (IOException e) {

				}
			}
		}
		// Reached only after a read error, giving an empty template.
		return "";
	}

	/**
	 * Returns the first style, in array order, whose keyword occurs in the name; for example
	 * "Summer Tour Goods" matches a "Tour" keyword. A null name returns null. Only matches are
	 * cached, so a name with no match is scanned again on every call.
	 */
	private ConfigurationManager.CustomListStyle searchCustomListRow(String pGroupName) {
		ConfigurationManager.CustomListStyle style = null;
		if (pGroupName != null) {
			if (mCustomListRows.containsKey(pGroupName)) {
				style = mCustomListRows.get(pGroupName);
			} else {
				for (int i = 0; i < mCustomLists.length; i++) {
					if (pGroupName.contains(mCustomLists[i].getKeyword())) {
						style = mCustomLists[i];
						mCustomListRows.put(pGroupName, mCustomLists[i]);
						break;
					}
				}
			}
		}
		return style;
	}
}
