package com.ixvabex.android.reagepro.music.contents.info.adapter;

import android.content.Context;
import android.os.Bundle;

import com.ixvabex.android.reagepro.music.DataSourceManager.RssDataSourceInfo;

/**
 * Adapter for the movie (YouTube) feeds of the movie tabs.
 * <p>
 * Rows use the information RSS row layout; a movie counts as new for two weeks.
 */
public class MovieRssAdapter extends CustomRssAdapter {

	private static final int NEW_DAYS_MOVIE = 13;

	/**
	 * Create the adapter
	 *
	 * @param context   context
	 * @param info      RSS data source of the tab
	 * @param config    configuration of the tab item
	 * @param limit     number of rows read at first
	 * @param offset    first row read
	 */
	public MovieRssAdapter(Context context, RssDataSourceInfo info, Bundle config, int limit, int offset) {
		super(context, info, config, limit, offset);
	}

	@Override
	protected int getNewDays() {
		return NEW_DAYS_MOVIE;
	}
}
