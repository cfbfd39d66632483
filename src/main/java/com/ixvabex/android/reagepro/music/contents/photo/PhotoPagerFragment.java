/*
 * Pages through RSS photos by pairing a thumbnail adapter with a cloned adapter laid out for
 * viewer items. The thumbnail adapter is either supplied by the caller or, when none is given,
 * built from the "data_source" and "data_rss_category" arguments. Only adapters this fragment
 * created are disposed, and a supplied one is left alone. removeCustomListKeyword strips
 * custom-list keywords from display text.
 */
package com.ixvabex.android.reagepro.music.contents.photo;

import android.os.Bundle;

import com.ixvabex.android.lib.rss.RssAdapter;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.contents.photo.adapter.PhotoAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePagerFragment;

import java.util.regex.Pattern;

import jp.co.mk_group.mkportal.R;

public class PhotoPagerFragment extends CustomizablePagerFragment {

    /**
     * Caller-supplied adapter or null; teardown compares it by identity to tell a borrowed adapter
     * from an owned one.
     */
    private final RssAdapter _originalThumbnailAdapter;
    private RssAdapter _thumbnailAdapter;
    private RssAdapter _itemAdapter;

    /**
     * No-argument constructor, used when the framework re-creates the fragment; onCreate then
     * rebuilds the adapter from the arguments.
     */
    public PhotoPagerFragment() {
        _originalThumbnailAdapter = null;
    }

    public PhotoPagerFragment(RssAdapter thumbnail_adapter) {
        _originalThumbnailAdapter = thumbnail_adapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (_originalThumbnailAdapter == null) {
            String data_source_name = getArguments().getString("data_source");
            if (data_source_name != null) {
                DataSourceManager.DataSourceInfo data_source = DataSourceManager.getInstance(getActivity()).getDataSourceInfo(data_source_name);
                if (data_source instanceof DataSourceManager.RssDataSourceInfo) {
                    String category = getArguments().getString("data_rss_category");
                    _thumbnailAdapter = new PhotoAdapter(getActivity(), R.layout.contents_photo_thumbnail_tile_item, ((DataSourceManager.RssDataSourceInfo)data_source).getFeedUrls(), category, this);
                }
            }
        } else {
            _thumbnailAdapter = _originalThumbnailAdapter;
        }
        // If the source is missing or not RSS, neither adapter exists and the pager gets none.
        if (_thumbnailAdapter != null) {
            _itemAdapter = _thumbnailAdapter.getCloneAdapter(R.layout.contents_photo_viewer_items, null, null, this);
            setAdapter(_thumbnailAdapter, _itemAdapter);
        }
    }

    /**
     * Removes every occurrence of the first configured keyword found in the text, matched
     * literally via Pattern.quote; later keywords are not checked. For example, keywords "[A]"
     * then "[B]" turn "[A]x[A][B]" into "x[B]". Null text is returned as is.
     */
    public String removeCustomListKeyword (String text){
        if (text == null){
            return text;
        }
        ConfigurationManager.CustomListStyle[] customLists = ConfigurationManager.parseCustomLists(getActivity(), getArguments());
        for ( ConfigurationManager.CustomListStyle list : customLists){
            String keyword = list.getKeyword();
            if (text.indexOf(keyword) != -1){
                return text.replaceAll(Pattern.quote(keyword), "");
            }
        }
        return text;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Owned adapters are disposed with false when the view goes and with true again in
        // onDestroy; a supplied thumbnail adapter is never disposed here.
        if (_thumbnailAdapter != null && _thumbnailAdapter != _originalThumbnailAdapter) {
            _thumbnailAdapter.dispose(false);
        }
        if (_itemAdapter != null) {
            _itemAdapter.dispose(false);
        }
    }

     @Override
     public void onDestroy() {
         super.onDestroy();
         if (_thumbnailAdapter != null && _thumbnailAdapter != _originalThumbnailAdapter) {
             _thumbnailAdapter.dispose(true);
         }
         if (_itemAdapter != null) {
             _itemAdapter.dispose(true);
         }
     }
}
