/*
 * Shows one row per photo category, with its name, the newest item's title and date, the item
 * count, a "new" badge, an optional custom-list label and image, and a thumbnail. The constructor
 * reads colour arrays, a date label and default drawables from ConfigurationManager. newView
 * stores the pub-date label and the divider in view tags, and bindFieldView later reads them from
 * there. bindView walks the cursor's columns and sends each known one to bindFieldView, which
 * handles this class's view ids and leaves the rest to the base class. Row colours cycle by cursor
 * position, and custom-list matches are cached by category name.
 */
package com.ixvabex.android.reagepro.music.contents.photo.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.ThumbnailGenerater;
import com.ixvabex.android.lib.rss.RssCategoryAdapter;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.mk_group.mkportal.R;

/**
 * フォトCategoryフォトアダプタ
 */
public class PhotoCategoryAdapter extends RssCategoryAdapter {

	/**
	 * Number of days, passed to Util.isTimeInDays, within which a category's latest pubDate shows
	 * the new badge.
	 */
	private static final int NEW_DAYS = 6;
	/**
	 * Static, so every instance shares it; the base class gets it too, and it formats dates as
	 * four-digit year, month and day joined by dots.
	 */
	private static SimpleDateFormat _dateFormat = 
			new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);

	/**
	 * Each colour array is indexed by cursor position modulo its length, so rows cycle through it;
	 * with two colours, row 3 gets index 1.
	 */
	private final Integer[] _nameTextColor;
	private final Integer[] _pubDateTextColor;
	private final Integer[] _customListLabelTextColor;
	private final Integer[] _bgColor;
	private int _dividerColor;
	private final String _pubDateLabel;
	private Context _context;
	private Drawable _defaultThumbnail;
	private Drawable _defaultLoadingThumbnail;
	/**
	 * Styles parsed from styleXml; a style applies to a category whose name contains that style's
	 * keyword.
	 */
	private ConfigurationManager.CustomListStyle[] _customLists;
	/**
	 * Maps a category name to the style it matched first; only hits are stored, so a name with no
	 * match rescans _customLists on every bind.
	 */
	private Map<String, ConfigurationManager.CustomListStyle> _customListRows = 
			new HashMap<String, ConfigurationManager.CustomListStyle>(); 
	
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param sourceInfo
	 * @param styleXml
	 */
	public PhotoCategoryAdapter(Context context, DataSourceManager.RssDataSourceInfo sourceInfo, Bundle styleXml) {
		super(context, R.layout.contents_photo_category_item, sourceInfo.getFeedUrls(), _dateFormat);

		_context = context;

		// スタイルを読み込む
		ConfigurationManager config = ConfigurationManager.getInstance(context);
		// The styleXml text_color, or black when it is absent, is the fallback for the three text
		// colour arrays; the name and pub-date arrays read the same key.
		int _defaultContentsTextColor = 
				config.getColor(styleXml, "text_color", Color.BLACK);
		_nameTextColor = config.getColors(
				"default_contents_sub_text_color", _defaultContentsTextColor);
		_pubDateTextColor = config.getColors(
				"default_contents_sub_text_color", _defaultContentsTextColor);
		_customListLabelTextColor = config.getColors(
				"default_contents_main_text_color", _defaultContentsTextColor);
		_bgColor = config.getColors(
				"default_contents_text_background_color", Color.WHITE);
		
		_dividerColor = config.getColor(
				"default_contents_base_background_color", Color.WHITE);
		_pubDateLabel = config.getString(styleXml, "contents_photo_category_pub_date_label", "");
		
		_defaultThumbnail = config.getDrawable(styleXml, "rss_default_thumbnail");
		_defaultLoadingThumbnail = context.getResources().getDrawable(
				R.drawable.default_rss_loading);

		_customLists = ConfigurationManager.parseCustomLists(context, styleXml);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The base view carries a ViewHolder as its tag, which is read below.
		View itemContainer = super.newView(context, cursor, parent);
		
		TextView pubDateLabel = (TextView)itemContainer.findViewById(R.id.pub_date_label);
		pubDateLabel.setText(_pubDateLabel);
		// The date view keeps its label in its tag, so bindFieldView can give both the same
		// colour.
		itemContainer.findViewById(R.id.rss_category_latest_pubDate).setTag(pubDateLabel);

		View labelDivider = itemContainer.findViewById(R.id.label_divider);
		labelDivider.setBackgroundColor(_dividerColor);

		ViewHolder viewHolder = (ViewHolder)itemContainer.getTag();
		// The custom label keeps the divider in its tag, so bindFieldView can match the divider's
		// visibility and colour the view two levels above it.
		viewHolder.getViewCustomLabel().setTag(labelDivider);
		
		return itemContainer;
	}
	
	@Override
	public void bindView(View itemContainer, Context context, Cursor cursor) {
		// 個別背景色を設定
		itemContainer.setBackgroundColor(
				_bgColor[cursor.getPosition() % _bgColor.length]);

		// Set only when an album_thumbnail column exists and viewLatestThumbnail is non-null,
		// because that branch requires both.
		boolean hasAlbumThumbnail = false;
		ViewHolder viewHolder = (ViewHolder)itemContainer.getTag();
		// Columns are matched by name, and the first branch whose view is non-null and whose name
		// matches handles the column.
		for(int index = 0; index < cursor.getColumnCount(); index++) {
			String columnName = cursor.getColumnName(index);

			if(viewHolder.viewName != null
					&& columnName.equals(RssData.CategoryField.name.name())) {
				// The base text is set here only when bindFieldView reports the view as unhandled;
				// for the rss_category_name id it returns true.
				if(!bindFieldView(viewHolder.viewName, cursor, index) && viewHolder.viewName instanceof TextView) {
					((TextView)viewHolder.viewName).setText(cursor.getString(index));
				}				
				// The custom image and label also bind from the name column, because their style
				// is chosen by a keyword found in the category name.
				if(viewHolder.viewCustomImage != null 
						&& !bindFieldView(viewHolder.viewCustomImage, cursor, index)) {
					viewHolder.viewCustomImage.setVisibility(View.GONE);
				}
				if(viewHolder.viewCustomLabel != null
						&& !bindFieldView(viewHolder.viewCustomLabel, cursor, index)) {
					viewHolder.viewCustomLabel.setVisibility(View.GONE);
				}
			}
			else if(viewHolder.viewLatestTitle != null
					&& columnName.equals(RssData.Field.title.name())) {
				if(!bindFieldView(viewHolder.viewLatestTitle, cursor, index)
						&& viewHolder.viewLatestTitle instanceof TextView) {
					((TextView)viewHolder.viewLatestTitle).setText(cursor.getString(index));
				}
			}			
			else if(viewHolder.viewLatestPubDate != null
					&& columnName.equals(RssData.Field.pubDate.name())) {
				if(!bindFieldView(viewHolder.viewLatestPubDate, cursor, index)
						&& viewHolder.viewLatestPubDate instanceof TextView) {
					Date dt = new Date(cursor.getLong(index));
					((TextView)viewHolder.viewLatestPubDate).setText(_dateFormat.format(dt));
				}
				// The new badge is driven by the same pubDate value.
				bindFieldView(viewHolder.viewNew, cursor, index);
			}
			else if(viewHolder.viewCount != null 
					&& columnName.equals(RssData.CategoryField.item_count.name())) {
				if(!bindFieldView(viewHolder.viewCount, cursor, index)
						&& viewHolder.viewCount instanceof TextView) {
					((TextView)viewHolder.viewCount).setText(cursor.getString(index));
				}
			}
			else if(viewHolder.viewLatestThumbnail != null
					&& columnName.equals(RssData.CategoryField.album_thumbnail.name())) {
				hasAlbumThumbnail = !cursor.isNull(index);
			}
		}
		
		// サムネイルを生成
		if(viewHolder.viewLatestThumbnail instanceof ImageView) {
			// The view is first reset: made visible in case an earlier row hid it, tagged with the
			// guid, and its old bitmap detached and then recycled.
			viewHolder.viewLatestThumbnail.setVisibility(View.VISIBLE);
			String guid = cursor.getString(cursor.getColumnIndex(RssData.Field.guid.name()));
			viewHolder.viewLatestThumbnail.setTag(guid);
			if(viewHolder.bitmapLatestThumbnail != null) {
				((ImageView)viewHolder.viewLatestThumbnail).setImageDrawable(null);
				viewHolder.bitmapLatestThumbnail.recycle();
				viewHolder.bitmapLatestThumbnail = null;
			}
		}

		// サムネイルを生成 (アルバムのサムネイルを使用する場合)
		if(hasAlbumThumbnail) {
			// A bitmap decoded from the album blob is scaled by ThumbnailGenerater to the
			// rss_thumbnail_size dimension in pixels.
			if(viewHolder.bitmapLatestThumbnail != null) {
				viewHolder.bitmapLatestThumbnail.recycle();
				viewHolder.bitmapLatestThumbnail = null;
			}

			byte[] buff = cursor.getBlob(cursor.getColumnIndex(RssData.CategoryField.album_thumbnail.name()));
			if(buff != null) {
				int width = _context.getResources().getDimensionPixelSize(R.dimen.rss_thumbnail_size);
				viewHolder.bitmapLatestThumbnail = ThumbnailGenerater.create(
						BitmapFactory.decodeByteArray(buff, 0, buff.length), width, false, true);
			
				((ImageView)viewHolder.viewLatestThumbnail
                ).setImageBitmap(viewHolder.bitmapLatestThumbnail);
			} else {
				((ImageView)viewHolder.viewLatestThumbnail).setImageBitmap(null);
			}
		}
		// サムネイルを生成 (各記事の最新のサムネイルを使用する場合)
		else if(viewHolder.viewLatestThumbnail instanceof ImageView) {
			// The guid tag and the recycle step above are repeated before each item's own
			// thumbnail is chosen.
			String guid = cursor.getString(cursor.getColumnIndex(RssData.Field.guid.name()));
			viewHolder.viewLatestThumbnail.setTag(guid);
			if(viewHolder.bitmapLatestThumbnail != null) {
				((ImageView)viewHolder.viewLatestThumbnail).setImageDrawable(null);
				viewHolder.bitmapLatestThumbnail.recycle();
				viewHolder.bitmapLatestThumbnail = null;
			}
			// The order of preference is the stored thumbnail blob, then thumbnail_url, then
			// image_url. With no URL the default drawable is used, and when a URL exists the view
			// and guid go to onMissingImage.
			if(!cursor.isNull(cursor.getColumnIndex(RssData.Field.thumbnail.name()))) {
				byte[] buff = cursor.getBlob(cursor.getColumnIndex(RssData.Field.thumbnail.name()));
				if(buff != null) {
					viewHolder.bitmapLatestThumbnail = BitmapFactory.decodeByteArray(buff, 0, buff.length);
					((ImageView)viewHolder.viewLatestThumbnail).setImageBitmap(
							viewHolder.bitmapLatestThumbnail);			
				} else {
					((ImageView)viewHolder.viewLatestThumbnail).setImageBitmap(null);			
				}
			} else {
				String thumbnailUrl = cursor.getString(
						cursor.getColumnIndex(RssData.Field.thumbnail_url.name()));
				if(TextUtils.isEmpty(thumbnailUrl)) {
					thumbnailUrl = cursor.getString(
							cursor.getColumnIndex(RssData.Field.image_url.name()));
				}

				if(TextUtils.isEmpty(thumbnailUrl)) {
					Drawable defaultDrawable = getDefaultThumbnailDrawable();
					// Only a BitmapDrawable default is shown; a null default or one of another
					// type hides the view.
					if(defaultDrawable == null || !(defaultDrawable instanceof BitmapDrawable)) {
						((ImageView)viewHolder.viewLatestThumbnail).setVisibility(View.GONE);
					} else {
						((ImageView)viewHolder.viewLatestThumbnail).setImageDrawable(defaultDrawable);
					}
				} else {
					onMissingImage((ImageView)viewHolder.viewLatestThumbnail, guid);
				}				
			}
		}
	}

	@Override
	public boolean bindFieldView(View view, Cursor cursor, int columnIndex) {
		// The new-badge and pub-date cases break and then also run the base binding. The name,
		// custom-label and custom-image cases return true, and other ids go straight to the base
		// class.
		switch(view.getId()) {
		case R.id.rss_category_new:
			((TextView)view).setVisibility(
					(Util.isTimeInDays(cursor.getLong(columnIndex), NEW_DAYS)) 
					? View.VISIBLE : View.GONE);
			break;
			
		case R.id.rss_category_name:
			TextView text = ((TextView)view);
			text.setText(cursor.getString(columnIndex));
			text.setTextColor(_nameTextColor[cursor.getPosition() % _nameTextColor.length]);
			// A keyword found in the name is stripped from the shown text: name "Live [PR]" with
			// keyword "[PR]" shows "Live ". Pattern.quote makes the keyword match literally.
			ConfigurationManager.CustomListStyle customListStyle = searchCustomListRow(cursor.getString(columnIndex));
			if(customListStyle != null) {
				text.setText(
						cursor.getString(columnIndex).replaceAll(
								Pattern.quote(customListStyle.getKeyword()), ""));
			}
			return true;
			
		case R.id.rss_category_latest_pubDate:
			// The date and its label from the tag share one colour per row.
			Integer pubDateTextColor = _pubDateTextColor[
			                  cursor.getPosition() % _pubDateTextColor.length];
			((TextView)view).setTextColor(pubDateTextColor);
			((TextView)view.getTag()).setTextColor(pubDateTextColor);
			break;
			
		case R.id.custom_list_label:
			ConfigurationManager.CustomListStyle _style = searchCustomListRow(cursor.getString(columnIndex));
			View divider = (View)view.getTag();

			if(_style != null) {
				view.setVisibility(View.VISIBLE);
				
				((TextView)view).setTextColor(
						_customListLabelTextColor[
						         cursor.getPosition() % _customListLabelTextColor.length]);
				((TextView)view).setText(_style.getLabel());
				((ViewGroup)divider.getParent().getParent()).setBackgroundColor(_style.getBackgroundColor());
			} else {
				view.setVisibility(View.GONE);
			}

			// The divider is shown or hidden along with the label.
			divider.setVisibility(view.getVisibility());
			return true;
			
		case R.id.custom_list_image:
			_style = searchCustomListRow(cursor.getString(columnIndex));
			if(_style != null && _style.getImage() != null) {
				view.setVisibility(View.VISIBLE);
				
				// The style's image is loaded as a BitmapDrawable and resized with the
				// content_lable_image_height dimension. The view's layout width is then set to the
				// scaled bitmap's width.
				Bitmap originImage = 
						((BitmapDrawable)ConfigurationManager.getInstance(mContext).loadDrawable(
								_style.getImage())).getBitmap();
				Bitmap scaledImage =
						Util.getResizedBitmap(originImage, (int)mContext.getResources().getDimension(
								R.dimen.content_lable_image_height));
				
				((ImageView)view).setImageBitmap(scaledImage);
				
				ViewGroup.LayoutParams imageLayoutParams = view.getLayoutParams();
				imageLayoutParams.width = scaledImage.getWidth();
				view.setLayoutParams(imageLayoutParams);
			} else {
				view.setVisibility(View.GONE);
			}
			return true;
		} 
		
		return super.bindFieldView(view, cursor, columnIndex);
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
	 * Returns the first style in _customLists whose keyword the name contains, so list order
	 * decides between several matches. Each hit is cached per name, and a miss returns null.
	 */
	private ConfigurationManager.CustomListStyle searchCustomListRow(String targetString) {
		if(_customListRows.containsKey(targetString)) {
			return _customListRows.get(targetString);
		} else {
			for (int i = 0; i < _customLists.length; i++) {
				if(targetString.contains(_customLists[i].getKeyword())) {
					_customListRows.put(targetString, _customLists[i]);
					
					return _customLists[i];
				}
			}
			return null;
		}
	}	
}
