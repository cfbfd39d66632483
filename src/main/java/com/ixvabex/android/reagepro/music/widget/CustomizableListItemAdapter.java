/*
 * Wraps another ListAdapter so that every row is shown inside a CustomizableBabelView styled from
 * a configuration bundle. Count, items, ids and data-set observers pass straight through to the
 * wrapped adapter, so its change notifications reach the list directly. getView recycles the
 * wrapper and lets the source adapter fill or reuse the wrapper's content view. It then applies
 * the configured next-arrow image and background colour.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.ixvabex.android.reagepro.music.ConfigurationManager;

import jp.co.mk_group.mkportal.R;

class CustomizableListItemAdapter extends BaseAdapter {

    /**
     * Static, so every new adapter instance overwrites it with the manager for its own context.
     */
    private static ConfigurationManager _configurationManager;

    private final Context _context;

    private final Bundle _confguration;

    private final ListAdapter _originalAdapter;

    /**
     * Only its presence matters here: a non-empty array switches on the background colour in
     * getView.
     */
    private final Drawable[] _backgroundDrawables;

    private final Drawable _nextArrowDrawable;

    public CustomizableListItemAdapter(Context context, Bundle conf, ListAdapter source) {
        super();
        this._context = context;
        this._confguration = conf;
        this._originalAdapter = source;

        _configurationManager = ConfigurationManager.getInstance(_context);
        _backgroundDrawables = _configurationManager.getDrawables(conf, "list_item_background");
        _nextArrowDrawable = _configurationManager.getDrawable(conf, "list_item_next_arrow");
    }

    /*
     * (非 Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return _originalAdapter.getCount();
    }

    /*
     * (非 Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return _originalAdapter.getItem(position);
    }

    /*
     * (非 Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return _originalAdapter.getItemId(position);
    }

    /*
     * (非 Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // set customizable babel view
        CustomizableBabelView listItem;
        // A recycled view is assumed to be a wrapper made by this method. Its configuration and
        // layout params were set when it was created and are not reapplied.
        if (convertView != null) {
            listItem = (CustomizableBabelView) convertView;
        } else {
            // if not exists,then create new view
            listItem = new CustomizableBabelView(_context);
            listItem.setConfiguration(_confguration);
            listItem.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // get common view/contents view
        View listContent = _originalAdapter.getView(position, listItem.getContentView(), listItem);

        // The wrapper's previous content is passed back to the source as convertView so the source
        // adapter can reuse it. Rows containing a view with this id get the configured arrow as
        // background; rows without one are left alone.
        View arrowView = listContent.findViewById(R.id.customizable_list_item_next_arrow);
        if (arrowView != null) {
            arrowView.setBackgroundDrawable(_nextArrowDrawable);
        }
        // set content view
        listItem.setContentView(listContent);

        // set background color when background drawables are configured
        if (_backgroundDrawables != null && _backgroundDrawables.length > 0) {
            // The colour comes from the shared configuration key, with white as the default.
            listItem.setBackgroundColor(_configurationManager.getColor(
                    "default_contents_text_background_color",
                    Color.WHITE));
        }
        return listItem;
    }

    /*
     * (非 Javadoc)
     * @see android.widget.Adapter#registerDataSetObserver(android.database.DataSetObserver)
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers register on the source, so notifyDataSetChanged on this wrapper reaches none
        // of them; changes must be announced on the source adapter.
        _originalAdapter.registerDataSetObserver(observer);
    }

    /*
     * (非 Javadoc)
     * @see android.widget.Adapter#unregisterDataSetObserver(android.database.DataSetObserver)
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        _originalAdapter.unregisterDataSetObserver(observer);
    }
}
