package com.ixvabex.android.reagepro.music.contents.info.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssAdapter;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.ConfigurationManager.CustomListStyle;
import com.ixvabex.android.reagepro.music.DataSourceManager.RssDataSourceInfo;
import com.ixvabex.android.reagepro.music.Util;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.mk_group.mkportal.R;

/**
 * Adapter for RSS rows styled from config. Text and background colors cycle by row position, and a
 * row whose title contains a custom-list keyword gets that entry's label, image and background.
 */
public class NewsRssAdapter extends RssAdapter {
	/**
	 * Character limits passed to Util.ellipsize for the description and the title.
	 */
	private static final int DESCRIPTION_MAX_LENGTH = 65;
	private static final int TITLE_MAX_LENGTH = 19; 
	private Drawable _defaultThumbnail = null; 
	private Drawable _defaultLoadingThumbnail;

	private Integer[] _titleTextColor;
	private Integer[] _customListLabelTextColor;
	private Integer[] _descriptionTextColor;
	private Integer[] _pubDateTextColor;
	private Integer[] _bgColor;

	private Map<String, CustomListStyle> _customListRows = new HashMap<String, CustomListStyle>();

	private CustomListStyle[] _customLists;
	private int _dividerColor;
	public static SimpleDateFormat _dateFormat = new SimpleDateFormat(
			"yyyy.MM.dd", Locale.JAPAN);
	private String _rssItemView;
	private ConfigurationManager configurationManager;
	/**
	 * Rows whose pubDate falls within getNewDays() days show the "new" mark. Subclasses can
	 * override getNewDays().
	 */
	private static final int NEW_DAYS = 6;
	private int _newDays= NEW_DAYS;
	private boolean _isReadFunction;

	/**
	 * Every constructor calls init after super. Where no layout is given, contents_news_item_rss
	 * is used.
	 */
	public NewsRssAdapter(final Context context,
			final RssDataSourceInfo aRssInfo, final Bundle config,
			final int layout) {
		super(context, layout, aRssInfo.getFeedUrls(), _dateFormat);
		init(context, config);
	}
	
	public NewsRssAdapter(final Context context,
			final RssDataSourceInfo aRssInfo, final Bundle config,
			final int layout,  int limit, int offset) {
		super(context, layout, aRssInfo.getFeedUrls(), _dateFormat,limit,offset);
		init(context, config);
	}

	public NewsRssAdapter(final Context context,
			final RssDataSourceInfo aRssInfo, String category,
			final Bundle config) {
		super(context, R.layout.contents_news_item_rss, aRssInfo.getFeedUrls(),category, _dateFormat);
		init(context, config);
	}

	public NewsRssAdapter(final Context context,
			final RssDataSourceInfo aRssInfo, String category,
			final Bundle config,final int layout) {
		super(context, layout, aRssInfo.getFeedUrls(),category, _dateFormat);
		init(context, config);
	}
	
	public NewsRssAdapter(final Context context,
			final RssDataSourceInfo aRssInfo, String category,
			final Bundle config,final int layout,  int limit, int offset) {
		super(context, layout, aRssInfo.getFeedUrls(),category, _dateFormat,limit,offset);
		init(context, config);
	}
	
	public NewsRssAdapter(final Context context, List<String> urls,
			final Bundle config) {
		super(context, R.layout.contents_news_item_rss, urls, _dateFormat);
		init(context, config);
	}

	public NewsRssAdapter(final Context context,
			final RssDataSourceInfo aRssInfo, final Bundle config) {
		this(context, aRssInfo, config, R.layout.contents_news_item_rss);
	}
	
	public NewsRssAdapter(final Context context,
			final RssDataSourceInfo aRssInfo, final Bundle config, int limit, int offset) {
		this(context, aRssInfo, config, R.layout.contents_news_item_rss, limit, offset);
	}


