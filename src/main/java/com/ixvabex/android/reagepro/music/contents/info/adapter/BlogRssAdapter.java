/*
 * Lists blog RSS items. Every constructor passes the feed URLs and the shared date format to
 * RssAdapter, then calls init. init reads colors, default thumbnails and keyword-based custom list
 * styles from configuration and the argument bundle. newView links the custom label, divider and
 * row through view tags. bindView sets the row background and then lets the base class call
 * bindFieldView for each field view. bindFieldView handles specific view IDs, returning true when
 * it has fully bound a view and otherwise deferring to RssAdapter. A custom list style applies
 * when its keyword occurs in the item title, and matches are cached per title.
 */
package com.ixvabex.android.reagepro.music.contents.info.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssAdapter;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Util;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.mk_group.mkportal.R;

public class BlogRssAdapter extends RssAdapter {

	/**
	 * Public and static, so every instance and any outside user share one formatter in the
	 * Japanese locale.
	 */
	public static SimpleDateFormat _dateFormat = new SimpleDateFormat(
			"yyyy.MM.dd", Locale.JAPAN);

	/**
	 * Default day count passed to Util.isTimeInDays to decide whether the rss_new marker shows.
	 */
	private static final int NEW_DAYS = 6;

	private ConfigurationManager.CustomListStyle[] _customLists;
	/**
	 * Cache from item title to its matched style; only matches are stored, so titles with no style
	 * are searched again on each bind.
	 */
	private Map<String, ConfigurationManager.CustomListStyle> _customListRows = new HashMap<String, ConfigurationManager.CustomListStyle>();

	private int _newDays = NEW_DAYS;

	/**
	 * Color arrays are cycled by row position modulo their length; with two colors, even rows take
	 * the first and odd rows the second.
	 */
	private Integer[] _titleTextColor;
	private Integer[] _descriptionTextColor;
	private Integer[] _pubDateTextColor;
	private Integer[] _bgColor;
	private int _customListLabelTextColor;

	private int _dividerColor;

	private Drawable _defaultThumbnail;
	private Drawable _defaultLoadingThumbnail;

	public BlogRssAdapter(Context context, List<String> feedUrls, Bundle args) {

		super(context, R.layout.contents_blog_item_rss, feedUrls, _dateFormat);

		init(context, args);
	}

	public BlogRssAdapter(Context context, DataSourceManager.RssDataSourceInfo info, String unreadRssGuid, Bundle args) {

		super(context, R.layout.contents_blog_item_rss, info.getFeedUrls(), unreadRssGuid, _dateFormat);

		init(context, args);
	}

	public BlogRssAdapter(Context context, DataSourceManager.RssDataSourceInfo info, String unreadRssGuid, Bundle args,
			int viewType) {

		super(context, viewType, info.getFeedUrls(), unreadRssGuid, _dateFormat);

		init(context, args);
	}

	public BlogRssAdapter(Context context, DataSourceManager.RssDataSourceInfo info, String unreadRssGuid, Bundle args,
			int viewType, int firstOption, int secondOption) {

		super(context, viewType, info.getFeedUrls(), unreadRssGuid, _dateFormat, firstOption, secondOption);

		init(context, args);
	}

	/**
	 * Goes through the four-argument constructor, which uses the RssAdapter constructor without an
	 * unread GUID.
	 */
	public BlogRssAdapter(Context context, DataSourceManager.RssDataSourceInfo info, Bundle args) {

		this(context, info, args, R.layout.contents_blog_item_rss);
	}

	public BlogRssAdapter(Context context, DataSourceManager.RssDataSourceInfo info, Bundle args,
			int firstOption, int secondOption) {

		this(context, info, args, R.layout.contents_blog_item_rss, firstOption, secondOption);
	}

	public BlogRssAdapter(Context context, DataSourceManager.RssDataSourceInfo info,
			Bundle args, int viewType) {

		super(context, viewType, info.getFeedUrls(), _dateFormat);

		init(context, args);
	}

