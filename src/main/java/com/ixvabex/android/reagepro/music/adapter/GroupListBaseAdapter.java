/*
 * Base for list adapters that style a row by the first configured custom list style whose keyword
 * occurs in the row's text. applyCustomListStyle looks the style up, then shows or hides the group
 * label and icon, removes the keyword from the shown text, and sets the row background.
 * setUpDivider uses the same lookup to show or hide a separator row. Lookups are cached per text
 * in _customListRows. Subclasses must set _customLists before either method runs, since the search
 * reads it without a null check.
 */
package com.ixvabex.android.reagepro.music.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.ConfigurationManager.CustomListStyle;
import com.ixvabex.android.reagepro.music.Util;

import java.util.HashMap;
import java.util.Map;

import jp.co.mk_group.mkportal.R;

/**
 * Adapter の外郭を用意する
 */
public abstract class GroupListBaseAdapter extends BaseAdapter{

	/**
	 * Row views cached per list item; applyCustomListStyle needs groupName, groupIcon and text to
	 * be non-null.
	 */
	public class ViewHolder{
		public ImageView groupIcon;
		public TextView groupName;
		public ImageView icon;
		public TextView text;
		public ImageView viewNextArrow;
	}

	/**
	 * Styles searched in array order; must be assigned by the subclass before the first lookup.
	 */
	protected CustomListStyle[] _customLists;

	/**
	 * Cache from row text to its matched style; only hits are stored, so a text with no match
	 * rescans the array on every call, and entries stay even if _customLists changes.
	 */
	protected Map<String, CustomListStyle> _customListRows = new HashMap<>();

	protected void applyCustomListStyle(Context context, String text, ViewHolder holder, View view){
		// Passes 0 as the default background, which is fully transparent in ARGB, so unmatched
		// rows show what lies behind them.
		applyCustomListStyle(context, text, holder, view, 0);
	}

	/**
	 * 行の文字列に一致するカスタムリストのスタイルを適用する
	 * @param text
	 * @param holder
	 * @param defaultBackgroundColor
	 */
	protected void applyCustomListStyle(Context context, String text, ViewHolder holder, View view, int defaultBackgroundColor){
		// 対象の行をカスタムリストのものかパターンマッチ
		CustomListStyle style =  searchCustomListRow(text);
		if( style == null || style.getLabel() == null ){
			holder.groupName.setVisibility(View.GONE);
		}else{
			holder.groupName.setText(style.getLabel());
			holder.groupName.setTextColor(ConfigurationManager.getInstance(context).getColor("default_contents_main_text_color", 0xff000000));
			holder.groupName.setVisibility(View.VISIBLE);
		}

		if( style == null || style.getImage() == null ){
			holder.groupIcon.setVisibility(View.GONE);
		}else{
			BitmapDrawable iconDrawable = (BitmapDrawable)ConfigurationManager.getInstance(context).loadDrawable(style.getImage());

			// Scales the configured image to the label image height dimension, and the icon view's
			// width is then set from the resized bitmap so the view fits it.
			Bitmap b = Util.getResizedBitmap(
					iconDrawable.getBitmap(),
					(int)context.getResources().getDimension(R.dimen.content_lable_image_height)
			);

			holder.groupIcon.setImageBitmap(b);
			ViewGroup.LayoutParams params = holder.groupIcon.getLayoutParams();
			params.width = b.getWidth();
			holder.groupIcon.setLayoutParams(params);
			holder.groupIcon.setVisibility(View.VISIBLE);
		}


		if(style != null && style.getKeyword() != null){
			// Strips every occurrence of the keyword from the text currently in holder.text, not
			// from the text argument.
			String replacedText = holder.text.getText().toString().replace(style.getKeyword(), "");
			holder.text.setText(replacedText);
		}

		// A background color of 0 counts as unset and falls back to the default.
		if( style == null || style.getBackgroundColor() == 0){
			view.setBackgroundColor(defaultBackgroundColor);
		}else{
			view.setBackgroundColor(style.getBackgroundColor());
		}
	}

	private CustomListStyle searchCustomListRow(String text){
		if( text == null ){ return null; }
		if( _customListRows.containsKey(text) ){
			return _customListRows.get(text);
		}
		// The first match wins, so array order sets priority: with keywords "A" then "AB", the
		// text "xAB" gets the "A" style.
		for( int i = 0; i < _customLists.length; i++ ){
			if( text.contains(_customLists[i].getKeyword())){
				// 見つかったらキャッシュして次回以降は略
				_customListRows.put(text, _customLists[i]);
				return _customLists[i];
			}
		}
		return null;
	}

	/**
	 * 必要なセパレータの表示を制御する
	 * @param label
	 * @param divider
	 */
	protected void setUpDivider(String label, View row, View divider, Context context){
		// Hides both the separator and its row when no style matches, including when the label is
		// null.
		if( searchCustomListRow(label) == null ){
			divider.setVisibility(View.GONE);
			row.setVisibility(View.GONE);
		}else{
			divider.setVisibility(View.VISIBLE);
			row.setVisibility(View.VISIBLE);
			row.setBackgroundColor(ConfigurationManager.getInstance(context).getColor("default_contents_base_background_color", 0xffffffff));
		}
	}
}
