package com.ixvabex.android.reagepro.music.contents.info.view;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssAdapter;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.info.InfoDetailFragment;
import com.ixvabex.android.reagepro.music.contents.info.YoutubeDetailLinkFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizableLoadMorePullToRefreshListView;

import jp.co.mk_group.mkportal.R;

/**
 * Paging re-queries from offset 0 with a growing limit and swaps the whole cursor instead of
 * appending rows.
 */
public class RssContentView extends ContentsView {
	
	public static final int LIMIT = 20;
	private boolean mHasNext = true;
	private int mPage = 1;
	/**
	 * Starts at LIMIT, on the assumption that the first page already holds that many rows.
	 */
	private int mCurrentCount = LIMIT;
	private RssAdapter mAdapter;

	public RssContentView(final Context context, final Bundle config, final Bundle itemConfig, final RssAdapter adapter) {
		super(context, config ,adapter);
		mAdapter = adapter;
		
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
				
				String itemView = itemConfig.getString("rss_item_view") == null ? "link" : itemConfig
						.getString("rss_item_view");

				// List positions run one ahead of adapter indices, so position 1 reads adapter
				// item 0.
				final Cursor item = (Cursor)adapter.getItem(position - 1);
				final long _id = item.getLong(item.getColumnIndex(RssData.Field._id
						.name()));
				final String title = item.getString(item
						.getColumnIndex(RssData.Field.title.name()));
				final String headTitle = ((TextView) view.findViewById(R.id.rss_title)).getText().toString() ;
				final String headCustomLabel = ((TextView) view.findViewById(R.id.custom_list_label)).getText().toString();
				final String urlString = item.getString(item.getColumnIndex(RssData.Field.link
						.name()));
				final String description = item.getString(item.getColumnIndex(RssData.Field.description
						.name()));
				
				final long pubDate = item.getLong(item.getColumnIndex(RssData.Field.pubDate
						.name()));
				
				final byte[] thumbnail = item.getBlob(item.getColumnIndex(RssData.Field.thumbnail.name()));
				
				// Category names are joined without a separator.
				final StringBuffer categoryBuff = new StringBuffer("");
				final String imageUrl = item.getString(item.getColumnIndex(RssData.Field.thumbnail_url.name()));

				final String dataSourceName = ConfigurationManager.getInstance(getContext())
						.getString("data_source", null);
				DataSourceManager.DataSourceInfo baseDsi = DataSourceManager
						.getInstance(getContext()).getDataSourceInfo(dataSourceName);
				// Categories are looked up only when the configured data source is an RSS source.
				// Otherwise the category stays empty.
				if (baseDsi instanceof DataSourceManager.RssDataSourceInfo) {
					Cursor categories = RssData.getInstance(getContext(), ((DataSourceManager.RssDataSourceInfo) baseDsi).getFeedUrls()).selectCategoryForItem(_id);
					try {
						if (categories.moveToFirst()) {
							// 一つのRSSに複数のカテゴリが登録されている場合は連結する
							for (int j = 0; j < categories.getCount(); j++) {
								categoryBuff.append(categories.getString(categories.getColumnIndex(RssData.CategoryField.name.name())));
								categories.moveToNext();
							}
						}
					} finally {
						categories.close();
					}
					
				}

				if (itemView.equals("link")) {
					if ((urlString != null) && (urlString.length() > 0)) {
						Util.handleUrlOpen((BaseActivity) getContext(), urlString,((BaseActivity) getContext()).getTitleText());
						Tracker.getSession().trackPageView(urlString, "RSS_Android");
					}
				} else if (itemView.equals("description")) {
					if ((description != null) && (description.length() > 0)) {
						// The shared config bundle is modified and reused as the fragment
						// arguments, so keys written by an earlier click stay in it.
						config.putString("_url", urlString);
						config.putString("_title", title);
						config.putString("_title_override", headTitle);
						config.putString("_custom_label", headCustomLabel);
						config.putString("_description", description);
						config.putLong("_pubDate", pubDate);
						InfoDetailFragment fragment = new InfoDetailFragment();
						fragment.setArguments(config);
						((BaseActivity) getContext()).setContent(fragment);
					}
				} else if (itemView.equals("youtube")) {
					YoutubeDetailLinkFragment fragment = new YoutubeDetailLinkFragment();
					config.putString("_url", urlString);
					config.putString("_title",title);
					config.putString("_description",description); 
					config.putLong("_pubDate", pubDate); 
					config.putString("_category", categoryBuff.toString());
					config.putString("_imageUrl", imageUrl);
					if (thumbnail != null) {
						config.putByteArray("_thumbnail", thumbnail); 
					} else {
						config.putByteArray("_thumbnail", null); 
					}
					fragment.setArguments(config);
					((BaseActivity) getContext()).setContent(fragment);

				}
			}
		});
		
		setOnLoadMoreListener(new CustomizableLoadMorePullToRefreshListView.OnLoadMoreListener() {
			
			@Override
			public void onLoadMore() {
				if (mHasNext) {
					new AsyncTask<Void, Void, Cursor>() {

						@Override
						protected Cursor doInBackground(Void... params) {
							// With mPage 1 this requests 40 rows, then 60 on the next successful
							// load.
							Cursor _cursor = mAdapter.newCursor((mPage + 1) * LIMIT, 0);
							return _cursor;
						}
						
						@Override
						protected void onPostExecute(Cursor result) {
							mAdapter.changeCursor(result);
							int nextCount = result.getCount();
							// If the count did not grow (for example, 40 requested but still 20
							// rows), there are no more items and later calls only finish the
							// loading state.
							if( nextCount <= mCurrentCount ) {
								mHasNext = false;
							} else {
								mCurrentCount = nextCount;
								mPage++;
							}
							onLoadMoreComplete();
						}
						
						@Override
						protected void onCancelled() {
							// Finishes loading on cancel too, so the list does not stay in the
							// loading state.
							onLoadMoreComplete();
						}
						
					}.execute((Void)null);
				} else {
					onLoadMoreComplete();
				}
			}
		});
	}
}
