/*
 * Adapts a list of group profile items to list rows that each show the item's name. Rows are
 * recycled through a view holder kept in the row's tag. Each bind passes the name, the adapter's
 * background color and the custom list styles given at construction to the base class's styling
 * and divider helpers.
 */
package com.ixvabex.android.reagepro.music.contents.groupprofile.avex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.adapter.GroupListBaseAdapter;
import com.ixvabex.android.reagepro.music.data.groupprofile.avex.AvexGroupProfileData;

import java.util.ArrayList;
import java.util.List;

import jp.co.mk_group.mkportal.R;

public class AvexGroupProfileAdapter extends GroupListBaseAdapter {

    private Context mContext;
    private List<AvexGroupProfileData.AvexGroupProfileItem> mItems = new ArrayList<AvexGroupProfileData.AvexGroupProfileItem>();
    private int mTextColor;
    private int mBgColor;

    public AvexGroupProfileAdapter(Context context, List<AvexGroupProfileData.AvexGroupProfileItem> items, int textColor, ConfigurationManager.CustomListStyle[] customLists) {
        mContext = context;
        mItems = items;
        mTextColor = textColor;
        // Zero alpha in ARGB makes the default row background fully transparent unless the other
        // constructor supplies a color.
        mBgColor = 0x00000000;
        _customLists = customLists;
    }

    public AvexGroupProfileAdapter(Context context, List<AvexGroupProfileData.AvexGroupProfileItem> items, int textColor, int bgColor, ConfigurationManager.CustomListStyle[] customLists) {
        mContext = context;
        mItems = items;
        mTextColor = textColor;
        mBgColor = bgColor;
        _customLists = customLists;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    public void setItems(List<AvexGroupProfileData.AvexGroupProfileItem> items) {
        // Swaps the backing list by reference, without copying; getCount, getItem and getView read
        // whichever list was set last.
        mItems = items;
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id names a different item after setItems changes the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View containerView;
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            containerView = inflater.inflate(R.layout.contents_generic_icon_label_group_info_item, parent, false);
            holder = new ViewHolder();
            holder.text = (TextView)containerView.findViewById(android.support.v4.R.id.text);
            holder.groupIcon = (ImageView)containerView.findViewById(R.id.custom_list_image);
            holder.groupName = (TextView)containerView.findViewById(R.id.custom_list_label);
            // Text colors are set only when a row is inflated, which is enough because mTextColor
            // never changes after construction and recycled rows keep it.
            holder.text.setTextColor(mTextColor);
            holder.groupName.setTextColor(mTextColor);
            containerView.setTag(holder);
        } else {
            containerView = convertView;
            // A recycled row carries its holder in its tag, so its child views are not looked up
            // again.
            holder = (ViewHolder)containerView.getTag();
        }

        AvexGroupProfileData.AvexGroupProfileItem item = mItems.get(position);
        holder.text.setText(item.getName());

        // Styling and divider setup run on every bind, not only on inflation, because a recycled
        // row was last set up for another item's name.
        applyCustomListStyle(mContext, item.getName(), holder, containerView, mBgColor);
        setUpDivider(item.getName(), containerView.findViewById(R.id.divider_Line_blog_label), containerView.findViewById(R.id.custom_list_container), mContext);

        return containerView;
    }

}
