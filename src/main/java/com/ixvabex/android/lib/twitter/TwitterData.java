/*
 * Stores tweets in SQLite, split by source tag, and keeps one instance per tag. The instances are
 * cached through soft references. The database has three tables: timeline, user and source. Each
 * timeline row carries its source id and points to a user through user_index_ptr, and select joins
 * the two tables for display. The download code writes rows through insert and insertUser, then
 * calls notifyChange. notifyChange posts onChanged to every registered observer on the main
 * thread.
 */
package com.ixvabex.android.lib.twitter;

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

public class TwitterData {
	
	/**
	 * デバッグタグ
	 */
	private static final String TAG = "TwitterData";
	
	/**
	 * テーブル名
	 */
	private final static String TABLE_TIMELINE = "timeline";				// タイムライン
	private final static String TABLE_USER = "user";						// ユーザ
	private final static String TABLE_SOURCE = "source";					// ソース
	
	/**
	 * フィールド名
	 */
	private final static String FIELD_SOURCE_TAG = "source_tag";
	
	/**
	 * タイムラインテーブルのフィールド
	 */
	enum TimelineField {
		/**
		 * The order of these constants is the column order of the CREATE TABLE. _id is INTEGER
		 * PRIMARY KEY, so it is the rowid.
		 */
		_id("_id", "INTEGER PRIMARY KEY"),
		source_id("source_id", "INTEGER NOT NULL"),
		id("id", "TEXT NOT NULL"),
		text("text", "TEXT NOT NULL"),
		created_at("created_at", "INTEGER NOT NULL"),
		/**
		 * Holds the user_index of the matching user row, and the join in select matches on it.
		 */
		user_index_ptr("user_index_ptr", "INTEGER NOT NULL");
		
		/**
		 * フィールド名
		 * @return
		 */
		String getName() {
			return this._name;
		}
		
		/**
		 * 作成時のパラメータ文字列
		 * @return
		 */
		String getCreateParams() {
			return this._createParams;
		}
		
		private TimelineField(String name, String createParams) {
			this._name = name;
			this._createParams = createParams;
		}
		
		private String _name;
		private String _createParams;
	}
	
	/**
	 * ユーザテーブルのフィールド
	 */
	enum UserField {
		/**
		 * INTEGER PRIMARY KEY makes user_index the rowid, so the value insertUser returns is the
		 * key that timeline rows store.
		 */
		user_index("user_index", "INTEGER PRIMARY KEY"),
		user_id("user_id", "TEXT NOT NULL"),
		user_screen_name("user_screen_name", "TEXT NOT NULL"),
		user_name("user_name", "TEXT NOT NULL"),
		user_profile_image_url("user_profile_image_url", "TEXT"),
		user_profile_image("user_profile_image", "BLOB");
		
		/**
		 * フィールド名
		 * @return
		 */
		String getName() {
			return this._name;
		}
		
		/**
		 * 作成時のパラメータ文字列
		 * @return
		 */
		String getCreateParams() {
			return this._createParams;
		}

		private UserField(String name, String createParams) {
			this._name = name;
			this._createParams = createParams;
		}

		private String _name;
		private String _createParams;
	}
	
	/**
	 * Viewに露出するフィールド
	 */
	public enum Field {
		/**
		 * These are the column names a view can expect in the joined cursor. They repeat the
		 * timeline and user names without the internal keys.
		 */
		_id(TimelineField._id.getName()),
		id(TimelineField.id.getName()),
		text(TimelineField.text.getName()),
		created_at(TimelineField.created_at.getName()),
		user_id(UserField.user_id.getName()),
		user_screen_name(UserField.user_screen_name.getName()),
		user_name(UserField.user_name.getName()),
		user_profile_image_url(UserField.user_profile_image_url.getName()),
		user_profile_image(UserField.user_profile_image.getName());
		
		/**
		 * フィールド名の取得
		 * @return
		 */
		public String getName() {
			return this._name;
		}

		private Field(String name) {
			this._name = name;
		}

		private String _name;
	}
	
	/**
	 * インスタンス
	 */
	public static TwitterData getInstance(Context context, TwitterQuery query) {
		// Instances are keyed by the query's source tag, so queries with the same tag share one
		// instance and one observer list.
		String sourceTag = query.getSourceTag();
		
		TwitterData twitterData = null;
		if (TwitterData._instances.containsKey(sourceTag)) {
			// The soft reference may have been cleared under memory pressure. A new instance then
			// replaces the entry, and getSourceId gives it the same source id as before.
			twitterData = TwitterData._instances.get(sourceTag).get();
			if (twitterData != null) {
				return twitterData;
			}
		}
		
		twitterData = new TwitterData(context, query);
		TwitterData._instances.put(sourceTag, new SoftReference<TwitterData>(twitterData));
		
		return twitterData;
	}
	
