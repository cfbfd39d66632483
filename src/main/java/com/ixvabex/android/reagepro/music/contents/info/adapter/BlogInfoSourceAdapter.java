/*
 * Extends InfoSourceAdapter so that each row also has a blog label divider. The first time getView
 * meets a row view, it wraps that row's base ViewHolder in a BlogViewHolder. It then looks up the
 * divider and colors it from configuration. On every bind, the divider's visibility is kept equal
 * to the group name's.
 */
package com.ixvabex.android.reagepro.music.contents.info.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.adapter.GroupListBaseAdapter;

import jp.co.mk_group.mkportal.R;

public class BlogInfoSourceAdapter extends InfoSourceAdapter {

	private BaseActivity _baseActivity = null;

	public BlogInfoSourceAdapter(BaseActivity activity, int viewResourceId,
			int groupNameTextViewId, int childTextViewId,
			ConfigurationManager.CustomListStyle[] customListsSrc) {
		super(activity, viewResourceId, groupNameTextViewId, childTextViewId,
				customListsSrc);

		_baseActivity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = super.getView(position, convertView, parent);

		Object tag = v.getTag();

		BlogViewHolder holder;

		// Recycled rows already carry a BlogViewHolder, so the lookup and coloring run once per
		// row view.
		if ( tag instanceof BlogViewHolder) {
			holder = (BlogViewHolder) tag;
		}
		else {
			// The base getView must have tagged the row with a GroupListBaseAdapter.ViewHolder for
			// this cast to hold.
			holder = new BlogViewHolder((GroupListBaseAdapter.ViewHolder)tag);

			holder.labelDivider = v.findViewById(R.id.divider_Line_blog_label);

			ConfigurationManager config = ConfigurationManager
					.getInstance(_baseActivity);

			 holder.labelDivider.setBackgroundColor(config.getColor(
					"default_contents_base_background_color", Color.WHITE));

			 v.setTag(holder);
		}
		// Reapplied on every bind because a recycled row can switch between showing a group name
		// and not.
		holder.labelDivider.setVisibility(holder.groupName.getVisibility());

		return v;
	}

	class BlogViewHolder extends GroupListBaseAdapter.ViewHolder {
		public View labelDivider;

		/**
		 * Copies the base holder's view references so the base adapter's fields keep working after
		 * the tag is replaced.
		 */
		public BlogViewHolder(GroupListBaseAdapter.ViewHolder holder) {
			icon = holder.icon;
			text = holder.text;
			groupIcon = holder.groupIcon;
			groupName = holder.groupName;
			viewNextArrow = holder.viewNextArrow;
		}
	}

}
