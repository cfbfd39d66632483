/*
 * Lazily creates a single shared SQLiteOpenHelper for rss.db and passes schema creation to
 * RssData. Any version change drops all RSS tables and recreates them, so stored feed data is
 * thrown away rather than migrated.
 */
package com.ixvabex.android.lib.rss;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * RSSデータベースオープンヘルパークラス
 */
public class RssDatabaseOpenHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "rss.db";
    /**
     * Raising this number makes devices with an older database drop and rebuild it on next open.
     */
    private static final int DATABASE_VERSION = 12;

    private static RssDatabaseOpenHelper _instance;

    /**
     * インスタンスを取得します。
     *
     * @param context
     *      コンテキスト
     */
    public static RssDatabaseOpenHelper getInstance(Context context)
    {
        // Only the context from the first call is kept; later contexts are ignored.
        if (_instance == null) {
            _instance = new RssDatabaseOpenHelper(context);
        }
        return (_instance);
    }

    /**
     * コンストラクター
     *
     * @param context
     *      コンテキスト
     */
    private RssDatabaseOpenHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        RssData.create(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Tables are dropped first so that onCreate can recreate them from scratch.
        RssData.drop(db);
        onCreate(db);
    }

    /**
     * データベースバージョンを取得します。
     */
    public static int getDatabaseVersion()
    {
        return (DATABASE_VERSION);
    }

    /**
     * データベース名を取得します。
     */
    public static String getDbName()
    {
        return (DATABASE_NAME);
    }

}
