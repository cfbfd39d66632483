/*
 * Stores feed items, their categories and their read state in one SQLite database. The tables for
 * check-in notifications and frames are only created and dropped here. Instances are cached per
 * ordered list of feed URLs as soft references in a static map. The constructor resolves each URL
 * to a row of the source table, inserting it if absent, and builds a comma list of those IDs.
 * Every query uses that list in an IN clause to limit results to the instance's own feeds. Item
 * queries pass through selectItems, which adds feed URL, type and read flag. Writes run in
 * transactions and delete image files that are replaced or orphaned. notifyChange posts onChanged
 * to observers on the main thread.
 */
package com.ixvabex.android.lib.rss;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.ixvabex.android.lib.utils.Log;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * RSS データ (rss.db)
 * <p>
 * フィードURLの組ごとのインスタンスで、そのフィードの記事・カテゴリを扱う。
 * 同じデータベースには、チェックイン通知 (観光スポット) とフレームカメラのテーブルも置く。
 * <p>
 * 記事の GUID は "ソースID/フィード上のGUID" の形で保存する ({@link #createUniqueString(String)})。
 * 記事のカーソルには feed_url, feed_type と already_read (未読管理テーブルに行があれば 1) の列も付く。
 */
public class RssData {

	/**
	 * デバッグタグ
	 */
	private static final String TAG = "RssData";

	/**
	 * テーブル名
	 */
	private static final String TABLE_RSS = "rss";											// 記事
	private static final String TABLE_SOURCE = "rss_source";								// フィード
	private static final String TABLE_CATEGORY = "rss_category";							// カテゴリ
	private static final String TABLE_CATEGORY_ASSOCIATION = "rss_category_association";	// 記事とカテゴリの関連
	private static final String TABLE_UNREAD = "rss_unread";								// 未読管理
	private static final String TABLE_CHECKIN = "checkin_notification";						// チェックイン通知
	private static final String TABLE_FRAME = "frame";										// フレーム
	private static final String TABLE_FRAME_ACQUISITION_CONDITION = "frame_acquisition_condition";	// フレーム取得条件
	private static final String TABLE_FRAME_ACQUIRED = "frame_acouired";					// 取得済みフレーム

	/**
	 * テーブルの列: 名前と作成時のパラメータ
	 */
	private interface Column {
		/**
		 * Every implementation is an enum, so name() returns the constant's name and column names
		 * equal the constant names.
		 */
		String name();

		/**
		 * The returned text is written after the column name in CREATE TABLE; null marks a name
		 * that is not a stored column.
		 */
		String getCreateParams();
	}

	/**
	 * 記事テーブルのフィールド
	 */
	public enum Field implements Column {
		/**
		 * The declaration order here becomes the column order of the created table.
		 */
		_id("INTEGER PRIMARY KEY"),
		rss_source_id("INTEGER NOT NULL"),
		guid("TEXT NOT NULL"),
		title("TEXT"),
		subtitle("TEXT"),
		location("TEXT"),
		category("TEXT"),
		link("TEXT"),
		description("TEXT"),
		description_plane("TEXT"),				// タグを除いた本文
		pubDate("INTEGER NOT NULL DEFAULT 0"),	// 公開日時 (スケジュールはスケジュール日)
		schedulePubDate("INTEGER"),				// スケジュールの公開日時
		scheduleTime("TEXT"),
		fromDate("INTEGER"),
		toDate("INTEGER"),
		geo_lat("TEXT"),
		geo_lon("TEXT"),
		checkin_type("INTEGER"),
		near_north_east_lat("TEXT"),
		near_north_east_lon("TEXT"),
		near_south_west_lat("TEXT"),
		near_south_west_lon("TEXT"),
		close_north_east_lat("TEXT"),
		close_north_east_lon("TEXT"),
		close_south_west_lat("TEXT"),
		close_south_west_lon("TEXT"),
		price("TEXT"),
		tel("TEXT"),
		businessHour("TEXT"),
		thumbnail_url("TEXT"),
		thumbnail("BLOB"),
		image_url("TEXT"),
		image_local_path("TEXT"),
		photo_caption("TEXT"),
		item_index("INTEGER NOT NULL DEFAULT 0");	// フィード内の並び順

		private final String _createParams;

		private Field(String createParams) {
			_createParams = createParams;
		}

		public String getCreateParams() {
			return _createParams;
		}
	}

	/**
	 * カテゴリテーブルのフィールド
	 */
	public enum CategoryField implements Column {
		_id("INTEGER PRIMARY KEY"),
		rss_source_id("INTEGER NOT NULL"),
		name("TEXT NOT NULL"),
		thumbnail_image_url("TEXT"),	// アルバム画像URL (写真)
		album_thumbnail("BLOB"),		// アルバム画像のサムネイル (写真)
		album_comment1("TEXT"),			// アルバムコメント (写真)
		album_comment2("TEXT"),
		/**
		 * item_count has no create parameters, so createTable leaves it out; it exists only as an
		 * alias computed by selectCategory.
		 */
		item_count(null);				// 記事数 (selectCategory の集計列)

		private final String _createParams;

		private CategoryField(String createParams) {
			_createParams = createParams;
		}

		/**
		 * @return 作成時のパラメータ。テーブルに持たない列は null
		 */
		public String getCreateParams() {
			return _createParams;
		}
	}

	/**
	 * 記事とカテゴリの関連テーブルのフィールド
	 */
	private enum CategoryAssociationField implements Column {
		/**
		 * Each row links one item to one category, so an item can belong to several categories and
		 * a category can hold many items.
		 */
		_id("INTEGER PRIMARY KEY"),
		item_id("INTEGER NOT NULL"),
		category_id("INTEGER NOT NULL");

		private final String _createParams;

		private CategoryAssociationField(String createParams) {
			_createParams = createParams;
		}

		public String getCreateParams() {
			return _createParams;
		}
	}

	/**
	 * フィード (ソース) テーブルのフィールド
	 */
	public enum SourceField implements Column {
		_id("INTEGER PRIMARY KEY"),
		feed_url("TEXT NOT NULL"),
		feed_type("TEXT");				// データソースの種類 (news, schedule, sight_seeing, Photo など)

		private final String _createParams;

		private SourceField(String createParams) {
			_createParams = createParams;
		}

		public String getCreateParams() {
			return _createParams;
		}
	}

	/**
	 * 未読管理テーブルのフィールド
	 */
	private enum UnreadField implements Column {
		_id("INTEGER PRIMARY KEY"),
		feed_url("TEXT NOT NULL"),
		guid("TEXT NOT NULL");

		private final String _createParams;

		private UnreadField(String createParams) {
			_createParams = createParams;
		}

		public String getCreateParams() {
			return _createParams;
		}
	}

	/**
	 * チェックイン通知テーブルのフィールド
	 */
	public enum CheckinField implements Column {
		_id("INTEGER PRIMARY KEY"),
		guid("TEXT NOT NULL"),							// 記事の GUID
		title("TEXT"),
		checkin_type("INTEGER"),
		is_checkin("INTEGER NOT NULL DEFAULT 0"),		// 1: チェックイン済み
		checkin_date("INTEGER NOT NULL DEFAULT 0"),
		near_north_east_lat("TEXT"),
		near_north_east_lon("TEXT"),
		near_south_west_lat("TEXT"),
		near_south_west_lon("TEXT"),
		close_north_east_lat("TEXT"),
		close_north_east_lon("TEXT"),
		close_south_west_lat("TEXT"),
		close_south_west_lon("TEXT"),
		near_notification_date("INTEGER NOT NULL DEFAULT 0"),	// 周辺エリア通知日時
		close_notification_date("INTEGER NOT NULL DEFAULT 0"),	// 至近エリア通知日時
		fromDate("INTEGER"),
		toDate("INTEGER");

		private final String _createParams;

		private CheckinField(String createParams) {
			_createParams = createParams;
		}

		public String getCreateParams() {
			return _createParams;
		}
	}

	/**
	 * フレームテーブルのフィールド
	 */
	public enum FrameField implements Column {
		_id("INTEGER PRIMARY KEY"),
		frame_id("TEXT NOT NULL"),
		frame_name("TEXT"),
		sequence_no("INTEGER"),
		sub_title("TEXT"),
		message("TEXT"),
		frame_image_name("TEXT"),
		thumbnail_image_name("TEXT"),
		thumbnail_image_blob("BLOB"),
		expiration_date("TEXT"),
		acquisition_condition("INTEGER"),
		delete_flg("INTEGER NOT NULL DEFAULT 0"),
		language_code("TEXT");

		private final String _createParams;

		private FrameField(String createParams) {
			_createParams = createParams;
		}

		public String getCreateParams() {
			return _createParams;
		}
	}

	/**
	 * フレーム取得条件 (チェックインスポット) テーブルのフィールド
	 */
	public enum FrameAcquisitionCondition implements Column {
		_id("INTEGER PRIMARY KEY"),
		frame_id("TEXT NOT NULL"),
		expiration_date("TEXT"),
		spot_id("TEXT"),
		language_code("TEXT");

		private final String _createParams;

		private FrameAcquisitionCondition(String createParams) {
			_createParams = createParams;
		}

		public String getCreateParams() {
			return _createParams;
		}
	}

	/**
	 * 取得済みフレームテーブルのフィールド
	 */
	public enum FrameAcquiredField implements Column {
		_id("INTEGER PRIMARY KEY"),
		frame_id("TEXT NOT NULL"),
		acquisition_condition("INTEGER"),
		expiration_date("TEXT"),
		get_fame_date("TEXT"),					// 取得日 (yyyyMMdd)
		frame_image_name("TEXT"),
		frame_image_blob("BLOB"),
		delete_flg("INTEGER NOT NULL DEFAULT 0"),
		language_code("TEXT");

		private final String _createParams;

		private FrameAcquiredField(String createParams) {
			_createParams = createParams;
		}

		public String getCreateParams() {
			return _createParams;
		}
	}

	/**
	 * 既読列の名前 (1: 既読 0: 未読。未読管理テーブルに行がある記事が既読)
	 */
	private static final String COLUMN_ALREADY_READ = "already_read";

	/**
	 * 記事の選択 (フィードURL・種類・既読付き)
	 */
	private static final String SQL_SELECT_ITEMS = String.format(
			"SELECT %1$s.*, %2$s.%3$s AS %3$s, %2$s.%4$s AS %4$s, "
			+ "(CASE WHEN EXISTS (SELECT 1 FROM %7$s u WHERE u.%8$s = %1$s.%9$s) THEN 1 ELSE 0 END) AS %10$s "
			+ "FROM %1$s INNER JOIN %2$s ON (%1$s.%5$s = %2$s.%6$s)",
			TABLE_RSS, TABLE_SOURCE,
			SourceField.feed_url.name(), SourceField.feed_type.name(),
			Field.rss_source_id.name(), SourceField._id.name(),
			TABLE_UNREAD, UnreadField.guid.name(), Field.guid.name(), COLUMN_ALREADY_READ);

	/**
	 * 記事の既定の並び (新しい順、同時刻はフィードの順)
	 */
	private static final String ORDER_BY_PUBDATE = String.format(
			"%1$s.%2$s DESC, %1$s.%3$s ASC",
			TABLE_RSS, Field.pubDate.name(), Field.item_index.name());

	/**
	 * スケジュールの並び (日付・時刻の早い順)
	 */
	private static final String ORDER_BY_SCHEDULE = String.format(
			"%1$s.%2$s ASC, %1$s.%3$s ASC, %1$s.%4$s ASC",
			TABLE_RSS, Field.pubDate.name(), Field.scheduleTime.name(), Field.item_index.name());

	/**
	 * フィードに書かれた順
	 */
	private static final String ORDER_BY_FEED = String.format(
			"%1$s.%2$s ASC, %1$s.%3$s ASC",
			TABLE_RSS, Field.rss_source_id.name(), Field.item_index.name());

	/**
	 * インスタンス (フィードURLの組ごと)
	 */
	private static final HashMap<String, SoftReference<RssData>> _instances = new HashMap<String, SoftReference<RssData>>();

	/**
	 * インスタンスの取得
	 *
	 * @param context	コンテキスト
	 * @param feedUrls	フィードURL
	 * @return インスタンス
	 */
	public static RssData getInstance(Context context, String[] feedUrls) {
		// Passing null types leaves stored feed types untouched.
		return getInstance(context, feedUrls, null);
	}

	/**
	 * インスタンスの取得 (フィードの種類を登録する)
	 *
	 * @param context	コンテキスト
	 * @param feedUrls	フィードURL
	 * @param types		各フィードの種類 (feedUrls と同じ並び。null・空の要素は登録しない)
	 * @return インスタンス
	 */
	public static RssData getInstance(Context context, String[] feedUrls, String[] types) {
		// The key keeps URL order, so the same feeds listed in a different order get a separate
		// instance.
		String key = createInstanceKey(feedUrls);
		RssData rssData = null;
		// The instance is built inside the lock, so concurrent callers with the same key share one
		// object instead of racing to insert source rows.
		synchronized (_instances) {
			SoftReference<RssData> reference = _instances.get(key);
			if (reference != null) {
				// The garbage collector may clear a soft reference under memory pressure; a fresh
				// instance then replaces the map entry.
				rssData = reference.get();
			}
			if (rssData == null) {
				rssData = new RssData(context, feedUrls);
				_instances.put(key, new SoftReference<RssData>(rssData));
			}
		}

		if (types != null) {
			// Types are written on every call, outside the lock, but saveFeedTypes only updates
			// rows whose stored type differs.
			rssData.saveFeedTypes(types);
		}
		return rssData;
	}

	/**
	 * インスタンスの破棄 (再起動時)
	 */
	public static void refresh() {
		synchronized (_instances) {
			// Callers still holding old instances keep using them, but those instances no longer
			// appear in the map that notifyChange scans.
			_instances.clear();
		}
	}

	/**
	 * テーブルの作成
	 *
	 * @param db
	 */
	static void create(SQLiteDatabase db) {
		// Each table's columns come from its enum through createTable, so adding an enum constant
		// adds a column to newly created databases.
		createTable(db, TABLE_RSS, Field.values());									// 記事
		createTable(db, TABLE_SOURCE, SourceField.values());							// フィード
		createTable(db, TABLE_CATEGORY, CategoryField.values());						// カテゴリ
		createTable(db, TABLE_CATEGORY_ASSOCIATION, CategoryAssociationField.values());	// 記事とカテゴリの関連
		createTable(db, TABLE_UNREAD, UnreadField.values());							// 未読管理
		createTable(db, TABLE_CHECKIN, CheckinField.values());							// チェックイン通知
		createTable(db, TABLE_FRAME, FrameField.values());								// フレーム
		createTable(db, TABLE_FRAME_ACQUISITION_CONDITION, FrameAcquisitionCondition.values());	// フレーム取得条件
		createTable(db, TABLE_FRAME_ACQUIRED, FrameAcquiredField.values());			// 取得済みフレーム

		// インデックス
		db.execSQL(String.format("CREATE INDEX %1$s_source_guid ON %1$s(%2$s, %3$s)",
				TABLE_RSS, Field.rss_source_id.name(), Field.guid.name()));
		// These indexes serve the source-and-name lookup in getCategoryId and the joins on the
		// association table in both directions.
		db.execSQL(String.format("CREATE INDEX %1$s_source_name ON %1$s(%2$s, %3$s)",
				TABLE_CATEGORY, CategoryField.rss_source_id.name(), CategoryField.name.name()));
		db.execSQL(String.format("CREATE INDEX %1$s_item ON %1$s(%2$s)",
				TABLE_CATEGORY_ASSOCIATION, CategoryAssociationField.item_id.name()));
		db.execSQL(String.format("CREATE INDEX %1$s_category ON %1$s(%2$s)",
				TABLE_CATEGORY_ASSOCIATION, CategoryAssociationField.category_id.name()));
		// This index serves the EXISTS subquery that computes already_read for each item row.
		db.execSQL(String.format("CREATE INDEX %1$s_guid ON %1$s(%2$s)",
				TABLE_UNREAD, UnreadField.guid.name()));
	}

	/**
	 * テーブルの破棄
	 *
	 * @param db
	 */
	static void drop(SQLiteDatabase db) {
		String[] tables = {
				TABLE_RSS, TABLE_SOURCE, TABLE_CATEGORY, TABLE_CATEGORY_ASSOCIATION, TABLE_UNREAD,
				TABLE_CHECKIN, TABLE_FRAME, TABLE_FRAME_ACQUISITION_CONDITION, TABLE_FRAME_ACQUIRED,
		};
		for (String table : tables) {
			// IF EXISTS lets the drop succeed on a database where some tables were never created.
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", table));
		}
		// Cached instances hold source IDs of the dropped tables, so they are discarded.
		refresh();
	}

	/**
	 * RSS のすべての項目を削除 (言語切り替え時)。
	 * チェックイン状況とフレーム (言語別に保持) は残す。
	 *
	 * @param db
	 */
	public static void cleanup(SQLiteDatabase db) {
		// 保存した画像ファイルの削除
		Cursor cursor = db.query(TABLE_RSS, new String[] { Field.image_local_path.name() },
				String.format("%s IS NOT NULL", Field.image_local_path.name()), null, null, null, null);
		// The file paths are read before the rows are deleted, since the paths come only from
		// those rows.
		try {
			while (cursor.moveToNext()) {
				deleteImageFile(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}

		// Every item-related table is emptied, while the check-in and frame tables keep their
		// rows.
		db.execSQL(String.format("delete from %s", TABLE_RSS));
		db.execSQL(String.format("delete from %s", TABLE_CATEGORY_ASSOCIATION));
		db.execSQL(String.format("delete from %s", TABLE_CATEGORY));
		db.execSQL(String.format("delete from %s", TABLE_SOURCE));
		db.execSQL(String.format("delete from %s", TABLE_UNREAD));

		// ソースIDが変わるので、保持しているインスタンスは使わない
		refresh();
	}

	/**
	 * コンストラクタ (インスタンスは getInstance で取得する)
	 *
	 * @param context
	 * @param feedUrls
	 */
	private RssData(Context context, String[] feedUrls) {
		_openHelper = RssDatabaseOpenHelper.getInstance(context);
		// The URLs are copied so later changes to the caller's array do not change this instance's
		// feeds.
		_feedUrls = feedUrls.clone();
		_sourceIds = new long[_feedUrls.length];

		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < _feedUrls.length; i++) {
			// getSourceId inserts missing feed rows, so building an instance can write to the
			// database; e.g. URLs with IDs 3 and 7 give the list "3,7".
			_sourceIds[i] = getSourceId(_feedUrls[i]);
			if (i > 0) {
				ids.append(',');
			}
			ids.append(_sourceIds[i]);
		}
		_sourceIdList = ids.toString();
	}

	/**
	 * すべての記事 (新しい順)
	 *
	 * @return カーソル
	 */
	public Cursor select() {
		// Newest first; items with the same pubDate keep their feed order through item_index.
		return selectItems(null, null, ORDER_BY_PUBDATE, null);
	}

	/**
	 * 記事 (新しい順、件数指定)
	 *
	 * @param limit		件数
	 * @param offset	開始位置
	 * @return カーソル
	 */
	public Cursor select(int limit, int offset) {
		// Example: limit 20 and offset 40 produce "LIMIT 20 OFFSET 40", the third page of 20
		// items.
		return selectItems(null, null, ORDER_BY_PUBDATE, createLimit(limit, offset));
	}

	/**
	 * カテゴリに関係なくすべての記事 (新しい順)
	 *
	 * @return カーソル
	 */
	public Cursor selectIsAll() {
		return select();
	}

	/**
	 * カテゴリの記事 (新しい順)
	 *
	 * @param category	カテゴリ名 (null のときはすべての記事)
	 * @return カーソル
	 */
	public Cursor selectWithCategory(String category) {
		if (category == null) {
			return select();
		}
		// The category name is bound as the only query argument, matching the single placeholder
		// in the category condition.
		return selectItems(createCategoryCondition(), new String[] { category }, ORDER_BY_PUBDATE, null);
	}

	/**
	 * カテゴリの記事 (新しい順、件数指定)
	 *
	 * @param category	カテゴリ名 (null のときはすべての記事)
	 * @param limit		件数
	 * @param offset	開始位置
	 * @return カーソル
	 */
	public Cursor selectWithCategory(String category, int limit, int offset) {
		if (category == null) {
			return select(limit, offset);
		}
		return selectItems(createCategoryCondition(), new String[] { category }, ORDER_BY_PUBDATE,
				createLimit(limit, offset));
	}

	/**
	 * カテゴリのスケジュール (日付の早い順)
	 *
	 * @param category	カテゴリ名 (null のときはすべての記事)
	 * @return カーソル
	 */
	public Cursor selectWithCategorySchedule(String category) {
		if (category == null) {
			// Schedules are ordered by day, then by the scheduleTime text, then by feed position.
			return selectItems(null, null, ORDER_BY_SCHEDULE, null);
		}
		return selectItems(createCategoryCondition(), new String[] { category }, ORDER_BY_SCHEDULE, null);
	}

	/**
	 * カテゴリの記事を、カテゴリの情報 (名前、アルバム画像・コメント) 付きで選択 (写真アルバム用)
	 *
	 * @param category	カテゴリ名 (null のときはすべての記事を、それぞれ最初のカテゴリの情報付きで)
	 * @param orderBy	並び順 (null のときはフィードに書かれた順)
	 * @return カーソル
	 */
	public Cursor selectWithCategoryCaption(String category, String orderBy) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();

		StringBuilder sql = new StringBuilder();
		// The columns match SQL_SELECT_ITEMS, plus category columns taken from the alias c joined
		// below.
		sql.append(String.format(
				"SELECT %1$s.*, %2$s.%3$s AS %3$s, %2$s.%4$s AS %4$s, "
				+ "c.%5$s AS %5$s, c.%6$s AS %6$s, c.%7$s AS %7$s, c.%8$s AS %8$s, c.%9$s AS %9$s, "
				+ "(CASE WHEN EXISTS (SELECT 1 FROM %12$s u WHERE u.%13$s = %1$s.%14$s) THEN 1 ELSE 0 END) AS %15$s "
				+ "FROM %1$s INNER JOIN %2$s ON (%1$s.%10$s = %2$s.%11$s) ",
				TABLE_RSS, TABLE_SOURCE,
				SourceField.feed_url.name(), SourceField.feed_type.name(),
				CategoryField.name.name(), CategoryField.thumbnail_image_url.name(),
				CategoryField.album_thumbnail.name(), CategoryField.album_comment1.name(),
				CategoryField.album_comment2.name(),
				Field.rss_source_id.name(), SourceField._id.name(),
				TABLE_UNREAD, UnreadField.guid.name(), Field.guid.name(), COLUMN_ALREADY_READ));

		String[] args;
		if (category != null) {
			// With a name, inner joins keep only items linked to a category of that name in this
			// instance's sources. saveCategories links an item to each distinct name once, so an
			// item appears once for each of its own sources that has that name.
			sql.append(String.format(
					"INNER JOIN %1$s a ON (a.%2$s = %3$s.%4$s) INNER JOIN %5$s c ON (c.%6$s = a.%7$s) "
					+ "WHERE c.%8$s = ? AND c.%9$s IN (%10$s) ",
					TABLE_CATEGORY_ASSOCIATION, CategoryAssociationField.item_id.name(), TABLE_RSS, Field._id.name(),
					TABLE_CATEGORY, CategoryField._id.name(), CategoryAssociationField.category_id.name(),
					CategoryField.name.name(), CategoryField.rss_source_id.name(), _sourceIdList));
			args = new String[] { category };
		} else {
			// Without a name, the left join picks the linked category with the smallest ID for
			// each item, and items without categories keep null category columns.
			sql.append(String.format(
					"LEFT JOIN %1$s c ON (c.%2$s = (SELECT MIN(a.%3$s) FROM %4$s a WHERE a.%5$s = %6$s.%7$s)) "
					+ "WHERE %6$s.%8$s IN (%9$s) ",
					TABLE_CATEGORY, CategoryField._id.name(), CategoryAssociationField.category_id.name(),
					TABLE_CATEGORY_ASSOCIATION, CategoryAssociationField.item_id.name(), TABLE_RSS, Field._id.name(),
					Field.rss_source_id.name(), _sourceIdList));
			args = null;
		}
		// The caller's order text is inserted into the SQL as given and must use column names
		// valid in this query.
		sql.append("ORDER BY ").append(orderBy != null ? orderBy : ORDER_BY_FEED);

		return db.rawQuery(sql.toString(), args);
	}

	/**
	 * GUID 指定の記事
	 *
	 * @param guid	GUID ({@link #createUniqueString(String)} の形)
	 * @return カーソル
	 */
	public Cursor selectWithGUID(String guid) {
		// Only the prefixed form matches, e.g. "3/abc" and not the feed's own "abc".
		return selectItems(String.format("%s.%s = ?", TABLE_RSS, Field.guid.name()), new String[] { guid }, null, null);
	}

	/**
	 * すべての記事 (フィードに書かれた順。観光スポット用)
	 *
	 * @return カーソル
	 */
	public Cursor SelectAllCategory() {
		return selectItems(null, null, ORDER_BY_FEED, null);
	}

	/**
	 * カテゴリの記事 (フィードに書かれた順。観光スポット用)
	 *
	 * @param category	カテゴリ名
	 * @return カーソル
	 */
	public Cursor SelectCategory(String category) {
		if (category == null) {
			return SelectAllCategory();
		}
		return selectItems(createCategoryCondition(), new String[] { category }, ORDER_BY_FEED, null);
	}

	/**
	 * 記事のあるカテゴリ名の一覧 (重複なし、フィードに現れた順)。列 0 がカテゴリ名。
	 *
	 * @param excludeName	除くカテゴリ名 (null のときはすべて)
	 * @return カーソル
	 */
	public Cursor SelectCategoriesUnique(String excludeName) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();

		StringBuilder sql = new StringBuilder();
		// Only categories linked to at least one item count, limited to this instance's sources.
		sql.append(String.format(
				"SELECT c.%1$s AS %1$s FROM %2$s c INNER JOIN %3$s a ON (a.%4$s = c.%5$s) WHERE c.%6$s IN (%7$s) ",
				CategoryField.name.name(), TABLE_CATEGORY, TABLE_CATEGORY_ASSOCIATION,
				CategoryAssociationField.category_id.name(), CategoryField._id.name(),
				CategoryField.rss_source_id.name(), _sourceIdList));
		String[] args = null;
		if (excludeName != null) {
			sql.append(String.format("AND c.%s != ? ", CategoryField.name.name()));
			args = new String[] { excludeName };
		}
		// Grouping by name merges same-named categories of different feeds, and ordering by their
		// smallest ID lists names in the order they were first stored.
		sql.append(String.format("GROUP BY c.%1$s ORDER BY MIN(c.%2$s)",
				CategoryField.name.name(), CategoryField._id.name()));

		return db.rawQuery(sql.toString(), args);
	}

	/**
	 * カテゴリの一覧 (カテゴリ名ごと、フィードに現れた順)。
	 * カテゴリの列 (_id, name, item_count, アルバム情報) と、そのカテゴリの最新記事の列
	 * (guid, title, link, description, pubDate, thumbnail_url, thumbnail, image_url, image_local_path) を持つ。
	 *
	 * @return カーソル
	 */
	public Cursor selectCategory() {
		SQLiteDatabase db = _openHelper.getReadableDatabase();

		// カテゴリ名ごとの集計
		String groups = String.format(
				"SELECT MIN(c1.%1$s) AS %1$s, c1.%2$s AS %2$s, COUNT(DISTINCT a1.%3$s) AS %4$s "
				+ "FROM %5$s c1 INNER JOIN %6$s a1 ON (a1.%7$s = c1.%1$s) "
				+ "WHERE c1.%8$s IN (%9$s) GROUP BY c1.%2$s",
				CategoryField._id.name(), CategoryField.name.name(),
				CategoryAssociationField.item_id.name(), CategoryField.item_count.name(),
				TABLE_CATEGORY, TABLE_CATEGORY_ASSOCIATION, CategoryAssociationField.category_id.name(),
				CategoryField.rss_source_id.name(), _sourceIdList);

		// カテゴリの最新記事
		String latestItem = String.format(
				"SELECT a2.%1$s FROM %2$s a2 "
				+ "INNER JOIN %3$s c2 ON (c2.%4$s = a2.%5$s) "
				+ "INNER JOIN %6$s r2 ON (r2.%7$s = a2.%1$s) "
				+ "WHERE c2.%8$s = g.%8$s AND c2.%9$s IN (%10$s) "
				+ "ORDER BY r2.%11$s DESC, r2.%12$s ASC LIMIT 1",
				CategoryAssociationField.item_id.name(), TABLE_CATEGORY_ASSOCIATION,
				TABLE_CATEGORY, CategoryField._id.name(), CategoryAssociationField.category_id.name(),
				TABLE_RSS, Field._id.name(),
				CategoryField.name.name(), CategoryField.rss_source_id.name(), _sourceIdList,
				Field.pubDate.name(), Field.item_index.name());

		// groups yields, for each name, the smallest category ID, the name and the number of
		// distinct linked items. latestItem picks, among items of that name in this instance's
		// sources, the one with the newest pubDate, with ties broken by the lowest item_index.
		StringBuilder columns = new StringBuilder();
		columns.append(String.format("g.%1$s AS %1$s, g.%2$s AS %2$s, g.%3$s AS %3$s",
				CategoryField._id.name(), CategoryField.name.name(), CategoryField.item_count.name()));
		// These columns come from the row with the group's smallest ID, so album data shows the
		// first-stored category of that name.
		CategoryField[] categoryColumns = {
				CategoryField.rss_source_id, CategoryField.thumbnail_image_url, CategoryField.album_thumbnail,
				CategoryField.album_comment1, CategoryField.album_comment2,
		};
		for (CategoryField field : categoryColumns) {
			columns.append(String.format(", c.%1$s AS %1$s", field.name()));
		}
		Field[] itemColumns = {
				Field.guid, Field.title, Field.link, Field.description, Field.pubDate,
				Field.thumbnail_url, Field.thumbnail, Field.image_url, Field.image_local_path,
		};
		for (Field field : itemColumns) {
			columns.append(String.format(", r.%1$s AS %1$s", field.name()));
		}

		// Example: two feeds each with "Events" as IDs 4 and 9, holding 3 and 2 different items,
		// give one row with _id 4 and item_count 5.
		String sql = String.format(
				"SELECT %1$s FROM (%2$s) g INNER JOIN %3$s c ON (c.%4$s = g.%4$s) "
				+ "LEFT JOIN %5$s r ON (r.%6$s = (%7$s)) ORDER BY g.%4$s",
				columns, groups, TABLE_CATEGORY, CategoryField._id.name(),
				TABLE_RSS, Field._id.name(), latestItem);

		return db.rawQuery(sql, null);
	}

	/**
	 * 記事のカテゴリ (登録順)
	 *
	 * @param id	記事の _id
	 * @return カーソル (_id, name, rss_source_id)
	 */
	public Cursor selectCategoryForItem(long id) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();

		// Ordering by category ID returns the categories in the order they were first stored.
		String sql = String.format(
				"SELECT c.%1$s AS %1$s, c.%2$s AS %2$s, c.%3$s AS %3$s FROM %4$s c "
				+ "INNER JOIN %5$s a ON (a.%6$s = c.%1$s) WHERE a.%7$s = ? ORDER BY c.%1$s",
				CategoryField._id.name(), CategoryField.name.name(), CategoryField.rss_source_id.name(),
				TABLE_CATEGORY, TABLE_CATEGORY_ASSOCIATION,
				CategoryAssociationField.category_id.name(), CategoryAssociationField.item_id.name());

		return db.rawQuery(sql, new String[] { Long.toString(id) });
	}

	/**
	 * 記事の追加
	 *
	 * @param values			記事 (Field の列)
	 * @param categories		カテゴリ名
	 * @param index				フィード内の位置
	 * @param categoryValues	カテゴリに保存する情報 (写真アルバムの画像・コメント。無い場合は null)
	 * @return 追加した記事の _id (失敗時 -1)
	 */
	public long insert(ContentValues values, String[] categories, int index, ContentValues categoryValues) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();

		// Items go to the first feed unless the values name a source. The caller's ContentValues
		// is changed, gaining rss_source_id and item_index.
		long sourceId = values.containsKey(Field.rss_source_id.name())
				? values.getAsLong(Field.rss_source_id.name()) : getFirstSourceId();
		values.put(Field.rss_source_id.name(), sourceId);
		values.put(Field.item_index.name(), index);

		// The item and its category links are committed together. If the item insert fails, no
		// links are written and -1 is returned.
		db.beginTransaction();
		try {
			long id = db.insert(TABLE_RSS, null, values);
			if (id != -1) {
				saveCategories(db, sourceId, id, categories, categoryValues);
			}
			db.setTransactionSuccessful();
			return id;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 記事の更新 (カテゴリも入れ替える)
	 *
	 * @param values			記事 (_id 必須)
	 * @param categories		カテゴリ名
	 * @param index				フィード内の位置
	 * @param categoryValues	カテゴリに保存する情報 (無い場合は null)
	 * @return 更新した件数
	 */
	public int update(ContentValues values, String[] categories, int index, ContentValues categoryValues) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();

		// The values must contain _id; it identifies the row to update.
		long id = values.getAsLong(Field._id.name());
		values.put(Field.item_index.name(), index);

		db.beginTransaction();
		try {
			// The stored row's own source replaces the first-feed default, so categories stay with
			// the source the item belongs to.
			long sourceId = getFirstSourceId();
			Cursor cursor = db.query(TABLE_RSS, new String[] { Field.rss_source_id.name() },
					String.format("%s = %d", Field._id.name(), id), null, null, null, null);
			try {
				if (cursor.moveToFirst()) {
					sourceId = cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}

			// Categories are rewritten only when a row was actually updated.
			int count = updateItem(db, id, values);
			if (count > 0) {
				saveCategories(db, sourceId, id, categories, categoryValues);
			}
			db.setTransactionSuccessful();
			return count;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 記事の更新 (指定した列のみ)
	 *
	 * @param values	記事 (_id 必須)
	 * @return 更新した件数
	 */
	public int update(ContentValues values) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();

		return updateItem(db, values.getAsLong(Field._id.name()), values);
	}

	/**
	 * 指定した GUID に無い記事を削除する (フィードから消えた記事)
	 *
	 * @param guids	残す記事の GUID
	 */
	public void deleteRssItemNotInGuids(String[] guids) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();

		// The GUIDs to keep must be in the stored "sourceID/GUID" form.
		Set<String> keep = new HashSet<String>();
		for (String guid : guids) {
			keep.add(guid);
		}

		db.beginTransaction();
		try {
			// 削除対象の洗い出し
			List<Long> ids = new ArrayList<Long>();
			List<String> imageFiles = new ArrayList<String>();
			// Every item of this instance's sources is read, so items of other instances are never
			// deleted here.
			Cursor cursor = db.query(TABLE_RSS,
					new String[] { Field._id.name(), Field.guid.name(), Field.image_local_path.name() },
					String.format("%s IN (%s)", Field.rss_source_id.name(), _sourceIdList),
					null, null, null, null);
			try {
				while (cursor.moveToNext()) {
					if (!keep.contains(cursor.getString(1))) {
						ids.add(cursor.getLong(0));
						if (!cursor.isNull(2)) {
							imageFiles.add(cursor.getString(2));
						}
					}
				}
			} finally {
				cursor.close();
			}

			// IDs are deleted 500 per statement to keep each IN list bounded, and association rows
			// go before the items they point to.
			for (String idList : joinIds(ids, 500)) {
				db.execSQL(String.format("DELETE FROM %s WHERE %s IN (%s)",
						TABLE_CATEGORY_ASSOCIATION, CategoryAssociationField.item_id.name(), idList));
				db.execSQL(String.format("DELETE FROM %s WHERE %s IN (%s)",
						TABLE_RSS, Field._id.name(), idList));
			}

			// 記事の無くなったカテゴリの削除
			db.execSQL(String.format("DELETE FROM %1$s WHERE %2$s IN (%3$s) AND %4$s NOT IN (SELECT %5$s FROM %6$s)",
					TABLE_CATEGORY, CategoryField.rss_source_id.name(), _sourceIdList, CategoryField._id.name(),
					CategoryAssociationField.category_id.name(), TABLE_CATEGORY_ASSOCIATION));

			// Image files are deleted only after the transaction is marked successful; an
			// exception earlier leaves them on disk.
			db.setTransactionSuccessful();

			for (String path : imageFiles) {
				deleteImageFile(path);
			}
			if (!ids.isEmpty()) {
				Log.d(TAG, String.format("deleted %d items", ids.size()));
			}
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 記事の画像 (サムネイル・保存画像) をすべて消去する。
	 * 表示時に再取得される。
	 */
	public void clearAllImage() {
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		// Only rows of this instance's sources are scanned and cleared.
		String where = String.format("%s IN (%s)", Field.rss_source_id.name(), _sourceIdList);

		Cursor cursor = db.query(TABLE_RSS, new String[] { Field.image_local_path.name() },
				String.format("%s AND %s IS NOT NULL", where, Field.image_local_path.name()),
				null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				deleteImageFile(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}

		ContentValues values = new ContentValues();
		values.putNull(Field.thumbnail.name());
		values.putNull(Field.image_local_path.name());
		// Observers are notified only when at least one row had its thumbnail or stored path
		// cleared.
		int count = db.update(TABLE_RSS, values, where, null);

		if (count > 0) {
			notifyChange();
		}
	}

	/**
	 * フィード上の GUID から、このデータでの GUID ("ソースID/GUID") を作る
	 *
	 * @param guid	フィード上の GUID
	 * @return GUID
	 */
	public String createUniqueString(String guid) {
		// Example: first source ID 3 and feed GUID "abc" give "3/abc". With no feeds the prefix
		// becomes -1.
		return String.format("%d/%s", getFirstSourceId(), guid);
	}

	/**
	 * フィードのソースID
	 *
	 * @param feedUrl	フィードURL
	 * @return ソースID (登録されていない場合は null)
	 */
	public Long getFeedSourceId(String feedUrl) {
		// Own feeds are answered from memory. Other URLs are looked up without inserting, so
		// unknown feeds give null.
		for (int i = 0; i < _feedUrls.length; i++) {
			if (_feedUrls[i].equals(feedUrl)) {
				return _sourceIds[i];
			}
		}

		SQLiteDatabase db = _openHelper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_SOURCE, new String[] { SourceField._id.name() },
				String.format("%s = ?", SourceField.feed_url.name()), new String[] { feedUrl },
				null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * GUID の記事がこのデータにあるか
	 *
	 * @param guid	GUID ({@link #createUniqueString(String)} の形)
	 * @return ある場合 true
	 */
	public boolean isCorrectGUID(String guid) {
		if (guid == null) {
			return false;
		}
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		// The match is limited to this instance's sources, so a GUID stored by another instance
		// counts as absent.
		Cursor cursor = db.rawQuery(String.format("SELECT COUNT(*) FROM %s WHERE %s IN (%s) AND %s = ?",
				TABLE_RSS, Field.rss_source_id.name(), _sourceIdList, Field.guid.name()),
				new String[] { guid });
		try {
			return cursor.moveToFirst() && cursor.getLong(0) > 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * 変更通知オブジェクトの登録
	 *
	 * @param observer
	 */
	public void registerDataSetObserver(DataSetObserver observer) {
		synchronized (_dataSetObservers) {
			// Registering the same observer twice still gives it a single callback per change.
			if (!_dataSetObservers.contains(observer)) {
				_dataSetObservers.add(observer);
			}
		}
	}

	/**
	 * 変更通知オブジェクトの解除
	 *
	 * @param observer
	 */
	public void unregisterDataSetObserver(DataSetObserver observer) {
		synchronized (_dataSetObservers) {
			_dataSetObservers.remove(observer);
		}
	}

	/**
	 * 変更を通知する (メインスレッドで)。
	 * 同じフィードを含む他のインスタンスの通知先にも通知する。
	 */
	public void notifyChange() {
		// Targets are gathered under the instance lock and notified after it is released, so
		// observers are never collected while it is held.
		List<RssData> targets = new ArrayList<RssData>();
		targets.add(this);
		synchronized (_instances) {
			for (SoftReference<RssData> reference : _instances.values()) {
				RssData rssData = reference.get();
				// Another cached instance is included when it shares at least one source ID with
				// this one.
				if (rssData != null && rssData != this && rssData.sharesSourceWith(this)) {
					targets.add(rssData);
				}
			}
		}

		for (RssData rssData : targets) {
			rssData.notifyObservers();
		}
	}

	/*
	 * 先頭のフィードのソースID (記事の登録先)
	 */
	private long getFirstSourceId() {
		// With no feed URLs there is no source, and -1 is returned.
		return _sourceIds.length > 0 ? _sourceIds[0] : -1;
	}

	/*
	 * 記事の選択
	 */
	private Cursor selectItems(String condition, String[] args, String orderBy, String limit) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();

		StringBuilder sql = new StringBuilder(SQL_SELECT_ITEMS);
		// Every item query is limited to this instance's sources. Placeholders may appear only in
		// the condition, since args are bound there.
		sql.append(String.format(" WHERE %s.%s IN (%s)", TABLE_RSS, Field.rss_source_id.name(), _sourceIdList));
		if (condition != null) {
			sql.append(" AND ").append(condition);
		}
		if (orderBy != null) {
			sql.append(" ORDER BY ").append(orderBy);
		}
		if (limit != null) {
			sql.append(" ").append(limit);
		}

		return db.rawQuery(sql.toString(), args);
	}

	/*
	 * カテゴリ名で記事を絞る条件 (引数: カテゴリ名)
	 */
	private String createCategoryCondition() {
		// The subquery selects items linked to a category of the bound name within this instance's
		// sources.
		return String.format(
				"%1$s.%2$s IN (SELECT a.%3$s FROM %4$s a INNER JOIN %5$s c ON (c.%6$s = a.%7$s) "
				+ "WHERE c.%8$s = ? AND c.%9$s IN (%10$s))",
				TABLE_RSS, Field._id.name(), CategoryAssociationField.item_id.name(),
				TABLE_CATEGORY_ASSOCIATION, TABLE_CATEGORY, CategoryField._id.name(),
				CategoryAssociationField.category_id.name(), CategoryField.name.name(),
				CategoryField.rss_source_id.name(), _sourceIdList);
	}

	/*
	 * 件数指定
	 */
	private static String createLimit(int limit, int offset) {
		return String.format("LIMIT %d OFFSET %d", limit, offset);
	}

	/*
	 * 記事の更新 (置き換えられた保存画像は削除する)
	 */
	private int updateItem(SQLiteDatabase db, long id, ContentValues values) {
		// The old path is read before the update so its file can be removed once the new value is
		// stored.
		String oldImagePath = null;
		if (values.containsKey(Field.image_local_path.name())) {
			Cursor cursor = db.query(TABLE_RSS, new String[] { Field.image_local_path.name() },
					String.format("%s = %d", Field._id.name(), id), null, null, null, null);
			try {
				if (cursor.moveToFirst() && !cursor.isNull(0)) {
					oldImagePath = cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
		}

		int count = db.update(TABLE_RSS, values, String.format("%s = %d", Field._id.name(), id), null);

		// The file is kept when the same path is written again; writing null or another path
		// deletes the old file.
		if (count > 0 && oldImagePath != null
				&& !oldImagePath.equals(values.getAsString(Field.image_local_path.name()))) {
			deleteImageFile(oldImagePath);
		}
		return count;
	}

	/*
	 * 記事のカテゴリの保存
	 */
	private void saveCategories(SQLiteDatabase db, long sourceId, long itemId, String[] categories,
			ContentValues categoryValues) {
		// Existing links are removed first so the given names replace them; null categories leave
		// the item with none.
		db.delete(TABLE_CATEGORY_ASSOCIATION,
				String.format("%s = %d", CategoryAssociationField.item_id.name(), itemId), null);
		if (categories == null) {
			return;
		}

		// The LinkedHashSet drops duplicates and empty names while keeping their order.
		Set<String> names = new LinkedHashSet<String>();
		for (String category : categories) {
			if (category != null && category.length() > 0) {
				names.add(category);
			}
		}

		for (String name : names) {
			long categoryId = getCategoryId(db, sourceId, name);
			// -1 means inserting the category failed, so no link is made for that name.
			if (categoryId == -1) {
				continue;
			}
			// Categories are shared by all items of the same name and source, so the values
			// written last win.
			if (categoryValues != null && categoryValues.size() > 0) {
				db.update(TABLE_CATEGORY, categoryValues,
						String.format("%s = %d", CategoryField._id.name(), categoryId), null);
			}

			ContentValues association = new ContentValues();
			association.put(CategoryAssociationField.item_id.name(), itemId);
			association.put(CategoryAssociationField.category_id.name(), categoryId);
			db.insert(TABLE_CATEGORY_ASSOCIATION, null, association);
		}
	}

	/*
	 * カテゴリIDの取得/登録
	 */
	private static long getCategoryId(SQLiteDatabase db, long sourceId, String name) {
		// Names are unique per source because a missing one is inserted only after this lookup
		// finds nothing.
		Cursor cursor = db.query(TABLE_CATEGORY, new String[] { CategoryField._id.name() },
				String.format("%s = %d AND %s = ?", CategoryField.rss_source_id.name(), sourceId, CategoryField.name.name()),
				new String[] { name }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
		} finally {
			cursor.close();
		}

		ContentValues values = new ContentValues();
		values.put(CategoryField.rss_source_id.name(), sourceId);
		values.put(CategoryField.name.name(), name);
		return db.insert(TABLE_CATEGORY, null, values);
	}

	/*
	 * ソースIDの取得/登録
	 */
	private long getSourceId(String feedUrl) {
		// The database is opened writable because an unknown URL is inserted.
		SQLiteDatabase db = _openHelper.getWritableDatabase();

		Cursor cursor = db.query(TABLE_SOURCE, new String[] { SourceField._id.name() },
				String.format("%s = ?", SourceField.feed_url.name()), new String[] { feedUrl },
				null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
		} finally {
			cursor.close();
		}

		ContentValues values = new ContentValues();
		values.put(SourceField.feed_url.name(), feedUrl);
		return db.insert(TABLE_SOURCE, null, values);
	}

	/*
	 * フィードの種類の保存
	 */
	private void saveFeedTypes(String[] types) {
		SQLiteDatabase db = null;
		// Types pair with feeds by position; types beyond the feed count are ignored, and null or
		// empty entries are skipped.
		for (int i = 0; i < types.length && i < _sourceIds.length; i++) {
			String type = types[i];
			if (type == null || type.length() == 0) {
				continue;
			}
			if (db == null) {
				db = _openHelper.getWritableDatabase();
			}
			ContentValues values = new ContentValues();
			values.put(SourceField.feed_type.name(), type);
			// The IS NULL test is needed because a NULL type never satisfies != in SQL; rows
			// already holding the type are not rewritten.
			db.update(TABLE_SOURCE, values,
					String.format("%1$s = %2$d AND (%3$s IS NULL OR %3$s != ?)",
							SourceField._id.name(), _sourceIds[i], SourceField.feed_type.name()),
					new String[] { type });
		}
	}

	/*
	 * 同じフィードを含むか
	 */
	private boolean sharesSourceWith(RssData other) {
		for (long id : _sourceIds) {
			for (long otherId : other._sourceIds) {
				if (id == otherId) {
					return true;
				}
			}
		}
		return false;
	}

	/*
	 * このインスタンスの通知先に通知
	 */
	private void notifyObservers() {
		List<DataSetObserver> observers;
		synchronized (_dataSetObservers) {
			// The observer list is copied so callbacks run without holding the lock, and an
			// observer may unregister from inside onChanged.
			observers = new ArrayList<DataSetObserver>(_dataSetObservers);
		}
		if (observers.isEmpty()) {
			return;
		}

		// Posting through the main looper runs onChanged on the main thread, whatever thread made
		// the change.
		Handler handler = new Handler(Looper.getMainLooper());
		for (final DataSetObserver observer : observers) {
			handler.post(new Runnable() {
				public void run() {
					// 通知までに解除されたものには通知しない
					synchronized (_dataSetObservers) {
						// The check is repeated when the posted task runs, because the observer
						// may have been unregistered after it was posted.
						if (!_dataSetObservers.contains(observer)) {
							return;
						}
					}
					observer.onChanged();
				}
			});
		}
	}

	/*
	 * テーブルの作成
	 */
	private static void createTable(SQLiteDatabase db, String table, Column[] fields) {
		StringBuilder sql = new StringBuilder();
		sql.append(String.format("CREATE TABLE %s(", table));
		String separator = "";
		for (Column field : fields) {
			// テーブルに持たない列 (作成時のパラメータが null) は除く
			if (field.getCreateParams() != null) {
				sql.append(separator).append(field.name()).append(" ").append(field.getCreateParams());
				separator = ", ";
			}
		}
		sql.append(");");

		String temp = sql.toString();
		Log.d(TAG, temp);
		db.execSQL(temp);
	}

	/*
	 * ID のリストを IN 句用の文字列に (size 件ずつ)
	 */
	private static List<String> joinIds(List<Long> ids, int size) {
		List<String> result = new ArrayList<String>();
		StringBuilder builder = new StringBuilder();
		int count = 0;
		for (Long id : ids) {
			if (count > 0) {
				builder.append(',');
			}
			builder.append(id);
			// Example: 1200 IDs with size 500 give three strings of 500, 500 and 200 IDs.
			if (++count == size) {
				result.add(builder.toString());
				builder = new StringBuilder();
				count = 0;
			}
		}
		if (count > 0) {
			result.add(builder.toString());
		}
		return result;
	}

	/*
	 * 保存した画像ファイルの削除
	 */
	private static void deleteImageFile(String path) {
		if (path == null || path.length() == 0) {
			return;
		}
		File file = new File(path);
		// Missing files are skipped, and a failed delete is only logged.
		if (file.exists() && !file.delete()) {
			Log.w(TAG, String.format("could not delete %s", path));
		}
	}

	/*
	 * インスタンスのキー
	 */
	private static String createInstanceKey(String[] feedUrls) {
		StringBuilder key = new StringBuilder();
		for (String feedUrl : feedUrls) {
			// Each URL is followed by a newline, so different splits of the same text give
			// different keys.
			key.append(feedUrl).append('\n');
		}
		return key.toString();
	}

	/**
	 * データベースクラス
	 */
	private final RssDatabaseOpenHelper _openHelper;

	/**
	 * フィードURL
	 */
	private final String[] _feedUrls;

	/**
	 * ソースID (フィードURLと同じ並び)
	 */
	private final long[] _sourceIds;

	/**
	 * ソースID (IN 句用)
	 */
	private final String _sourceIdList;

	/**
	 * dataSetObservers
	 */
	private final ArrayList<DataSetObserver> _dataSetObservers = new ArrayList<DataSetObserver>();
}
