package com.ixvabex.android.reagepro.music.contents.info.adapter;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;

import java.util.HashMap;
import java.util.Map;

import jp.co.mk_group.mkportal.R;

/**
 * Adapter for the list of news sources.
 * <p>
 * Works like {@link InfoSourceAdapter}; in addition, when the menu item of the
 * news action (<code>__action_name</code> in the source bundle) has the read
 * function on (<code>menu_item_read_function</code>), a source holding unread
 * articles shows the unread mark (view <code>UnreadMark</code> of the row, if any).
 */
public class NewsInfoSourceAdapter extends InfoSourceAdapter {

	/**
	 * Unread article counts by data source name
	 */
	private final Map<String, Integer> _unreadCounts = new HashMap<String, Integer>();

	public NewsInfoSourceAdapter(BaseActivity activity, int layout, int textColor, int bgColor,
			ConfigurationManager.CustomListStyle[] customLists) {
		super(activity, layout, textColor, bgColor, customLists);
	}

	@Override
	public void addSource(Bundle source) {
		super.addSource(source);

		String dataSource = source.getString("data_source");
		if (dataSource != null
				&& ConfigurationManager.getInstance(getBaseActivity()).isReadFunction(source.getString("__action_name"))) {
			_unreadCounts.put(dataSource, countUnread(dataSource));
		}
	}

	@Override
	public void clearAllLinks() {
		super.clearAllLinks();
		_unreadCounts.clear();
	}

	/**
	 * Count the articles of a data source not read yet
	 *
	 * @param dataSourceName name of the data source
	 * @return number of unread articles
	 */
	private int countUnread(String dataSourceName) {
		DataSourceManager.DataSourceInfo info = DataSourceManager.getInstance(getBaseActivity())
				.getDataSourceInfo(dataSourceName);
		if (!(info instanceof DataSourceManager.RssDataSourceInfo)) {
			return 0;
		}
		int count = 0;
		Cursor cursor = RssData.getInstance(getBaseActivity(),
				((DataSourceManager.RssDataSourceInfo) info).getFeedUrls()).selectIsAll();
		if (cursor == null) {
			return 0;
		}
		try {
			int column = cursor.getColumnIndex("already_read");
			if (column >= 0) {
				while (cursor.moveToNext()) {
					if ("0".equals(cursor.getString(column))) {
						count++;
					}
				}
			}
		} finally {
			cursor.close();
		}
		return count;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);

		View unreadMark = v.findViewById(R.id.UnreadMark);
		if (unreadMark != null) {
			String dataSource = getSourceInfo(position).dataSource;
			Integer unread = (dataSource != null ? _unreadCounts.get(dataSource) : null);
			if (unread != null && unread > 0) {
				GradientDrawable ball = new GradientDrawable();
				ball.setColor(ConfigurationManager.getInstance(getBaseActivity())
						.getColor("default_title_key_color", Color.WHITE));
				ball.setCornerRadius(100);
				unreadMark.setBackgroundDrawable(ball);
				unreadMark.setVisibility(View.VISIBLE);
			} else {
				unreadMark.setVisibility(View.GONE);
			}
		}

		return v;
	}
}
