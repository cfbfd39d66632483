/*
 * Binds schedule items in an RSS list, extending CustomRssAdapter with schedule-specific handling
 * for three cases. The next-arrow's visibility is decided only after the title has been laid out.
 * The category cell shows the item's first non-"ALL" category in a colour cycled by row. Dates
 * come from the schedulePubDate column. Both constructors pick the row layout from the custom-list
 * setting and resolve colours the same way; they differ only in whether a category is passed to
 * the superclass.
 */
package com.ixvabex.android.reagepro.music.contents.schedule.avex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Layout;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssAdapter;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomRssAdapter;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.AvexScheduleConfiguration;

import jp.co.mk_group.mkportal.R;

public class AvexScheduleRssAdapter extends CustomRssAdapter {

	private final AvexScheduleConfiguration _scheduleConfig;
	/**
	 * One or more title colours, picked per row as position modulo length, so a list of three
	 * colours repeats every three rows.
	 */
	private final Integer[] _textColor;

	public AvexScheduleRssAdapter(Context context, DataSourceManager.RssDataSourceInfo info, String category, Bundle rssConfig,
			int limit, int maxItems) {
		// The custom-list layout is used only when the application state enables custom lists; the
		// choice is fixed for this adapter's lifetime.
		super(
			context,
			info,
			category,
			rssConfig,
			ApplicationStateManager.getInstance(context).isEnableCustomList() ? R.layout.contents_avex_schedule_item_custom_list : R.layout.contents_avex_schedule_item,
			limit,
			maxItems);
        _scheduleConfig = AvexScheduleConfiguration.getInstance(context, rssConfig);

        ConfigurationManager configManager = ConfigurationManager.getInstance(context);
        // Lookup falls back in steps: the "rss_title_text_color" list, else the single
        // "text_color" value, else black.
        _textColor = configManager.getColors(rssConfig, "rss_title_text_color", configManager.getColor(rssConfig, "text_color", Color.BLACK));
	}

	public AvexScheduleRssAdapter(Context context, DataSourceManager.RssDataSourceInfo info, Bundle rssConfig, int limit, int maxItems) {
		super(
			context,
			info,
			rssConfig,
			ApplicationStateManager.getInstance(context).isEnableCustomList() ? R.layout.contents_avex_schedule_item_custom_list : R.layout.contents_avex_schedule_item,
			limit,
			maxItems);
        _scheduleConfig = AvexScheduleConfiguration.getInstance(context, rssConfig);

        ConfigurationManager configManager = ConfigurationManager.getInstance(context);
        _textColor = configManager.getColors(rssConfig, "rss_title_text_color", configManager.getColor(rssConfig, "text_color", Color.BLACK));
	}

    @Override
    public boolean bindFieldView(final View view, final Cursor cursor, int columnIndex) {

		switch (view.getId()) {
		// The title's ellipsis state is only known after layout, so the arrow decision is deferred
		// to a global layout callback.
		case R.id.customizable_list_item_next_arrow:
	    	final String desc = cursor.getString(columnIndex);
	    	View parent = (View)view.getParent();
	    	final RssAdapter.ViewHolder holder = (RssAdapter.ViewHolder)parent.getTag();
	    	final TextView textView = holder.getViewTitle();
	    	final ViewTreeObserver observer = textView.getViewTreeObserver();
	    	observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

	    		@Override
	    		public void onGlobalLayout() {
	    			// Removed on first call so each bind's listener runs once; every bind
	    			// registers a new listener.
	    			textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	    			Layout layout = textView.getLayout();
	    			// Line index 1 is the title's second line; a non-zero count means the title
	    			// was cut off there.
	    			int ellipsisCount = layout.getEllipsisCount(1);

	    			// The arrow is hidden only when the description is empty and the title is not
	    			// truncated; INVISIBLE keeps its space in the row.
	    			if((desc == null || desc.length() == 0) && ellipsisCount==0){
	    				view.setVisibility(View.INVISIBLE);
	    			} else {
	    				view.setVisibility(View.VISIBLE);
	    			}
	    			view.requestLayout();
			    }
			});
			return true;
		// Shows the first category other than "ALL" for this item, in the order returned by
		// selectCategoryForItem.
		case R.id.rss_category:
            long id = cursor.getLong(cursor.getColumnIndex(RssData.Field._id.name()));
            Cursor category = getRssData().selectCategoryForItem(id);
            try {
	            String desp = null;
	            for (int i = 0; i < category.getCount(); i++) {
	            	category.moveToPosition(i);
	            	String str = category.getString(category.getColumnIndex(RssData.CategoryField.name.name()));
	            	// If every category is "ALL", desp stays null and the text is not set.
	            	if (!str.equals("ALL")) {
	            		desp = str;
	            		break;
	            	}
	            }
	            if (desp != null) {
	            	((TextView)view).setText(_scheduleConfig.getDispCategory(desp));
	            }
	            ((TextView)view).setTextColor(_textColor[cursor.getPosition()%_textColor.length]);
            } finally {
            	// Closed in finally so the per-row query cursor is released even if a lookup
            	// throws.
            	category.close();
            }

            return true;
		}

		// Any view id other than the two handled above falls through to the inherited binding.
		return super.bindFieldView(view, cursor, columnIndex);
	}

	@Override
	protected long getPubDate(Cursor cursor) {
		// Sorting and date display use the schedule date column rather than the feed's publication
		// date.
		return cursor.getLong(cursor.getColumnIndex(RssData.Field.schedulePubDate.name()));
	}

	@Override
	protected boolean isShowDefaultThumbnail(Cursor cursor, int position) {
		return false;
	}

}
