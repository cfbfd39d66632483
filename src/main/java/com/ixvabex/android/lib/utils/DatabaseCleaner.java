/*
 * Runs the cleanup routine of six data stores in a fixed order, each on the writable database that
 * its own helper's getInstance returns for the given context. The calls run one after another, so
 * if one throws, the stores after it are not cleaned.
 */
package com.ixvabex.android.lib.utils;

import android.content.Context;

import com.ixvabex.android.lib.icalendar.ICalendarData;
import com.ixvabex.android.lib.icalendar.ICalendarDatabaseOpenHelper;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.rss.RssDatabaseOpenHelper;
import com.ixvabex.android.lib.twitter.TwitterData;
import com.ixvabex.android.lib.twitter.TwitterDatabaseOpenHelper;
import com.ixvabex.android.reagepro.music.data.goods.Goods2Data;
import com.ixvabex.android.reagepro.music.data.goods.Goods2DatabaseOpenHelper;
import com.ixvabex.android.reagepro.music.data.goods.GoodsData;
import com.ixvabex.android.reagepro.music.data.goods.GoodsDatabaseOpenHelper;
import com.ixvabex.android.reagepro.music.data.music.MusicData;
import com.ixvabex.android.reagepro.music.data.music.MusicDatabaseOpenHelper;

public class DatabaseCleaner {
    public static void cleanup(Context context) {
        ICalendarData.cleanup(ICalendarDatabaseOpenHelper.getInstance(context).getWritableDatabase());
        RssData.cleanup(RssDatabaseOpenHelper.getInstance(context).getWritableDatabase());
        TwitterData.cleanup(TwitterDatabaseOpenHelper.getInstance(context).getWritableDatabase());
        GoodsData.cleanup(GoodsDatabaseOpenHelper.getInstance(context).getWritableDatabase());
        Goods2Data.cleanup(Goods2DatabaseOpenHelper.getInstance(context).getWritableDatabase());
        MusicData.cleanup(MusicDatabaseOpenHelper.getInstance(context).getWritableDatabase());
    }
}
