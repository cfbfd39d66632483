/*
 * Adapts a list of link entries, each built from a Bundle by addLink, to rows of a grouped list.
 * Each row reuses a view holder, gets its icon and text, and then has the inherited custom-list
 * style and divider applied by its keyword. Tapping a row opens its URL and records a page view,
 * or fires its action when it has no URL. The owner clears and refills the list between refreshes.
 */
package com.ixvabex.android.reagepro.music.contents.link;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.adapter.GroupListBaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class LinkItemAdapter extends GroupListBaseAdapter {

    /**
     * One row's data, read from fixed Bundle keys; any key that is absent leaves its field null.
     */
    class LinkInfo {
        Drawable icon;
        String text;
        String url;
        String action;
        String keyword;
    }

    private int _layout;
    private int _bgColor;
    private int _textColor;
    private BaseActivity _baseActivity;
    /**
     * Row data in display order. getLinkInfo returns this same list, so callers see later clears
     * and additions.
     */
    private List<LinkInfo> _linkInfos = new ArrayList<LinkInfo>();

    public LinkItemAdapter(BaseActivity baseActivity, int layout, int textColor, int bgColor, ConfigurationManager.CustomListStyle[] customlists) {
        _baseActivity = baseActivity;
        _layout = layout;
        _textColor = textColor;
        _bgColor = bgColor;
        // _customLists is not declared in this class, so it comes from GroupListBaseAdapter.
        _customLists = customlists;
    }

    /**
     * Variant without a background color; 0 is what later reaches applyCustomListStyle.
     */
    public LinkItemAdapter(BaseActivity baseActivity, int layout, int textColor, ConfigurationManager.CustomListStyle[] customlists) {
        _baseActivity = baseActivity;
        _layout = layout;
        _textColor = textColor;
        _bgColor = 0;
        _customLists = customlists;
    }

    public void addLink(Bundle item) {
        LinkInfo linkInfo = new LinkInfo();
        linkInfo.icon = ConfigurationManager.getInstance(_baseActivity).getDrawable(item, "contents_link_item_icon");
        linkInfo.text = item.getString("contents_link_item_text");
        linkInfo.url = item.getString("contents_link_item_url");
        linkInfo.action = item.getString("contents_link_item_action");
        linkInfo.keyword = item.getString("keyword");
        // Rows are appended in call order; a duplicate bundle simply adds a second identical row.
        _linkInfos.add(linkInfo);
    }

    public void clearAllLinks() {
        _linkInfos.clear();
    }

    public List<LinkInfo> getLinkInfo(){
        return _linkInfos;
    }

    @Override
    public int getCount() {
        return _linkInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Row positions double as ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // The holder and the text colors are set only when a row is first inflated, because the
        // color is the same for every row. Recycled views take their holder back from the tag.
        if(convertView == null) {
            convertView = ((LayoutInflater) _baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(_layout, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.groupIcon = (ImageView) convertView.findViewById(jp.co.mk_group.mkportal.R.id.custom_list_image);
            holder.groupName = (TextView)convertView.findViewById(jp.co.mk_group.mkportal.R.id.custom_list_label);
            holder.text.setTextColor(_textColor);
            holder.groupName.setTextColor(_textColor);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        final LinkInfo linkInfo = _linkInfos.get(position);
        holder.icon.setImageDrawable(linkInfo.icon);
        holder.text.setText(linkInfo.text);
        // Runs on every bind, not only on inflate, because the keyword differs per row while views
        // are reused.
        applyCustomListStyle(_baseActivity, linkInfo.keyword, holder, convertView,  _bgColor);
        setUpDivider(linkInfo.keyword, convertView.findViewById(jp.co.mk_group.mkportal.R.id.divider_Line_blog_label),
                convertView.findViewById(jp.co.mk_group.mkportal.R.id.custom_list_container),
                _baseActivity);
        // A fresh listener on each bind captures this row's LinkInfo. A URL wins over an action,
        // so a row with both opens the URL only; a row with neither does nothing when tapped.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (linkInfo.url != null) {
                    Util.handleUrlOpen(_baseActivity, linkInfo.url, _baseActivity.getTitleText());
                    Tracker.getSession().trackPageView(linkInfo.url, "Link_Android");
                } else if (linkInfo.action != null) {
                    _baseActivity.fireAction(linkInfo.action, false);
                }
            }
        });

        return convertView;
    }

}
