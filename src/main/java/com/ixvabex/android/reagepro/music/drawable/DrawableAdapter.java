/*
 * Wraps a LinkableDrawableList as a BaseAdapter: the count is the list size, and the list builds a
 * new view for each row, so convertView is never reused.
 */
package com.ixvabex.android.reagepro.music.drawable;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class DrawableAdapter extends BaseAdapter {

    private final LinkableDrawableList _drawableList;

    // コンストラクタ
    public DrawableAdapter(LinkableDrawableList drawableList) {
        _drawableList = drawableList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return _drawableList.createImageView(position);
    }

    /**
     * Not part of BaseAdapter; returns the list's banner-style view for the same position.
     */
    public View getViewBanner(int position, View convertView, ViewGroup parent) {
        return _drawableList.createImageViewBanner(position);
    }

    @Override
    public int getCount() {
        return _drawableList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
