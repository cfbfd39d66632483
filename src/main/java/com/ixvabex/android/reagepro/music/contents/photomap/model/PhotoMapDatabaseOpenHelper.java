package com.ixvabex.android.reagepro.music.contents.photomap.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database of the photo map: the table <code>PhotoMap</code> caches the photos
 * the photo API returned (guid, thumbnail_url, thumbnail, description (the URL
 * opened on a tap), latitude, longitude).
 */
public class PhotoMapDatabaseOpenHelper extends SQLiteOpenHelper {
	// If you change the database schema, you must increment the database version.
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "photomap.db";

	private static PhotoMapDatabaseOpenHelper _instance = null;

	public static synchronized PhotoMapDatabaseOpenHelper getInstance(Context context) {
		if (_instance == null) {
			_instance = new PhotoMapDatabaseOpenHelper(context.getApplicationContext());
		}
		return _instance;
	}

	private PhotoMapDatabaseOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase) {
		sqliteDatabase.execSQL("create table PhotoMap( _id INTEGER PRIMARY KEY,guid text,thumbnail_url text,thumbnail blob,description text,latitude text,longitude text);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase, int oldVersion, int newVersion) {
		// the table is only a cache: rebuild it
		sqliteDatabase.execSQL("drop table if exists PhotoMap;");
		onCreate(sqliteDatabase);
	}
}
