/*
 * Opens goods.db through one lazily created shared instance and hands table creation to
 * GoodsData.create.
 */
package com.ixvabex.android.reagepro.music.data.goods;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GoodsDatabaseOpenHelper extends SQLiteOpenHelper {
	// If you change the database schema, you must increment the database version.
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "goods.db";

	private static GoodsDatabaseOpenHelper _instance = null;

    /**
     * The first caller's context builds the instance; contexts passed later are ignored.
     */
    public static GoodsDatabaseOpenHelper getInstance(Context context) {
        if (_instance == null) {
            _instance = new GoodsDatabaseOpenHelper(context);
        }
        return _instance;
    }

    private GoodsDatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
	public void onCreate(SQLiteDatabase sqliteDatabase) {
		GoodsData.create(sqliteDatabase);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase, int oldVersion, int newVersion) {
		// Data removal and creation in the instance
		GoodsData.drop(sqliteDatabase);
		// A version change drops every table and its rows, then rebuilds an empty schema, so goods
		// must be loaded again, e.g. by refreshData.
		onCreate(sqliteDatabase);
	}
}
