/*
 * Binds a goods list in which rows come from data.select(startRandom, selectCount) and use the
 * contents_goods_item layout. The constructor resolves the default and loading thumbnails, the
 * next arrow, the text colors and the custom list styles from the bundle and configuration.
 * bindFieldView styles fields by view id. The custom image, label and title are matched against
 * keyword styles through searchCustomListRow. The matching cases return true and skip the parent's
 * binding; the other cases fall through to GoodsAdapter.
 */
package com.ixvabex.android.reagepro.music.contents.goods.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.ConfigurationManager.CustomListStyle;
import com.ixvabex.android.reagepro.music.data.goods.GoodsAdapter;
import com.ixvabex.android.reagepro.music.data.goods.GoodsData;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.mk_group.mkportal.R;

public class CustomGoodsAdapter extends GoodsAdapter {

	/**
	 * Passed to the GoodsAdapter constructor, so the parent uses it to format dates.
	 */
	private static SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);
	
	private Drawable _defaultThumbnail;
	private Drawable _defaultLoadingThumbnail;
	private Drawable _nextArrow;
    private CustomListStyle[] _customLists;
    private int _nameTextColor;
    private int _priceTextColor;
    private int _releaseDateTextColor;
    private int _labelTextColor;
    /**
     * Caches matched values to their style; values with no match are not cached and are scanned
     * again on every call.
     */
    private Map<String, CustomListStyle> _customListRows = new HashMap<String, CustomListStyle>();
	
	public CustomGoodsAdapter(Context context, GoodsData data, Bundle bundle, int startRandom, int selectCount) {
		super(
				context,
				data,
				data.select(startRandom, selectCount),
				R.layout.contents_goods_item,
				_dateFormat
				);

		ConfigurationManager config = ConfigurationManager.getInstance(context);
		
		// A missing or empty entry uses the built-in no-image drawable. A configured drawable that
		// cannot be loaded, or is not a BitmapDrawable, also falls back to it.
		if ( bundle.getString("default_thumbnail") == null || "".equals(bundle.getString("default_thumbnail"))) {
			_defaultThumbnail = context.getResources().getDrawable(R.drawable.noimage_thumbnail);
		} else {
			_defaultThumbnail = config.getDrawable(bundle, "default_thumbnail", null);
			if (_defaultThumbnail == null || !(_defaultThumbnail instanceof BitmapDrawable)) {
				_defaultThumbnail = context.getResources().getDrawable((R.drawable.noimage_thumbnail));
			}
		}
		_defaultLoadingThumbnail = context.getResources().getDrawable(R.drawable.default_rss_loading);
		
		// The generic text color is the fallback for each content color read below.
		int textColor = config.getColor("text_color", Color.BLACK);
		_nextArrow = config.getDrawable(bundle, "list_item_next_arrow");
		_nameTextColor = config.getColor("default_contents_sub_text_color", textColor);
		_labelTextColor = config.getColor("default_contents_main_text_color", textColor);
		_priceTextColor = config.getColor("default_contents_main_text_color", textColor);
		_releaseDateTextColor = config.getColor("default_contents_main_text_color", textColor);
        _customLists = ConfigurationManager.parseCustomLists(context, bundle);
	}
	
	@Override
	public boolean bindFieldView(View view, Cursor cursor, int columnIndex) {
		// Cases that return true finish the binding themselves; cases that break let GoodsAdapter
		// bind the value afterwards.
		switch (view.getId()) {
			case R.id.customizable_list_item_next_arrow: {
				ImageView nextArrow = (ImageView) view;
				nextArrow.setImageDrawable(_nextArrow);
				break;
			}
            case R.id.custom_list_image: {
                ImageView image = (ImageView) view;
                // The column value itself is the key matched against the style keywords.
                CustomListStyle style = searchCustomListRow(cursor.getString(columnIndex));
                if (style != null && style.getImage() != null) {
                	image.setVisibility(View.VISIBLE);
                    image.setImageDrawable(ConfigurationManager.getInstance(mContext).loadDrawable(style.getImage()));
                } else {
                	image.setVisibility(View.GONE);
                }
                return true;
            }
            case R.id.custom_list_label: {
                TextView label = (TextView) view;
                CustomListStyle style = searchCustomListRow(cursor.getString(columnIndex));
                if (style != null) {
                	label.setVisibility(View.VISIBLE);
                	label.setTextColor(_labelTextColor);
                    label.setText(style.getLabel());
                } else {
                	label.setVisibility(View.GONE);
                }
                return true;
            }
			// With a style, the keyword is removed from the shown title; for example, "New Shirt"
			// with keyword "New" becomes " Shirt".
			case R.id.goods_title: {
				TextView title = (TextView) view;
				title.setTextColor(_nameTextColor);
                CustomListStyle style = searchCustomListRow(cursor.getString(columnIndex));
			    if (style != null) {
                    title.setText(cursor.getString(columnIndex).replaceAll(Pattern.quote(style.getKeyword()), ""));
                    // A background of 0 means no color was configured, so the row is cleared to
                    // transparent.
                    if (style.getBackgroundColor() != 0) {
                        ((ViewGroup) view.getParent().getParent()).setBackgroundColor(style.getBackgroundColor());
                    } else {
                        ((ViewGroup) view.getParent().getParent()).setBackgroundColor(Color.TRANSPARENT);
                    }
                    return true;
                } else {
                    ((ViewGroup) view.getParent().getParent()).setBackgroundColor(Color.TRANSPARENT);
                }
                // With no style, GoodsAdapter sets the unmodified title text.
                break;
			}
			case R.id.goods_price: {
				TextView text = (TextView) view;
				text.setTextColor(_priceTextColor);
				break;
			}
			case R.id.goods_releaseDate: {
				TextView text = (TextView) view;
				text.setTextColor(_releaseDateTextColor);
				break;
			}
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
     * The first style in array order whose keyword is contained in the value wins; for example,
     * keywords Sale then New against "New Sale Shirt" return the Sale style. Returns null when
     * nothing matches.
     */
    private CustomListStyle searchCustomListRow(String value) {
        if (_customListRows.containsKey(value)) {
            return _customListRows.get(value);
        }
        for (int i = 0; i < _customLists.length; i++) {
            if (value.contains(_customLists[i].getKeyword())) {
                _customListRows.put(value, _customLists[i]);
                return _customLists[i];
            }
        }
        return null;
    }

}
