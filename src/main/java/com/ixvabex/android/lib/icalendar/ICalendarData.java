/*
 * Stores iCalendar events in SQLite, with one instance per source string. getInstance caches
 * instances behind soft references keyed by source. The private constructor maps the source to a
 * row id in ics_source, adding a row on first use, and prebuilds two queries filtered by that id.
 * select, insert and update all go through the shared open helper, and writes stamp the source id
 * onto the values. After writing, callers invoke notifyChange, which posts onChanged for each
 * registered observer to the main thread.
 */
package com.ixvabex.android.lib.icalendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.ixvabex.android.lib.utils.Log;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class ICalendarData {

	// カレンダーデータテーブル
	public enum Field {
		 /**
		  * Each constant gives a column name and its SQL definition; create emits them in
		  * declaration order, so a new constant becomes a new column only when the tables are
		  * built.
		  */
		 _id             ("_id", "INTEGER PRIMARY KEY")
		,source_id       ("source_id", "INTEGER NOT NULL")
		,uid             ("uid", "TEXT NOT NULL")
		,create_datetime ("create_datetime", "INTEGER NOT NULL")
		,start_datetime  ("start_datetime", "INTEGER NOT NULL")
		,end_datetime    ("end_datetime", "INTEGER NOT NULL")
		,is_dateformat   ("is_dateformat", "INTEGER NOT NULL")
		,summary         ("summary", "TEXT")
		,description     ("description", "TEXT")
		,location        ("location", "TEXT")
		;
		private String _name;
		private String _createParams;
	    Field(String name, String createParams){ _name=name; _createParams=createParams; }
	    public String getName() { return _name; }
	    String getCreateParams() { return _createParams; }
	}

	/**
	 * Column of ics_source that holds the source string used as the lookup key.
	 */
	private static final String FIELD_SOURCE_URL = "source_url";

	// ログ用TAG
	private static final String TAG = "ICalendarData";

	// テーブル名
	private static final String TABLE = "ics";

	// テーブル名 (ソース情報)
	private static final String TABLE_SOURCE = "ics_source";

	// インスタンスキャッシュ
	private static final HashMap<String, SoftReference<ICalendarData>> _instances = new HashMap<String, SoftReference<ICalendarData>>();

	// インスタンス生成
	public static ICalendarData getInstance(Context context, String source) {
		ICalendarData instance = null;
		// A key whose soft reference was cleared under memory pressure yields null here, so a
		// fresh instance is built and replaces the entry.
		if (_instances.containsKey(source))
			instance = _instances.get(source).get();
		if (instance  == null) {
			instance = new ICalendarData(context, source);
			_instances.put(source, new SoftReference<ICalendarData>(instance));
		}
		return instance;
	}

	// OpenHelper
	private final ICalendarDatabaseOpenHelper _openHelper;
	/**
	 * Row id of this source in ics_source; every query and write of this instance is limited to
	 * it.
	 */
	private final long _sourceId;
	/**
	 * The source id is formatted directly into the SQL, while the date bounds and uid are left as
	 * bind arguments.
	 */
	private final String _querySelectDate;
	private final String _querySelectUid;
	private ArrayList<DataSetObserver> _dataSetObservers = new ArrayList<DataSetObserver>();

	/**
	 * iCalendarテーブルの作成
	 * @param db SQLiteDatabase
	 */
	static void create(SQLiteDatabase db) {

		// カレンダーデータテーブルの作成
		StringBuffer buff = new StringBuffer();
		buff.append(String.format("CREATE TABLE %s(", TABLE));
		for (Field field : Field.values()) {
			buff.append(String.format("%s %s, ", field.getName(), field.getCreateParams()));
		}
		// Only the trailing comma is replaced: "..., location TEXT, " becomes "..., location
		// TEXT); ", leaving a harmless trailing space.
		buff.replace(buff.length() - 2, buff.length() - 1, ");");
		String sql = buff.toString();
		Log.d(TAG, sql);
		db.execSQL(sql);

		// カレンダーデータベースURLテーブルの作成
		sql = String.format("CREATE TABLE %s(_id INTEGER PRIMARY KEY, %s TEXT NOT NULL);", TABLE_SOURCE, FIELD_SOURCE_URL);
		Log.d(TAG, sql);
		db.execSQL(sql);
	}

	/**
	 * iCalendarテーブルをDROP
	 * @param db
	 */
	public static void drop(SQLiteDatabase db) {
		// IF EXISTS lets onUpgrade call this even when a table was never created.
		db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE));
		db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_SOURCE));
	}

	/**
	 * iCalendarテーブルをクリーンアップ
	 * @param db
	 */
	public static void cleanup(SQLiteDatabase db) {
		// Deletes rows of every source at once, not only the source of any one instance.
		db.execSQL(String.format("delete from %s", TABLE));
		db.execSQL(String.format("delete from %s", TABLE_SOURCE));
	}


	/**
	 * コンストラクタ
	 * @param context Context
	 */
	private ICalendarData(Context context, String source) {
		_openHelper = ICalendarDatabaseOpenHelper.getInstance(context);
		_sourceId = getSourceId(source);
		// select(a, b) keeps events with end >= a and start <= b, meaning those that overlap the
		// window; for example, an event from 10 to 20 matches a window from 15 to 30.
		_querySelectDate = String.format("SELECT * FROM %s WHERE %s = %d AND %s >= ? AND %s <= ? ORDER BY %s DESC", TABLE, Field.source_id.getName(), _sourceId, Field.end_datetime.getName(), Field.start_datetime.getName(), Field.start_datetime.getName());
		_querySelectUid = String.format("SELECT * FROM %s WHERE %s = %d AND %s = ?", TABLE, Field.source_id.getName(), _sourceId, Field.uid.getName());
	}

	/**
	 * 期間範囲選択
	 * @param startDateTime 開始日時
	 * @param endDateTime 終了日時
	 * @return カーソル
	 */
	public Cursor select(long startDateTime, long endDateTime) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		return db.rawQuery(_querySelectDate, new String[] { Long.toString(startDateTime), Long.toString(endDateTime) });
	}

	/**
	 * UID指定選択
	 * @param uid UID
	 * @return カーソル
	 */
	Cursor select(String uid) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		return db.rawQuery(_querySelectUid, new String[] { uid });
	}

	/**
	 * レコード追加
	 * @param value レコード
	 * @return 追加したrowId
	 */
	long insert(ContentValues value) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		// source_id is always overwritten here, so a value set by the caller is ignored.
		value.put(Field.source_id.getName(), _sourceId);
		return db.insert(TABLE, null, value);
	}

	/**
	 * レコード更新
	 * @param value レコード
	 * @return 更新したレコード数
	 */
	long update(ContentValues value) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		value.put(Field.source_id.getName(), _sourceId);
		// The row is chosen by the _id in the values; if _id is absent, the formatted clause reads
		// "_id = null", which matches no row, and 0 is returned.
		return db.update(TABLE, value, String.format("_id = %d", value.getAsInteger(Field._id.getName())), null);
	}

	/**
	 * レコード削除
	 * @param id ID
	 */
	void delete(int id) {
		// TODO 未実装
	}

	/**
	 * 指定したオブサーバーを登録する.
	 * @param observer オブサーバー
	 */
	void registerDataSetObserver(DataSetObserver observer) {
		// Locks on the list so that add and remove cannot run while notifyChange is iterating over
		// it.
		synchronized(_dataSetObservers) {
			_dataSetObservers.add(observer);
		}
	}

	/**
	 * 指定したオブサーバーを購読中から削除する.
	 * @param observer オブサーバー
	 */
	void unregisterDataSetObserver(DataSetObserver observer) {
		synchronized(_dataSetObservers) {
			_dataSetObservers.remove(observer);
		}
	}

	/**
	 * 変更通知
	 */
	void notifyChange() {
		synchronized(_dataSetObservers) {
			// The callbacks run later on the main thread, after the lock has been released, so an
			// observer may requery and touch UI-bound cursors.
			Handler handler = new Handler(Looper.getMainLooper());
			// Observers are captured at the moment of posting, so one unregistered after this loop
			// is still called once.
			for (final DataSetObserver observer : _dataSetObservers) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						observer.onChanged();
					}
				});
			}
		}
	}

	/**
	 * ソースIDの取得<br>
	 * 引数のソースがデータベースに存在しない場合は新しくIDを発行してそのIDを返す
	 * @param source URL
	 * @return ID
	 */
	private long getSourceId(String source) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		Cursor cursor = db.query(TABLE_SOURCE, new String[] { "_id" }, FIELD_SOURCE_URL + " = ?", new String[] { source }, null, null, null);
		try {
			// No matching row means a new source; insert returns the new row id, or -1 if the
			// insert fails.
			if (!cursor.moveToFirst()) {
				ContentValues values = new ContentValues();
				values.put(FIELD_SOURCE_URL, source);
				return db.insert(TABLE_SOURCE, null, values);
			}
			// The existing row id is read as an int and widened to long.
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}
}
