/*
 * Measures an image view so that, when bounds adjustment is on and exactly one side is fixed by
 * the parent, the other side follows the drawable's intrinsic aspect ratio. setAdjustViewBounds
 * records the flag in a field that onMeasure reads. onMeasure asks isInScrollingContainerCompat
 * whether the computed size may exceed what the parent offers. Every other case, including having
 * no drawable, falls back to ImageView's own measuring.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AdjustableImageView extends ImageView {
    /**
     * Copy of the flag given to setAdjustViewBounds; onMeasure reads it, and it stays false until
     * that setter runs.
     */
    boolean mAdjustViewBounds;

    public AdjustableImageView(Context context) {
        super(context);
    }

    public AdjustableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdjustableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        mAdjustViewBounds = adjustViewBounds;
        super.setAdjustViewBounds(adjustViewBounds);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (mAdjustViewBounds) {

            int drawableWidth = d.getIntrinsicWidth();
            int drawableHeight = d.getIntrinsicHeight();

            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);

            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthResult = 0;
            int heightResult = 0;
            // Height is fixed and width is free, so width is scaled from the height. For example,
            // a 200x100 drawable with an exact height of 300 gives a width of 200*300/100 = 600,
            // with integer division truncating.
            if (heightMode == MeasureSpec.EXACTLY
                    && widthMode != MeasureSpec.EXACTLY) {
                // A drawable reporting zero intrinsic height would divide by zero, so the view
                // measures 0x0 instead.
                if (drawableHeight != 0) {
                    widthResult = (drawableWidth * heightSize) / drawableHeight;
                    heightResult = heightSize;
                } else {
                    widthResult = 0;
                    heightResult = 0;
                }
                // Inside a scrolling ancestor the scaled width is kept even if it exceeds the spec
                // size. Elsewhere both sides are clamped, so an offered width of 400 turns the
                // 600x300 example into 400x300 and the aspect ratio is lost.
                if (isInScrollingContainerCompat()) {
                    setMeasuredDimension(widthResult, heightResult);
                } else {
                    setMeasuredDimension(Math.min(widthResult, widthSize),
                            Math.min(heightResult, heightSize));
                }

                return;
            } else if (widthMode == MeasureSpec.EXACTLY
                    && heightMode != MeasureSpec.EXACTLY) {
                // The mirror case: height = intrinsic height * width / intrinsic width, with the
                // same zero guard and clamping.
                if (drawableWidth != 0) {
                    heightResult = (drawableHeight * widthSize) / drawableWidth;
                    widthResult = widthSize;
                } else {
                    widthResult = 0;
                    heightResult = 0;
                }

                if (isInScrollingContainerCompat()) {
                    setMeasuredDimension(widthResult, heightResult);
                } else {
                    setMeasuredDimension(Math.min(widthResult, widthSize),
                            Math.min(heightResult, heightSize));
                }
                return;
            }
        }
        // Reached when bounds adjustment is off, or when both or neither side is EXACTLY.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @SuppressLint("NewApi")
    private boolean isInScrollingContainerCompat() {

        ViewParent p = getParent();
        // Returns true at the first ViewGroup ancestor whose shouldDelayChildPressedState is true;
        // reaching the root or a non-ViewGroup parent gives false.
        while (p != null && p instanceof ViewGroup) {
            if (((ViewGroup) p).shouldDelayChildPressedState()) {
                return true;
            }
            p = p.getParent();
        }
        return false;
    }
}
