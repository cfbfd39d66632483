// Stand-in for android-maps-utils' com.google.maps.android.ui.IconGenerator, which is not usable here (it is built against the real Google maps classes): only the members this app calls.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Draws a view into a bitmap for use as a marker icon. The view is measured at its own size (a size set in its
 * layout params is kept). The text of {@link #makeIcon(CharSequence)} goes into the content view if it is a
 * TextView, else into its child with the id {@code amu_text}.
 */
public class IconGenerator {

    private final Context mContext;
    private final FrameLayout mContainer;
    private TextView mTextView;

    public IconGenerator(Context context) {
        mContext = context;
        mContainer = new FrameLayout(context);
        TextView text = new TextView(context);
        text.setTextColor(Color.BLACK);
        text.setBackgroundColor(Color.WHITE);
        int padding = Math.round(4 * context.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        setContentView(text);
    }

    public void setContentView(View contentView) {
        mContainer.removeAllViews();
        if (contentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        mContainer.addView(contentView);
        if (contentView instanceof TextView) {
            mTextView = (TextView) contentView;
        } else {
            int textId = mContext.getResources().getIdentifier("amu_text", "id", mContext.getPackageName());
            View text = textId != 0 ? contentView.findViewById(textId) : null;
            mTextView = text instanceof TextView ? (TextView) text : null;
        }
    }

    /** Sets the text (see the class comment) and draws the icon. */
    public Bitmap makeIcon(CharSequence text) {
        if (mTextView != null) {
            mTextView.setText(text);
        }
        return makeIcon();
    }

    /** Draws the content view as it is. */
    public Bitmap makeIcon() {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mContainer.measure(unspecified, unspecified);
        int width = mContainer.getMeasuredWidth();
        int height = mContainer.getMeasuredHeight();
        mContainer.layout(0, 0, width, height);
        Bitmap icon = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.TRANSPARENT);
        mContainer.draw(new Canvas(icon));
        return icon;
    }
}
