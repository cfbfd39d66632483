/*
 * Provides the single SQLiteOpenHelper for the ics.db file and hands table creation and upgrade to
 * ICalendarData.
 */
package com.ixvabex.android.lib.icalendar;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ICalendarDatabaseOpenHelper extends SQLiteOpenHelper {

	// DBファイル名
	private static final String DATABASE_NAME = "ics.db";

	// DBバージョン
	private static final int DATABASE_VERSION = 1;

	// シングルトン
	private static ICalendarDatabaseOpenHelper _instance;

	/**
	 * インスタンスを返す (シングルトン)
	 * @param context Context
	 * @return OpenHelper
	 */
	public static ICalendarDatabaseOpenHelper getInstance(Context context) {
		// The first caller's Context is the one the helper keeps for its lifetime.
		if (_instance == null) {
			_instance = new ICalendarDatabaseOpenHelper(context);
		}
		return _instance;
	}

	/**
	 * コンストラクタ
	 * @param context Context
	 */
	private ICalendarDatabaseOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		ICalendarData.create(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops both tables and recreates them empty, so all stored events and
		// source ids are lost.
		ICalendarData.drop(db);
		onCreate(db);
	}
}
