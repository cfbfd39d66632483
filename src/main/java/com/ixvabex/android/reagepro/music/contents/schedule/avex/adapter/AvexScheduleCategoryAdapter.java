/*
 * Adapts category rows for schedule lists by reading each row's raw name column from the cursor
 * and passing it through the shared schedule configuration, which supplies both the icon resource
 * and the display label; all other category behaviour comes from CustomRssCategoryAdapter.
 */
package com.ixvabex.android.reagepro.music.contents.schedule.avex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomRssCategoryAdapter;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.AvexScheduleConfiguration;

public class AvexScheduleCategoryAdapter extends CustomRssCategoryAdapter {

	/**
	 * Built from the same rssConfig bundle as the list adapters, so category icons and labels stay
	 * consistent with the item rows.
	 */
	private AvexScheduleConfiguration _scheduleConfig;

	public AvexScheduleCategoryAdapter(Context context, DataSourceManager.RssDataSourceInfo info, Bundle rssConfig) {
		super(context, info, rssConfig);
        _scheduleConfig = AvexScheduleConfiguration.getInstance(context, rssConfig);
	}

    @Override
    protected Drawable getCategoryIcon(Cursor cursor, int position) {
        // The stored category name is the lookup key; the text shown comes from getCategoryName
        // below, not from this value.
        String name = cursor.getString(cursor.getColumnIndex(RssData.CategoryField.name.name()));
        return mContext.getResources().getDrawable(_scheduleConfig.getCategoryMainIconId(name));
    }
    
    @Override
    protected String getCategoryName(Cursor cursor, int position) {
        String name = cursor.getString(cursor.getColumnIndex(RssData.CategoryField.name.name()));
        return _scheduleConfig.getDispCategory(name);
    }

}
