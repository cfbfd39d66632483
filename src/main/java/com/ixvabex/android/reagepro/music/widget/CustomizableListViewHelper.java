package com.ixvabex.android.reagepro.music.widget;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ListView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;

import jp.co.mk_group.mkportal.R;

/**
 * Applies the shared list look: transparent cache hint, a selector drawn over rows, and a divider
 * taken from configuration.
 */
public class CustomizableListViewHelper {

    public static void setListViewConfiguration(ListView listView, Bundle configuration) {
        // A transparent cache colour hint keeps custom row backgrounds from being covered by a
        // solid colour while scrolling.
        listView.setCacheColorHint(android.graphics.Color.TRANSPARENT);

        // setting drawable for selector, and ensure draw on top
        listView.setSelector(R.drawable.list_item_selector); // use selector
        listView.setDrawSelectorOnTop(true);

        Drawable dividerDrawable = null;
        ConfigurationManager conf = ConfigurationManager.getInstance(listView.getContext());

        if (configuration != null) {
            dividerDrawable = conf.getDrawable(configuration, "list_divider", null);
        } else { // if configuration is null, then use default configuration.
            dividerDrawable = conf.getDrawable("default_list_divider", null);
        }

        // Without a divider drawable the height is set to 0 so no gap remains between rows.
        if (dividerDrawable != null) {
            // set divider drawable
            listView.setDivider(dividerDrawable);

            // if height is specified, then use.
            if (dividerDrawable.getIntrinsicHeight() > 0) {
                // A drawable with no intrinsic height reports -1 or 0, which takes the 1px branch.
                listView.setDividerHeight(dividerDrawable.getIntrinsicHeight());
            } else { // if not specified, use 1px alone;
                listView.setDividerHeight(1);
            }
        } else {
            // For no divider
            listView.setDividerHeight(0);
        }
    }
}
