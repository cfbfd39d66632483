/*
 * Builds a goods item detail screen as a ListView. Its header shows one item's image, name, price,
 * HTML comment and a buy button, and CustomGoods2ItemDetailAdapter supplies the rows below it.
 * onCreateView reads the data source, group and item keys from the fragment arguments and queries
 * the Goods2Item table for the header. It then reads the item's site list to decide what the buy
 * button does. setUpWebView wraps the comment in markup, and _createHtmlSource fills the
 * raw-resource template from _getHtmlTemplate with colours from ConfigurationManager. A right
 * swipe, or the web view's back signal through BackNotify, pops back via the hosting BaseActivity,
 * to which getActivity() is cast throughout.
 */
package com.ixvabex.android.reagepro.music.contents.goods;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.goods.adapter.CustomGoods2ItemDetailAdapter;
import com.ixvabex.android.reagepro.music.data.goods.Goods2DatabaseOpenHelper;
import com.ixvabex.android.reagepro.music.data.goods.avex.AvexGoods2Data;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.widget.CustomWebView;
import com.ixvabex.android.reagepro.music.widget.CustomWebViewAppLinkClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.Locale;

import jp.co.mk_group.mkportal.R;

public class Goods2ItemDetailFragment extends CustomizableFragment {

	/**
	 * Resolved from the "data_source" argument in onCreateView and handed to the detail adapter.
	 */
	private DataSourceManager.DataSourceInfo _dataSourceInfo;
	
	private String _url		  = null;
	private String _groupCD;
	private String _groupName;
	private String _title	  = null;

	/**
	 * Created lazily on the first setUpWebView call and then reused, so repeated setups share one
	 * handler for the back signal.
	 */
	private Handler mNotifyHandler			= null;
	private BackNotify mNotify				= new BackNotify();
	
	/**
	 * Takes no parameters, so all input comes through setArguments; onCreateView dereferences that
	 * bundle directly, so it must be set before the view is created.
	 */
	public Goods2ItemDetailFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		ListView listView;
		View rootView;
		
		// Get the data source information
		Bundle bundle = getArguments();
		// The bundle is expected to hold "data_source", "_group_cd", "_group_name" and "_item_id";
		// "_label_name" and "_label_image" are read further down and may be absent.
		String dataSourceName = bundle.getString("data_source");
		
		_dataSourceInfo = 
			DataSourceManager.getInstance(getActivity()).getDataSourceInfo(dataSourceName);

		// Get the contents group code and item ID
		final String groupCD = bundle.getString("_group_cd");
		final String groupName = bundle.getString("_group_name");
		String itemID = bundle.getString("_item_id");
		
		// Get the configuration manager
		ConfigurationManager configManager = ConfigurationManager.getInstance(getActivity());

		// Create a new list-view
		listView = new ListView(getActivity());

		listView.setSelector(R.drawable.list_item_selector_clear);
		
		// Get the header layout
		rootView = inflater.inflate(R.layout.contents_goods2_item_detail_header, null, false);
		
		// Set the content of the list header
		Goods2DatabaseOpenHelper dbOpenHelper	= Goods2DatabaseOpenHelper.getInstance(getActivity().getApplicationContext());
		// The header layout was inflated without a parent because it is attached to the list as a
		// header view, not to the fragment container.
		SQLiteDatabase database 				= dbOpenHelper.getReadableDatabase();
		// Group code and item ID together pick the row; only the first match is read, and if none
		// matches the header views keep their layout defaults.
		String query = "select head_image,prd_name,price,item_comment from Goods2Item where group_cd = ? and item_id = ?";
		
		Cursor c = database.rawQuery(query, new String[] {groupCD, itemID});
		
		LinearLayout llyt			= (LinearLayout) rootView.findViewById(R.id.goods2_item_list_item);
		ImageView itemImage			= (ImageView) rootView.findViewById(R.id.goods2_item_image);
		TextView prodType			= (TextView) rootView.findViewById(R.id.goods2_prd_type);
		TextView price				= (TextView) rootView.findViewById(R.id.goods2_price);
		Button buyButton			= (Button) rootView.findViewById(R.id.goods2_buy_button);
		CustomWebView itemComment	= (CustomWebView) rootView.findViewById(R.id.goods2_item_comment);

