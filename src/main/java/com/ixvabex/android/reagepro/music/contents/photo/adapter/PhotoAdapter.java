/*
 * Lists the photo items of one category: each constructor selects the category's rows from the
 * shared RSS data for the given feed URLs and passes them to the base adapter with the layout. The
 * second constructor also passes a Fragment.
 */
package com.ixvabex.android.reagepro.music.contents.photo.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.ixvabex.android.lib.rss.RssAdapter;
import com.ixvabex.android.lib.rss.RssData;

public class PhotoAdapter extends RssAdapter {

	public PhotoAdapter(Context context, int resource, String[] feedUrls, String categoryTitle) {
		super(context, feedUrls, 
				RssData.getInstance(context, feedUrls).selectWithCategoryCaption(categoryTitle, null), 
				resource, null, null);
	}
	
	public PhotoAdapter(Context context, int resource, String[] feedUrls, String categoryTitle, Fragment ownerForFetchPhoto) {
		super(context, feedUrls, 
				RssData.getInstance(context, feedUrls).selectWithCategoryCaption(categoryTitle, null), 
				resource, null, ownerForFetchPhoto);
	}
	
}