	public BlogRssAdapter(Context context, DataSourceManager.RssDataSourceInfo info,
			Bundle args, int viewType, int firstOption, int secondOption) {

		super(context, viewType, info.getFeedUrls(), _dateFormat, firstOption, secondOption);

		init(context, args);
	}

	private void init(Context context, Bundle args) {

		ConfigurationManager config = ConfigurationManager
				.getInstance(context);


		// A configured default thumbnail is kept only if it loads as a BitmapDrawable; anything
		// else, or no setting, falls back to the bundled no-image drawable.
		if ( args.getString("default_thumbnail") != null && !"".equals(args.getString("default_thumbnail")) ) {

			_defaultThumbnail = config.getDrawable(args, "default_thumbnail", null);

			if ( ( _defaultThumbnail == null ) || !( _defaultThumbnail instanceof BitmapDrawable) ) {

				_defaultThumbnail = context.getResources().getDrawable(R.drawable.noimage_thumbnail);
			}
		}
		else {
			_defaultThumbnail = context.getResources().getDrawable(R.drawable.noimage_thumbnail);
		}

		_defaultLoadingThumbnail = context.getResources().getDrawable(R.drawable.default_rss_loading);

		// The bundle's text_color, or black, is the fallback for every configured text color
		// below.
		int defaultTextColor = config.getColor(
				args,
				"text_color",
				Color.BLACK);

		_titleTextColor = config.getColors(
				"default_contents_sub_text_color",
				defaultTextColor);

		_descriptionTextColor = config.getColors(
				"default_contents_sub_text_color",
				defaultTextColor);

		_pubDateTextColor = config.getColors(
				"default_contents_main_text_color",
				defaultTextColor);

		_customListLabelTextColor = config.getColor(
				"default_contents_main_text_color",
				defaultTextColor);

		_bgColor = config.getColors(
				"default_contents_text_background_color",
				Color.WHITE);

		_dividerColor = config.getColor("default_contents_base_background_color", Color.WHITE);

		_customLists = ConfigurationManager.parseCustomLists(context, args);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// The base newView is expected to tag the row with a ViewHolder, which the cast below
		// relies on.
		View v = super.newView(context, cursor, parent);

		View v1 = v.findViewById(R.id.label_divider);

		v1.setBackgroundColor(_dividerColor);

		ViewHolder holder = (ViewHolder) v.getTag();

		// bindFieldView reaches the divider in two hops: from the label view's tag to the custom
		// label container, then from that container's tag to this divider.
		holder.getViewCustomLabel().setTag(v1);

		// Tagging the divider with its row completes the chain from the label back up to the row.
		v1.setTag(v);

		return v;
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {

		// Sets the background before base binding so each row has its cyclic color even when the
		// title case later reapplies it.
		v.setBackgroundColor(_bgColor[cursor.getPosition()
				% _bgColor.length]);

		super.bindView(v, context, cursor);
	}


	@Override
	public boolean bindFieldView(View view, Cursor cursor, int columnIndex) {

		int viewId = view.getId();

		switch (viewId) {

		// The next arrow is neither changed here nor passed to the base bindFieldView.
		case R.id.customizable_list_item_next_arrow:
			return false;

		case R.id.rss_description_plane:


			((TextView)view).setTextColor(
					_descriptionTextColor[cursor.getPosition()
		       			   % _descriptionTextColor.length]);

			// The description is colored but always hidden, and true stops the base class from
			// binding it.
			view.setVisibility(View.GONE);

			return true;

		case R.id.rss_pubDate:
			((TextView)view).setTextColor(
					_pubDateTextColor[cursor.getPosition()
	      			   % _pubDateTextColor.length]);

			// Breaking out lets the base bindFieldView fill in the text after the color is set.
			break;

		case R.id.rss_new:
			((TextView)view).setVisibility(
					Util.isTimeInDays(getPubDate(cursor), getNewDays()) ? View.VISIBLE : View.GONE);

			break;

		case R.id.rss_title:

			TextView title = (TextView)view;

			title.setTextColor(
					_titleTextColor[cursor.getPosition()
    			   % _titleTextColor.length]);

			((ViewGroup)view.getParent().getParent()).setBackgroundColor(
					_bgColor[cursor.getPosition()
					      % _bgColor.length]);

			// When a style matches, its keyword is removed literally through Pattern.quote, so the
			// title "[Live] Tour" with keyword "[Live]" shows " Tour", and base binding is
			// skipped.
			ConfigurationManager.CustomListStyle myStyle5 = this.searchCustomListRow(cursor.getString(columnIndex));

			if ( myStyle5 != null ) {

				title.setText(
						cursor.getString(columnIndex).replaceAll(Pattern.quote(myStyle5.getKeyword()), "")
						);
				return true;
			}
			break;

		case R.id.rss_textContnts:

			// A styled row makes this container transparent so the background colors behind it
			// show through.
			ConfigurationManager.CustomListStyle myStyle = this.searchCustomListRow(cursor.getString(columnIndex));

			if ( myStyle != null ) {

				view.setBackgroundColor(
						Color.TRANSPARENT);
			}

			break;

		case R.id.custom_list_image:

			ConfigurationManager.CustomListStyle myStyle2 = this.searchCustomListRow(cursor.getString(columnIndex));

			if ( myStyle2 != null && myStyle2.getImage() != null) {
				view.setVisibility(View.VISIBLE);

				// The style's image must load as a BitmapDrawable; it is scaled to the label image
				// height, and the view's width is set to the scaled bitmap's width.
				BitmapDrawable customListThumbnail = (BitmapDrawable)ConfigurationManager.getInstance(mContext).loadDrawable(myStyle2.getImage());

				Bitmap bitmap = Util.getResizedBitmap(
						customListThumbnail.getBitmap(),
						(int)mContext.getResources().getDimension(R.dimen.content_lable_image_height));

				((ImageView)view).setImageBitmap(bitmap);

				ViewGroup.LayoutParams lp = view.getLayoutParams();

				lp.width = bitmap.getWidth();

				view.setLayoutParams(lp);

			} else {
				view.setVisibility(View.GONE);
			}

			return true;

		case R.id.custom_list_label:

			ConfigurationManager.CustomListStyle myStyle3 = this.searchCustomListRow(cursor.getString(columnIndex));

			View viewCustomLabel = (View)view.getTag();

			View labelDivider = (View)viewCustomLabel.getTag();

			// A matched style shows its label in the label color and tints the divider with its
			// background color; otherwise the label is hidden.
			if (myStyle3 != null) {
				view.setVisibility(View.VISIBLE);
				((TextView)view).setTextColor(_customListLabelTextColor);
				((TextView)view).setText(myStyle3.getLabel());

				labelDivider.setBackgroundColor(myStyle3.getBackgroundColor());
			}
			else {
				view.setVisibility(View.GONE);
			}

			// The custom label container follows the label's visibility, so rows without a style
			// take no space for it.
			viewCustomLabel.setVisibility(view.getVisibility());

			return true;

		}

		return super.bindFieldView(view, cursor, columnIndex);
	}

	/**
	 * Reads the publication date column named by RssData.Field.pubDate from the current cursor
	 * row.
	 */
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
	 * The first style in configuration order whose keyword occurs anywhere in the title wins; a
	 * title containing the keywords of both the first and the third style gets the first.
	 */
	private ConfigurationManager.CustomListStyle searchCustomListRow(String listItemTitle) {

		if ( _customListRows.containsKey(listItemTitle) ) {
			return _customListRows.get(listItemTitle);
		}

		for ( int i = 0; i < _customLists.length; i++ ) {

			if ( listItemTitle.contains(_customLists[i].getKeyword()) ) {
				_customListRows.put(listItemTitle, _customLists[i]);
				return _customLists[i];
			}
		}

		return null;
	}

}