	/* テーブルの作成
	 * 
	 * @param db
	 */
	static void create(SQLiteDatabase db) {
		// タイムラインテーブルの作成
		StringBuffer timelineCreateSql = new StringBuffer();
		// Builds "CREATE TABLE timeline(" and then one "name params, " pair for each field.
		timelineCreateSql.append(String.format("CREATE TABLE %s(", TABLE_TIMELINE));
		for (TimelineField temp : TimelineField.values()) {
			timelineCreateSql.append(String.format("%s %s, ", temp.getName(), temp.getCreateParams()));
		}
		// Only the final comma is replaced, with ");". For example, "CREATE TABLE user(a X, b Y, "
		// becomes "CREATE TABLE user(a X, b Y); ".
		timelineCreateSql.replace(timelineCreateSql.length() - 2, timelineCreateSql.length() - 1, ");");
		
		String temp = timelineCreateSql.toString();
		Log.d(TwitterData.TAG, temp);
		db.execSQL(temp);
		
		// ユーザテーブルの作成
		StringBuffer userCreateSql = new StringBuffer();
		userCreateSql.append(String.format("CREATE TABLE %s(", TABLE_USER));
		for (UserField temp2 : UserField.values()) {
			userCreateSql.append(String.format("%s %s, ", temp2.getName(), temp2.getCreateParams()));
		}
		userCreateSql.replace(userCreateSql.length() - 2, userCreateSql.length() - 1, ");");
		
		String temp2 = userCreateSql.toString();
		Log.d(TwitterData.TAG, temp2);
		db.execSQL(temp2);
		
		// ソーステーブルの作成
		String temp3 = String.format(
				"CREATE TABLE %s(_id INTEGER PRIMARY KEY, %s TEXT NOT NULL);",
				TABLE_SOURCE, FIELD_SOURCE_TAG
				);
		Log.d(TwitterData.TAG, temp3);
		// The source table maps each tag to an _id, which is stored as source_id in timeline rows.
		db.execSQL(temp3);
	}
	
