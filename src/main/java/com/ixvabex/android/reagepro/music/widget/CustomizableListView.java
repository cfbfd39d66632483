package com.ixvabex.android.reagepro.music.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * <p>
 * Customizable list view.
 */
public class CustomizableListView extends ListView {

    /**
     * <p>
     * Configuration used for the list items and the divider.
     */
    private Bundle _configuration;

    /*
     * (non-Javadoc)
     * @see android.widget.AbsListView#setAdapter(android.widget.ListAdapter)
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        // Every adapter is wrapped with the configuration held now; call setConfiguration first,
        // as a later call does not reach a wrapper already built.
        adapter = new CustomizableListItemAdapter(getContext(), _configuration, adapter);
        super.setAdapter(adapter);
    }

    /**
     * Constructor for customizable list view.
     * 
     * @param context
     */
    public CustomizableListView(Context context) {
        super(context);
    }

    public CustomizableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * <p>
     * Set configuration to this list view.
     * 
     * @param configuration
     */
    public void setConfiguration(Bundle configuration) {
        // Selector and divider are applied at once; row styling only takes effect on the next
        // setAdapter.
        this._configuration = configuration;

        // set configuration
        CustomizableListViewHelper.setListViewConfiguration(this, _configuration);
    }
}
