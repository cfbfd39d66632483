/*
 * Gives the process a single SQLiteOpenHelper for "twitter.db" at version 1. Table creation is
 * delegated to TwitterData.create. On a version change, TwitterData.drop removes all three tables
 * and they are created again, so stored tweets are lost.
 */
package com.ixvabex.android.lib.twitter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TwitterDatabaseOpenHelper extends SQLiteOpenHelper {
    public static TwitterDatabaseOpenHelper getInstance(Context context) {
        // Created on first use, so the context passed on later calls is ignored.
        if (_instance == null) {
            _instance = new TwitterDatabaseOpenHelper(context);
        }

        return _instance;
    }

	/**
	 * 作成
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// テーブルの作成
		TwitterData.create(db);
	}
	
	/**
	 * 更新
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// テーブルの破棄
		TwitterData.drop(db);

		// テーブルの作成
		this.onCreate(db);
	}

    /***
	 * DBバージョン
     */
    private static final int DATABASE_VERSION = 1;

    /***
     * DB名
     */
    private static final String DATABASE_NAME = "twitter.db";

    /**
     * インスタンス
     */
    private static TwitterDatabaseOpenHelper _instance = null;

    /***
     * コンストラクタ
     */
    private TwitterDatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
}