	/**
	 * config must not be null. The default thumbnail falls back to noimage_thumbnail when the key
	 * is missing, empty, fails to load or is not a BitmapDrawable.
	 */
	private void init(final Context context, final Bundle config) {
		configurationManager = ConfigurationManager.getInstance(context);

		if ((config.getString("default_thumbnail") == null)
				|| ("".equals(config.getString("default_thumbnail")))) {
			_defaultThumbnail = context.getResources().getDrawable(
					R.drawable.noimage_thumbnail);
		} else {
			_defaultThumbnail = configurationManager.getDrawable(config,
					"default_thumbnail", null);
			if (_defaultThumbnail == null
					|| !(_defaultThumbnail instanceof BitmapDrawable)) {
				_defaultThumbnail = context.getResources().getDrawable(
						R.drawable.noimage_thumbnail);
			}
		}

		_defaultLoadingThumbnail = context.getResources().getDrawable(
				R.drawable.default_rss_loading);

		// text_color (black if unset) is the fallback for each text color list below.
		final int config_text_color = configurationManager.getColor(config,
				"text_color", Color.BLACK);

		// Each color array is indexed by cursor position modulo its length. With two colors, rows
		// 0, 1, 2 get color 0, 1, 0. An empty array would make the modulo throw
		// ArithmeticException.
		_titleTextColor = configurationManager.getColors(
				"default_contents_sub_text_color", config_text_color);
		_customListLabelTextColor = configurationManager.getColors( 
				"default_contents_main_text_color", config_text_color); 
		_descriptionTextColor = configurationManager.getColors(
				"default_contents_main_text_color", config_text_color);
		_pubDateTextColor = configurationManager.getColors(
				"default_contents_main_text_color", config_text_color);
		_bgColor = configurationManager.getColors(
				"default_contents_text_background_color", Color.WHITE);
		_dividerColor = configurationManager.getColor(
				"default_contents_base_background_color", Color.WHITE);
		// An unset rss_item_view means "link".
		_rssItemView = config.getString("rss_item_view") == null ? "link"
				: config.getString("rss_item_view");
		_isReadFunction = configurationManager.isReadFunction(config.getString("__action_name"));
		_customLists = ConfigurationManager.parseCustomLists(context, config);
	}

	/**
	 * Builds a tag chain: the custom label's tag is the divider line, and the divider's tag is the
	 * row. The custom_list_label binding follows this chain to recolor the whole row, so the
	 * layout must contain rss_line and label_divider.
	 */
	@Override
	public View newView(final Context context, final Cursor cursor,
			final ViewGroup parent) {
		View view = super.newView(context, cursor, parent);

		final View rssLine = view.findViewById(R.id.rss_line);
		rssLine.setBackgroundColor(_dividerColor);
		final View dividerLine = view.findViewById(R.id.label_divider);
		dividerLine.setBackgroundColor(_dividerColor);

		((RssAdapter.ViewHolder) view.getTag()).getViewCustomLabel().setTag(
				dividerLine);
		dividerLine.setTag(view);
		return view;
	}

	@Override
	public void bindView(final View view, final Context context,
			final Cursor cursor) {
		// Applied before super.bindView, so a custom-list background set on the row during field
		// binding replaces this one.
		view.setBackgroundColor(_bgColor[cursor.getPosition()
				% _bgColor.length]);
		super.bindView(view, context, cursor);
	}

