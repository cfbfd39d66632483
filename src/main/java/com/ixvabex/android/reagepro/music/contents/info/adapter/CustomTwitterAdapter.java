/*
 * Binds tweets through the base Twitter adapter, adding per-field text colours read once from the
 * params. All text and other binding stay with the base adapter.
 */
package com.ixvabex.android.reagepro.music.contents.info.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixvabex.android.lib.twitter.TwitterAdapter;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;

import jp.co.mk_group.mkportal.R;

public class CustomTwitterAdapter extends TwitterAdapter {
    /**
     * Four colour arrays, each read from its own key with the common text colour as fallback, and
     * indexed by row position modulo their length.
     */
    private final Integer[] _userNameTextColor;
    private final Integer[] _screenNameTextColor;
    private final Integer[] _tweetTextColor;
    private final Integer[] _createAtTextColor;

    public CustomTwitterAdapter(Context context, final DataSourceManager.TwitterDataSourceInfo info, Bundle params) {
        // Only the query from the data source info reaches the base adapter.
        super(context, R.layout.contents_info_item_twitter, info.getQuery());

        ConfigurationManager manager = ConfigurationManager.getInstance(context);
        int default_text_color = manager.getColor(params, "text_color", Color.BLACK);
        _screenNameTextColor = manager.getColors(params, "twitter_screen_name_text_color",
                default_text_color);
        _userNameTextColor = manager.getColors(params, "twitter_user_name_text_color",
                default_text_color);
        _tweetTextColor = manager.getColors(params, "twitter_tweet_text_color", default_text_color);
        _createAtTextColor = manager.getColors(params, "twitter_create_at_text_color",
                default_text_color);
    }

    @Override
    public boolean BindFieldView(final View view, final Cursor cursor, final int columnIndex) {
        // Every case only sets a colour and breaks, so the base BindFieldView always runs and its
        // return value is returned.
        switch (view.getId()) {
        case R.id.twitter_user_screen_name:
            TextView viewScreenName = (TextView) view;
            // With three colours, row 4 uses index 1, since 4 % 3 = 1.
            viewScreenName.setTextColor(_screenNameTextColor[cursor.getPosition()
                    % _screenNameTextColor.length]);
            break;
        case R.id.twitter_user_name:
            TextView viewUserName = (TextView) view;
            viewUserName.setTextColor(_userNameTextColor[cursor.getPosition()
                    % _userNameTextColor.length]);
            break;
        case R.id.twitter_text:
            TextView viewText = (TextView) view;
            viewText.setTextColor(_tweetTextColor[cursor.getPosition() % _tweetTextColor.length]);
            break;
        case R.id.twitter_create_at:
            TextView viewCreateAt = (TextView) view;
            viewCreateAt.setTextColor(_createAtTextColor[cursor.getPosition()
                    % _createAtTextColor.length]);
            break;
        }
        return super.BindFieldView(view, cursor, columnIndex);
    }
}
