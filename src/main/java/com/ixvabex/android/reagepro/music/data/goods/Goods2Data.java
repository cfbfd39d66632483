/*
 * Keeps a local SQLite copy of a parsed goods feed in four tables: groups, the items of each
 * group, each item's images and each item's shops, linked by group_cd and item_id. insertGoods2
 * first reads the image bytes already stored and can download missing ones. It then empties every
 * table inside one transaction and writes the feed again, reusing stored bytes by URL. The select
 * methods read rows back in disp_seq order, and the update methods save a fetched image into one
 * row by _id. Both kinds of write post onChanged to this instance's observers on the main thread.
 */
package com.ixvabex.android.reagepro.music.data.goods;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.data.goods.avex.AvexGoods2DownloadTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Local store of the goods 2 feed (<code>goods_group</code> / <code>item</code> /
 * <code>image_list</code> / <code>site</code>).
 * <p>
 * Tables: Goods2Group (one row per goods group, the rows of the goods list),
 * Goods2Item (the items of a group), Goods2Image (the images of an item) and
 * Goods2Site (the shops selling an item). Rows keep the order of the feed
 * (<code>disp_seq</code>).
 */
public class Goods2Data {
	private static final String TAG = "Goods2Data";

	/* テーブル名 */
	protected static final String TABLE_GROUP = "Goods2Group";
	protected static final String TABLE_ITEM = "Goods2Item";
	protected static final String TABLE_IMAGE = "Goods2Image";
	protected static final String TABLE_SITE = "Goods2Site";

	/** グッズグループ情報テーブル (goods list rows) */
	public static enum ProductField {
		/**
		 * Declaration order is the column order of CREATE TABLE, because create walks values() and
		 * appends each name with its type.
		 */
		_id				("INTEGER PRIMARY KEY"),
		group_cd		("TEXT"),
		group_name		("TEXT"),
		image_url		("TEXT"),
		image			("BLOB"),
		group_comment1	("TEXT"),
		group_comment2	("TEXT"),
		pub_date		("INTEGER"),
		link			("TEXT"),
		disp_seq		("INTEGER");
		private String _createParams;
		private ProductField(String createParams) {
			_createParams = createParams;
		}
		String getCreateParams() {
			return _createParams;
		}
	};

	/** グッズアイテム情報テーブル */
	static enum ItemField {
		/**
		 * item_id is not unique here: insertGoods2 writes one item row per group that lists it,
		 * each row carrying that group's group_cd.
		 */
		_id				("INTEGER PRIMARY KEY"),
		group_cd		("TEXT"),
		item_id			("TEXT"),
		head_image_url	("TEXT"),
		head_image		("BLOB"),
		prd_name		("TEXT"),
		price			("INTEGER"),
		release_date	("INTEGER"),
		item_comment	("TEXT"),
		disp_seq		("INTEGER");
		private String _createParams;
		private ItemField(String createParams) {
			_createParams = createParams;
		}
		String getCreateParams() {
			return _createParams;
		}
	};

	/** アイテム画像情報テーブル */
	static enum ImageField {
		/**
		 * Image rows carry both group_cd and item_id of their item, so copies of one item under
		 * different groups keep separate image sets.
		 */
		_id				("INTEGER PRIMARY KEY"),
		group_cd		("TEXT"),
		item_id			("TEXT"),
		image_url		("TEXT"),
		image			("BLOB"),
		image_comment	("TEXT"),
		disp_seq		("INTEGER");
		private String _createParams;
		private ImageField(String createParams) {
			_createParams = createParams;
		}
		String getCreateParams() {
			return _createParams;
		}
	};

	/** アイテム販売サイト情報テーブル */
	static enum SiteField {
		/**
		 * Site rows are keyed the same way as image rows, by the owning item's group_cd and
		 * item_id.
		 */
		_id				("INTEGER PRIMARY KEY"),
		group_cd		("TEXT"),
		item_id			("TEXT"),
		site_name		("TEXT"),
		site_url		("TEXT"),
		disp_seq		("INTEGER");
		private String _createParams;
		private SiteField(String createParams) {
			_createParams = createParams;
		}
		String getCreateParams() {
			return _createParams;
		}
	};

