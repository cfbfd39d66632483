/*
 * A vertical LinearLayout that places one content view between a top light strip and a bottom
 * shadow strip. Each strip is a plain View with a drawable background and a fixed height. Each
 * setter updates its state and then calls reset, which removes all children and adds them back in
 * order. The content comes from setContentView or from the single child inflated from XML.
 */
package com.ixvabex.android.lib.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.View;
import android.widget.LinearLayout;

import java.security.InvalidParameterException;

public class BabelView extends LinearLayout {

    /**
     * Strip heights in pixels, default 1; the height setters reject values of zero or less.
     */
    private int _topLightHeight = 1;
    private int _bottomShadowHeight = 1;

    private View viewTopLight = null;
    private View viewContents = null;
    private View viewBottomShadow = null;

    public BabelView(Context context) {
        super(context);
        init();
    }

    public BabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        viewTopLight = new View(getContext());
        viewBottomShadow = new View(getContext());
    }

    public void setTopLight(Drawable drawable) {
        if (drawable == null) {
            throw new InvalidParameterException();
        }
        viewTopLight.setBackgroundDrawable(drawable);

        // The drawable's intrinsic height replaces the strip height only when it is positive;
        // drawables with no intrinsic size, such as plain colors, keep the current height.
        if (drawable.getIntrinsicHeight() > 0) {
            _topLightHeight = drawable.getIntrinsicHeight();
        }

        reset();
    }

    /**
     * Replaces the height set by setTopLight; a later setTopLight with a positive intrinsic height
     * overrides this again, so call order matters.
     */
    public void setTopLightHeight(int height) {
        if (height <= 0) {
            throw new InvalidParameterException();
        }
        _topLightHeight = height;

        reset();
    }

    public void setBottomShadow(Drawable drawable) {
        if (drawable == null) {
            throw new InvalidParameterException();
        }
        viewBottomShadow.setBackgroundDrawable(drawable);

        if (drawable.getIntrinsicHeight() > 0) {
            _bottomShadowHeight = drawable.getIntrinsicHeight();
        }

        reset();
    }

    public void setBottomShadowHeight(int height) {
        if (height <= 0) {
            throw new InvalidParameterException();
        }
        _bottomShadowHeight = height;

        reset();
    }

    public void setContentView(View contentView) {
        if (contentView == null) {
            throw new InvalidParameterException();
        }
        // The old content view is dropped by reset, which removes all children before adding them
        // back.
        viewContents = contentView;

        reset();
    }

    public View getContentView() {
        return viewContents;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // More than one XML child throws; with none, getChildAt(0) returns null and only the two
        // strips are added.
        if (getChildCount() > 1) {
            throw new InflateException("multi content view is not supported");
        }

        viewContents = getChildAt(0);

        reset();
    }

    private void reset() {
        // All children are removed first, since a view that still has a parent cannot be added
        // again; the order is always top strip, content, then bottom strip.
        removeAllViews();

        addView(viewTopLight, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                _topLightHeight
                ));

        if (viewContents != null) {
            addView(viewContents);
        }

        addView(viewBottomShadow, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                _bottomShadowHeight
                ));
    }
}
