/*
 * Applies optional top-light and bottom-shadow images, looked up in a configuration bundle, to a
 * BabelView.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;

import com.ixvabex.android.lib.widget.BabelView;
import com.ixvabex.android.reagepro.music.ConfigurationManager;

public class CustomizableBabelView extends BabelView {

    public CustomizableBabelView(Context context) {
        super(context);
    }

    public CustomizableBabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Can be called more than once; each call only replaces the images it finds.
     */
    public void setConfiguration(Bundle bundle) {
        ConfigurationManager conf = ConfigurationManager.getInstance(getContext());
        // set top bar light image
        Drawable topDrawable = conf.getDrawable(bundle, "babel_top", null);
        // A null result leaves the current image unchanged rather than clearing it.
        if (topDrawable != null) {
            setTopLight(topDrawable);
        }

        // set bottom shadow image
        Drawable bottomDrawable = conf.getDrawable(bundle, "babel_bottom", null);
        if (bottomDrawable != null) {
            setBottomShadow(bottomDrawable);
        }
    }
}
