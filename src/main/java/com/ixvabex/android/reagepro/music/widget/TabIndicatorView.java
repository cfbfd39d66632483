/*
 * Inflates the tab_indicator layout into itself and styles its background view and text from a
 * configuration Bundle through ConfigurationManager. Both use selected-state lists, so the look
 * follows the tab's selected state. setConfiguration chooses the background height and stores it,
 * and setFitToParentWidth reuses that stored height. setFitToParentWidth should therefore be
 * called after setConfiguration; before it, _layoutHeight is still 0, which makes the view zero
 * pixels high.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;

import jp.co.mk_group.mkportal.R;

/**
 * タブインジケータビュー
 */
public class TabIndicatorView extends FrameLayout {
    private View _viewBackground;
    private TextView _viewText;
    private int _layoutHeight;

    /**
     * コンストラクタ
     * 
     * @param context Context
     */
    public TabIndicatorView(Context context) {
        super(context);

        // Wrap-content is the default size; setFitToParentWidth replaces these params with
        // weighted LinearLayout params.
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout's children directly to it.
        inflater.inflate(R.layout.tab_indicator, this);
        _viewBackground = findViewById(R.id.tab_indicator_background);
        _viewText = (TextView) findViewById(R.id.tab_indicator_text);
    }

    /**
     * 設定を適用する
     * 
     * @param configuration 設定
     */
    public void setConfiguration(Bundle configuration) {
        ConfigurationManager configurationManager = ConfigurationManager.getInstance(getContext());
        {
            // tab item indicator background drawable
            Drawable drawable;
            // The drawable must not be null, since its intrinsic height is read right after.
            drawable = configurationManager.getStateListDrawable(configuration, "tab_item_indicator_background", new int[] { android.R.attr.state_selected });
            _viewBackground.setBackgroundDrawable(drawable);
            // A drawable with a real height, such as a bitmap, sizes the background to its
            // content; one with no intrinsic height, such as a color that reports -1, stretches to
            // the parent's height.
            if (drawable.getIntrinsicHeight() > 0) {
                _layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                _layoutHeight = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            _viewBackground.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, _layoutHeight));
        }
        {
            // tab item indicator text
            _viewText.setText(configuration.getString("tab_item_indicator_text"));
            // Text color falls back to black when the configuration gives none.
            _viewText.setTextColor(configurationManager.getColorStateList(configuration, "tab_item_indicator_text", Color.BLACK, new int[] { android.R.attr.state_selected }));
        }
    }

    /**
     * 対応するタブアイテムビューの幅一杯に広げます
     */
    public void setFitToParentWidth() {
        // Width 0 with weight 1 lets a horizontal LinearLayout parent share its width equally
        // among such tabs, so 4 tabs each get a quarter.
        setLayoutParams(new LinearLayout.LayoutParams(0, _layoutHeight, 1));
        _viewBackground.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _layoutHeight));
    }
}