		llyt.setBackgroundColor(configManager.getColor("default_contents_text_background_color", Color.WHITE));
		
		if (c.moveToFirst()) {
			// A null head_image blob hides the image view and clears it; otherwise the stored
			// bytes are decoded directly into a bitmap.
			byte[] image = c.getBlob(c.getColumnIndex("head_image"));
			
			if (image == null) {
				itemImage.setVisibility(View.GONE);
				itemImage.setImageBitmap(null);
			} else {
				itemImage.setVisibility(View.VISIBLE);
				itemImage.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
			}

			LinearLayout rootll = (LinearLayout) rootView.findViewById(R.id.label_container);
			// The label block appears only when the caller passed "_label_name"; the bitmap under
			// "_label_image" is then set as is, and an absent one leaves the image empty.
			String labelName = this.getArguments().getString("_label_name");
			if (labelName == null) {
				rootll.setVisibility(View.GONE);
			
			} else {
				rootll.setVisibility(View.VISIBLE);
				TextView labelText  = (TextView) rootView.findViewById(R.id.custom_list_label);
				labelText.setText(labelName);
				
				ImageView labelImage  = (ImageView) rootView.findViewById(R.id.custom_list_image);
				Bitmap image1 = this.getArguments().getParcelable("_label_image");
				labelImage.setImageBitmap(image1);	
			}
			
			prodType.setText(c.getString(c.getColumnIndex("prd_name")));
			prodType.setTextColor(configManager.getColor("default_contents_sub_text_color", Color.BLACK));
			
			// Prices of zero or below hide the view, but the text is still set; a price of 1500 is
			// formatted as Japanese yen with grouping, giving 1,500 after the yen sign.
			if (c.getDouble(c.getColumnIndex("price")) <= 0) {
				price.setVisibility(View.GONE);
				
			} else {
				price.setVisibility(View.VISIBLE);
			}
			price.setText(NumberFormat.getCurrencyInstance(Locale.JAPAN).format(c.getDouble(c.getColumnIndex("price"))));
			price.setTextColor(configManager.getColor("default_contents_main_text_color", Color.BLACK));

			String itemSetContent = c.getString(c.getColumnIndex("item_comment"));
			
			// A null or empty comment hides the web view rather than loading an empty page.
			if (itemSetContent != null && !"".equals(itemSetContent)) {
				itemComment.setVisibility(View.VISIBLE);
				
				setUpWebView(itemComment, itemSetContent);
				
			} else {
				itemComment.setVisibility(View.GONE);
			}

		}
		
		// Closed whether or not a row was found, before the second query runs.
		c.close();
		
		// Buy button
		final String itemId = itemID;
		
		// The button starts hidden and becomes visible only when the site list yields at least one
		// row.
		buyButton.setVisibility(View.GONE);
		buyButton.setText(MultipleLanguagesManager.getInstance(getActivity()).getMessageResource("buy_button"));
		
		AvexGoods2Data goods2Data = AvexGoods2Data.getInstance(getActivity());			
		
		// The site lookup uses only the item ID, not the group code.
		Cursor siteListCursor = goods2Data.selectGoods2ItemSiteList(itemId);