	@Override
	public boolean bindFieldView(final View view, final Cursor cursor,
			final int columnIndex) {
		switch (view.getId()) {
		case R.id.rss_textContnts: {
			if (searchCustomListRow(cursor.getString(columnIndex)) != null) {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		// The unread dot shows only when already_read is "0" and the read function is enabled for
		// this action. The 100 corner radius rounds it into a ball.
		case R.id.UnreadMark:
			final String alreadyRead = cursor.getString(cursor
					.getColumnIndex("already_read"));
			final View unreadMark = view.findViewById(R.id.UnreadMark);
			final GradientDrawable ballDrawable = new GradientDrawable();
			ballDrawable.setColor(configurationManager.getColor(
					"default_title_key_color", Color.WHITE));
			ballDrawable.setCornerRadius(100);
			unreadMark.setBackgroundDrawable(ballDrawable);
			if (alreadyRead.equals("0") &&
			    _isReadFunction) {
				unreadMark.setVisibility(View.VISIBLE);
			} else {
				unreadMark.setVisibility(View.GONE);
			}
			break;
		case R.id.rss_new: {
			final TextView newMark = (TextView) view;
			if (Util.isTimeInDays(getPubDate(cursor),getNewDays())) {
				newMark.setVisibility(View.VISIBLE);
			} else {
				newMark.setVisibility(View.GONE);
			}
		}
			break;
		case R.id.rss_pubDate:
			((TextView) view).setTextColor(_pubDateTextColor[cursor
					.getPosition() % _pubDateTextColor.length]);
			break;
		case R.id.rss_description_plane: {
			final String description = cursor.getString(columnIndex);

			// A null or empty description hides both the description and the rss_line separator
			// under it.
			if ((description != null) && (!"".equals(description))) {
				view.setVisibility(View.VISIBLE);
				final TextView descriptionView = (TextView) view;
				descriptionView
						.setTextColor(_descriptionTextColor[cursor
								.getPosition()
								% _descriptionTextColor.length]);
				// Newlines are removed before truncating to DESCRIPTION_MAX_LENGTH (65).
				descriptionView.setText(Util.ellipsize(
						description.replaceAll("\n", ""),
						DESCRIPTION_MAX_LENGTH));
				final View rssLine = ((View) view.getParent()).findViewById(
						R.id.rss_line);
				rssLine.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
				final View rssLine = ((View) view.getParent()).findViewById(
						R.id.rss_line);
				rssLine.setVisibility(View.GONE);
			}
			return true;
		}

		case R.id.rss_title: {
			final TextView title = (TextView) view;
			title.setTextColor(_titleTextColor[cursor.getPosition()
					% _titleTextColor.length]);
			
			CustomListStyle customListSytle = searchCustomListRow(cursor.getString(columnIndex));
			String titleText = cursor.getString(columnIndex);
			// Pattern.quote makes replaceAll remove the keyword literally, even if it contains
			// regex characters.
			if (customListSytle != null) {
				titleText = titleText.replaceAll(
						Pattern.quote(customListSytle.getKeyword()), "");
			}

			//  タイトルをtagに保持しておく
			view.setTag(titleText);

			// Truncation comes after the tag is set, so the tag keeps the full title minus the
			// keyword.
			titleText = Util.ellipsize(titleText, TITLE_MAX_LENGTH);
			title.setText(titleText);
			return true;
		}
		case R.id.custom_list_label: {
			CustomListStyle customListSytle = searchCustomListRow(cursor
					.getString(columnIndex));
			// Divider line and row are reached through the tags set in newView.
			final View dividerLine = (View) view.getTag();
			final View row = (View) dividerLine.getTag();
			if (customListSytle != null) {
				view.setVisibility(View.VISIBLE);
				final TextView customLabel = (TextView) view;
				customLabel.setTextColor(_customListLabelTextColor[cursor
						.getPosition() % _customListLabelTextColor.length]);
				customLabel.setText(customListSytle.getLabel());
				row.setBackgroundColor(customListSytle.getBackgroundColor());
			} else {
				view.setVisibility(View.GONE);
			}
			// The divider is shown or hidden together with the label.
			dividerLine.setVisibility(view.getVisibility());
			return true;
		}
		case R.id.custom_list_image: {
			final CustomListStyle customState = searchCustomListRow(cursor
					.getString(columnIndex));
			if (customState != null && customState.getImage() != null) {
				view.setVisibility(View.VISIBLE);
				// The image is scaled to content_lable_image_height, and the view width is set to
				// the scaled bitmap's width to fit it.
				Bitmap bt = ((BitmapDrawable) ConfigurationManager.getInstance(
						mContext).loadDrawable(customState.getImage()))
						.getBitmap();
				bt = Util.getResizedBitmap(bt, (int) mContext.getResources().getDimension(R.dimen.content_lable_image_height));
				((ImageView) view).setImageBitmap(bt);
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				lp.width = bt.getWidth();
				view.setLayoutParams(lp);

			} else {
				view.setVisibility(View.GONE);
			}
			return true;
		}
			
		case R.id.customizable_list_item_next_arrow:
			return false;
			
		}
		return super.bindFieldView(view, cursor, columnIndex);
	}
	
	protected long getPubDate(Cursor cursor) {
		return cursor.getLong(cursor.getColumnIndex(RssData.Field.pubDate.name()));
	}
	
	protected int getNewDays() {
		return _newDays;
	}
	
	
	@Override
	protected Drawable getDefaultThumbnailDrawable() {
		return _defaultThumbnail;
	}

	@Override
	protected Drawable getDefaultLoadingDrawable() {
		return _defaultLoadingThumbnail;
	}

	/**
	 * Results are cached by exact title. On a cache miss, the first entry in _customLists whose
	 * keyword the title contains wins. Titles with no match are not cached and are rescanned on
	 * every bind.
	 */
	private CustomListStyle searchCustomListRow(String rowTitle) {
		if (_customListRows.containsKey(rowTitle)) {
			return _customListRows.get(rowTitle);
		}
		for (int i = 0; i < _customLists.length; i++) {
			if (rowTitle.contains(_customLists[i].getKeyword())) {
				_customListRows.put(rowTitle, _customLists[i]);
				return _customLists[i];
			}
		}
		return null;
	}
}
