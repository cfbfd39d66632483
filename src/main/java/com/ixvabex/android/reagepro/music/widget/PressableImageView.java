/*
 * Tints the image with the color from the press_image color state list that matches the view's
 * current drawable state, so the tint follows states such as pressed.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.co.mk_group.mkportal.R;

/**
 * 押下フィードバック付きImageView
 * 
 */
public class PressableImageView extends ImageView {

    /**
     * コンストラクタ
     */
    public PressableImageView(Context context) {
        super(context);
    }

    /**
     * コンストラクタ
     */
    public PressableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * コンストラクタ
     */
    public PressableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // If no state matches, the default color 0 is fully transparent and leaves the image
        // untinted; invalidate redraws it with the new filter.
        setColorFilter(getResources().getColorStateList(R.color.press_image).getColorForState(getDrawableState(), 0));
        invalidate();
    }
}
