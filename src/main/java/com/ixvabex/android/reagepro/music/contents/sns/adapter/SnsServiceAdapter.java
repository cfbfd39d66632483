/*
 * Backs a grouped list of service rows, each with an optional icon, a name and a keyword.
 * addService turns one Bundle into a ServiceInfo appended to an in-memory list, loading the icon
 * through ConfigurationManager when the Bundle names an image. clearAllServices empties the list
 * for a refill. getView renders rows in list order and passes each keyword to the inherited
 * applyCustomListStyle and setUpDivider, with colours, layout and custom list styles fixed at
 * construction.
 */
package com.ixvabex.android.reagepro.music.contents.sns.adapter;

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
import com.ixvabex.android.reagepro.music.adapter.GroupListBaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class SnsServiceAdapter extends GroupListBaseAdapter {
    class ServiceInfo 
    {
        /**
         * 画像
         */
        Drawable    icon;

        /**
         * サービス名
         */
        String      text;
        
        /**
         * キーワード
         */
        String		keyword;
    }

    /**
     * サービス情報
     */
    private List<ServiceInfo>   _serviceInfos   = new ArrayList<ServiceInfo>();

    private BaseActivity        _baseActivity;

    private int                 _layout;

    private int                 _textColor;
    
    private int					_bgColor;

    public SnsServiceAdapter(BaseActivity activity, int layout, int textColor, int bgColor, ConfigurationManager.CustomListStyle clStyles[]) {
        _baseActivity = activity;
        _layout = layout;
        _textColor = textColor;
        _bgColor = bgColor;
        _customLists = clStyles;
    }
    
    /**
     * Same as the five-argument form with the background colour fixed at 0 for every row.
     */
    public SnsServiceAdapter(BaseActivity activity, int layout, int textColor, ConfigurationManager.CustomListStyle clStyles[]) {
        _baseActivity = activity;
        _layout = layout;
        _textColor = textColor;
        _bgColor = 0;
        _customLists = clStyles;
    }
    
    public void addService(Bundle attr) {
        ServiceInfo info = new ServiceInfo();
        String key = attr.getString("contents_sns_service_image");
        
        // Without an image key the icon stays null, and getView then calls setImageDrawable(null),
        // which clears any image left on a recycled row.
        if (null != key) {
            info.icon = ConfigurationManager.getInstance(_baseActivity).loadDrawable(key);
        }
        // Missing text or keyword keys give null values rather than errors, and the row is still
        // added.
        info.text = attr.getString("contents_sns_service_text");
        info.keyword = attr.getString("keyword");

        _serviceInfos.add(info);
    }
    
    public void clearAllServices() {
        _serviceInfos.clear();
    }

    public int getCount() {
        return _serviceInfos.size();
    }

    public Object getItem(int position) {
        return null;
    }

    /**
     * The position doubles as the id, so ids hold only until the list is cleared and refilled.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // New views are inflated and wired once; the ViewHolder in the tag lets recycled rows skip
        // findViewById, and text colour set here survives recycling.
        if (null == convertView)
        {
            LayoutInflater inflater = (LayoutInflater) _baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(_layout, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.icon = (ImageView)convertView.findViewById(R.id.icon);
            holder.text = (TextView)convertView.findViewById(R.id.text);
            holder.groupIcon =  (ImageView)convertView.findViewById(jp.co.mk_group.mkportal.R.id.custom_list_image);
            holder.groupName = (TextView)convertView.findViewById(jp.co.mk_group.mkportal.R.id.custom_list_label);
            holder.text.setTextColor(_textColor);
            holder.groupName.setTextColor(_textColor);
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        
        // position must be within 0..getCount()-1, or the list lookup throws.
        ServiceInfo info = _serviceInfos.get(position);
        holder.icon.setImageDrawable(info.icon);
        holder.text.setText(info.text);
        
        // Styling and divider setup repeat on every bind, since a recycled view may carry another
        // row's keyword; the divider id here differs from the account adapter's.
        applyCustomListStyle(_baseActivity, info.keyword, holder, convertView, _bgColor);
        View divider = convertView.findViewById(jp.co.mk_group.mkportal.R.id.label_divider);
        View dividerContainer = convertView.findViewById(jp.co.mk_group.mkportal.R.id.custom_list_container);
        setUpDivider(info.keyword, divider, dividerContainer, _baseActivity);

        return convertView;
    }
}
