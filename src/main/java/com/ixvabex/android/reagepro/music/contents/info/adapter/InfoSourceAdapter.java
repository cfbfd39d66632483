package com.ixvabex.android.reagepro.music.contents.info.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.adapter.GroupListBaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the list of information sources (one row per <code>items[]</code> entry
 * of an information action).
 * <p>
 * Each source bundle is read with the keys
 * <ul>
 * <li><code>tab_item_indicator_text</code>: label of the row</li>
 * <li><code>tab_item_indicator_icon</code>: icon of the row (optional)</li>
 * <li><code>data_source</code>: the data source shown when the row is opened</li>
 * <li><code>keyword</code>: keyword matched against the custom lists</li>
 * </ul>
 * Tapping a row is handled by the list fragment.
 */
public class InfoSourceAdapter extends GroupListBaseAdapter {

	/**
	 * One source row
	 */
	protected static class SourceInfo {
		Bundle config;
		Drawable icon;
		String text;
		String dataSource;
		String keyword;
	}

	private final BaseActivity _baseActivity;
	private final int _layout;
	private final int _textColor;
	private final int _bgColor;
	private final List<SourceInfo> _sourceInfos = new ArrayList<SourceInfo>();

	/**
	 * Create the adapter
	 *
	 * @param activity      activity
	 * @param layout        layout of one row
	 * @param textColor     colour of the labels
	 * @param bgColor       background colour of the rows
	 * @param customLists   custom list styles
	 */
	public InfoSourceAdapter(BaseActivity activity, int layout, int textColor, int bgColor,
			ConfigurationManager.CustomListStyle[] customLists) {
		_baseActivity = activity;
		_layout = layout;
		_textColor = textColor;
		_bgColor = bgColor;
		_customLists = (customLists != null ? customLists : new ConfigurationManager.CustomListStyle[0]);
	}

	/**
	 * Create the adapter with transparent row background
	 *
	 * @param activity      activity
	 * @param layout        layout of one row
	 * @param textColor     colour of the labels
	 * @param customLists   custom list styles
	 */
	public InfoSourceAdapter(BaseActivity activity, int layout, int textColor,
			ConfigurationManager.CustomListStyle[] customLists) {
		this(activity, layout, textColor, 0, customLists);
	}

	/**
	 * Add a source row
	 *
	 * @param source configuration of one <code>items[]</code> entry
	 */
	public void addSource(Bundle source) {
		SourceInfo info = new SourceInfo();
		info.config = source;
		info.icon = ConfigurationManager.getInstance(_baseActivity).getDrawable(source, "tab_item_indicator_icon");
		info.text = source.getString("tab_item_indicator_text");
		info.dataSource = source.getString("data_source");
		info.keyword = source.getString("keyword");
		_sourceInfos.add(info);
	}

	/**
	 * Remove all source rows
	 */
	public void clearAllLinks() {
		_sourceInfos.clear();
	}

	protected BaseActivity getBaseActivity() {
		return _baseActivity;
	}

	protected SourceInfo getSourceInfo(int position) {
		return _sourceInfos.get(position);
	}

	@Override
	public int getCount() {
		return _sourceInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return _sourceInfos.get(position).config;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = ((LayoutInflater) _baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(_layout, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.groupIcon = (ImageView) convertView.findViewById(jp.co.mk_group.mkportal.R.id.custom_list_image);
			holder.groupName = (TextView) convertView.findViewById(jp.co.mk_group.mkportal.R.id.custom_list_label);
			holder.viewNextArrow = (ImageView) convertView.findViewById(jp.co.mk_group.mkportal.R.id.customizable_list_item_next_arrow);
			holder.text.setTextColor(_textColor);
			holder.groupName.setTextColor(_textColor);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SourceInfo info = _sourceInfos.get(position);
		holder.icon.setImageDrawable(info.icon);
		holder.text.setText(info.text);
		applyCustomListStyle(_baseActivity, info.keyword, holder, convertView, _bgColor);
		setUpDivider(info.keyword, convertView.findViewById(jp.co.mk_group.mkportal.R.id.divider_Line_blog_label),
				convertView.findViewById(jp.co.mk_group.mkportal.R.id.custom_list_container),
				_baseActivity);

		return convertView;
	}
}
