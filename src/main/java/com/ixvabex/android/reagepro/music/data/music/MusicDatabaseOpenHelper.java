/*
 * Opens the store music SQLite database through one shared helper, creating the MusicData schema
 * on first open and rebuilding it when the version changes.
 */
package com.ixvabex.android.reagepro.music.data.music;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MusicDatabaseOpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "store_music.db";

	private static final int DATABASE_VERSION = 3;

	private static MusicDatabaseOpenHelper _instance;

	/**
	 * Lazily creates one process-wide instance; the context passed on the first call is the one it
	 * keeps.
	 */
	public static MusicDatabaseOpenHelper getInstance(final Context context) {
		if (_instance == null) {
			_instance = new MusicDatabaseOpenHelper(context);
		}
		return _instance;
	}

	private MusicDatabaseOpenHelper(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		MusicData.create(db);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		MusicData.drop(db);

		onCreate(db);
	}

}