	/**
	 * テーブルの破棄
	 * 
	 * @param db
	 */
	public static void drop(SQLiteDatabase db) {
		// テーブルの削除 (タイムライン)
		db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_TIMELINE));
		
		// テーブルの削除 (ユーザ)
		db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_USER));
		
		// テーブルの削除 (ソース)
		db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_SOURCE));
	}
	
	/**
	 * テーブルのすべての項目を削除
	 * 
	 * @param db
	 */
	public static void cleanup(SQLiteDatabase db) {
		// タイムラインの削除
		db.execSQL(String.format("delete from %s", TABLE_TIMELINE));

		// ユーザの削除
		db.execSQL(String.format("delete from %s", TABLE_USER));

		// ソースの削除
		db.execSQL(String.format("delete from %s", TABLE_SOURCE));
	}
	
	/**
	 * コンストラクタ (インスタンスは取得させない)
	 * 
	 * @param context
	 * @param query
	 */
	private TwitterData(Context context, TwitterQuery query) {
		this._openHelper = TwitterDatabaseOpenHelper.getInstance(context);
		// Looks up the tag's row, or creates it, at construction, so every query below is fixed to
		// this source.
		this._sourceId = getSourceId(query.getSourceTag());

		// The source id is written into the SQL text, and only the date range stays as bind
		// arguments. With source id 3 this gives "... LEFT JOIN user ON (user_index_ptr =
		// user_index) WHERE source_id = 3 AND created_at >= ? AND created_at <= ? ORDER BY
		// created_at DESC". UserField.user_index is formatted through the enum's toString, which
		// is its constant name.
		this._querySelectDate = String.format(
				"SELECT * FROM %s LEFT JOIN %s ON (%s = %s) WHERE %s = %d AND %s >= ? AND %s <= ? ORDER BY %s DESC",
				TABLE_TIMELINE,													// Twitterのタイムライン
				TABLE_USER,														// ユーザ情報
				TimelineField.user_index_ptr.getName(), UserField.user_index,	// ユーザインデックス
				TimelineField.source_id.getName(), this._sourceId,				// ソースID
				TimelineField.created_at.getName(),								// 期間 min 値
				TimelineField.created_at.getName(),								// 期間 max 値
				TimelineField.created_at.getName()								// 現在日時のソートキー
				);
		
		this._querySelectId = String.format(
				"SELECT * FROM %s WHERE %s = %d AND %s = ?",
				TABLE_TIMELINE,
				TimelineField.source_id.getName(), this._sourceId,
				TimelineField.id.getName()
				);
	}
	
	// 選択(日付順)
	public Cursor select(long min, long max) {
		SQLiteDatabase db = this._openHelper.getReadableDatabase();
		
		// Both bounds are inclusive. They are passed as strings because rawQuery takes only string
		// arguments.
		return db.rawQuery(this._querySelectDate,
				new String[] {
				Long.toString(min),
				Long.toString(max)
				});
	}
	
	// ID選択
	Cursor select(String id) {
		SQLiteDatabase db = this._openHelper.getReadableDatabase();

		// Finds a stored tweet by its Twitter id within this source, which is how the download
		// code detects tweets it already has.
		return db.rawQuery(this._querySelectId, new String[] { id });
	}
	
	// 挿入
	long insert(ContentValues values) {
		SQLiteDatabase db = this._openHelper.getWritableDatabase();

		// Writes this instance's source id into the caller's ContentValues, so every insert is
		// tagged with its source.
		values.put(TimelineField.source_id.getName(), this._sourceId);

		return db.insert(TABLE_TIMELINE, null, values);
	}
	
	// 更新
	long update(ContentValues values) {
		SQLiteDatabase db = this._openHelper.getWritableDatabase();

		values.put(TimelineField.source_id.getName(), this._sourceId);

		// The row is chosen by the "_id" entry in values, which the caller must supply.
		return db.update(TABLE_TIMELINE, values, String.format("_id = %d",
				values.getAsInteger("_id")), null);
	}
	
	// 削除
	void delete(int rowId) {
	}
	
	// ユーザの取得
	Cursor selectUser(String userId) {
		SQLiteDatabase db = this._openHelper.getReadableDatabase();
		
		// A null column list returns all columns, including user_index and user_profile_image_url,
		// which the download code reads.
		return db.query(
				TABLE_USER,
				null,
				String.format("%s = ?", UserField.user_id.getName()),
				new String[] { userId }, null, null, null);
	}
	
	// ユーザの挿入
	long insertUser(ContentValues values) {
		SQLiteDatabase db = this._openHelper.getWritableDatabase();
		
		// Returns the new rowid, which is the user_index, or -1 when SQLiteDatabase.insert fails.
		return db.insert(TABLE_USER, null, values);
	}
	
	// ユーザの更新
	int updateUser(long index, ContentValues values) {
		SQLiteDatabase db = this._openHelper.getWritableDatabase();
		
		return db.update(TABLE_USER, values, String.format("%s = %d", UserField.user_index.getName(), index), null);
	}
	
	// ID選択
	String getLatestId() {
		SQLiteDatabase db = this._openHelper.getReadableDatabase();
		
		// Takes only the newest row of this source by created_at, with limit "1".
		// TimelineField.source_id formats to its constant name, which matches the column.
		Cursor cursor = db.query(
				TABLE_TIMELINE,
				new String[] {
						TimelineField.id.getName()
				},
				String.format("%s = %d", TimelineField.source_id, this._sourceId),
				null, null, null,
				String.format("%s DESC", TimelineField.created_at.getName()),
				"1"
				);
		
		try {
			if (cursor.moveToNext()) {
				return cursor.getString(0);
			}
		} finally {
			cursor.close();
		}
		
		// null when this source has no stored tweets yet.
		return null;
	}

	// 変更通知オブジェクトの登録
	void registerDataSetObserver(DataSetObserver observer) {
		// The list is locked on itself because notifyChange may run on a worker thread.
		synchronized (this._dataSetObservers) {
			this._dataSetObservers.add(observer);
		}
	}
	
	// 変更通知オブジェクトの解除
	void unregisterDataSetObserver(DataSetObserver observer) {
		synchronized (this._dataSetObservers) {
			this._dataSetObservers.remove(observer);
		}
	}
	
	// 変更を通知
	void notifyChange() {
		synchronized (this._dataSetObservers) {
			// Posting to the main looper lets a background download trigger UI work safely. The
			// lock covers only the posting, not the onChanged calls, which run later.
			final Handler handler = new Handler(Looper.getMainLooper());

			for (final DataSetObserver observer : this._dataSetObservers) {
				handler.post(new Runnable() {
					public void run() {
						observer.onChanged();
					}
				});
			}
		}
	}
	
	/*
	 * ソースIDの取得/登録
	 */
	private long getSourceId(String tag) {
		// DB
		SQLiteDatabase db = this._openHelper.getWritableDatabase();
		
		// IDの検索
		Cursor cursor = db.query(TABLE_SOURCE, new String[] { "_id" }, String.format("%s = ?", FIELD_SOURCE_TAG), new String[] { tag }, null, null, null);
		try {
			// An unknown tag is inserted, and its new rowid becomes the source id.
			// SQLiteDatabase.insert returns -1 on failure.
			if (!cursor.moveToFirst()) {
				ContentValues values = new ContentValues();
				values.put(FIELD_SOURCE_TAG, tag);
				return db.insert(TABLE_SOURCE, null, values);
			} else {
				// The existing _id is read as an int and widened to long.
				return cursor.getInt(0);
			}
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * インスタンス
	 */
	private static final HashMap<String, SoftReference<TwitterData>> _instances = new HashMap<String, SoftReference<TwitterData>>();
	
	/**
	 * ソースID
	 */
	private final long _sourceId; 
	
	/**
	 * 期間item選択用クエリ
	 */
	private final String _querySelectDate;
	
	/**
	 * ID選択用クエリ
	 */
	private final String _querySelectId;
	
	/**
	 * データベースクラス
	 */
	private final TwitterDatabaseOpenHelper _openHelper;
	
	/**
	 * dataSetObservers
	 */
	private ArrayList<DataSetObserver> _dataSetObservers = new ArrayList<DataSetObserver>();
}
