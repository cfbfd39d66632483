/*
 * Builds a tabbed store screen from the fragment's arguments: an optional store key, defaulting to
 * "all", and an "items" array of per-tab Bundles. Each item becomes a tab whose indicator is
 * configured from that Bundle. The tab's content factory picks the content from the item's type: a
 * track list, an album list, an album list with a different numeric argument for videos, or an
 * empty view. Every list is wrapped in ContentsView, which applies the whole argument Bundle as
 * list configuration. After all tabs are added, the tab bar is hidden when there are fewer than
 * two tabs, and the first tab is shown.
 */
package com.ixvabex.android.reagepro.music.contents.store;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TabHost;

import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.data.music.MusicAlbumsAdapter;
import com.ixvabex.android.reagepro.music.data.music.MusicData;
import com.ixvabex.android.reagepro.music.data.music.MusicTracksAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizableTabFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizableListView;
import com.ixvabex.android.reagepro.music.widget.TabIndicatorView;

import jp.co.mk_group.mkportal.R;

public class StoreFragment extends CustomizableTabFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Bundle attr = getArguments();
        // Declared final and assigned once in each branch so the anonymous tab factories below can
        // capture it.
        final String tabStoreKey;
        if (attr.getString("contents_store_key") != null) {
            tabStoreKey = attr.getString("contents_store_key");
        } else {
            tabStoreKey = "all";
        }

        int count = 0;
        int i = 0;
        // Indexes 0, 1, 2 and so on are read in turn, and the loop stops at the first index whose
        // Bundle is missing, so entries after a gap are never read.
        while (true) {
            final Bundle itemConfig = attr.getBundle(JSONConverter.parseArrayKey("items",
                                                                                 i));
            if (itemConfig == null) {
                break;
            }

            TabIndicatorView indicator = new TabIndicatorView(getActivity());
            indicator.setConfiguration(itemConfig);
            // The factory captures this item's Bundle and the store key, so each tab builds its
            // own content from its own item.
            addTab(indicator, new TabHost.TabContentFactory() {
                           @Override
                           public View createTabContent(final String tag) {
                               // Type matching is exact and case-sensitive; a missing type or any
                               // value other than "track", "album" or "video" gives a blank view
                               // instead of an error.
                               String itemType = itemConfig.getString("contents_store_item_type");
                               if (itemType != null && itemType.equals("track")) {
                                   MusicTracksAdapter adapter;
                                   adapter =
                                       new MusicTracksAdapter(StoreFragment.this,
                                                              R.layout.contents_store_track_list_item,
                                                              -1L,
                                                              tabStoreKey);
                                   return new ContentsView(getActivity(), adapter);
                               } else if (itemType != null && itemType.equals("album")) {
                                   MusicAlbumsAdapter adapter;
                                   adapter =
                                       new MusicAlbumsAdapter(StoreFragment.this,
                                                              new MusicData(getActivity()),
                                                              R.layout.contents_store_album_list_item,
                                                              false,
                                                              -1L,
                                                              15,
                                                              tabStoreKey);
                                   return new ContentsView(getActivity(), adapter);
                               } else if (itemType != null && itemType.equals("video")) {
                                   MusicAlbumsAdapter adapter;
                                   adapter =
                                       new MusicAlbumsAdapter(StoreFragment.this,
                                                              new MusicData(getActivity()),
                                                              R.layout.contents_store_album_list_item,
                                                              false,
                                                              -1L,
                                                              16,
                                                              tabStoreKey);
                                   return new ContentsView(getActivity(), adapter);
                               } else {
                                   return new View(getActivity());
                               }
                           }
                       });
            count++;
            i++;
        }

        // count always equals i here; with zero or one item the tab bar is hidden, and with two or
        // more it stays visible.
        if (count < 2) {
            setTabVisibility(false);
        }

        showTab(0);
    }


    private class ContentsView extends CustomizableListView {
        public ContentsView(final Context context, final ListAdapter adapter) {
            super(context);
            // Each tab's list gets the fragment's full argument Bundle, not its own item Bundle,
            // so list configuration is shared by all tabs.
            setConfiguration(StoreFragment.this.getArguments());
            setAdapter(adapter);
        }
    }
}
