/*
 * Wraps every adapter handed to this list in a CustomizableListItemAdapter built from the stored
 * configuration Bundle, and sets the list divider from that configuration through
 * ConfigurationManager. setAdapter reads _configuration at the moment it runs, so setConfiguration
 * has to come first; an adapter set earlier keeps the configuration that was stored then, or null.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import com.ixvabex.android.lib.widget.WrapContentListView;
import com.ixvabex.android.reagepro.music.ConfigurationManager;

/**
 * カスタマイズ可能wrap_content対応ListView
 * 
 */
public class CustomizableWrapContentListView extends WrapContentListView {
    private Bundle _configuration;

    public CustomizableWrapContentListView(Context context) {
        super(context);
    }

    public CustomizableWrapContentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /*
     * (非 Javadoc)
     * @see android.widget.ListView#setAdapter(android.widget.ListAdapter)
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        // The wrapper receives the configuration as it is right now, so a later setConfiguration
        // call does not restyle an adapter that was already set.
        super.setAdapter(new CustomizableListItemAdapter(getContext(), _configuration, adapter));
    }

    /**
     * 設定を行う
     * 
     * @param configuration
     *                nullの場合デフォルトのディバイダを使用
     */
    public void setConfiguration(Bundle configuration) {
        {
            _configuration = configuration;
        }
        ConfigurationManager configurationManager = ConfigurationManager.getInstance(getContext());
        {
            // list divider
            Drawable bitmapDivider;
            if (configuration != null) {
                // With a configuration the divider comes from its "list_divider" entry; without
                // one the app-wide "default_list_divider" is used.
                bitmapDivider = configurationManager.getDrawable(configuration, "list_divider", null);
            } else {
                bitmapDivider = configurationManager.getDrawable("default_list_divider", null);
            }
            if (bitmapDivider != null) {
                setDivider(bitmapDivider);
                // Drawables with no natural height, such as color drawables that report -1, would
                // otherwise give no visible divider, so they fall back to a 1-pixel line.
                if (bitmapDivider.getIntrinsicHeight() > 0) {
                    setDividerHeight(bitmapDivider.getIntrinsicHeight());
                } else {
                    setDividerHeight(1);
                }
            } else {
                // With no drawable found the height is set to 0, which hides dividers entirely.
                setDividerHeight(0);
            }
        }
    }
}