	/** group_cd of the first group holding the item (an item may be listed in several groups) */
	private static final String SQL_FIRST_GROUP_OF_ITEM = String.format(
			"(SELECT %s FROM %s WHERE %s = ? ORDER BY %s LIMIT 1)",
			ItemField.group_cd.name(), TABLE_ITEM, ItemField.item_id.name(), ItemField._id.name());

	/**
	 * Both placeholders take the same item id: the first selects its images, the second feeds the
	 * subquery that picks the group of the item row with the lowest _id. As a result only one
	 * group's copy of the images comes back, even when the item appears in several groups. The
	 * LEFT JOIN adds that item row's prd_name and price, or nulls if there is no such row, and the
	 * image _id is aliased to _id.
	 */
	private final String SQL_SELECT_IMAGE_LIST = String.format(
			"SELECT i.%s AS _id, i.%s, i.%s, i.%s, i.%s, t.%s, t.%s FROM %s i LEFT JOIN %s t ON (t.%s = i.%s AND t.%s = i.%s)"
					+ " WHERE i.%s = ? AND i.%s = %s ORDER BY i.%s",
			ImageField._id.name(), ImageField.item_id.name(), ImageField.image_url.name(), ImageField.image.name(),
			ImageField.image_comment.name(), ItemField.prd_name.name(), ItemField.price.name(),
			TABLE_IMAGE, TABLE_ITEM,
			ItemField.group_cd.name(), ImageField.group_cd.name(), ItemField.item_id.name(), ImageField.item_id.name(),
			ImageField.item_id.name(), ImageField.group_cd.name(), SQL_FIRST_GROUP_OF_ITEM, ImageField.disp_seq.name());

	/**
	 * Same first-group rule as the image list: the two placeholders are the item id, and rows from
	 * other groups holding the item are left out.
	 */
	private final String SQL_SELECT_SITE_LIST = String.format(
			"SELECT * FROM %s WHERE %s = ? AND %s = %s ORDER BY %s",
			TABLE_SITE, SiteField.item_id.name(), SiteField.group_cd.name(), SQL_FIRST_GROUP_OF_ITEM,
			SiteField.disp_seq.name());

	//
	// メンバ変数
	//
	private final Goods2DatabaseOpenHelper _openHelper;
	/**
	 * Guarded by synchronizing on the list itself. add does not check for duplicates, so an
	 * observer registered twice is called twice per change, and remove drops one occurrence.
	 */
	private ArrayList<DataSetObserver> _dataSetObservers = new ArrayList<DataSetObserver>();

	//
	// コンストラクタ
	//
	/**
	 * コンストラクタ
	 */
	public Goods2Data(Context context) {
		// The helper is process-wide, so every Goods2Data shares one database, but each instance
		// has its own observer list and only notifies observers registered on itself.
		_openHelper = Goods2DatabaseOpenHelper.getInstance(context);
	}

	//
	// パブリックメソッド
	//

	public void registerDataSetObserver(DataSetObserver dataSetObserver) {
		synchronized (_dataSetObservers) {
			_dataSetObservers.add(dataSetObserver);
		}
	}

