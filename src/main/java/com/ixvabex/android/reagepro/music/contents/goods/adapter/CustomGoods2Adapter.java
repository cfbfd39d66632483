/*
 * Shows goods list rows through the Goods2Adapter base and restyles any row whose name contains a
 * keyword from the configured custom lists. The constructor loads one page of data and reads the
 * fallback thumbnail, the text colour and the keyword styles from ConfigurationManager.
 * bindFieldView passes the bound column string to searchCustomListRow, which returns the first
 * style whose keyword is in that string and caches each match by name. For a matched row it shows
 * the badge image, label, container and divider, strips the keyword from the title and sets the
 * background colour; otherwise it hides those views or leaves binding to the base class.
 */
package com.ixvabex.android.reagepro.music.contents.goods.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.ConfigurationManager.CustomListStyle;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.data.goods.Goods2Adapter;
import com.ixvabex.android.reagepro.music.data.goods.Goods2Data;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.mk_group.mkportal.R;

public class CustomGoods2Adapter extends Goods2Adapter {

	/**
	 * Static, so every instance shares this one formatter; it is passed to the base class to
	 * format dates.
	 */
	private static SimpleDateFormat				_dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);

	private Fragment							_fragment;
	/**
	 * Static and reassigned by every constructor, so all instances use whichever manager was
	 * fetched last.
	 */
	private static ConfigurationManager			_configurationManager;
	private Drawable							_defaultThumbnail;
	private Drawable 							_defaultLoadingThumbnail;
	private CustomListStyle[]					_customLists;
	/**
	 * Caches goods names that matched a style; names with no match are not stored, so they are
	 * scanned again on every bind.
	 */
	private Map<String, CustomListStyle>		_customListRows = new HashMap<String, CustomListStyle>();
	private int 								_nameTextColor;

	/*--------------------------------------------------------------------------------

		コンストラクタ

	--------------------------------------------------------------------------------*/
	public CustomGoods2Adapter(Context context, Goods2Data data, Bundle contexts, int limit, int page, Fragment fragment) {
		// The cursor passed to the base class is the page that data.select(limit, page) returns.
		super(context, data, data.select(limit, page), R.layout.contents_goods2_list_item, _dateFormat, fragment);

		_fragment = fragment;
		_configurationManager = ConfigurationManager.getInstance(context);

		// サムネイル画像デフォルト
		if (contexts.getString("default_thumbnail") == null || "".equals(contexts.getString("default_thumbnail"))) {
			_defaultThumbnail = context.getResources().getDrawable(R.drawable.noimage_thumbnail);
		} else {
			// A configured thumbnail is kept only if it loads as a BitmapDrawable; null or any
			// other drawable type falls back to the bundled noimage thumbnail.
			_defaultThumbnail = _configurationManager.getDrawable(contexts, "default_thumbnail", null);
			if (_defaultThumbnail == null || !(_defaultThumbnail instanceof BitmapDrawable)) {
				_defaultThumbnail = context.getResources().getDrawable(R.drawable.noimage_thumbnail);
			}
		}

		// ロード中画像
		_defaultLoadingThumbnail = context.getResources().getDrawable(R.drawable.default_rss_loading);

		// リスト項目の文字色
		int	defaultCommonMainTextColor = _configurationManager.getColor("text_color", Color.BLACK);
		// Colour fallback chain: default_contents_main_text_color, then text_color, then black.
		_nameTextColor	= _configurationManager.getColor("default_contents_main_text_color", defaultCommonMainTextColor);
		// Array order matters, because searchCustomListRow returns the first entry whose keyword
		// matches.
		_customLists = ConfigurationManager.parseCustomLists(context, contexts);
	}

	/*--------------------------------------------------------------------------------

		フィールド設定

	--------------------------------------------------------------------------------*/
	@Override
	public boolean bindFieldView(View view, Cursor cursor, int columnIndex) {

		// リソースIDで分岐
		switch(view.getId()) {
			case R.id.custom_list_image: {
				CustomListStyle listStyle = searchCustomListRow(cursor.getString(columnIndex));
				if(listStyle != null && listStyle.getImage() != null) {
					view.setVisibility(View.VISIBLE);
					// The loaded drawable is cast to BitmapDrawable so its bitmap can be resized
					// to the label image height dimension.
					BitmapDrawable bitmapDrawable = (BitmapDrawable) _configurationManager.loadDrawable(listStyle.getImage());
					Bitmap bitmap = Util.getResizedBitmap(bitmapDrawable.getBitmap(), (int)mContext.getResources().getDimension(R.dimen.content_lable_image_height));
					ImageView imageView = (ImageView) view;
					imageView.setImageBitmap(bitmap);
					// 画像サイズをlayoutのwidthに合わせる
					ViewGroup.LayoutParams lp = view.getLayoutParams();
					// Setting the layout width to the resized bitmap's width makes the view
					// exactly as wide as the scaled image.
					lp.width = bitmap.getWidth();
					view.setLayoutParams(lp);
				} else {
					view.setVisibility(View.GONE);
				}

				// Returning true on both branches keeps the base class from binding this view.
				return true;
			}
			case R.id.custom_list_label: {
				CustomListStyle listStyle = searchCustomListRow(cursor.getString(columnIndex));
				if(listStyle != null) {
					view.setVisibility(View.VISIBLE);
					TextView textView = (TextView)view;
				    textView.setTextColor(_nameTextColor);
					textView.setText(listStyle.getLabel());
				} else {
					view.setVisibility(View.GONE);
				}
				return true;
			}
			case R.id.goods_custom_list_container: {
				CustomListStyle listStyle = searchCustomListRow(cursor.getString(columnIndex));
				view.setVisibility(listStyle != null ? View.VISIBLE : View.GONE);
				return true;
			}
			case R.id.divider_Line: {
				CustomListStyle listStyle = searchCustomListRow(cursor.getString(columnIndex));
				if(listStyle != null) {
			        // The rounded-square shape is tinted with the base background colour using
			        // SRC_ATOP, which keeps the shape's alpha and replaces only its colour.
			        Drawable drawalbeDot = _fragment.getActivity().getResources().getDrawable(R.drawable.shape_rounded_square);
					// カラーの変更
			        ImageView divider = (ImageView) view;
					divider.setImageDrawable(drawalbeDot);
					Drawable getBg = divider.getDrawable();
					if (getBg != null) {
						int color = _configurationManager.getColor("default_contents_base_background_color", Color.WHITE);
			        	getBg.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
					}
					view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.GONE);
				}
				return true;
			}
			case R.id.goods_title: {
				CustomListStyle listStyle = searchCustomListRow(cursor.getString(columnIndex));
				if (listStyle != null) {
					TextView title = (TextView)view;
					// Pattern.quote makes the keyword match literally. For example, the name "Tee
					// [LTD]" with keyword "[LTD]" is shown as "Tee ".
					title.setText(cursor.getString(columnIndex).replaceAll(Pattern.quote(listStyle.getKeyword()) , ""));
					return true;
				}
				// Titles with no matching style fall through to the base class binding.
				break;
			}
			case R.id.goods2_list_element_regular : {
				CustomListStyle listStyle = searchCustomListRow(cursor.getString(columnIndex));
				// A background colour of 0 counts as unset, so that row keeps the base class
				// background.
				if(listStyle != null	&& listStyle.getBackgroundColor() != 0) {
					view.setBackgroundColor(listStyle.getBackgroundColor());
					return true;
				}
				break;
			}
		}

		// 該当しなければ基底クラスへ
		return super.bindFieldView(view, cursor, columnIndex);
	}

	/*--------------------------------------------------------------------------------

		リスト項目用デフォルトサムネイル画像取得

	--------------------------------------------------------------------------------*/
	@Override
	protected Drawable getDefaultThumbnailDrawable() {
		return _defaultThumbnail;
	}

	/*--------------------------------------------------------------------------------

		サムネイル用ロード画像取得

	--------------------------------------------------------------------------------*/
	@Override
	protected Drawable getDefaultLoadingDrawable() {
		return _defaultLoadingThumbnail;
	}

	/*--------------------------------------------------------------------------------

		カスタムリストスタイル検索

	--------------------------------------------------------------------------------*/
	private CustomListStyle searchCustomListRow(String goodsName) {
		// A cached name returns its style without scanning the array.
		if(_customListRows.containsKey(goodsName)) {
			return _customListRows.get(goodsName);
		}

		// Matching is a substring test, so a keyword that appears anywhere in the name matches.
		for(int i = 0; i < _customLists.length; ++i) {

			// 該当する項目を見つける
			if(goodsName.contains(_customLists[i].getKeyword())) {

				// ハッシュにキーと共に保存（以降、毎回のループを避けるため）
				_customListRows.put(goodsName, _customLists[i]);

				return _customLists[i];
			}
		}

		// No keyword matched; null is returned and nothing is cached.
		return null;
	}
}
