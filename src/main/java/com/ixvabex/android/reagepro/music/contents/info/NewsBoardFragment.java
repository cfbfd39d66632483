/*
 * Shows items from an RSS data source in a flipper, styled from the fragment arguments
 * (background, overlay, icon, text colour). onCreateView only inflates the layout and finds the
 * flipper. onActivityCreated reads the configuration and sets an RssAdapter, and it does so only
 * when "data_source" names an RSS source. Titles that contain a keyword from the fire action's
 * custom list styles are shown with that keyword removed, and matches are cached per title.
 * Tapping a title reloads an InfoDetailFragment already shown as content, or fires the configured
 * action with a new detail fragment whose arguments carry the item.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssAdapter;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.widget.AdapterViewFlipper;
import com.ixvabex.android.reagepro.music.ActionManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Tracker;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.mk_group.mkportal.R;

public class NewsBoardFragment extends Fragment {

	private static final int NUM_LIMIT_NEWS = 5;
	/**
	 * Because this is true, bindFieldView installs the detail-opening title listener and newView
	 * never adds its row listener.
	 */
	private static final boolean SHOW_DETAIL_ON_CLICK = true;
	
	private AdapterViewFlipper _flipper;
	
	/**
	 * Starts empty, so no title is restyled unless the fire action supplies custom list styles.
	 */
	private ConfigurationManager.CustomListStyle[] _customLists = new ConfigurationManager.CustomListStyle[0];
	/**
	 * Caches title to style for matches only; a title with no match is rescanned on every bind.
	 */
	private Map<String, ConfigurationManager.CustomListStyle> _customListRows = new HashMap<String, ConfigurationManager.CustomListStyle>();
	private Drawable _itemIcon;
	private int _itemTextColor;
	private String _fireUrl;
	private String _fireAction;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.contents_info_newsboard, container, false);
		_flipper = (AdapterViewFlipper) v.findViewById(R.id.flipper);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Context context = getActivity();
		ConfigurationManager configManager = ConfigurationManager.getInstance(context);
		final Bundle param = getArguments();
		
		getView().findViewById(R.id.background).setBackgroundDrawable(configManager.getDrawable(param, "newsboard_background"));
		getView().findViewById(R.id.background_overlay).setBackgroundDrawable(configManager.getDrawable(param, "newsboard_background_overlay"));
		_itemIcon = configManager.getDrawable(param, "newsboard_icon");
		// Text colour falls back to black when the arguments give none.
		_itemTextColor = configManager.getColor(param, "text_color", Color.BLACK);
		_fireUrl = param.getString("newsboard_fire_url");
		_fireAction = param.getString("newsboard_fire_action");
		
		String dataSource = param.getString("data_source");
		if (dataSource != null) {
			DataSourceManager.DataSourceInfo dataSourceInfo = DataSourceManager.getInstance(context).getDataSourceInfo(dataSource);
			
			// Any other source type leaves the flipper without an adapter.
			if (dataSourceInfo instanceof DataSourceManager.RssDataSourceInfo) {
				if (_fireAction != null) {
					ActionManager.ActionInfo action = ActionManager.getInstance(context).getActionInfo(_fireAction);
					if (action != null) {
						// The styles come from the first item bundle, "items[0]", of the fire
						// action's argument.
						_customLists = ConfigurationManager.parseCustomLists(context, action.getArgument().getBundle("items[0]"));
					}
				}
				
				_flipper.setAdapter(new RssAdapter(context, R.layout.contents_info_newsboard_item, ((DataSourceManager.RssDataSourceInfo) dataSourceInfo).getFeedUrls(), null, NUM_LIMIT_NEWS, 0) {
					@Override
					public boolean bindFieldView(View view, Cursor cursor, int columnIndex) {
						// Only the title field is handled; other fields, and titles with no
						// keyword match, return false.
						if (view.getId() == R.id.rss_title) {
							if (isShowDetailOnClick()) {
								// Values are read at bind time and captured by the listener, so a
								// click uses this row's item even after the cursor moves on.
								final String title = cursor.getString(cursor.getColumnIndex(RssData.Field.title.name()));
								final String url = cursor.getString(cursor.getColumnIndex(RssData.Field.link.name()));
								final String description = cursor.getString(cursor.getColumnIndex(RssData.Field.description.name()));
								final long pudDate = cursor.getLong(cursor.getColumnIndex(RssData.Field.pubDate.name()));
							
								view.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// An InfoDetailFragment already on screen is reloaded in
										// place instead of a new one being pushed.
										Fragment f = ((BaseActivity) getActivity()).getContent();
										if (f != null && f instanceof InfoDetailFragment) {
											((InfoDetailFragment) f).reload(title, description, pudDate, url);
										} else {
											// With no usable action, the fragment's own argument
											// bundle receives the item values; otherwise a shallow
											// clone of the action's argument does, leaving the
											// stored action bundle unchanged.
											Bundle param = getArguments();
											if (_fireAction != null && _fireAction.length() > 0) {
												ActionManager.ActionInfo actionInfo = ActionManager.getInstance(getActivity()).getActionInfo(_fireAction);
												if (actionInfo != null) {
													param = (Bundle) actionInfo.getArgument().clone();
												}
											}
											param.putString("_url", url);
											param.putString("_title", title);
											// Taken from the displayed text, which may have the
											// keyword stripped, while "_title" keeps the raw feed
											// title.
											param.putString("_title_override", ((TextView) v.findViewById(R.id.rss_title)).getText().toString());
											param.putString("_description", description);
											param.putLong("_pubDate", pudDate);
											
											Fragment newF = new InfoDetailFragment();
											newF.setArguments(param);
											((BaseActivity) getActivity()).fireAction(_fireAction, false, newF);
										}
									}
								});
							}
							
							// Pattern.quote makes the keyword match literally, e.g. keyword "[PR]"
							// turns "[PR] Sale" into " Sale"; returning true marks the view as
							// bound.
							ConfigurationManager.CustomListStyle customList = searchCustomListRow(cursor.getString(columnIndex));
							if (customList != null) {
								((TextView) view).setText(cursor.getString(columnIndex).replaceAll(Pattern.quote(customList.getKeyword()), ""));
								return true;
							}
						}
						return false;
					}
					
					@Override
					public View newView(Context context, Cursor cursor, ViewGroup parent) {
						View v = super.newView(context, cursor, parent);
						// Icon and text colour are applied once, when the row view is created, not
						// on each rebind.
						v.findViewById(android.support.v4.R.id.icon).setBackgroundDrawable(_itemIcon);
						((TextView) v.findViewById(R.id.rss_title)).setTextColor(_itemTextColor);
						// Row click opens _fireUrl as a new-task view intent and tracks it, or
						// else fires the action.
						if (!isShowDetailOnClick()) {
							v.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (_fireUrl != null && _fireUrl.length() > 0) {
										Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(_fireUrl));
										i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										getActivity().startActivity(i);
										Tracker.getSession().trackPageView(_fireUrl, "NewsBoard");
									} else if (_fireAction != null && _fireAction.length() > 0) {
										((BaseActivity) getActivity()).fireAction(_fireAction, true);
									}
								}
							});
						}
						return v;
					}
				});
			}
		}
	}
	
	/**
	 * Returns the cached style, or the first style in _customLists whose keyword occurs in the
	 * title, so order decides: keywords "A" then "AB" give "A" for "AB news".
	 */
	private ConfigurationManager.CustomListStyle searchCustomListRow(String title) {
		if (_customListRows.containsKey(title)) {
			return _customListRows.get(title);
		} else {
			for (int i = 0; i < _customLists.length; i++) {
				if (title.contains(_customLists[i].getKeyword())) {
					_customListRows.put(title, _customLists[i]);
					return _customLists[i]; 
				}
			}
		}
		return null;
	}
	
	private static boolean isShowDetailOnClick() {
		return SHOW_DETAIL_ON_CLICK;
	}
}
