/*
 * Caches, for each schedule category, a config key, a display name, and black and white icon
 * resource ids in one process-wide instance. The first getInstance call builds all four maps from
 * AvexRssUtils.ORIGINAL_CATEGORIES and the given bundle. Later calls return that instance and
 * ignore their arguments until refresh clears it.
 */
package com.ixvabex.android.reagepro.music.contents.schedule.avex;

import android.content.Context;
import android.os.Bundle;

import com.ixvabex.android.lib.rss.avex.AvexRssUtils;

import java.util.HashMap;

public class AvexScheduleConfiguration
{
	private static AvexScheduleConfiguration _instance = null;
	/**
	 * Matched to AvexRssUtils.ORIGINAL_CATEGORIES by index, so both arrays must keep the same
	 * order, and this one must be at least as long.
	 */
	private static final String[] CONFIG_KEYS = {
		"schedule_category_all",
		"schedule_category_live_event",
		"schedule_category_tv",
		"schedule_category_radio",
		"schedule_category_magazine",
		"schedule_category_movie_stage",
		"schedule_category_web",
		"schedule_category_mobile",
		"schedule_category_tour",
		"schedule_category_release",
		"schedule_category_other",
	};
	
	private HashMap<String, String> _categoryConfigMap = new HashMap<String, String>();
	private HashMap<String, String> _categoryDisplayNames = new HashMap<String, String>();
	private HashMap<String, Integer> _categoryMainIcons = new HashMap<String, Integer>();
	private HashMap<String, Integer> _categorySubIcons = new HashMap<String, Integer>();
	
	private AvexScheduleConfiguration(Context context, Bundle dispCategories)
	{
		final String[] categories = AvexRssUtils.ORIGINAL_CATEGORIES;
		for (int i = 0; i < categories.length; ++i)
		{
			_categoryConfigMap.put(categories[i], CONFIG_KEYS[i]);
			String dispCategory = dispCategories.getString(_categoryConfigMap.get(categories[i]));
			// A category with no display name in the bundle is shown under its raw name.
			_categoryDisplayNames.put(categories[i], dispCategory == null ? categories[i] : dispCategory);

			// Slashes become underscores and the name is lowercased, so a category "A/B" looks for
			// "icon_black_a_b"; a category without a matching drawable gets no map entry.
			String iconName = String.format("icon_black_%s", categories[i].replaceAll("/", "_").toLowerCase());
			int iconId = context.getResources().getIdentifier(
					iconName, "drawable", context.getPackageName());
			if (iconId > 0)
				_categoryMainIcons.put(categories[i], iconId);

			iconName = String.format("icon_white_%s", categories[i].replaceAll("/", "_").toLowerCase());
			iconId = context.getResources().getIdentifier(
					iconName, "drawable", context.getPackageName());
			if (iconId > 0)
				_categorySubIcons.put(categories[i], iconId);
		}
	}
	
	public static AvexScheduleConfiguration getInstance(Context context, Bundle dispCategories)
	{
		if (_instance == null)
		{
			_instance = new AvexScheduleConfiguration(context, dispCategories);
		}
		
		return _instance;
	}
	
	public static void refresh()
	{
		_instance = null;
	}
	
	public String getDispCategory(String category)
	{
		return _categoryDisplayNames.get(category);
	}
	
	public int getCategoryMainIconId(String category)
	{
		// Unboxes the stored Integer, so asking for a category that has no icon throws
		// NullPointerException; getCategorySubIconId behaves the same way.
		return _categoryMainIcons.get(category);
	}

	public int getCategorySubIconId(String category)
	{
		return _categorySubIcons.get(category);
	}
}
