/*
 * Binds RSS feed items into list rows, adding configurable colours, optional custom-list
 * highlighting and a new-item marker on top of the base RSS adapter. Every constructor reaches a
 * base constructor and then init, which reads thumbnails, colours, the item-view mode, custom-list
 * styles and the new-item window from the params. During binding, title text is matched against
 * custom-list keywords through searchCustomListRow, which caches hits per title. The label, image
 * and title views of a row each look up that same style. Subclasses may override getPubDate and
 * getNewDays to change how the new marker is decided.
 */
package com.ixvabex.android.reagepro.music.contents.info.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssAdapter;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Util;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.mk_group.mkportal.R;

public class CustomRssAdapter extends RssAdapter {
    /**
     * Number of days passed to Util.isTimeInDays for the new marker; YouTube movie sources use the
     * longer window.
     */
    private static final int NEW_DAYS = 6;
    private static final int NEW_DAYS_YOUTUBE = 13;
    /**
     * Static and public, so every instance, and any other code, shares this one formatter for the
     * base adapter's dates.
     */
    public static SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);

    private Drawable _defaultThumbnail;
    private Drawable _defaultLoadingThumbnail;
    private Integer[] _titleTextColor;
    private Integer[] _descriptionTextColor;
    private Integer[] _pubDateTextColor;
    /**
     * Item display mode: the default "link" keeps the plain description visible, and any other
     * value hides it.
     */
    private String _rssItemView;
    private ConfigurationManager.CustomListStyle[] _customLists;
    /**
     * Maps a full title to its matched style. Only hits are stored, so titles with no match are
     * scanned again on each lookup.
     */
    private Map<String, ConfigurationManager.CustomListStyle> _customListRows = new HashMap<String, ConfigurationManager.CustomListStyle>();
    private int _newDays = NEW_DAYS;

    /**
     * The constructors differ in the layout, keyword filter and maxcount/day limits they pass to
     * the base class. Each one ends in init, so these fields are set only after super has run.
     */
    public CustomRssAdapter(Context context, DataSourceManager.RssDataSourceInfo info, Bundle params, int layout) {
        super(context, layout, info.getFeedUrls(), _dateFormat);
        init(context, params);
    }

    public CustomRssAdapter(Context context, DataSourceManager.RssDataSourceInfo info, Bundle params) {
        this(context, info, params, R.layout.contents_info_item_rss);
    }

    public CustomRssAdapter(Context context, DataSourceManager.RssDataSourceInfo info, String keyword, Bundle params,
            int layout, int maxcount, int day) {

        super(context, layout, info.getFeedUrls(), keyword, _dateFormat, maxcount, day);
        init(context, params);
    }

    public CustomRssAdapter(Context context, DataSourceManager.RssDataSourceInfo info, String keyword, Bundle params,
            int layout) {

        super(context, layout, info.getFeedUrls(), keyword, _dateFormat);
        init(context, params);
    }

    public CustomRssAdapter(Context context, DataSourceManager.RssDataSourceInfo info, String keyword, Bundle params) {
        super(context, R.layout.contents_info_item_rss, info.getFeedUrls(), keyword, _dateFormat);
        init(context, params);
    }

    public CustomRssAdapter(Context context, DataSourceManager.RssDataSourceInfo info, Bundle params, int maxcount,
            int day) {

        this(context, info, params, R.layout.contents_info_item_rss, maxcount, day);
    }

    public CustomRssAdapter(Context context, DataSourceManager.RssDataSourceInfo info, Bundle params, int layout,
            int maxcount, int day) {

        super(context, layout, info.getFeedUrls(), _dateFormat, maxcount, day);
        init(context, params);
    }

    private void init(Context context, Bundle params) {
        ConfigurationManager manager = ConfigurationManager.getInstance(context);

        _defaultThumbnail = manager.getDrawable(params, "rss_default_thumbnail");
        // A configured thumbnail is used only if it is a BitmapDrawable; otherwise the bundled
        // default thumbnail is used.
        if (_defaultThumbnail == null || !(_defaultThumbnail instanceof BitmapDrawable)) {
            _defaultThumbnail = context.getResources().getDrawable(R.drawable.default_rss_thumbnail);
        }
        _defaultLoadingThumbnail = context.getResources().getDrawable(R.drawable.default_rss_loading);

        int default_text_color = manager.getColor(params, "text_color", Color.BLACK);
        _titleTextColor = manager.getColors(params, "rss_title_text_color", default_text_color);
        _descriptionTextColor = manager.getColors(params, "rss_description_text_color",
                default_text_color);
        _pubDateTextColor = manager.getColors(params, "rss_pub_date_text_color", default_text_color);
        _rssItemView = params.getString("rss_item_view");
        if (_rssItemView == null) {
            _rssItemView = "link";
        }
        // Styles keep their configuration order, which decides which keyword wins in
        // searchCustomListRow.
        _customLists = ConfigurationManager.parseCustomLists(context, params);

        String dataSource = manager.getString(params, "data_source", "");
        // This is a prefix match, so any data source name beginning with youtube_movie gets 13
        // days instead of 6.
        if (dataSource.startsWith("youtube_movie")) {
            _newDays = NEW_DAYS_YOUTUBE;
        }
    }

    @Override
    public boolean bindFieldView(final View view, final Cursor cursor, final int columnIndex) {
        ConfigurationManager.CustomListStyle style = null;
        // The label and image cases return true and never reach the base binding; the title case
        // does the same when a style matches.
        switch (view.getId()) {
        case R.id.custom_list_label:
            // The column bound to this view is used as the title to match against keywords.
            style = searchCustomListRow(cursor.getString(columnIndex));
            if (style != null) {
                view.setVisibility(View.VISIBLE);
                final TextView viewCustomListLabel = (TextView) view;
                viewCustomListLabel.setTextColor(_titleTextColor[cursor.getPosition()
                        % _titleTextColor.length]);
                viewCustomListLabel.setText(style.getLabel());
            } else {
                view.setVisibility(View.GONE);
            }
            return true;
        case R.id.custom_list_image:
            style = searchCustomListRow(cursor.getString(columnIndex));
            // The image shows only when a style matched and names an image. It is loaded through
            // ConfigurationManager each time the row binds.
            if (style != null && style.getImage() != null) {
                view.setVisibility(View.VISIBLE);

                final ImageView viewImage = (ImageView) view;
                ConfigurationManager manager = ConfigurationManager.getInstance(mContext);
                viewImage.setImageDrawable(manager.loadDrawable(style.getImage()));
            } else {
                view.setVisibility(View.GONE);
            }
            return true;
        case R.id.rss_title:
            final TextView viewTitle = (TextView) view;
            viewTitle.setTextColor(_titleTextColor[cursor.getPosition() % _titleTextColor.length]);

            style = searchCustomListRow(cursor.getString(columnIndex));
            if (style != null) {
                // Pattern.quote makes replaceAll remove the keyword literally, so regex characters
                // in it are not interpreted. For example, keyword [PR] turns "[PR] Sale" into "
                // Sale".
                viewTitle.setText(cursor.getString(columnIndex).replaceAll(
                        Pattern.quote(style.getKeyword()), ""));
                // The row background two levels above the title takes the style colour, or 0 when
                // the style has none or no style matches. This keeps a reused row from holding
                // another item's colour.
                if (style.getBackgroundColor() != 0) {
                    ((ViewGroup) view.getParent().getParent()).setBackgroundColor(style
                            .getBackgroundColor());
                } else {
                    ((ViewGroup) view.getParent().getParent()).setBackgroundColor(0);
                }
                // Returning true keeps the base adapter from replacing the stripped title.
                return true;
            } else {
                ((ViewGroup) view.getParent().getParent()).setBackgroundColor(0);
            }
            break;
        case R.id.rss_description_plane:
            final TextView viewDescription = (TextView) view;
            viewDescription.setTextColor(_descriptionTextColor[cursor.getPosition()
                    % _descriptionTextColor.length]);
            // Visibility is worked out again on each bind from the mode that init read.
            view.setVisibility(_rssItemView.equals("link") ? View.VISIBLE : View.GONE);
            break;
        case R.id.rss_pubDate:
            final TextView viewPubDate = (TextView) view;
            viewPubDate.setTextColor(_pubDateTextColor[cursor.getPosition()
                    % _pubDateTextColor.length]);
            break;
        case R.id.rss_new:
            TextView viewNew = (TextView) view;
            // Shown when Util.isTimeInDays accepts the item's pubDate and the day window from
            // getNewDays; both values come through overridable methods.
            viewNew.setVisibility(Util.isTimeInDays(getPubDate(cursor), getNewDays()) ? View.VISIBLE
                    : View.GONE);
            break;
        }
        return super.bindFieldView(view, cursor, columnIndex);
    }

    protected long getPubDate(Cursor cursor) {
        // Reads the pubDate column by field name, so the columnIndex of the bound view is not
        // used.
        return cursor.getLong(cursor.getColumnIndex(RssData.Field.pubDate.name()));
    }

    protected int getNewDays() {
        return _newDays;
    }

    @Override
    protected Drawable getDefaultThumbnailDrawable() {
        return _defaultThumbnail;
    }

    @Override
    protected Drawable getDefaultLoadingDrawable() {
        return _defaultLoadingThumbnail;
    }

    private ConfigurationManager.CustomListStyle searchCustomListRow(String title) {
        // A cached title returns at once. Otherwise the first style, in configuration order, whose
        // keyword occurs anywhere in the title is cached and returned. For example, keywords "A"
        // then "AB" make title "xAB" match "A".
        if (_customListRows.containsKey(title)) {
            return _customListRows.get(title);
        }
        for (int i = 0; i < _customLists.length; i++) {
            if (title.contains(_customLists[i].getKeyword())) {
                _customListRows.put(title, _customLists[i]);
                return _customLists[i];
            }
        }
        // A title with no match returns null and is not cached.
        return null;
    }
}
