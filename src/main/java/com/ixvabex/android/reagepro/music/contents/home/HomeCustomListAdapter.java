/*
 * Renders home-screen list rows from a cursor of RSS and schedule entries, styled with colors and
 * custom list styles read from ConfigurationManager. The constructor loads the colors and builds
 * the custom list styles from the action_arg of a "home" action. newView inflates a row with
 * transparent backgrounds, and bindView then fills it. bindView sets the date and a title with any
 * style keyword removed, shows an optional style image, label and divider, and picks a heading by
 * matching the row's feed_url through data_source, action and menu entries. Schedule rows also get
 * a bracketed category label. searchCustomListRow caches keyword matches per title in a map shared
 * by every bind.
 */
package com.ixvabex.android.reagepro.music.contents.home;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomRssAdapter;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.AvexScheduleConfiguration;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.mk_group.mkportal.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeCustomListAdapter extends CursorAdapter {
	private static final String CONFIGURATION_KEY_ACTION = "action";
	private static final String CONFIGURATION_KEY_ACTION_NAME = "action_name";
	private static final String CONFIGURATION_KEY_ACTION_ARG = "action_arg";
	private static final String CONFIGURATION_KEY_ITEMS = "items";
	private static final String CONFIGURATION_KEY_ACTION_TYPE = "action_type";

	/**
	 * Holds the action_arg of the last "home" action found in the constructor, or stays null when
	 * there is none.
	 */
	private	Bundle								_bundle = null;

	private static final String ARGUMENT_KEY_ACTION_NAME = "__action_name";
	private Fragment _fragment;
	private final Drawable _nextArrowDrawable;
	String[] _feedURL;
	/**
	 * Passed to AvexScheduleConfiguration.getInstance when a schedule row is bound.
	 */
	private Bundle						_scheduleArg;
	private ConfigData					_configData = new ConfigData();
	/**
	 * Assigned only when the configuration has an action array.
	 */
	private ConfigurationManager.CustomListStyle[] _customLists = null;
	/**
	 * Maps a full row title to the style whose keyword it matched. Entries are never removed, so a
	 * title keeps its first match for the adapter's lifetime.
	 */
	private Map<String, ConfigurationManager.CustomListStyle> _customListRows = new HashMap<String, ConfigurationManager.CustomListStyle>();

	public HomeCustomListAdapter(Fragment fragment, Cursor cursor, Drawable nextArrowDrawable, String[] feedURL, Bundle arg) {
		// The application context goes to the superclass, so mContext, which bindView uses for the
		// image height dimension, is that context.
		super(fragment.getActivity().getApplicationContext(), cursor, 0);

		_scheduleArg = arg;
		_nextArrowDrawable = nextArrowDrawable;
		this._fragment = fragment;

		_feedURL = feedURL;

		// Each color falls back to black or white when its key cannot be resolved.
		ConfigurationManager configurationManager = ConfigurationManager.getInstance(_fragment.getActivity());
		_configData.mainTextColor = configurationManager.getColor("default_contents_main_text_color", Color.BLACK);
		_configData.subTextColor = configurationManager.getColor("default_contents_sub_text_color", Color.BLACK);
		_configData.baseBgColor = configurationManager.getColor("default_contents_base_background_color", Color.WHITE);
		_configData.textBgColor = configurationManager.getColor("default_contents_text_background_color", Color.WHITE);
		_configData.titleKeyColor = configurationManager.getColor("default_title_key_color", Color.WHITE);
		_configData.titleTextColor = configurationManager.getColor("default_contents_title_text_color", Color.WHITE);

		JSONArray	actions = configurationManager.getJSONArray(CONFIGURATION_KEY_ACTION);

		if (actions != null) {	//	actionが見つかった
			for (int i = 0; i < actions.length(); ++i) {
				try {
					JSONObject	action = actions.getJSONObject(i);
					String actionName = action.getString(CONFIGURATION_KEY_ACTION_NAME);


					// Each action whose name starts with "home" overwrites _bundle, so the last
					// one wins. A JSONException on one entry, such as a missing action_arg, is
					// logged and the loop moves on.
					if (actionName.startsWith("home")) {
						JSONObject	actionArg = action.getJSONObject(CONFIGURATION_KEY_ACTION_ARG);

						_bundle = JSONConverter.toBundle(actionArg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// _bundle may still be null here if no home action matched.
			_customLists = ConfigurationManager.parseCustomLists(_fragment.getActivity(), _bundle);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// attachToRoot is false because the list attaches the returned row itself.
		View view = inflater.inflate(R.layout.contents_info_home_item_rss,parent, false);

		ImageView nextArrowImageView = (ImageView)view.findViewById(R.id.customizable_list_item_next_arrow);
		LinearLayout keywordLabelContainer = (LinearLayout) view.findViewById(R.id.custom_home_list_holder);
		// Row and container backgrounds are cleared so the per-row colors that bindView sets on
		// the main container show through.
		keywordLabelContainer.setBackgroundColor(Color.TRANSPARENT);
		parent.setBackgroundColor(Color.TRANSPARENT);
		nextArrowImageView.setVisibility(View.VISIBLE);
		view.setBackgroundColor(Color.TRANSPARENT);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView pubDateText = (TextView) view.findViewById(R.id.rss_pubDate);
		TextView titleText = (TextView) view.findViewById(R.id.rss_title);
		TextView customHomeLabel = (TextView) view.findViewById(R.id.custom_home_list_label);
		TextView customHomeText = (TextView) view.findViewById(R.id.custom_home_list_text);
		LinearLayout customHomeMainContainer = (LinearLayout)view.findViewById(R.id.custom_home_main_container);
		LinearLayout customListContainer = (LinearLayout)view.findViewById(R.id.custom_list_container);
		ImageView customListImage = (ImageView)view.findViewById(R.id.custom_list_image);
		TextView customListLabel = (TextView)view.findViewById(R.id.custom_list_label);
		ImageView dividerLineImage = (ImageView)view.findViewById(R.id.divider_Line);


		customHomeText.setBackgroundColor(_configData.titleKeyColor);
		customHomeText.setTextColor(_configData.titleTextColor);

		try {
			pubDateText.setMaxLines(1);

			// getColumnIndexOrThrow throws IllegalArgumentException for a missing column. The
			// catch at the end of this method then leaves the rest of the row unbound.
			long pubDateTime = cursor.getLong(cursor.getColumnIndexOrThrow(RssData.Field.pubDate.name()));
			// The text color is set only in the dated branch; a no-date row just gets empty text.
			if(Util.isNoDate(pubDateTime)) {
				pubDateText.setText("");
			} else {
				Date pubDate = new Date(pubDateTime);
				pubDateText.setText(CustomRssAdapter._dateFormat.format(pubDate));
				pubDateText.setTextColor(_configData.mainTextColor);
			}
			String titleString = cursor.getString(cursor.getColumnIndexOrThrow(RssData.Field.title.name()));
			ConfigurationManager.CustomListStyle customListRow = searchCustomListRow(titleString);

			//一覧イメージと背景色の処理
			if(customListImage != null && customListContainer != null) {
				if(customListRow != null && customListRow.getImage() != null) {
					// The loaded drawable must be a BitmapDrawable for this cast to succeed.
					BitmapDrawable db = (BitmapDrawable)ConfigurationManager.getInstance(_fragment.getActivity().getApplicationContext()).loadDrawable(customListRow.getImage());
					Bitmap b = db.getBitmap();
					customListContainer.setVisibility(View.VISIBLE);
					customHomeMainContainer.setBackgroundColor(customListRow.getBackgroundColor());
					customListImage.setVisibility(View.VISIBLE);
					Bitmap originalBitmap = b;
					// The image is resized twice: first by Util.getResizedBitmap to the label
					// image height, then by getResizedBitmap. The view width is taken from the
					// first result.
					Bitmap b1 = Util.getResizedBitmap(originalBitmap, (int)mContext.getResources().getDimension(R.dimen.content_lable_image_height));
					customListImage.setImageBitmap(getResizedBitmap(b1));
					ViewGroup.LayoutParams params;
					params = customListImage.getLayoutParams();
					params.width = b1.getWidth();
					customListImage.setLayoutParams(params);
				} else {
					customHomeMainContainer.setBackgroundColor(_configData.textBgColor);
					customListContainer.setVisibility(View.GONE);
					customListImage.setVisibility(View.GONE);
				}
			}
			if(customListLabel != null) {
				if(customListRow != null) {
					customListLabel.setVisibility(View.VISIBLE);
					customListLabel.setText(customListRow.getLabel());
					customListLabel.setTextColor(_configData.mainTextColor);
				} else {
					customListLabel.setVisibility(View.GONE);
				}
			}

			// The divider drawable is reloaded on every bind. SRC_ATOP keeps the shape's alpha and
			// paints it in baseBgColor.
			dividerLineImage.setImageDrawable(_fragment.getActivity().getResources().getDrawable(R.drawable.shape_rounded_square));
			Drawable lineDrawable = dividerLineImage.getDrawable();
			if(lineDrawable != null) {
				lineDrawable.setColorFilter(_configData.baseBgColor, PorterDuff.Mode.SRC_ATOP);
			}

			// In the end the divider is shown only for rows that matched a custom list style.
			dividerLineImage.setVisibility(View.GONE);
			if(dividerLineImage != null) {
				if(customListRow != null) {
					dividerLineImage.setVisibility(View.VISIBLE);
				} else {
					dividerLineImage.setVisibility(View.GONE);
				}
			}

			if(customListRow != null) {
				// Pattern.quote makes the keyword match literally, and every occurrence is
				// removed. For example, "[Live] Tour" with keyword "[Live]" becomes " Tour". A
				// title left empty hides the title view.
				titleString = titleString.replaceAll(Pattern.quote(customListRow.getKeyword()), "");
			}
			if(titleString != null && !"".equals(titleString)) {
				titleText.setVisibility(View.VISIBLE);
				titleText.setText(titleString);
			} else {
				titleText.setVisibility(View.GONE);
			}
			titleText.setTextColor(_configData.subTextColor);



			//	data_source の検索
			customHomeText.setText("");
			// The heading search walks rss data sources whose rss_feed_url equals this feed_url,
			// then news or schedule actions tied to that data source. It sets the heading only
			// when a menu item's menu_item_action names the same action.
			String feedURL = cursor.getString(cursor.getColumnIndexOrThrow("feed_url"));
			JSONArray dataSources = ConfigurationManager.getInstance(context).getJSONArray("data_source");
			if (dataSources != null) {	//	data_sourceが見つかった
				for (int i = 0; i < dataSources.length(); ++i) {
					try {
						JSONObject dataSource = dataSources.getJSONObject(i);
						String dataSourceName = dataSource.getString("data_source_name");
						String dataSourceType = dataSource.getString("data_source_type");

						if (dataSourceType.startsWith("rss")) {	//	RSS だった
							JSONObject dataSourceArg = dataSource.getJSONObject("data_source_arg");

							String keyURL = dataSourceArg.getString("rss_feed_url");
							if(feedURL.equals(keyURL)) {
								JSONArray actions = ConfigurationManager.getInstance(context).getJSONArray("action");
								if (actions != null) {
									for (int i1 = 0; i1 < actions.length(); ++i1) {
										JSONObject action = actions.getJSONObject(i1);
										String actionName = action.getString("action_name");

										// For a news action, the first item whose data_source
										// matches ends the item scan, whether or not a menu entry
										// matched.
										if (actionName.startsWith("news")) {	//	NEWS ページだった
											JSONObject actionArg = action.getJSONObject("action_arg");
											String rssTitle = actionArg.getString("contents_title_text");

											JSONArray rssArray = actionArg.getJSONArray("items");

											for (int x = 0; x < rssArray.length(); ++x) {//data_source_name検索
												JSONObject rssObject = (JSONObject)rssArray.get(x);
												if (rssObject.getString("data_source").equals(dataSourceName)) {

													try {
														JSONArray menus = ConfigurationManager.getInstance(context).getJSONObject("menu").getJSONArray("items");
														//アクションネームを照らし合わせて表示する

														for (int y = 0 ; y < menus.length() ; y++) {
															JSONObject jsonObject = menus.getJSONObject(y);
															String jsonTitle = "";
															jsonTitle = jsonObject.optString("menu_item_action");
															if(jsonTitle.equals(actionName)) {
																customHomeText.setText(rssTitle);
																break;
															}
														}

													} catch (JSONException e) {
														e.printStackTrace();
													}
													break;
												}
											}
											// Once a news heading is set, no further actions are
											// checked for this data source.
											if(!customHomeText.getText().equals("") && customHomeText.getText() != null) {
												break;
											}
										} else if (actionName.matches(".*schedule.*")) {	//	スケジュールのページだった
											JSONObject actionArg = action.getJSONObject("action_arg");

											if (actionArg.getString("data_source").equals(dataSourceName)) {
												//schduleを選択
												String menuTitle = actionArg.getString("contents_title_text");
												try {
													JSONArray menus = ConfigurationManager.getInstance(context).getJSONObject("menu").getJSONArray("items");
													//アクションネームを照らし合わせて表示する
													for (int y = 0 ; y < menus.length() ; y++) {
														JSONObject jsonObject = menus.getJSONObject(y);
														String jsonTitle = jsonObject.optString("menu_item_action");
														if(jsonTitle.equals(actionName)) {
															customHomeText.setText(menuTitle);
															break;
														}
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
												break;
											}
										}
									}
								}
							}
						}
					} catch (JSONException e) {
						// A missing key in one data source skips the rest of that entry only; the
						// remaining data sources are still scanned.
						e.printStackTrace();
					}
				}
			}


			String feedType = cursor.getString(cursor.getColumnIndexOrThrow("feed_type"));
			// "NEWS" and "SCHEDULE" are fallback headings used only when the search above left the
			// text empty. Other feed types leave the label untouched.
			if(feedType.equals("news")) {
				if(customHomeText.getText().equals("") || customHomeText.getText() == null) {
					customHomeText.setText("NEWS");
				}
				customHomeLabel.setVisibility(View.GONE);
				customHomeLabel.setText(null);
			} else if(feedType.equals("schedule")){
				AvexScheduleConfiguration scheduleConfiguration = AvexScheduleConfiguration.getInstance(_fragment.getActivity().getApplicationContext(), _scheduleArg);
				if(customHomeText.getText().equals("") || customHomeText.getText() == null) {
					customHomeText.setText("SCHEDULE");
				}
				String cutegory = cursor.getString(cursor.getColumnIndexOrThrow("name"));
				// The display category is bracketed only when it is non-empty. For example, a
				// display name "LIVE" becomes "【LIVE】".
				String label = scheduleConfiguration.getDispCategory(cutegory);
				if(label != null && !"".equals(label)) {
					label = "【"+label+"】";
				}
				customHomeLabel.setVisibility(View.VISIBLE);
				customHomeLabel.setText(label);
				customHomeLabel.setTextColor(_configData.mainTextColor);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks the cache first, then returns the first style in _customLists order whose keyword
	 * occurs in the title. Misses are not cached, so an unmatched title is rescanned on every
	 * bind. A null title returns null.
	 */
	private ConfigurationManager.CustomListStyle searchCustomListRow(String title) {
		if(title != null) {
			if(_customListRows.containsKey(title)) {
				return _customListRows.get(title);
			}
			for(int i = 0; i < _customLists.length; i++) {
				if(title.contains(_customLists[i].getKeyword())) {
					_customListRows.put(title, _customLists[i]);
					return _customLists[i];
				}
			}
		}
		return null;
	}

	/**
	 * Scales the bitmap to the label image height while keeping its aspect ratio. For 200x100 with
	 * a height of 50: sizeW = 100, and both scales are 0.5. Integer division truncates sizeW, so
	 * the x scale can drift from the y scale. For 150x100 with a height of 33: sizeW = 49, x scale
	 * ≈ 0.327, y scale 0.33.
	 */
	public Bitmap getResizedBitmap(Bitmap srcBMP) {
		int bmpW = srcBMP.getWidth();
		int bmpH = srcBMP.getHeight();
		
		Bitmap dstBMP = null;
		
		int sizeH = (int)_fragment.getActivity().getResources().getDimension(R.dimen.content_lable_image_height);
		int sizeW = (sizeH * bmpW) / bmpH;
		float scale = (float)sizeW / bmpW;

		Matrix matrix = new Matrix();
		matrix.postScale(scale, (float)sizeH / bmpH);
		
		dstBMP = Bitmap.createBitmap(srcBMP, 0, 0, bmpW, bmpH, matrix, false);
		
		return dstBMP;
	}

	/**
	 * Colors resolved once in the constructor and reused by every bindView call.
	 */
	private class ConfigData {
		int mainTextColor;
		int subTextColor;
		int baseBgColor;
		int textBgColor;
		int titleKeyColor;
		int titleTextColor;
	}
}
