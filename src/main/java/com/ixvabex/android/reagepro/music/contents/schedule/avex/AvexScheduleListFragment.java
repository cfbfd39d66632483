/*
 * Lists schedule RSS items through the schedule adapter and decides what a tap on a row does. In
 * the default "link" mode a non-empty link opens in an external viewer and is tracked as an RSS
 * page view. In "description" mode it opens an InfoDetailFragment when the item has a description
 * or the second line of its title view is ellipsized. The detail arguments start as a copy of this
 * fragment's arguments and add the header text and icon from the item's first category other than
 * "ALL", plus fields read from the cursor and from the tapped row's views.
 */
package com.ixvabex.android.reagepro.music.contents.schedule.avex;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.DataSourceManager.DataSourceInfo;
import com.ixvabex.android.reagepro.music.DataSourceManager.RssDataSourceInfo;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.contents.info.InfoContentFragment;
import com.ixvabex.android.reagepro.music.contents.info.InfoDetailFragment;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomRssAdapter;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.adapter.AvexScheduleRssAdapter;

import jp.co.mk_group.mkportal.R;

public class AvexScheduleListFragment extends InfoContentFragment {
	@Override
	public boolean isFireActionOnSameAction() {
		return true;
	}

	@Override
	protected CustomRssAdapter createCustomRssAdapter(Context context, RssDataSourceInfo dataSourceInfo, String feedUrl, Bundle args) {
		return new AvexScheduleRssAdapter(context, dataSourceInfo, feedUrl, args, 20, 0);
	}

	@Override
	protected CustomRssAdapter createCustomRssAdapter(Context context, RssDataSourceInfo dataSourceInfo, Bundle args) {
		return new AvexScheduleRssAdapter(context, dataSourceInfo, args, 20, 0);
	}

	@Override
	protected boolean onRssItemClicked(AdapterView<?> parent, View v, Cursor c) {
		InfoDetailFragment detailFragment = null;

		// Copying keeps this list fragment's own arguments unchanged by the detail keys added
		// below.
		final Bundle args = new Bundle(getArguments());

		final String rssItemView;
		if (args.getString("rss_item_view") == null) {
			rssItemView = "link";
		} else {
			rssItemView = args.getString("rss_item_view");
		}

		final long _id = c.getLong(c.getColumnIndex(RssData.Field._id.name()));
		final String titleString = c.getString(c.getColumnIndex(RssData.Field.title.name()));
		
		final TextView textView = (TextView) v.findViewById(R.id.rss_title);
		// The title as shown in the row, which may differ from the feed title; it is passed on as
		// _title_override.
		final String titleTextString = textView.getText().toString();
		
		final View customListLabelView = v.findViewById(R.id.custom_list_label);
		String customListLabelStr = ((TextView) customListLabelView).getText().toString();
		
		final String linkString = c.getString(c.getColumnIndex(RssData.Field.link.name()));
		String descriptionString = c.getString(c.getColumnIndex(RssData.Field.description.name()));
		final long pubDate = c.getLong(c.getColumnIndex(RssData.Field.pubDate.name()));

		// A "link" mode tap with an empty link, or any mode other than "link" or "description",
		// does nothing but still reports the click as handled.
		if (rssItemView.equals("link") && linkString != null && linkString.length() > 0) {
			// リンクをクリックされた場合
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkString));
			getActivity().startActivity(intent);
			Tracker.getSession().trackPageView(linkString, "RSS");
		} else if (rssItemView.equals("description") &&
				((descriptionString != null && descriptionString.length() > 0) ||
				textView.getLayout().getEllipsisCount(1) > 0)) {
			// The feed URLs of the configured data source are needed to open the RSS store and
			// look up this item's categories by _id.
			final ConfigurationManager config = ConfigurationManager.getInstance(getActivity());
			final String dataSourceName = config.getString(getArguments(), "data_source", null);
			final DataSourceManager dataSources = DataSourceManager.getInstance(getActivity());
			final DataSourceInfo dataSource = dataSources.getDataSourceInfo(dataSourceName);
			// The cast assumes the configured data source is an RSS source.
			RssDataSourceInfo rssInfo = (RssDataSourceInfo)dataSource;
			final RssData rss = RssData.getInstance(getActivity(), rssInfo.getFeedUrls());
			final Cursor cCategory = rss.selectCategoryForItem(_id);
			final AvexScheduleConfiguration avexScheduleConfig = AvexScheduleConfiguration.getInstance(getActivity(), getArguments());
			try {
				// The first category other than "ALL" supplies the header; if there is none,
				// whatever header keys were in the copied arguments stay as they are.
				for (int idx = 0; idx < cCategory.getCount(); idx++) {
					cCategory.moveToPosition(idx);
					final String categoryId = cCategory.getString(cCategory.getColumnIndex(RssData.CategoryField.name.name()));
					if (categoryId.equals("ALL")) {
						continue;
					}

					args.putString("_header_text", avexScheduleConfig.getDispCategory(categoryId));
					args.putInt("_header_icon_id", avexScheduleConfig.getCategorySubIconId(categoryId));
					break;
				}
			} finally {
				// The category cursor is closed even when a lookup throws.
				cCategory.close();
			}

			args.putString("_url", linkString);
			args.putString("_title", titleString);
			args.putString("_title_override", titleTextString);
			args.putString("_custom_label", customListLabelStr);
			args.putString("_description", descriptionString);
			args.putLong("_pubDate", pubDate);

			detailFragment = new InfoDetailFragment();
			detailFragment.setArguments(args);
			((BaseActivity)getActivity()).setContent(detailFragment, BaseActivity.DEFAULT_COMPONENTS);
		}

		// Always reports the click as consumed, whichever branch ran.
		return true;
	}

}
