/*
 * Binds RSS category rows to an icon and a coloured name, leaving the icon to subclasses through
 * getCategoryIcon.
 */
package com.ixvabex.android.reagepro.music.contents.info.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssCategorySimpleAdapter;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;

import java.text.SimpleDateFormat;

import jp.co.mk_group.mkportal.R;

public class CustomRssCategoryAdapter extends RssCategorySimpleAdapter {
    /**
     * Shared by all instances and passed to the base adapter.
     */
    private final static SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy.M.d");

    private final Integer[] _nameTextColor;

    public CustomRssCategoryAdapter(Context context, final DataSourceManager.RssDataSourceInfo info, Bundle params) {
        super(context, R.layout.contents_info_rss_simple_category_item, info.getFeedUrls(),
                _dateFormat);

        ConfigurationManager manager = ConfigurationManager.getInstance(context);
        int default_text_color = manager.getColor(params, "text_color", Color.BLACK);
        // Name colours come from a key named for photo categories, falling back to the common text
        // colour.
        _nameTextColor = manager.getColors(params, "contents_photo_category_name_text_color",
                default_text_color);
    }

    @Override
    public boolean bindFieldView(final View view, final Cursor cursor, final int columnIndex) {
        // Only the icon and name views are bound here; every other view returns false without
        // calling the base binding.
        switch (view.getId()) {
        case R.id.rss_category_icon:
            final ImageView viewImage = (ImageView) view;
            final Drawable icon = getCategoryIcon(cursor, columnIndex);
            viewImage.setImageDrawable(icon);
            return true;
        case R.id.rss_category_name:
            final TextView viewName = (TextView) view;
            viewName.setText(getCategoryName(cursor, columnIndex));
            // Colours cycle by row position modulo the array length.
            viewName.setTextColor(_nameTextColor[cursor.getPosition() % _nameTextColor.length]);
            return true;
        }
        return false;
    }

    protected String getCategoryName(final Cursor cursor, final int columnIndex) {
        // Reads the category name column by field name; columnIndex is ignored.
        return cursor.getString(cursor.getColumnIndex(RssData.CategoryField.name.name()));
    }

    /**
     * Returns null here, which leaves the ImageView with no image; subclasses supply the icon.
     */
    protected Drawable getCategoryIcon(final Cursor cursor, final int columnIndex) {
        // Implement Subclass
        return null;
    }
}
