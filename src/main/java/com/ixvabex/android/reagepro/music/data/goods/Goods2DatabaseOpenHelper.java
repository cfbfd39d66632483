/*
 * Single shared SQLiteOpenHelper for goods2.db, which leaves building the schema to
 * Goods2Data.create and upgrades by dropping and re-creating every table.
 */
package com.ixvabex.android.reagepro.music.data.goods;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Goods2DatabaseOpenHelper extends SQLiteOpenHelper {
	// If you change the database schema, you must increment the database version.
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "goods2.db";

	private static Goods2DatabaseOpenHelper _instance = null;

    /**
     * Synchronized lazy singleton; it keeps the application context so holding the instance never
     * keeps an activity alive.
     */
    public static synchronized Goods2DatabaseOpenHelper getInstance(Context context) {
        if (_instance == null) {
            _instance = new Goods2DatabaseOpenHelper(context.getApplicationContext());
        }
        return _instance;
    }

    private Goods2DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
	public void onCreate(SQLiteDatabase sqliteDatabase) {
		Goods2Data.create(sqliteDatabase);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase, int oldVersion, int newVersion) {
		// Data removal and creation in the instance
		Goods2Data.drop(sqliteDatabase);
		// Upgrading wipes all stored goods data, so the tables start empty until the next
		// insertGoods2.
		onCreate(sqliteDatabase);
	}
}
