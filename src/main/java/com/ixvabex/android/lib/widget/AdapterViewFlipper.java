/*
 * A ViewFlipper whose children come from an Adapter. setAdapter registers a DataSetObserver and
 * builds the children at once. On each change notification every child is removed and every view
 * is recreated from the adapter, with null passed as convertView, so no view is reused.
 */
package com.ixvabex.android.lib.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

public class AdapterViewFlipper extends ViewFlipper {
    private Adapter _adapter;

    private DataSetObserver _dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            resetViews();
        }
    };

    public AdapterViewFlipper(Context context) {
        super(context);
    }

    public AdapterViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(Adapter adapter) {
        // The old adapter is unregistered so its later changes no longer rebuild this flipper.
        if (_adapter != null) {
            _adapter.unregisterDataSetObserver(_dataSetObserver);
        }

        _adapter = adapter;
        // The adapter must not be null, since it is dereferenced here straight away.
        _adapter.registerDataSetObserver(_dataSetObserver);
        resetViews();
    }

    private void resetViews() {
        removeAllViews();

        for (int i = 0; i < _adapter.getCount(); i++) {
            View view = _adapter.getView(i, null, this);
            // A view with its own layout params keeps its width and height but is centered in the
            // frame; a view without params gets the default ones from addView.
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams != null) {
                addView(
                        view,
                        new FrameLayout.LayoutParams(layoutParams.width, layoutParams.height,
                                Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL));
            } else {
                addView(view);
            }
        }
    }
}
