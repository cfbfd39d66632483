/*
 * A TextView that, after each measure, lowers its text size in 1px steps until the text plus
 * horizontal padding fits the measured width, stopping at 6px. A scratch Paint copied from the
 * view's paint does the measuring, so the drawing paint is not changed while sizes are tried. The
 * size only ever goes down, so it does not grow back when the text gets shorter.
 */
package com.ixvabex.android.lib.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoshrinkTextView extends TextView {
    private Paint mPaint;
    private final static float MIN_TEXT_SIZE = 6.0f;

    public AutoshrinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = getMeasuredWidth();
        if (measuredWidth > 0) {
            shrinkTextSize();
        }
    }

    private void shrinkTextSize() {
        float taregetTextSize = getTextSize();
        // Example: width 100 with text measuring 130 at 20px tries 19, 18 and so on, stopping at
        // the first size that fits. At 6px or less the size is clamped and the loop ends even if
        // the text still overflows.
        while (getMeasuredWidth() < getTextWidth(taregetTextSize)) {
            taregetTextSize -= 1.0f;
            if (taregetTextSize <= MIN_TEXT_SIZE) {
                taregetTextSize = MIN_TEXT_SIZE;
                break;
            }
        }
        // getTextSize returns pixels, so the result is applied in pixel units to keep the same
        // scale.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, taregetTextSize);
    }

    float getTextWidth(float taregetTextSize) {
        mPaint.set(getPaint());
        mPaint.setTextSize(taregetTextSize);
        return mPaint.measureText(getText().toString()) + getPaddingLeft() + getPaddingRight();
    }
}
