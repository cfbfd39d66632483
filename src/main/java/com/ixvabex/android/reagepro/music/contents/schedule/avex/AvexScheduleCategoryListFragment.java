/*
 * Lists schedule categories through AvexScheduleCategoryAdapter and, on a tap, opens
 * AvexScheduleListFragment with that category in its arguments. The raw category name comes from
 * the cursor, the display name from the tapped row's text view, and the header icon from a
 * drawable name given by AvexRssUtils. All three go into this fragment's arguments bundle, which
 * is passed on.
 */
package com.ixvabex.android.reagepro.music.contents.schedule.avex;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssCategorySimpleAdapter;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.rss.avex.AvexRssUtils;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.contents.info.InfoCategoryListFragment;
import com.ixvabex.android.reagepro.music.contents.info.InfoContentFragment;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.adapter.AvexScheduleCategoryAdapter;

import jp.co.mk_group.mkportal.R;

public class AvexScheduleCategoryListFragment
	extends InfoCategoryListFragment
{
	@Override
	protected RssCategorySimpleAdapter createRssCategorySimpleAdapter(
			Context context, DataSourceManager.RssDataSourceInfo dataSource, Bundle args)
	{
		return new AvexScheduleCategoryAdapter(context, dataSource, args);
	}

	@Override
	protected void onCategoryItemClick(Cursor cursor, ListView l, View v, int position, long id)
	{
		final InfoContentFragment fragment = new AvexScheduleListFragment();

		// The cursor row is one behind the list position; if the cursor cannot move there, the tap
		// does nothing.
		if(cursor.moveToPosition(position - 1))
		{
			final Bundle args = getArguments();
			final String category = cursor.getString(cursor.getColumnIndex(RssData.CategoryField.name.name()));
			final String dispCategory = ((TextView)v.findViewById(R.id.rss_category_name)).getText().toString();
			args.putString("_target_category", category);
			args.putString("_target_disp_category", dispCategory);
			// getIdentifier yields 0 when no drawable has that name, and 0 is stored as is.
			args.putInt("_target_category_icon_id",
					getResources().getIdentifier(
							AvexRssUtils.getScheduleCategoryHeaderIconResName(category), "drawable", getActivity().getPackageName()));
			fragment.setArguments(args);

			((BaseActivity)getActivity()).setContent(fragment, BaseActivity.DEFAULT_COMPONENTS);
		}
	}
}
