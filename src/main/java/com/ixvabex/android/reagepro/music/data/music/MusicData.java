/*
 * Stores and queries a local SQLite catalogue of music content in two groups of tables: store,
 * album, track and store_link, whose columns come from the four field enums, and six Discography_*
 * tables keyed by text group and product codes. The database helper calls create and drop to build
 * and remove the schema. Readers get Cursors from the select methods and must close them. Writers
 * replace discography data inside transactions. Album-image and album-row updates tell registered
 * DataSetObservers on the main thread.
 */
package com.ixvabex.android.reagepro.music.data.music;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Handler;
import android.os.Looper;

import com.ixvabex.android.lib.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MusicData {

	private static final String TAG = "MusicData";

	protected static final String TABLE_STORE = "store";
	protected static final String TABLE_ALBUM = "album";
	protected static final String TABLE_TRACK = "track";
	protected static final String TABLE_STORELINK = "store_link";

	/**
	 * Bit flags stored in album.type and matched with a bitwise AND in the album queries; for
	 * example TYPE_MUSIC_ALL (0x0F) matches an album of type TYPE_SINGLE (0x01) or TYPE_ALBUM
	 * (0x02) but not TYPE_VIDEO (0x10).
	 */
	public static final int	TYPE_ALL		= 0xFF;
	public static final int	TYPE_SINGLE		= 0x01;
	public static final int	TYPE_ALBUM		= 0x02;
	public static final int	TYPE_MUSIC_ALL	= 0x0F;
	public static final int	TYPE_VIDEO		= 0x10;
	public static final int	TYPE_OTHER		= 0x20;
	
	/**
	 * Values of store.type, which the store-link queries use to choose purchase stores or download
	 * stores.
	 */
	public static final int STORE_TYPE_PURCHASE = 0x01;
	public static final int STORE_TYPE_DOWNLOAD = 0x02;

	/**
	 * Passed as a store key, means any album-level or track-level store link must exist, rather
	 * than a link to one named store.
	 */
	public static final String    STORE_ALL       = "all";
	/**
	 * Passed as an id, skips the id or album_id filter; clearAllImage also takes it to mean all
	 * album types.
	 */
	public static final long      ALBUM_ID_ALL    = -1;
	public static final int       PRICE_EMPTY     = -1;
	public static final long      RELEASE_DATE_NONE_MIN     = 4102358400000L;

	/**
	 * Selector values for selectSiteList: store sites, download sites for a product, or download
	 * sites for one track.
	 */
	public static final int       LINK_TYPE_STORE	= 0x01;
	public static final int       LINK_TYPE_DL		= 0x02;
	public static final int       LINK_TYPE_TRACK_DL= 0x03;

	public static final int       LOAD_STATUS_NONE = 0x00;
	public static final int       LOAD_STATUS_IMAGE = 0x01;
	public static final int       LOAD_STATUS_SITE = 0x02;
	public static final int       LOAD_STATUS_TRACK= 0x04;
	/**
	 * Equals 0x07; a load_status of 0x03 (image and site loaded) is not yet done because the track
	 * bit is missing.
	 */
	public static final int       LOAD_STATUS_DONE = LOAD_STATUS_IMAGE |
													 LOAD_STATUS_SITE |
													 LOAD_STATUS_TRACK;

	private static final SimpleDateFormat _sdfDate
		= new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

	private final MusicDatabaseOpenHelper _openHelper;

    /**
     * Observers told by notifyAlbumChangeInternal; every access locks on this list, so
     * registering, unregistering and notifying from different threads do not interleave.
     */
    private ArrayList<DataSetObserver> _albumDataSetObservers
        = new ArrayList<DataSetObserver>();

	/**
	 * Each constant carries a column name and its CREATE TABLE definition; the constant store_key
	 * maps to the column "key", so SQL must use getName() rather than name().
	 */
	public static enum StoreField {
		_id("_id","INTEGER PRIMARY KEY"),
		store_key("key","TEXT NOT NULL"),
		name("name","TEXT NOT NULL"),
		icon("icon","BLOB"),
		type("type","INTEGER NOT NULL");

		private StoreField(String name,String createParams) {
			_name = name;
			_createParams = createParams;
		}

		public String getName() { return _name; }
		String getCreateParams() { return _createParams; }

		private String _name;
		private String _createParams;
	}

	/**
	 * Columns of the album table in declaration order; create adds them in this order. Each
	 * constant's name matches its column name, so name() and getName() give the same string here.
	 */
	public static enum AlbumField {
		_id("_id","INTEGER PRIMARY KEY"), // ROWID
		type("type","INTEGER NOT NULL"), // TYPE_* フラグ
		name("name","TEXT NOT NULL"),
		artist("artist","TEXT"),
		image_url("image_url","TEXT"),
		image("image","BLOB"),
		release_date("release_date","INTEGER NOT NULL"),
		description("description","TEXT"),
		price("price","INTEGER NOT NULL"), // 0:free -1:none
		code("code","TEXT"),
		url("url","TEXT"),
		source_url("source_url", "TEXT"), // 取得元データのURL
		store_num("store_num","INTEGER NOT NULL"), // 対応ストア数
		download_store_num("download_store_num","INTEGER NOT NULL"), // ダウンロード対応ストア数
		track_num("track_num","INTEGER NOT NULL"), // 楽曲数
		original_type_code("original_type_code", "TEXT"), // コンテンツタイプコード
		original_type("original_type", "TEXT"), // コンテンツタイプ名
		load_status("load_status","INTEGER NOT NULL DEFAULT 0"), // LOAD_STATUS_* のビットの組み合わせ
		position("position","INTEGER NOT NULL"),
		category("category","TEXT"), // カテゴリ
		trial("trial","TEXT"), // 視聴URL
		online("online","TEXT"),
		genre("genre","TEXT"),
		share_url("share_url","TEXT") // 共有URL
		;

		private AlbumField(String name,String createParams) {
			_name = name;
			_createParams = createParams;
		}

		public String getName() { return _name; }
		String getCreateParams() { return _createParams; }

		private String _name;
		private String _createParams;
	}
	
	/**
	 * Columns of the track table; album_id holds the _id of the owning album row.
	 */
	public static enum TrackField {
		_id("_id","INTEGER PRIMARY KEY"), // ROWID
		album_id("album_id","INTEGER NOT NULL"), // album table _id
		name("name","TEXT NOT NULL"),
		artist("artist","TEXT"),
		description("description","TEXT"),
		trial("trial","TEXT"), // 視聴URL
		store_num("store_num","INTEGER NOT NULL"), // 対応ストア数
		download_store_num("download_store_num","INTEGER NOT NULL") // ダウンロード対応ストア数
		;

		private TrackField(String name,String createParams) {
			_name = name;
			_createParams = createParams;
		}

		public String getName() { return _name; }
		String getCreateParams() { return _createParams; }

		private String _name;
		private String _createParams;
	}

	/**
	 * Columns of store_link; a row whose track_id is NULL links a whole album to a store, and a
	 * row with a track_id links one track.
	 */
	public static enum StoreLinkField {
		_id("_id","INTEGER PRIMARY KEY"), // ROWID
		store_id("store_id","INTEGER NOT NULL"),
		album_id("album_id","INTEGER NOT NULL"),
		track_id("track_id","INTEGER"),
		key("key","TEXT NOT NULL"),
		url("url","TEXT NOT NULL"),
		price("price","INTEGER") // 0:free -1:none
		;

		private StoreLinkField(String name,String createParams) {
			_name = name;
			_createParams = createParams;
		}

		public String getName() { return _name; }
		String getCreateParams() { return _createParams; }

		private String _name;
		private String _createParams;
	}

	/**
	 * Obtains the open helper from MusicDatabaseOpenHelper.getInstance; every query and update
	 * opens its database through this helper.
	 */
	public MusicData(Context context) {
		_openHelper = MusicDatabaseOpenHelper.getInstance(context);
	}

	/**
	 * Builds the four enum-driven tables first and then the six discography tables, each with its
	 * own execSQL; a failure in one statement throws and leaves later tables uncreated.
	 */
	static void create(SQLiteDatabase db) {
		StringBuffer sb;
		String sql;
		
		sb = new StringBuffer();
		sb.append(String.format("CREATE TABLE %s(", TABLE_STORE));
		for(StoreField field : StoreField.values())
			sb.append(String.format("%s %s, ", field.getName(), field.getCreateParams()));
		// Turns the trailing ", " into ");" plus a space; for example "CREATE TABLE store(_id
		// INTEGER PRIMARY KEY, " becomes "CREATE TABLE store(_id INTEGER PRIMARY KEY); ".
		sb.replace(sb.length() - 2, sb.length() - 1, ");");
		sql = sb.toString();
		Log.d(TAG,sql);
		db.execSQL(sql);

		sb = new StringBuffer();
		sb.append(String.format("CREATE TABLE %s(", TABLE_ALBUM));
		for(AlbumField field : AlbumField.values())
			sb.append(String.format("%s %s, ", field.getName(), field.getCreateParams()));
		sb.replace(sb.length() - 2, sb.length() - 1, ");");
		sql = sb.toString();
		Log.d(TAG,sql);
		db.execSQL(sql);
		
		sb = new StringBuffer();
		sb.append(String.format("CREATE TABLE %s(", TABLE_TRACK));
		for(TrackField field : TrackField.values())
			sb.append(String.format("%s %s, ", field.getName(), field.getCreateParams()));
		sb.replace(sb.length() - 2, sb.length() - 1, ");");
		sql = sb.toString();
		Log.d(TAG,sql);
		db.execSQL(sql);

		sb = new StringBuffer();
		sb.append(String.format("CREATE TABLE %s(", TABLE_STORELINK));
		for(StoreLinkField field : StoreLinkField.values())
			sb.append(String.format("%s %s, ", field.getName(), field.getCreateParams()));
		sb.replace(sb.length() - 2, sb.length() - 1, ");");
		sql = sb.toString();
		Log.d(TAG,sql);
		db.execSQL(sql);
		
		// Discography tables are related only by text codes: packages join groups on group_cd, and
		// site lists and music lists join packages on prd_cd.
		db.execSQL("CREATE TABLE Discography_Group (" +
				"\t_id INTEGER PRIMARY KEY," +
				"\tgroup_cd\tTEXT NOT NULL," +
				"\tgroup_name\tTEXT," +
				"\timage_url\tTEXT," +
				"\timage\tBLOB," +
				"\tgroup_comment1\tTEXT," +
				"\tgroup_comment2\tTEXT," +
				"\trelease_date\tINTEGER," +
				"\tgroup_type\tTEXT," +
				"\tgroup_type_cd\tTEXT," +
				"\tis_newrelease\tINTEGER," +
				"\tdisp_seq\tINTEGER," +
				"\tlink\tTEXT" +
				")");
		
		db.execSQL("CREATE TABLE Discography_Package (" +
				"\t_id INTEGER PRIMARY KEY," +
				"\tgroup_cd\tTEXT NOT NULL," +
				"\timage_url\tTEXT," +
				"\timage\tBLOB," +
				"\tprd_name\tTEXT," +
				"\tprd_type\tTEXT," +
				"\tprice\tINTEGER," +
				"\trelease_date\tINTEGER," +
				"\tprd_cd\tTEXT NOT NULL," +
				"\tpackage_comment1\tTEXT," +
				"\tpackage_comment2\tTEXT" +
				")");
		
		db.execSQL("CREATE TABLE Discography_SiteList (" +
				"\t_id INTEGER PRIMARY KEY," +
				"\tprd_cd\tTEXT NOT NULL," +
				"\tsite_name\tTEXT," +
				"\tsite_url\tTEXT," +
				"\tdisp_seq\tINTEGER" +
				")");
		
		db.execSQL("CREATE TABLE Discography_DownloadSiteList (" +
				"\t_id INTEGER PRIMARY KEY," +
				"\tprd_cd\tTEXT NOT NULL," +
				"\tsite_name\tTEXT," +
				"\tsite_url\tTEXT," +
				"\tsite_type\tTEXT," +
				"\tdisp_seq\tINTEGER" +
				")");
		
		db.execSQL("CREATE TABLE Discography_MusicList (" +
					"_id INTEGER PRIMARY KEY," +
					"prd_cd\tTEXT NOT NULL," +
					"music_name\tTEXT," +
					"music_comment1\tTEXT," +
					"music_comment2\tTEXT," +
					"trial\tTEXT," +
					"disc_number INTEGER," +
					"disc_name TEXT," +
					"track_number INTEGER" +
					")");
		
		db.execSQL("CREATE TABLE Discography_MusicListDownloadSiteList (" +
				"\t_id INTEGER PRIMARY KEY," +
				"\tprd_cd\tTEXT NOT NULL," +
				"\tsite_name\tTEXT," +
				"\tsite_url\tTEXT," +
				"\tsite_type\tTEXT," +
				"\tdisc_number INTEGER," +
				"\ttrack_number INTEGER," +
				"\tdisp_seq\tINTEGER" +
				")");
	}

	/**
	 * Drops all ten tables with IF EXISTS so missing tables are not an error; any exception is
	 * caught and discarded, and statements after the failing one do not run.
	 */
	static void drop(SQLiteDatabase db) {
		try {
			db.execSQL("DROP TABLE IF EXISTS Discography_Group");
			db.execSQL("DROP TABLE IF EXISTS Discography_Package");
			db.execSQL("DROP TABLE IF EXISTS Discography_SiteList");
			db.execSQL("DROP TABLE IF EXISTS Discography_DownloadSiteList");
			db.execSQL("DROP TABLE IF EXISTS Discography_MusicList");
			db.execSQL("DROP TABLE IF EXISTS Discography_MusicListDownloadSiteList");
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_STORE));
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_ALBUM));
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_TRACK));
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_STORELINK));
		} catch(Exception e) {
		}
	}
	
	/**
	 * Empties the discography group, package and site-list tables but keeps their schema; the two
	 * music-list tables and the enum-driven tables keep their rows.
	 */
	public static void cleanup(SQLiteDatabase db){
		db.execSQL("delete from Discography_Group");
		db.execSQL("delete from Discography_Package");
		db.execSQL("delete from Discography_SiteList");
		db.execSQL("delete from Discography_DownloadSiteList");
	}

	/**
	 * Left join that attaches only album-level links (track_id IS NULL) to each album; an album
	 * with no such link still appears once with NULL link columns, so a store-key filter is what
	 * drops it.
	 */
	private final String SQL_SELECT_ALBUM_TABLES
	= String.format("%s LEFT JOIN %s ON(%s = %s.%s AND %s IS NULL)",
			TABLE_ALBUM, TABLE_STORELINK,
			StoreLinkField.album_id.getName(),
			TABLE_ALBUM,
			AlbumField._id.getName(),
			StoreLinkField.track_id.getName())
	;

	/**
	 * Builds AND-joined WHERE parts in a list with a matching list of bind arguments, then runs a
	 * DISTINCT query for album columns only, newest release_date first. The type filter is always
	 * added, so the WHERE clause is never empty.
	 */
	public Cursor selectAlbums(long id,int type,String storeKey) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();

		ArrayList<String> wheres = new ArrayList<String>();
		ArrayList<String> args = new ArrayList<String>();

		if(id != ALBUM_ID_ALL) {
			wheres.add(String.format("%s.%s = ?", TABLE_ALBUM, AlbumField._id.getName()));
			args.add(Long.toString(id));
		}

		// A nonzero bitwise result counts as true in SQLite; type is an int formatted into the SQL
		// text, not a bound argument.
		wheres.add(String.format("%s & %d", AlbumField.type.getName(), type));
		// TODO 値チェック

		if(storeKey != null) {
			// STORE_ALL keeps albums with at least one album-level link of any store; any other
			// key binds the value and keeps albums linked to that store.
			if(storeKey.equals(STORE_ALL)) {
				wheres.add(String.format("%s IS NOT NULL", StoreLinkField.key.getName()));
			} else {
				wheres.add(String.format("%s = ?", StoreLinkField.key.getName()));
				args.add(storeKey);
			}
		}

		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(SQL_SELECT_ALBUM_TABLES);
		// An album with several album-level links yields one joined row per link, and DISTINCT on
		// album.* folds them back into one row.
		builder.setDistinct(true);
		if(wheres.size() > 0) {
			builder.appendWhere(wheres.get(0));
			for(int i = 1; i < wheres.size(); i += 1)
				builder.appendWhere(String.format(" AND %s", wheres.get(i)));
		}

		// Projecting album.* keeps the store_link columns out of the result, so every row has the
		// album's columns only.
		Cursor cursor = builder.query(db,
			new String[] { String.format("%s.*", TABLE_ALBUM) },
			null,
			args.toArray(new String[0]),
			null,null,
			AlbumField.release_date.name() + " DESC"
		);
        return cursor;
	}
	
	/**
	 * Same filters as the three-argument selectAlbums, plus paging.
	 */
	public Cursor selectAlbums(long id, int type, String storeKey, int limit, int offset) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();

		ArrayList<String> wheres = new ArrayList<String>();
		ArrayList<String> args = new ArrayList<String>();

		if(id != ALBUM_ID_ALL) {
			wheres.add(String.format("%s.%s = ?", TABLE_ALBUM, AlbumField._id.getName()));
			args.add(Long.toString(id));
		}

		wheres.add(String.format("%s & %d", AlbumField.type.getName(), type));
		// TODO 値チェック

		if(storeKey != null) {
			if(storeKey.equals(STORE_ALL)) {
				wheres.add(String.format("%s IS NOT NULL", StoreLinkField.key.getName()));
			} else {
				wheres.add(String.format("%s = ?", StoreLinkField.key.getName()));
				args.add(storeKey);
			}
		}

		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(SQL_SELECT_ALBUM_TABLES);
		builder.setDistinct(true);
		if(wheres.size() > 0) {
			builder.appendWhere(wheres.get(0));
			for(int i = 1; i < wheres.size(); i += 1)
				builder.appendWhere(String.format(" AND %s", wheres.get(i)));
		}

		// The LIMIT and OFFSET clauses ride on the sort string; with limit 20 and offset 40 the
		// tail is "release_date DESC LIMIT 20 OFFSET 40", which returns rows 41 to 60.
		Cursor cursor = builder.query(db,
			new String[] { String.format("%s.*", TABLE_ALBUM) },
			null,
			args.toArray(new String[0]),
			null,null,
			AlbumField.release_date.name() + " DESC " +
				String.format("LIMIT %d OFFSET %d", limit, offset)
		);
        return cursor;
	}
	
	/**
	 * Like the paged selectAlbums, and also matches album.source_url when feedUrl is non-null.
	 */
	public Cursor selectAlbumsWithFeedUrl(String feedUrl, long id, int type, String storeKey, int limit, int offset) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();

		ArrayList<String> wheres = new ArrayList<String>();
		ArrayList<String> args = new ArrayList<String>();

		// A null feedUrl adds no condition, so albums from every source are returned.
		if(feedUrl != null) {
			wheres.add(String.format("%s.%s = ?", TABLE_ALBUM, AlbumField.source_url.getName()));
			args.add(feedUrl);
		}
		if(id != ALBUM_ID_ALL) {
			wheres.add(String.format("%s.%s = ?", TABLE_ALBUM, AlbumField._id.getName()));
			args.add(Long.toString(id));
		}

		wheres.add(String.format("%s & %d", AlbumField.type.getName(), type));
		// TODO 値チェック

		if(storeKey != null) {
			if(storeKey.equals(STORE_ALL)) {
				wheres.add(String.format("%s IS NOT NULL", StoreLinkField.key.getName()));
			} else {
				wheres.add(String.format("%s = ?", StoreLinkField.key.getName()));
				args.add(storeKey);
			}
		}

		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(SQL_SELECT_ALBUM_TABLES);
		builder.setDistinct(true);
		if(wheres.size() > 0) {
			builder.appendWhere(wheres.get(0));
			for(int i = 1; i < wheres.size(); i += 1)
				builder.appendWhere(String.format(" AND %s", wheres.get(i)));
		}

		Cursor cursor = builder.query(db,
			new String[] { String.format("%s.*", TABLE_ALBUM) },
			null,
			args.toArray(new String[0]),
			null,null,
			AlbumField.release_date.name() + " DESC " +
				String.format("LIMIT %d OFFSET %d", limit, offset)
		);
        return cursor;
	}
	
	/**
	 * Left join of tracks to every store_link row naming that track; tracks without links still
	 * appear with NULL link columns.
	 */
	private final String SQL_SELECT_TRACK_TABLES
		= String.format("%s LEFT JOIN %s ON(%s = %s.%s)",
				TABLE_TRACK, TABLE_STORELINK,
				StoreLinkField.track_id.getName(),
				TABLE_TRACK,
				TrackField._id.getName())
	;

	/**
	 * Returns tracks of one album (or of all albums for ALBUM_ID_ALL), filtered by store key in
	 * the same way as the album queries; with both filters off, the WHERE clause stays empty.
	 */
	Cursor selectTracks(long id,String storeKey) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();

		ArrayList<String> wheres = new ArrayList<String>();
		ArrayList<String> args = new ArrayList<String>();

		if(id != ALBUM_ID_ALL) {
			wheres.add(String.format("%s.%s = ?",
					TABLE_TRACK,TrackField.album_id.getName()));
			args.add(Long.toString(id));
		}

		if(storeKey != null) {
			if(storeKey.equals(STORE_ALL)) {
				wheres.add(String.format("%s IS NOT NULL", StoreLinkField.key.getName()));
			} else {
				wheres.add(String.format("%s = ?", StoreLinkField.key.getName()));
				args.add(storeKey);
			}
		}

		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(SQL_SELECT_TRACK_TABLES);
		builder.setDistinct(true);
		if(wheres.size() > 0) {
			builder.appendWhere(wheres.get(0));
			for(int i = 1; i < wheres.size(); i += 1)
				builder.appendWhere(String.format(" AND %s", wheres.get(i)));
		}

		// No sort order is given, so rows come back in whatever order SQLite produces.
		Cursor cursor = builder.query(db,
			new String[] { String.format("%s.*", TABLE_TRACK) },
			null,
			args.toArray(new String[0]),
			null,null,
			null
		);
        return cursor;
	}

	/**
	 * Give code in the same package and subclasses direct access to the shared helper's databases.
	 */
	protected SQLiteDatabase getReadableDatabase() {
		return _openHelper.getReadableDatabase();
	}
	protected SQLiteDatabase getWritableDatabase() {
		return _openHelper.getWritableDatabase();
	}

	/**
	 * Selects album-level purchase links: each store_link row is joined to its store row by ROWID,
	 * and only stores of STORE_TYPE_PURCHASE pass.
	 */
	private final String SQL_SELECT_STORELINK_BY_ALBUM
		= String.format(
				"SELECT * FROM %s "
				+ "INNER JOIN %s ON (%s = %s.ROWID "
				+ "AND %s.type = %s) "
				+ "WHERE %s = ? AND %s IS NULL",
				TABLE_STORELINK,
				TABLE_STORE,
				StoreLinkField.store_id.getName(),
				TABLE_STORE,
				TABLE_STORE,
				STORE_TYPE_PURCHASE,
				StoreLinkField.album_id.getName(),
				StoreLinkField.track_id.getName()
		)
	;

	/**
	 * Binds the album id to the single placeholder; the result carries columns from both
	 * store_link and store.
	 */
	public Cursor selectStoreLinkByAlbum(long id) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();

		Cursor cursor = db.rawQuery(SQL_SELECT_STORELINK_BY_ALBUM,
				new String[] {Long.toString(id) }
		);

		return cursor;
	}

	/**
	 * Same shape as the purchase query but keeps only stores of STORE_TYPE_DOWNLOAD.
	 */
	private final String SQL_SELECT_DOWNLOAD_STORELINK_BY_ALBUM
		= String.format(
			"SELECT * FROM %s "
			+ "INNER JOIN %s ON (%s = %s.ROWID "
			+ "AND %s.type = %s) "
			+ "WHERE %s = ? AND %s IS NULL",
			TABLE_STORELINK,
			TABLE_STORE,
			StoreLinkField.store_id.getName(),
			TABLE_STORE,
			TABLE_STORE,
			STORE_TYPE_DOWNLOAD,
			StoreLinkField.album_id.getName(),
			StoreLinkField.track_id.getName()
		)
	;

	/**
	 * Download-store links for one album, album-level rows only.
	 */
	public Cursor selectDownloadStoreLinkByAlbum(long id) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();

		Cursor cursor = db.rawQuery(SQL_SELECT_DOWNLOAD_STORELINK_BY_ALBUM,
				new String[] {Long.toString(id)}
		);

		return cursor;
	}

	/**
	 * Purchase links for one track; no album filter is needed because track_id alone identifies
	 * the track rows.
	 */
	private final String SQL_SELECT_STORELINK_BY_TRACK
	= String.format(
		"SELECT * FROM %s "
		+ "INNER JOIN %s ON (%s = %s.ROWID "
		+ "AND %s.type = %s) "
		+ "WHERE %s = ?",
		TABLE_STORELINK,
		TABLE_STORE,
		StoreLinkField.store_id.getName(),
		TABLE_STORE,
		TABLE_STORE,
		STORE_TYPE_PURCHASE,
		StoreLinkField.track_id.getName()
	)
	;

	/**
	 * Binds the track id; returns joined store_link and store columns.
	 */
	public Cursor selectStoreLinkByTrack(long id) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();

		Cursor cursor = db.rawQuery(SQL_SELECT_STORELINK_BY_TRACK,
				new String[] {Long.toString(id) }
		);

		return cursor;
	}

	/**
	 * Download-store links for one track, filtered on store.type = STORE_TYPE_DOWNLOAD.
	 */
	private final String SQL_SELECT_DOWNLOAD_STORELINK_BY_TRACK
		= String.format(
			"SELECT * FROM %s "
			+ "INNER JOIN %s ON (%s = %s.ROWID "
			+ "AND %s.type = %s) "
			+ "WHERE %s = ?",
			TABLE_STORELINK,
			TABLE_STORE,
			StoreLinkField.store_id.getName(),
			TABLE_STORE,
			TABLE_STORE,
			STORE_TYPE_DOWNLOAD,
			StoreLinkField.track_id.getName()
		)
	;

	public Cursor selectDownloadStoreLinkByTrack(long id) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();

		Cursor cursor = db.rawQuery(SQL_SELECT_DOWNLOAD_STORELINK_BY_TRACK,
				new String[] {Long.toString(id) }
		);

		return cursor;
	}
	
	/**
	 * Counts groups flagged is_newrelease = 1; an aggregate query yields exactly one row, so the
	 * loop runs once and returns whether that count is above zero.
	 */
	public boolean isNewrelease(){
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		String newReleaseStmt = "select count(is_newrelease) as cnt " + " from Discography_Group " + " where  is_newrelease = 1";

		int count = 0;
		Cursor cursor = db.rawQuery(newReleaseStmt, null);	// 新着
		try {
			while (cursor.moveToNext()){
				count = cursor.getInt(cursor.getColumnIndex("cnt"));
				if(count == 0){
					return false;
				}
				
				return true;
			}
		} finally {
			cursor.close();
		}
		return false;
	}

	/**
	 * discography一覧
	 * @return 検索結果
	 */
	public Cursor selectDiscographyGroup(int type) {
		// TYPE_ALL returns every group and TYPE_ALBUM returns only group_type_cd "20"; any other
		// type returns a null cursor.
		Cursor cursor = null;
		
		if(type == MusicData.TYPE_ALL){
			cursor = selectDiscographyGroup(null);
		} else if(type == MusicData.TYPE_ALBUM){
			// group_type_code: 20
			String[] targetGroupTypeCds = {"20"};
			cursor = selectDiscographyGroup(targetGroupTypeCds);
		}
		
		return cursor;
	}
	/**
	 * Lists groups with new releases first: the UNION merges both halves, also removing duplicate
	 * rows, and the outer ORDER BY sorts by is_newrelease descending, then disp_seq, then newest
	 * release_date.
	 */
	public Cursor selectDiscographyGroup() {
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		String allStmt = "select _id,group_cd,group_type,group_type_cd,group_name,image_url,image,release_date,is_newrelease,disp_seq,release_date " +
				" from Discography_Group " +
				" where is_newrelease=1 " +
				" union " +
				" select _id,group_cd,group_type,group_type_cd,group_name,image_url,image,release_date,is_newrelease,disp_seq,release_date " +
				" from Discography_Group " +
				" where is_newrelease !=1 " +
				" order by is_newrelease desc,disp_seq,release_date desc";

		Cursor cursor = db.rawQuery(allStmt, null);
		return cursor;
	}

	/**
	 * discography一覧
	 * @param targetGroupTypeCds 対象のgroup_type_cd（null・空の場合は全件）
	 * @return 検索結果
	 */
	public Cursor selectDiscographyGroup(String[] targetGroupTypeCds) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		String stmt;
		String[] args = null;
		
		// A null or empty code array selects every group, with no WHERE clause and null bind
		// arguments.
		if(targetGroupTypeCds == null || targetGroupTypeCds.length == 0){
			stmt = "select _id,group_cd,group_type_cd,group_name,image_url,image,release_date,is_newrelease from Discography_Group ";
		} else {
			String whereStmt = "where group_type_cd in(";
			args = new String[targetGroupTypeCds.length];
			for (int i = 0; i < targetGroupTypeCds.length; i++) {
				whereStmt += "?,";
				args[i] = String.valueOf(targetGroupTypeCds[i]);
			}
			// With three codes the loop builds "where group_type_cd in(?,?,?," and dropping the
			// last character before adding ")" gives "in(?,?,?)".
			whereStmt = whereStmt.substring(0, whereStmt.length() - 1);
			whereStmt += ")";
			stmt = "select _id,group_cd,group_type_cd,group_name,image_url,image,release_date,is_newrelease from Discography_Group " + whereStmt;
		}

		Cursor cursor = db.rawQuery(stmt, args);
		
		return cursor;
	}
	
	/**
	 * Joins each package to its group by group_cd and returns that group's packages, newest
	 * release first, with the group's name and link on every row.
	 */
	public Cursor selectDiscographyPackage(String groupCd) {
		String stmt = "select g.group_name,p._id,p.image_url,p.image,p.price,p.release_date,p.prd_cd," +
						"g.link,p.prd_type,p.prd_name " +
						"from Discography_Group as g inner join Discography_Package as p " +
						" on g.group_cd = p.group_cd where g.group_cd = ? order by p.release_date desc";
		
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		// String.valueOf turns a null code into the text "null", so a null argument matches no
		// ordinary code instead of throwing.
		Cursor cursor = db.rawQuery(stmt, new String[] { String.valueOf(groupCd) });
		
		return cursor;
	}
	
	/**
	 * Same join narrowed to one product code, and adds the two package comment columns.
	 */
	public Cursor selectDiscographyPackage(String groupCd, String prdCd) {
		String stmt = "select g.group_name,p._id,p.image_url,p.image,p.price,p.release_date,p.prd_cd," +
						"g.link,p.prd_type,p.prd_name,p.package_comment1,p.package_comment2 " +
						"from Discography_Group as g inner join Discography_Package as p " +
						" on g.group_cd = p.group_cd where g.group_cd = ? and p.prd_cd = ? order by p.release_date desc";
		
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(stmt, new String[] { String.valueOf(groupCd), String.valueOf(prdCd) });
		
		return cursor;
	}
	
	/**
	 * Returns the two comments of the first matching group; the cursor is closed in every case,
	 * and with no match the result is two empty strings.
	 */
	public String[] selectDiscographyGroupComment(String groupCd) {
		String stmt = "select group_comment1,group_comment2 from Discography_Group where group_cd = ?";
		
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(stmt, new String[] { String.valueOf(groupCd) });
		
		try {
			while(cursor.moveToNext()){
				String groupComment1 = cursor.getString(cursor.getColumnIndex("group_comment1"));
				String groupComment2 = cursor.getString(cursor.getColumnIndex("group_comment2"));
				return new String[]{groupComment1, groupComment2};
			}
		} finally {
			cursor.close();
		}
		
		return new String[]{"", ""};
	}

	/**
	 * Tracks of one product ordered by disc and then track number, so multi-disc products read in
	 * playback order.
	 */
	public Cursor selectDiscographyMusicList(String prdCd) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		
		String stmt = "\tselect " +
				"_id,music_comment1,music_comment2,music_name,trial,disc_number,disc_name,track_number,prd_cd" +
				" from Discography_MusicList where prd_cd = ?" +
				" order by disc_number,track_number";
		Cursor cursor = db.rawQuery(stmt, new String[] { String.valueOf(prdCd) });
		
		return cursor;
	}

	/**
	 * Dispatches on the link type; disk and track matter only for LINK_TYPE_TRACK_DL, and any
	 * other link type returns null.
	 */
	public Cursor selectSiteList(String prdCd, int siteKind, int disk, int track) {
		if(siteKind == LINK_TYPE_STORE) {
			return this.selectDiscographySiteList(prdCd);
		} else if (siteKind == LINK_TYPE_DL) {
			return this.selectDiscographyDownloadSiteList(prdCd);
		} else if (siteKind == LINK_TYPE_TRACK_DL) {
			return this.selectDiscographyMusicListDownloadSiteList(prdCd, disk, track);
		} else {
			return null;
		}
		
	}
	
	/**
	 * Store sites for a product in their stored disp_seq order.
	 */
	public Cursor selectDiscographySiteList(String prdCd) {
		String stmt = "select _id,site_name,site_url from Discography_SiteList "+
						" where prd_cd =?"+
						" order by disp_seq";

		SQLiteDatabase db = _openHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(stmt, new String[] { String.valueOf(prdCd) });
		
		return cursor;
	}
	
	/**
	 * Keeps only rows whose site_type is the text '2'.
	 */
	public Cursor selectDiscographyDownloadSiteList(String prdCd) {
		String stmt = "select _id,site_name,site_url from Discography_DownloadSiteList "+
						" where prd_cd =?"+
						" and site_type = '2'"+
						" order by disp_seq";

		SQLiteDatabase db = _openHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(stmt, new String[] { String.valueOf(prdCd) });
		
		return cursor;
	}
	
	/**
	 * The int disk and track are written into the SQL as literals, while prd_cd is bound; the
	 * result is the type-'2' sites for one track of one product.
	 */
	public Cursor selectDiscographyMusicListDownloadSiteList(String prdCd, int disk, int track) {
		String stmt = "select _id,site_name,site_url "+
						" from Discography_MusicListDownloadSiteList "+
						" where site_type = '2' and prd_cd = ?"+
						" and disc_number = " + disk + " and track_number = " + track +
						" order by disp_seq";

		SQLiteDatabase db = _openHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(stmt, new String[] { String.valueOf(prdCd) });
		
		return cursor;
	}

	public Cursor selectGroupTypeCdList() {
		SQLiteDatabase db = _openHelper.getReadableDatabase();

		// group_type_cd is a TEXT column, so codes sort as strings; "100" comes before "20".
		String stmt = "select distinct group_type_cd from Discography_Group order by group_type_cd";
		Cursor cursor = db.rawQuery(stmt, null);
		
		return cursor;

	}

	/**
	 * Replaces the discography group, package, site and download-site rows with the contents of
	 * the parsed document.
	 */
	public void insertDiscList(AvexDiscListDownloadTask.DiscographyXML document) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		
		// All deletes and inserts share one transaction; if anything throws, endTransaction rolls
		// back and the previous data stays.
		db.beginTransaction();
		try{
			// delete
			db.delete("Discography_Group", null, null);
			db.delete("Discography_Package", null, null);
			db.delete("Discography_SiteList", null, null);
			db.delete("Discography_DownloadSiteList", null, null);

			// A null document or a null group list commits the deletes, leaving those four tables
			// empty.
			if(document == null) {
				db.setTransactionSuccessful();
				return;
			}
			List<AvexDiscListDownloadTask.DiscographyXMLDiscGroup> groups = document.discGroup;
			if(groups == null) {
				db.setTransactionSuccessful();
				return;
			}
			
			for(AvexDiscListDownloadTask.DiscographyXMLDiscGroup group : groups){
				ContentValues values = new ContentValues();
				values.put("group_cd", group.groupCd);
				values.put("group_name", group.groupName);
				values.put("image_url", group.imageUrl);
				values.put("group_comment1", group.groupComment1);
				values.put("group_comment2", group.groupComment2);
				values.put("release_date", group.releaseDate);
				values.put("group_type", group.groupType);
				values.put("group_type_cd", group.groupTypeCd);
				values.put("is_newrelease", group.isNewrelease);
				values.put("disp_seq", group.dispSeq);
				values.put("link", group.link);
				
				db.insert("Discography_Group", "", values);
				
				// Each group's package list and each package's two site lists are iterated
				// directly, so they must be non-null; an empty list inserts nothing.
				for(AvexDiscListDownloadTask.DiscographyXMLDiscGroupPackage dxmldgp : group.groupPackage){

					ContentValues valuesDgp = new ContentValues();
					
					valuesDgp.put("group_cd", group.groupCd);
					valuesDgp.put("image_url", dxmldgp.imageUrl);
					valuesDgp.put("prd_name", dxmldgp.prdName);
					valuesDgp.put("prd_type", dxmldgp.prdType);
					valuesDgp.put("price", dxmldgp.price);
					valuesDgp.put("release_date", dxmldgp.releaseDate);
					valuesDgp.put("prd_cd", dxmldgp.prdCd);
					valuesDgp.put("package_comment1", dxmldgp.packageComment1);
					valuesDgp.put("package_comment2", dxmldgp.packageComment2);
					db.insert("Discography_Package", "", valuesDgp);

					List<AvexDiscListDownloadTask.DiscographyXMLDiscGroupPackageSiteList> lists = dxmldgp.siteList;

					// Store sites are numbered 0, 1, 2 in document order; only their relative
					// order matters to ORDER BY disp_seq.
					int seq = 0;
					for(AvexDiscListDownloadTask.DiscographyXMLDiscGroupPackageSiteList site : lists){
						ContentValues valuesS = new ContentValues();
						valuesS.put("prd_cd", dxmldgp.prdCd);
						valuesS.put("site_name", site.siteName);
						valuesS.put("site_url", site.siteUrl);
						valuesS.put("disp_seq", seq);
						db.insert("Discography_SiteList", "", valuesS);
						seq ++;
					}

					List<AvexDiscListDownloadTask.DiscographyXMLDiscGroupPackageDownloadSiteList> downloadList = dxmldgp.downloadSiteList;
					// Download sites are numbered from 1 because the counter increments before the
					// insert; three sites get disp_seq 1, 2 and 3.
					int downloadSiteSeq = 0;
					for(AvexDiscListDownloadTask.DiscographyXMLDiscGroupPackageDownloadSiteList dl : downloadList){
						downloadSiteSeq++;
						ContentValues valuesD = new ContentValues();
						valuesD.put("prd_cd", dxmldgp.prdCd);
						valuesD.put("site_name", dl.siteName);
						valuesD.put("site_url", dl.siteUrl);
						valuesD.put("site_type", dl.siteType);
						valuesD.put("disp_seq", downloadSiteSeq);
						db.insert("Discography_DownloadSiteList", "", valuesD);
					}
				}
				
			}
			
			// Marked successful only after every insert has run, so endTransaction commits the
			// full replacement.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Replaces the track list and per-track download sites of one product, inside one transaction.
	 */
	public int insertMusicList(String prdCd, ArrayList<AvexMusicListDownloadTask.Disc> discList) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		int result = 0;
		
		// Deleting this product's rows first makes repeated downloads of the same product replace
		// rather than duplicate its tracks.
		db.beginTransaction();
		try{
			// delete
			db.delete("Discography_MusicList", "prd_cd = ?", new String[] {prdCd});
			db.delete("Discography_MusicListDownloadSiteList", "prd_cd = ?", new String[] {prdCd});
			int track = 0;

			// Each disc's tracks are inserted with the disc's number and name, and each track's
			// sites with the disc and track number that selectDiscographyMusicListDownloadSiteList
			// filters on.
			for(AvexMusicListDownloadTask.Disc disc : discList){
				List<AvexMusicListDownloadTask.Music> musicList = disc.getMusicList();
				for(AvexMusicListDownloadTask.Music music : musicList){
					
					track++;
					ContentValues values = new ContentValues();
					values.put("prd_cd", prdCd);
					values.put("music_name", music.getMusicName());
					values.put("music_comment1", music.getMusicComment1());
					values.put("music_comment2", music.getMusicComment2());
					values.put("trial", music.getTrial());
					values.put("disc_number", disc.getDiscNumber());
					values.put("disc_name", disc.getDiscName());
					values.put("track_number", music.getTrackNumber());
					
					db.insert("Discography_MusicList", "", values);

					List<AvexMusicListDownloadTask.Site> siteList = music.getSiteList();
					// Site order restarts at 1 for every track.
					int seq = 0;
					for(AvexMusicListDownloadTask.Site site : siteList){
						seq++;
						ContentValues siteValues = new ContentValues();
						siteValues.put("prd_cd", prdCd);
						siteValues.put("site_name", site.getSiteName());
						siteValues.put("site_url", site.getSiteUrl());
						siteValues.put("site_type", site.getSiteType());
						siteValues.put("disc_number", disc.getDiscNumber());
						siteValues.put("track_number", music.getTrackNumber());
						siteValues.put("disp_seq", seq);
						db.insert("Discography_MusicListDownloadSiteList", "", siteValues);
					}
				}
			}
			
			db.setTransactionSuccessful();
			// Returns the number of discs, not tracks: two discs of ten tracks each give 2; an
			// empty disc list clears the product and returns 0.
			result = discList.size();
		} finally {
			db.endTransaction();
		}
		
		return result;
	}
	
	/**
	 * Returns the image URL of the first matching group, or null when no group has that code; the
	 * cursor is always closed.
	 */
	public String getDiscographyGroupImageUrl(String groupCd) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		String stmt = "select image_url from Discography_Group where group_cd = ?";
		Cursor cur = db.rawQuery(stmt, new String[] { String.valueOf(groupCd) });
		try {
			if (!cur.moveToNext())
				return null;
			return cur.getString(cur.getColumnIndex("image_url"));
		} finally {
			cur.close();
		}
	}
	
	/**
	 * Stores the downloaded image bytes on the group and then notifies album observers, whether or
	 * not any row matched.
	 */
	public void setDiscographyGroupImage(String groupCd, byte[] image) {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("update Discography_Group set image = ? where group_cd = ?", new Object[] { image, groupCd });
		notifyAlbumChange();
	}
	
	/**
	 * Image URL of one package of one group, or null when none matches.
	 */
	public String getDiscographyPackageImageUrl(String groupCd,String prdCd) {
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		String stmt = "select image_url from Discography_Package where group_cd = ?"
						+ " and prd_cd = ?";
		Cursor cur = db.rawQuery(stmt, new String[] { String.valueOf(groupCd), String.valueOf(prdCd) });
		try {
			if (!cur.moveToNext())
				return null;
			return cur.getString(cur.getColumnIndex("image_url"));
		} finally {
			cur.close();
		}
	}
	
	/**
	 * Writes the package image and notifies album observers.
	 */
	public void setDiscographyPackageImage(String groupCd,String prdCd, byte[] image) {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("update Discography_Package set image = ? where group_cd = ? and prd_cd = ?", 
						new Object[] { image, groupCd, prdCd });
		notifyAlbumChange();
	}

	/**
	 * The album's own _id picks the row; observers are notified only when a row changed and
	 * update_all is true.
	 */
	public boolean updateAlbum(ContentValues album,boolean update_all) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();

		// The values must contain _id; getAsLong returns a Long, and unboxing a missing value
		// throws.
		long id = album.getAsLong(AlbumField._id.name());

		boolean retval = db.update(TABLE_ALBUM,album,
			String.format("%s = %d",
				AlbumField._id.name(),
				id)
			,null
		) > 0;

		if(retval && update_all)
			notifyAlbumChange();

		return retval;
	}

	/**
	 * Updates without notifying observers.
	 */
	public boolean updateAlbum(ContentValues album) {
		return updateAlbum(album,false);
	}

	/**
	 * Sets the image column of albums to NULL; ALBUM_ID_ALL clears every album, and any other
	 * value matches type exactly rather than as a bit mask.
	 */
	public void clearAllImage(long albumType) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();

		ContentValues image_null = new ContentValues();
		image_null.putNull(AlbumField.image.name());

		// db.update returns the number of rows changed, so observers hear only when at least one
		// image was cleared.
		boolean notify = db.update(TABLE_ALBUM,image_null,
			albumType == ALBUM_ID_ALL ? null : String.format("%s = %d",
				AlbumField.type.name(),
				albumType)
			,null
		) > 0;

		if(notify)
			notifyAlbumChange();
	}

	/**
	 * Clears the images of all albums.
	 */
	public void clearAllImage() {
		clearAllImage(ALBUM_ID_ALL);
	}

	/**
	 * Deletes the album's own links and the links of every track that belongs to it; both
	 * placeholders take the same album id.
	 */
	private final String SQL_DELETE_STORE_LINK_BY_ALBUM
		= String.format("DELETE FROM %s "
				+ "WHERE %s = ? OR %s IN (SELECT %s FROM %s WHERE %s = ?)",
				TABLE_STORELINK,
				StoreLinkField.album_id.getName(),
				StoreLinkField.track_id.getName(),
				TrackField._id.getName(),
				TABLE_TRACK,
				TrackField.album_id.getName())
	;
	/**
	 * Reset the album's store counts and those of all its tracks to zero after its links are
	 * deleted.
	 */
	private final String SQL_INIT_ALBUM_STORE_NUM_BY_ALBUM
		= String.format("UPDATE %s SET %s = 0, %s = 0 WHERE %s = ?",
				TABLE_ALBUM,
				AlbumField.store_num.getName(),
				AlbumField.download_store_num.getName(),
				AlbumField._id.getName())
	;
	private final String SQL_INIT_TRACK_STORE_NUM_BY_ALBUM
		= String.format("UPDATE %s SET %s = 0, %s = 0 WHERE %s = ?",
				TABLE_TRACK,
				TrackField.store_num.getName(),
				TrackField.download_store_num.getName(),
				TrackField.album_id.getName())
	;
	/**
	 * Removes all store links of one album and zeroes the store counts of the album and its
	 * tracks, in that order, so the rows can be filled again from scratch.
	 */
	public void initAlbumStoreLink(long album_id) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();

		db.execSQL(SQL_DELETE_STORE_LINK_BY_ALBUM,new String[] {
				Long.toString(album_id),
				Long.toString(album_id)
		});
		db.execSQL(SQL_INIT_ALBUM_STORE_NUM_BY_ALBUM,new String[] {
				Long.toString(album_id)
		});
		db.execSQL(SQL_INIT_TRACK_STORE_NUM_BY_ALBUM,new String[] {
				Long.toString(album_id)
		});
	}

	/**
	 * The list allows duplicates, so an observer registered twice is told twice.
	 */
	public void registerAlbumDataSetObserver(DataSetObserver observer) {
        synchronized(_albumDataSetObservers) {
            _albumDataSetObservers.add(observer);
            Log.d(TAG,"registerAlbumDataSetObserver");
        }
    }

    /**
     * Removes one occurrence of the observer; removing one that is not registered does nothing.
     */
    public void unregisterAlbumDataSetObserver(DataSetObserver observer) {
        synchronized(_albumDataSetObservers) {
            Log.d(TAG,"unregisterAlbumDataSetObserver");
            _albumDataSetObservers.remove(observer);
        }
    }

    /**
     * Posts one Runnable per observer to the main looper, so onChanged runs later on the main
     * thread and not on the caller's thread.
     */
    private void notifyAlbumChangeInternal() {
        synchronized(_albumDataSetObservers) {
            final Handler handler = new Handler(Looper.getMainLooper());
            Log.d(TAG,"notifyAlbumChangeInternal");
            for(final DataSetObserver observer : _albumDataSetObservers) {
                // Each Runnable captures its observer when posted; unregistering it afterwards
                // does not cancel a pending callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG,"onChanged");
                        observer.onChanged();
                    }
                });
            }
        }
    }

    /**
     * Entry point used by the image and album updates to tell observers that album data changed.
     */
    void notifyAlbumChange() {
        Log.d(TAG,"notifyAlbumChange");
        notifyAlbumChangeInternal();
    }
}