	public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
		synchronized (_dataSetObservers) {
			_dataSetObservers.remove(dataSetObserver);
		}
	}

	/**
	 * テーブルの作成
	 *
	 * @param sqliteDatabase	データベース
	 */
	static void create(SQLiteDatabase sqliteDatabase) {
		// Builds e.g. "CREATE TABLE Goods2Group(_id INTEGER PRIMARY KEY, ..., disp_seq INTEGER, "
		// and leaves execCreate to close it.
		StringBuffer builder = new StringBuffer(String.format("CREATE TABLE %s(", TABLE_GROUP));
		for (ProductField field : ProductField.values()) {
			builder.append(String.format("%s %s, ", field.name(), field.getCreateParams()));
		}
		execCreate(sqliteDatabase, builder);

		builder = new StringBuffer(String.format("CREATE TABLE %s(", TABLE_ITEM));
		for (ItemField field : ItemField.values()) {
			builder.append(String.format("%s %s, ", field.name(), field.getCreateParams()));
		}
		execCreate(sqliteDatabase, builder);

		builder = new StringBuffer(String.format("CREATE TABLE %s(", TABLE_IMAGE));
		for (ImageField field : ImageField.values()) {
			builder.append(String.format("%s %s, ", field.name(), field.getCreateParams()));
		}
		execCreate(sqliteDatabase, builder);

		builder = new StringBuffer(String.format("CREATE TABLE %s(", TABLE_SITE));
		for (SiteField field : SiteField.values()) {
			builder.append(String.format("%s %s, ", field.name(), field.getCreateParams()));
		}
		execCreate(sqliteDatabase, builder);
	}

	private static void execCreate(SQLiteDatabase sqliteDatabase, StringBuffer builder) {
		// Replaces the trailing ", " left by the last column with ");", turning "disp_seq INTEGER,
		// " into "disp_seq INTEGER);".
		builder = builder.replace(builder.length() - 2, builder.length(), ");");
		String sql = builder.toString();
		Log.d(TAG, sql);
		sqliteDatabase.execSQL(sql);
	}

	/**
	 * テーブルの破棄
	 *
	 * @param sqliteDatabase	データベース
	 */
	static void drop(SQLiteDatabase sqliteDatabase) {
		// IF EXISTS lets missing tables pass quietly; any exception is ignored, and the drops
		// after the failing one are not run.
		try {
			sqliteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP);
			sqliteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_ITEM);
			sqliteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_IMAGE);
			sqliteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_SITE);
		} catch (Exception exception) {
			// no op
		}
	}

	/**
	 * データを全てクリアにする<br>
	 * アップデート時すべてのデータをクリアする<br>
	 * @param sqliteDatabase
	 */
	public static void cleanup(SQLiteDatabase sqliteDatabase) {
		// Deletes rows but keeps the tables, and opens no transaction of its own. When
		// insertGoods2 calls it inside its transaction, a failure later rolls the deletes back
		// too.
		sqliteDatabase.execSQL(String.format("delete from %s", TABLE_GROUP));
		sqliteDatabase.execSQL(String.format("delete from %s", TABLE_ITEM));
		sqliteDatabase.execSQL(String.format("delete from %s", TABLE_IMAGE));
		sqliteDatabase.execSQL(String.format("delete from %s", TABLE_SITE));
	}

	/**
	 * 全グループの取得
	 *
	 * @return	Cursor
	 */
	public Cursor select() {
		// A limit of 0 means no LIMIT clause, so every group is returned.
		return select(0, 0);
	}

	/**
	 * グループの取得 (フィード順)
	 *
	 * @param limit		最大件数 (0以下: 全件)
	 * @param offset	開始位置
	 * @return	Cursor
	 */
	public Cursor select(int limit, int offset) {
		String sql = String.format("SELECT * FROM %s ORDER BY %s", TABLE_GROUP, ProductField.disp_seq.name());
		// With limit 20 and offset 40 this appends " LIMIT 20 OFFSET 40"; a negative offset
		// becomes 0. When limit is 0 or less, the offset is ignored as well.
		if (limit > 0) {
			sql += String.format(" LIMIT %d OFFSET %d", limit, Math.max(offset, 0));
		}
		// The caller owns the returned cursor and must close it.
		return _openHelper.getReadableDatabase().rawQuery(sql, null);
	}

	/**
	 * グループ画像の取得元
	 *
	 * @param id	グループの_id
	 * @return Cursor (_id, image_url)
	 */
	public Cursor selectGoods2GroupImageData(long id) {
		// Matches on the primary key, so the cursor holds zero or one row.
		return _openHelper.getReadableDatabase().rawQuery(
				String.format("SELECT %s, %s FROM %s WHERE %s = ?", ProductField._id.name(), ProductField.image_url.name(),
						TABLE_GROUP, ProductField._id.name()),
				new String[] { Long.toString(id) });
	}

	/**
	 * グループ画像の保存
	 *
	 * @param values	_id と image
	 */
	public boolean updateGoods2GroupImage(ContentValues values) {
		// values must hold _id, which selects the row; the other entries become the SET part (see
		// updateById).
		return updateById(TABLE_GROUP, values);
	}

	/**
	 * グループ説明の取得
	 *
	 * @param groupCd	グループコード
	 * @return { group_comment1, group_comment2 } (ない場合は null の要素)
	 */
	public String[] selectGoods2GroupComment(String groupCd) {
		// Both elements stay null when no group has this code.
		String[] comments = new String[2];
		// A null code is bound as "", so it only matches rows with an empty group_cd. If several
		// group rows share the code, the one with the lowest disp_seq supplies the comments.
		Cursor cursor = _openHelper.getReadableDatabase().rawQuery(
				String.format("SELECT %s, %s FROM %s WHERE %s = ? ORDER BY %s LIMIT 1",
						ProductField.group_comment1.name(), ProductField.group_comment2.name(), TABLE_GROUP,
						ProductField.group_cd.name(), ProductField.disp_seq.name()),
				new String[] { groupCd == null ? "" : groupCd });
		try {
			if (cursor.moveToFirst()) {
				comments[0] = cursor.getString(0);
				comments[1] = cursor.getString(1);
			}
		} finally {
			cursor.close();
		}
		return comments;
	}

	/**
	 * グループのアイテムの取得
	 *
	 * @param groupCd	グループコード
	 * @return Cursor	Goods2Item の行
	 */
	public Cursor selectGoods2Item(String groupCd) {
		// A null code is bound as "", as in selectGoods2GroupComment.
		return _openHelper.getReadableDatabase().rawQuery(
				String.format("SELECT * FROM %s WHERE %s = ? ORDER BY %s", TABLE_ITEM, ItemField.group_cd.name(),
						ItemField.disp_seq.name()),
				new String[] { groupCd == null ? "" : groupCd });
	}

	/**
	 * アイテム画像の保存
	 *
	 * @param values	_id と head_image
	 */
	public boolean updateGoods2ItemImage(ContentValues values) {
		return updateById(TABLE_ITEM, values);
	}

	/**
	 * アイテムの画像一覧の取得
	 *
	 * @param itemId	アイテムID
	 * @return Cursor	(_id, item_id, image_url, image, image_comment, prd_name, price)
	 */
	public Cursor selectGoods2ImageList(String itemId) {
		// The same id is bound twice: once for the image filter and once for the first-group
		// subquery.
		String id = (itemId == null ? "" : itemId);
		return _openHelper.getReadableDatabase().rawQuery(SQL_SELECT_IMAGE_LIST, new String[] { id, id });
	}

	/**
	 * 画像一覧の画像の保存
	 *
	 * @param values	_id と image
	 */
	public boolean updateGoods2ImageImage(ContentValues values) {
		return updateById(TABLE_IMAGE, values);
	}

	/**
	 * アイテムの販売サイト一覧の取得
	 *
	 * @param itemId	アイテムID
	 * @return Cursor	Goods2Site の行 (site_name, site_url)
	 */
	public Cursor selectGoods2ItemSiteList(String itemId) {
		String id = (itemId == null ? "" : itemId);
		// Bound twice as in selectGoods2ImageList: once for the site filter and once for the
		// first-group subquery.
		return _openHelper.getReadableDatabase().rawQuery(SQL_SELECT_SITE_LIST, new String[] { id, id });
	}

	/**
	 * フィードの内容で全データを置き換える
	 *
	 * @param goods2		解析したフィード
	 * @param httpClient	画像取得用
	 * @param loadImage		画像も取得するか (false: 表示時に取得)
	 * @return	グループ数
	 */
	public int insertGoods2(AvexGoods2DownloadTask.Goods2 goods2, HttpClient httpClient, boolean loadImage) {
		// A null feed returns 0 without touching the tables or notifying observers.
		if (goods2 == null) {
			return 0;
		}
		SQLiteDatabase sqliteDatabase = _openHelper.getWritableDatabase();

		// images already downloaded are kept when their URL is unchanged
		Map<String, byte[]> groupImages = loadImages(sqliteDatabase, TABLE_GROUP, ProductField.image_url.name(), ProductField.image.name());
		// Each table has its own URL-to-bytes map. The maps are read before cleanup, which would
		// otherwise erase the bytes they keep.
		Map<String, byte[]> itemImages = loadImages(sqliteDatabase, TABLE_ITEM, ItemField.head_image_url.name(), ItemField.head_image.name());
		Map<String, byte[]> listImages = loadImages(sqliteDatabase, TABLE_IMAGE, ImageField.image_url.name(), ImageField.image.name());

		// Downloads run before the transaction opens, so no network wait happens while the write
		// is in progress. Fetched bytes join the same maps that putImage reads.
		if (loadImage) {
			for (AvexGoods2DownloadTask.Goods2Group group : goods2.getGoods2GroupList()) {
				download(httpClient, group.getImageUrl(), groupImages);
				for (AvexGoods2DownloadTask.Goods2Item item : group.getGoods2ItemList()) {
					download(httpClient, item.getHeadImageUrl(), itemImages);
					for (AvexGoods2DownloadTask.Goods2Image image : item.getGoods2ImageList()) {
						download(httpClient, image.getImageUrl(), listImages);
					}
				}
			}
		}

		// Counts group rows only; items, images and sites are not included.
		int count = 0;
		// If anything throws before setTransactionSuccessful, endTransaction rolls back, including
		// the cleanup, so the previous contents remain.
		sqliteDatabase.beginTransaction();
		try {
			cleanup(sqliteDatabase);
			for (AvexGoods2DownloadTask.Goods2Group group : goods2.getGoods2GroupList()) {
				String groupCd = group.getGroupCd();
				ContentValues groupValues = new ContentValues();
				groupValues.put(ProductField.group_cd.name(), groupCd);
				groupValues.put(ProductField.group_name.name(), group.getGroupName());
				groupValues.put(ProductField.image_url.name(), group.getImageUrl());
				// The image column is set only when bytes for this URL are known; otherwise it
				// stays null and can be filled later through updateGoods2GroupImage.
				putImage(groupValues, ProductField.image.name(), group.getImageUrl(), groupImages);
				groupValues.put(ProductField.group_comment1.name(), group.getGroupComment1());
				groupValues.put(ProductField.group_comment2.name(), group.getGroupComment2());
				groupValues.put(ProductField.pub_date.name(), group.getPubDate());
				groupValues.put(ProductField.link.name(), group.getLink());
				groupValues.put(ProductField.disp_seq.name(), group.getDispSeq());
				sqliteDatabase.insert(TABLE_GROUP, null, groupValues);
				count++;

				for (AvexGoods2DownloadTask.Goods2Item item : group.getGoods2ItemList()) {
					String itemId = item.getItemId();
					ContentValues itemValues = new ContentValues();
					// The item row takes its group's code, so an item listed in two groups becomes
					// two rows with different group_cd.
					itemValues.put(ItemField.group_cd.name(), groupCd);
					itemValues.put(ItemField.item_id.name(), itemId);
					itemValues.put(ItemField.head_image_url.name(), item.getHeadImageUrl());
					putImage(itemValues, ItemField.head_image.name(), item.getHeadImageUrl(), itemImages);
					itemValues.put(ItemField.prd_name.name(), item.getPrdName());
					itemValues.put(ItemField.price.name(), item.getPrice());
					itemValues.put(ItemField.release_date.name(), item.getReleaseDate());
					itemValues.put(ItemField.item_comment.name(), item.getItemComment());
					itemValues.put(ItemField.disp_seq.name(), item.getDispSeq());
					sqliteDatabase.insert(TABLE_ITEM, null, itemValues);

					for (AvexGoods2DownloadTask.Goods2Image image : item.getGoods2ImageList()) {
						ContentValues imageValues = new ContentValues();
						imageValues.put(ImageField.group_cd.name(), groupCd);
						imageValues.put(ImageField.item_id.name(), itemId);
						imageValues.put(ImageField.image_url.name(), image.getImageUrl());
						putImage(imageValues, ImageField.image.name(), image.getImageUrl(), listImages);
						imageValues.put(ImageField.image_comment.name(), image.getImageComment());
						imageValues.put(ImageField.disp_seq.name(), image.getDispSeq());
						sqliteDatabase.insert(TABLE_IMAGE, null, imageValues);
					}

					for (AvexGoods2DownloadTask.Goods2SiteList site : item.getGoods2SiteList()) {
						ContentValues siteValues = new ContentValues();
						siteValues.put(SiteField.group_cd.name(), groupCd);
						siteValues.put(SiteField.item_id.name(), itemId);
						siteValues.put(SiteField.site_name.name(), site.getSiteName());
						siteValues.put(SiteField.site_url.name(), site.getSiteUrl());
						siteValues.put(SiteField.disp_seq.name(), site.getDispSeq());
						sqliteDatabase.insert(TABLE_SITE, null, siteValues);
					}
				}
			}
			sqliteDatabase.setTransactionSuccessful();
		} finally {
			sqliteDatabase.endTransaction();
		}

		// Reached only after a commit, since an exception in the transaction skips it. Observers
		// are notified once per feed, not once per row.
		notifyChange();
		return count;
	}

	//
	// プライベートメソッド
	//

	private boolean updateById(String table, ContentValues values) {
		// Example: {_id=5, image=bytes} becomes an update of the image column where _id = 5.
		// Without _id, nothing is written and the result is false.
		Long id = values.getAsLong("_id");
		if (id == null) {
			return false;
		}
		// Works on a copy, so removing _id leaves the caller's values unchanged.
		ContentValues update = new ContentValues(values);
		update.remove("_id");
		int ret = _openHelper.getWritableDatabase().update(table, update, "_id = ?", new String[] { Long.toString(id) });
		// Observers are notified only when at least one row changed; a missing _id row gives 0 and
		// no notification.
		boolean result = ret >= 1;
		if (result) {
			notifyChange();
		}
		return result;
	}

	private static Map<String, byte[]> loadImages(SQLiteDatabase sqliteDatabase, String table, String urlColumn, String imageColumn) {
		Map<String, byte[]> images = new HashMap<String, byte[]>();
		// Only rows with both a URL and bytes are read. When two rows share a URL, the later row's
		// bytes replace the earlier one's in the map.
		Cursor cursor = sqliteDatabase.rawQuery(
				String.format("SELECT %s, %s FROM %s WHERE %s IS NOT NULL AND %s IS NOT NULL", urlColumn, imageColumn, table,
						urlColumn, imageColumn), null);
		try {
			while (cursor.moveToNext()) {
				images.put(cursor.getString(0), cursor.getBlob(1));
			}
		} finally {
			cursor.close();
		}
		return images;
	}

	private static void download(HttpClient httpClient, String url, Map<String, byte[]> images) {
		// Skips when there is no client, the URL is empty, or it is already in the map, so a URL
		// repeated across the feed is fetched at most once.
		if (httpClient == null || TextUtils.isEmpty(url) || images.containsKey(url)) {
			return;
		}
		try {
			// A null result or a network error leaves the URL out of the map, and its row is
			// stored without an image.
			byte[] data = httpClient.getBinary(url);
			if (data != null) {
				images.put(url, data);
			}
		} catch (HttpNetworkException e) {
			Log.e(TAG, "image download failed: " + url, e);
		}
	}

	private static void putImage(ContentValues values, String column, String url, Map<String, byte[]> images) {
		// A null URL or an unknown URL leaves the column unset, so the inserted row gets null
		// there.
		if (url != null && images.containsKey(url)) {
			values.put(column, images.get(url));
		}
	}

	private void notifyChange() {
		synchronized (_dataSetObservers) {
			// onChanged runs on the main thread whatever thread wrote the data. The posts run
			// after this lock is released, so an observer may unregister itself inside onChanged.
			Handler handler = new Handler(Looper.getMainLooper());
			for (final DataSetObserver observer : _dataSetObservers) {
				handler.post(new Runnable() {
					public void run() {
						observer.onChanged();
					}
				});
			}
		}
	}
}