		if (siteListCursor.moveToFirst()) {
			// The row count, first site name and first URL are copied into finals before the
			// cursor closes, because the click handler runs later and cannot read the closed
			// cursor.
			final int count = siteListCursor.getCount();		
			final String siteName = siteListCursor.getString(siteListCursor.getColumnIndex("site_name"));
			final String url = siteListCursor.getString(siteListCursor.getColumnIndex("site_url"));
			
			siteListCursor.close();
			
			if (count > 0) {
				final Drawable btn = getActivity().getResources().getDrawable(R.drawable.shape_rounded_square);
				// SRC_ATOP tints only the shape's opaque pixels, so the rounded outline keeps its
				// form in the key colour.
				btn.setColorFilter(configManager.getColor("default_title_key_color", Color.CYAN), PorterDuff.Mode.SRC_ATOP);
				buyButton.setBackgroundDrawable(btn);
				buyButton.setTextColor(configManager.getColor("default_contents_title_text_color", Color.BLACK));
				buyButton.setVisibility(View.VISIBLE);
	
				buyButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// With exactly one site, the URL opens directly, and a buy event for the
						// group name and a page view for that URL are tracked.
						if (count == 1) {
							Util.handleUrlOpen(getActivity(), url, siteName);
							Tracker.getSession().trackGoods2Event(Tracker.GoodsEvent.Buy, groupName);
							Tracker.getSession().trackPageView(url, "Goods2_Android");
							
						} else {
							// With several sites, the shop list gets the item ID and a copy of
							// this fragment's arguments, then replaces the current content through
							// BaseActivity.setContent.
							Fragment fragment = new Goods2ShopListFragment(itemId);
							fragment.setArguments(getArguments());

							BaseActivity parentActivity = (BaseActivity) getActivity();
							parentActivity.setContent(fragment, BaseActivity.DEFAULT_COMPONENTS, 3);
						}
						
					}
					
				});
				
			}
			
		} else {
			siteListCursor.close();
		}

		// Group Title Text TextView
		TextView groupTitle = (TextView) rootView.findViewById(R.id.goods2_group_title);
		groupTitle.setText(groupName);
		groupTitle.setBackgroundColor(configManager.getColor("default_title_subkey_color", Color.WHITE));
		groupTitle.setTextColor(configManager.getColor("default_contents_subtitle_text_color", Color.WHITE));

		// The adapter receives the same group code and item ID, so its rows belong to the item
		// shown in the header.
		CustomGoods2ItemDetailAdapter adapter = new CustomGoods2ItemDetailAdapter(	this, 
																					R.layout.contents_goods2_item_deatail_items, 
																					_dataSourceInfo,
																					groupCD,
																					itemId);
		
		
		// The header is added before setAdapter, an order that older platform versions require.
		listView.addHeaderView(rootView);
		listView.setDivider(null);
		listView.setPadding((int) getResources().getDimension(R.dimen.content_fragment_left),  
				(int) getResources().getDimension(R.dimen.content_fragment_top),
				(int) getResources().getDimension(R.dimen.content_fragment_right),
				(int) getResources().getDimension(R.dimen.default_list_vertical_padding));
		listView.setAdapter(adapter);

		((BaseActivity) getActivity()).disableShareMenu(true);
		((BaseActivity) getActivity()).disableSubMenu(true);
		
		// A right swipe pops back to the previous screen; a left swipe is ignored.
		listView.setOnTouchListener(
			new OnSwipeTouchListener(((BaseActivity) getActivity()).getApplicationContext()) {
				
				@Override
				public void onSwipeRight() {
					((BaseActivity) getActivity()).performSwipeRightPopBack();
				}
				@Override
				public void onSwipeLeft() {
				}
			}
		);
		
		return listView;
	}
	
	/**
	 * Re-applies the sub-menu suppression each time this fragment resumes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		((BaseActivity) getActivity()).disableSubMenu(true);			
	}
	
	@Override
	public void onPause() {
		super.onPause();
		((BaseActivity) getActivity()).disableSubMenu(true);			
	}

	/**
	 * The comment is wrapped in wrapbg, main and article markup, merged into the template, then
	 * passed through Util.filterInformationHtml before loading.
	 */
	private void setUpWebView(CustomWebView webView, String html) {
	
		ConfigurationManager configManager = ConfigurationManager.getInstance(getActivity());
		
		webView.setBackgroundColor(configManager.getColor("default_contents_text_background_color", Color.WHITE));
		
		// On API 14 and 15 only, setLayerType is called by reflection with type 1 and no paint;
		// any throwable is ignored so setup continues.
		if(Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15 ) {							
		    try  {
			    Method method = webView.getClass().getMethod("setLayerType", new Class[]{int.class, Paint.class } );
	            method.invoke(webView, new Object[]{1, null} );
		    } catch (Throwable ignored) {
		    }
		}

		// ズームなし、読み込み時にページ全体に拡大
		webView.getSettings().setLoadWithOverviewMode(true);
		// 初期状態で画面に収まるサイズに設定
		webView.getSettings().setUseWideViewPort(true);
		// Javascriptを許可する（任意）
		webView.getSettings().setJavaScriptEnabled(true);
		// ページスクロール時の縦スクロールバーを無くす
		webView.setVerticalScrollBarEnabled(false);
		// WebViewClientをセットする
		webView.setWebViewClient(new CustomWebViewAppLinkClient(this));
		
		// The text colour comes from a "text_color" entry read from the arguments, with white as
		// the fallback.
		int color = ConfigurationManager.getInstance(getActivity())
				.getColor(getArguments(), "text_color", Color.WHITE);
		
		StringBuffer contentHtml = new StringBuffer();
		contentHtml.append(String.format("<div class=\"wrapbg\">"
				+ "<div class=\"main\">"
				+ "<article>%s</article>"
				+ "</div>"
				+ "</div>", html));
		
		String htmlSource = _createHtmlSource(contentHtml.toString(), color);
		
		htmlSource = Util.filterInformationHtml(htmlSource);
		
		// Loaded with about:blank as the base URL and UTF-8 encoding.
		webView.loadDataWithBaseURL("about:blank", htmlSource, "text/html",
				"UTF-8", null);
		
		// A Handler built with no arguments binds to the calling thread's looper, which is the
		// main thread when called from onCreateView.
		if (mNotifyHandler == null) {
			mNotifyHandler = new Handler();
		}
		webView.SetNotifyBackHandler(mNotifyHandler, mNotify);
				
	}
	
	/**
	 * Runnable that the web view runs through mNotifyHandler; it does the same pop-back as a right
	 * swipe on the list.
	 */
	public class BackNotify implements Runnable {
        @Override
        public void run() {
                ((BaseActivity) getActivity()).performSwipeRightPopBack();
        }
	}
	
	/**
	 * Each colour becomes #RRGGBB with alpha dropped, so 0xFF336699 gives "#336699". Main and sub
	 * text colours fall back to the passed colour and both backgrounds to grey. Each replace swaps
	 * every occurrence of its ${...} placeholder.
	 */
	private String _createHtmlSource(String content, int color) {
		String template = _getHtmlTemplate();

		String textColor = String.format("#%02X%02X%02X", Color.red(color),
				Color.green(color), Color.blue(color));
		
		ConfigurationManager configManager = ConfigurationManager.getInstance(getActivity());
		
		int mainColorInt = configManager.getColor("default_contents_main_text_color", color);
		String mainColor = String.format("#%02X%02X%02X", Color.red(mainColorInt),
				Color.green(mainColorInt), Color.blue(mainColorInt));
		
		int subColorInt = configManager.getColor("default_contents_sub_text_color", color);
		String subColor = String.format("#%02X%02X%02X", Color.red(subColorInt),
				Color.green(subColorInt), Color.blue(subColorInt));
		
		int bgColorInt = configManager.getColor("default_contents_text_background_color", Color.GRAY);
		String bgColor = String.format("#%02X%02X%02X", Color.red(bgColorInt),
				Color.green(bgColorInt), Color.blue(bgColorInt));
		
		int baseBgColorInt = configManager.getColor("default_contents_base_background_color", Color.GRAY);
		String baseBgColor = String.format("#%02X%02X%02X", Color.red(baseBgColorInt),
				Color.green(baseBgColorInt), Color.blue(baseBgColorInt));

		String source = template.replace("${description}", content)
				.replace("${color}", textColor)
				.replace("${mainColor}", mainColor)
				.replace("${subColor}", subColor)
				.replace("${bgColor}", bgColor)
				.replace("${baseBgColor}", baseBgColor);

		return source;
	}
	
	/**
	 * Reads the raw resource "web_view_goods2_template" line by line and appends "\n" after each
	 * line, so even the last line ends with a newline. On IOException it returns an empty string,
	 * which leaves the page with no template.
	 */
	private String _getHtmlTemplate() {
		String contents = "";
		InputStream inputStream = null;
		BufferedReader reader = null;
		Resources resources = getActivity().getResources();

		try {
			int id = resources.getIdentifier("web_view_goods2_template", "raw",
					getActivity().getPackageName());
			inputStream = resources.openRawResource(id);
			reader = new BufferedReader(new InputStreamReader(inputStream,
                    "UTF-8"));

			StringBuffer buffer = new StringBuffer();

			String str;
			while ((str = reader.readLine()) != null) {
				buffer.append(str).append("\n");
			}

			contents = buffer.toString();

		} catch (IOException e) {
			contents = "";
		
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				
				} catch (IOException e) {
				}
			}
		}

		return contents;
	}
	
}
