/*
 * Stores goods data in three SQLite tables: products, stores, and store links that tie a product
 * to a store by key and URL. refreshData replaces every row in one transaction, inserting stores
 * before products so each link can look up its store row id by key. The select methods read
 * products back, optionally filtered by product id or link key, newest release first. Writes that
 * change rows call notifyChange, which posts onChanged to every registered observer on the main
 * thread. Table creation and dropping are static and driven by GoodsDatabaseOpenHelper, whose
 * shared instance every GoodsData uses.
 */
package com.ixvabex.android.reagepro.music.data.goods;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Handler;
import android.os.Looper;

import com.ixvabex.android.lib.utils.Log;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class GoodsData {
	private static final String TAG = "GoodsData";
	
	/** 全ストア指定 */
	public static final String STORE_ALL = "all";
	/** 全製品指定 */
	public static final long PRODUCT_ID_ALL = -1;
	/* テーブル名 */
	protected static final String TABLE_STORE = "store";
	protected static final String TABLE_PRODUCT = "product";
	protected static final String TABLE_STORELINK = "store_link";
	
	/** 商品 製品情報テーブル */
	public static enum ProductField {
		_id	("_id", "INTEGER PRIMARY KEY"),
		name	("name", "TEXT NOT NULL"),
		image_url	("image_url", "TEXT"),
		image	("image", "BLOB"),
		release_date	("release_date", "INTEGER NOT NULL"),
		description	("description", "TEXT"),
		price	("price", "INTEGER NOT NULL"),
		code	("code", "TEXT"),
		url	("url", "TEXT"),
		store_num	("store_num", "INTEGER NOT NULL"),
		original_id ("original_id", "TEXT");
		private String _name;
		private String _createParams;
		private ProductField(String name, String createParams) {
			_name = name;
			_createParams = createParams;
		}
		public String getName() {
			return _name;
		}
		String getCreateParams() {
			return _createParams;
		}
	};
	/** 商品 店舗情報テーブル */
	public static enum StoreField {
		_id	("_id", "INTEGER PRIMARY KEY"),
		/**
		 * The constant is store_key but the column is named key, so SQL must use getName(), not
		 * name().
		 */
		store_key	("key", "TEXT NOT NULL"),
		name	("name", "TEXT NOT NULL"),
		icon	("icon", "BLOB");
		private String _name;
		private String _createParams;
		private StoreField(String name, String createParams) {
			_name = name;
			_createParams = createParams;
		}
		public String getName() {
			return _name;
		}
		String getCreateParams() {
			return _createParams;
		}
	};
	/** 商品 店舗リンク情報テーブル */
	public static enum StoreLinkField {
		_id				("_id", "INTEGER PRIMARY KEY"),
		store_id		("store_id", "INTEGER NOT NULL"),
		product_id		("product_id", "INTEGER NOT NULL"),
		key				("key", "TEXT NOT NULL"),
		url				("url", "TEXT NOT NULL"),
		price			("price", "INTEGER");

		private String _createParams;

		private String _name;
		private StoreLinkField(String name, String createParams) {
			_name = name;
			_createParams = createParams;
		}

		public String getName() {
			return _name;
		}

		String getCreateParams() {
			return _createParams;
		}
	};
	
	/**
	 * Expands to product LEFT JOIN store_link ON(product_id = product._id); it is the FROM clause
	 * used when products are filtered by a store key.
	 */
	private final String SQL_SELECT_PRODUCT_TABLES = String.format("%s LEFT JOIN %s ON(%s = %s._id)",
			TABLE_PRODUCT, TABLE_STORELINK,
			StoreLinkField.product_id.getName(), TABLE_PRODUCT);
	private final String SQL_SELECT_STORE_BY_KEY = String.format("SELECT * FROM %s WHERE %s = ?", TABLE_STORE, StoreField.store_key.getName());
	/**
	 * store._id is INTEGER PRIMARY KEY, so in SQLite it aliases ROWID and this join matches
	 * store_link.store_id to the store's _id.
	 */
	private final String SQL_SELECT_STORELINK_BY_PRODUCT =
		String.format("SELECT * FROM %s LEFT JOIN %s ON (%s = %s.ROWID) WHERE %s = ?",
				TABLE_STORELINK, TABLE_STORE,
				StoreLinkField.store_id.getName(), TABLE_STORE,
				StoreLinkField.product_id.getName());
	/**
	 * deleteProductNotInCodes replaces $CODES$ with one ? per code.
	 */
	private final String SQL_DELETE_PRODUCT_NOT_IN_CODES = String.format("DELETE FROM %s WHERE %s NOT IN ($CODES$)", TABLE_PRODUCT, ProductField.code.getName());
			

	//
	// メンバ変数
	//
	private final GoodsDatabaseOpenHelper _openHelper;
	/**
	 * Shared by register, unregister and notifyChangeInternal; each of them accesses it only while
	 * synchronized on the list itself.
	 */
	private ArrayList<DataSetObserver> _dataSetObservers = new ArrayList<DataSetObserver>();

	//
	// コンストラクタ
	//
	/**
	 * コンストラクタ
	 */
	public GoodsData(Context context) {
		// All GoodsData objects share the one helper, and so the same database.
		_openHelper = GoodsDatabaseOpenHelper.getInstance(context);
	}

	//
	// パブリックメソッド
	//

	public void registerDataSetObserver(DataSetObserver dataSetObserver){
		synchronized (_dataSetObservers) {
			_dataSetObservers.add(dataSetObserver);
			Log.d(TAG, String.format("registerDataSetObserver %s", TAG));
		}
	}

	public void unregisterDataSetObserver(DataSetObserver dataSetObserver){
		synchronized (_dataSetObservers) {
			Log.d(TAG, String.format("unregisterDataSetObserver %s", TAG));
			_dataSetObservers.remove(dataSetObserver);
		}
	}

	//
	// パッケージ内メソッド
	//

	/**
	 * テーブルの作成
	 * 
	 * @param sqliteDatabase	データベース
	 */
	static void create(SQLiteDatabase sqliteDatabase) {
		/* 店舗情報 */
		StringBuffer builder = new StringBuffer();
		// Each loop appends "name type, " and the replace swaps the last comma for ");", e.g.
		// "icon BLOB, " becomes "icon BLOB); " with the trailing space kept, closing the column
		// list.
		builder.append(String.format("CREATE TABLE %s(", TABLE_STORE));
		for (StoreField field : StoreField.values()) {
			builder.append(String.format("%s %s, ", field.getName(), field.getCreateParams()));
		}
		builder = builder.replace(builder.length() - 2, builder.length() - 1, ");");
		String sql = builder.toString();
		Log.d(TAG, sql);
		sqliteDatabase.execSQL(sql);

		/* 商品情報 */
		builder = new StringBuffer();
		builder.append(String.format("CREATE TABLE %s(", TABLE_PRODUCT));
		for (ProductField field : ProductField.values()) {
			builder.append(String.format("%s %s, ", field.getName(), field.getCreateParams()));
		}
		builder = builder.replace(builder.length() - 2, builder.length() - 1, ");");
		sql = builder.toString();
		Log.d(TAG, sql);
		sqliteDatabase.execSQL(sql);
		

		/* 店舗 商品リンク情報 */
		builder = new StringBuffer();
		builder.append(String.format("CREATE TABLE %s(", TABLE_STORELINK));
		for (StoreLinkField field : StoreLinkField.values()) {
			builder.append(String.format("%s %s, ", field.getName(), field.getCreateParams()));
		}
		builder = builder.replace(builder.length() - 2, builder.length() - 1, ");");
		sql = builder.toString();
		Log.d(TAG, sql);
		sqliteDatabase.execSQL(sql);
	}

	/**
	 * テーブルの破棄
	 * 
	 * @param sqliteDatabase	データベース
	 */
	static void drop(SQLiteDatabase sqliteDatabase) {
		// Exceptions are swallowed, so onUpgrade always goes on to recreate the tables.
		try {
			sqliteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_STORE);
			sqliteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_PRODUCT);
			sqliteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_STORELINK);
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
		// Removes rows only; the tables and their schema stay.
		sqliteDatabase.execSQL(String.format("delete from %s", TABLE_STORE));
		sqliteDatabase.execSQL(String.format("delete from %s", TABLE_PRODUCT));
		sqliteDatabase.execSQL(String.format("delete from %s", TABLE_STORELINK));
	}


	/**
	 * 店舗「全て」で全商品の取得
	 * 
	 * @return	Cursor
	 */
	public Cursor select() {
		// PRODUCT_ID_ALL and STORE_ALL remove both filters, so this reads the plain product table.
		return selectProducts(PRODUCT_ID_ALL, STORE_ALL);
	}
	public Cursor select(int num, int start) {
		// A null store key also reads the plain product table; up to num rows are returned after
		// skipping start rows.
		return selectProducts(PRODUCT_ID_ALL, null, num, start);
	}


	/**
	 * 店舗指定により商品の取得
	 * @param storeKey		取得する店舗のkey<br>
	 * 						指定無し：素の商品テーブル
	 * 						全て：素の商品テーブル
	 * 						詳細：商品テーブル+店舗リンク
	 * @return Cursor		商品テーブルの列のみ取得
	 */
	public Cursor selectProducts(long productId, String storeKey) {
		SQLiteDatabase sqliteDatabase = _openHelper.getReadableDatabase();
		String tables = TABLE_PRODUCT;
        ArrayList<String> selection = new ArrayList<String>();
        ArrayList<String> selectionArgs = new ArrayList<String>();
        // -1 means no id filter; any other value matches product._id, qualified because the join
        // also has an _id column.
        if(productId != PRODUCT_ID_ALL) {
        	selection.add(String.format("%s.%s = ?", TABLE_PRODUCT, ProductField._id.getName()));
        	selectionArgs.add(Long.toString(productId));
        }

        // Only a specific store key switches to the join, keeping products that have a link with
        // that key.
        if (storeKey != null && !storeKey.equals(STORE_ALL)) {
        	tables = SQL_SELECT_PRODUCT_TABLES;
        	if(storeKey.equals(STORE_ALL)) {
        		selection.add(String.format("%s IS NOT NULL", StoreLinkField.key.getName()));
        	} else {
	        	selection.add(String.format("%s = ?", StoreLinkField.key.getName()));
	        	selectionArgs.add(storeKey);
        	}
        }
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        query.setTables(tables);
        // DISTINCT collapses duplicate product rows when a product has more than one link with the
        // same key.
        query.setDistinct(true);

        // appendWhere concatenates raw text, so each condition after the first needs its own AND
        // prefix; the ? placeholders bind in the order selectionArgs was filled.
        if(selection.size() > 0) {
        	query.appendWhere(selection.get(0));
        	for(int i = 1; i < selection.size(); i++) {
        		query.appendWhere(String.format(" AND %s", selection.get(i)));
        	}
        }
		// Only product columns are projected, so joined results have the same shape as plain ones;
		// order is newest release_date first, ties broken by original_id descending.
		return query.query(sqliteDatabase, 
							new String[]{String.format("%s.*", TABLE_PRODUCT)},
							null,
							selectionArgs.toArray(new String[]{}),
							null,
							null,
							String.format("%s DESC,%s DESC", ProductField.release_date.name(), ProductField.original_id.name()));
	}
	/**
	 * Same filter logic as selectProducts(long, String); only the paging differs.
	 */
	public Cursor selectProducts(long productId, String storeKey, int num, int start) {
		SQLiteDatabase sqliteDatabase = _openHelper.getReadableDatabase();
		String tables = TABLE_PRODUCT;
        ArrayList<String> selection = new ArrayList<String>();
        ArrayList<String> selectionArgs = new ArrayList<String>();
        if(productId != PRODUCT_ID_ALL) {
        	selection.add(String.format("%s.%s = ?", TABLE_PRODUCT, ProductField._id.getName()));
        	selectionArgs.add(Long.toString(productId));
        }

        if (storeKey != null && !storeKey.equals(STORE_ALL)) {
        	tables = SQL_SELECT_PRODUCT_TABLES;
        	if(storeKey.equals(STORE_ALL)) {
        		selection.add(String.format("%s IS NOT NULL", StoreLinkField.key.getName()));
        	} else {
	        	selection.add(String.format("%s = ?", StoreLinkField.key.getName()));
	        	selectionArgs.add(storeKey);
        	}
        }
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        query.setTables(tables);
        query.setDistinct(true);

        if(selection.size() > 0) {
        	query.appendWhere(selection.get(0));
        	for(int i = 1; i < selection.size(); i++) {
        		query.appendWhere(String.format(" AND %s", selection.get(i)));
        	}
        }
		// LIMIT and OFFSET ride on the ORDER BY text; e.g. num 20 and start 40 yield the 41st to
		// 60th product in that order.
		return query.query(sqliteDatabase, 
							new String[]{String.format("%s.*", TABLE_PRODUCT)},
							null,
							selectionArgs.toArray(new String[]{}),
							null,
							null,
							String.format("%s DESC,%s DESC LIMIT %d OFFSET %d", ProductField.release_date.name(), ProductField.original_id.name(), num, start));
	}

	/**
	 * 商品IDより店舗情報リンクを取得
	 * 
	 * @param _id	商品の_id
	 * @return Cursor	店舗情報
	 */
	public Cursor selectStoreLinkByProduct(long _id) {
		// Returns every link of the product with its store columns; a link whose store_id matches
		// no store still appears, with null store columns.
		return _openHelper.getReadableDatabase().rawQuery(SQL_SELECT_STORELINK_BY_PRODUCT, new String[]{Long.toString(_id)});
	}
	/**
	 * 店舗データをkeyから取得
	 * 
	 * @param key	キー
	 * @return Cursor	店舗情報
	 */
	Cursor selectStoreByKey(String key) {
		return _openHelper.getReadableDatabase().rawQuery(SQL_SELECT_STORE_BY_KEY, new String[]{key});
	}

	/**
	 * codeリストに入っていない商品を削除
	 * 
	 * @param codes	codeのリスト
	 */
	public void deleteProductNotInCodes(String[] codes) {
		SQLiteDatabase sqliteDatabase = _openHelper.getWritableDatabase();
		// One placeholder per code, e.g. three codes give NOT IN (?,?,?), and the codes are bound
		// to them rather than written into the SQL.
		String[] list = new String[codes.length];
		for(int i = 0; i < codes.length; i++) {
			list[i] = "?";
		}
		
		String sql = SQL_DELETE_PRODUCT_NOT_IN_CODES.replace("$CODES$", StringUtils.join(list, ","));
		sqliteDatabase.execSQL(sql, codes);
	}
	
	/**
	 * データの更新
	 * 
	 * @param stores	店舗情報
	 * @param products	商品情報
	 * @param storeLinkMap 商品＋店舗リンク情報
	 * @return	商品数
	 */
	public int refreshData(ContentValues[] stores, ContentValues[] products, Map<ContentValues, ContentValues[]> storeLinkMap) {
		SQLiteDatabase sqliteDatabase = _openHelper.getWritableDatabase();
		sqliteDatabase.beginTransaction();

		// These deletes run inside the transaction, so a rollback restores the old rows too.
		sqliteDatabase.delete(TABLE_STORE, null, null);
		sqliteDatabase.delete(TABLE_PRODUCT, null, null);
		sqliteDatabase.delete(TABLE_STORELINK, null, null);

		try {
			// Stores go in first so _getStoreId, querying inside the same transaction, finds them
			// when links are inserted.
			for (int i = 0; i < stores.length; i++) {
				sqliteDatabase.insert(TABLE_STORE, null, stores[i]);
			}
			for (int i = 0; i < products.length; i++) {
				// The returned row id becomes each link's product_id; links are looked up in the
				// map by the same ContentValues object used as the product row.
				long productId = sqliteDatabase.insert(TABLE_PRODUCT, null, products[i]);
				ContentValues[] storeLinks = storeLinkMap.get(products[i]);
				if(storeLinks != null) {
					for (int j = 0; j < storeLinks.length; j++) {
						storeLinks[j].put(StoreLinkField.product_id.getName(), productId);
						// A link whose key names no store gets store_id -1.
						storeLinks[j].put(StoreLinkField.store_id.getName(), _getStoreId(storeLinks[j].getAsString(StoreLinkField.key.getName())));
						sqliteDatabase.insert(TABLE_STORELINK, null, storeLinks[j]);
					}
				}
			}
			sqliteDatabase.setTransactionSuccessful();

			// Reached only after setTransactionSuccessful; an exception before it skips
			// notification and rolls every change back.
			notifyChange();

			// Counts the products passed in, not rows confirmed inserted.
			return products.length;
		} finally {
			sqliteDatabase.endTransaction();
		}
	}

	public boolean update(ContentValues values) {
		return update(values, true);
	}

	public boolean update(ContentValues values, boolean applyUpdate) {
		SQLiteDatabase sqliteDatabase = _openHelper.getWritableDatabase();

		// values must hold _id; it picks the row, and it is written back unchanged with the other
		// columns.
		long _id = values.getAsLong(ProductField._id.name());

		int ret = sqliteDatabase.update(TABLE_PRODUCT, values, String.format("%s = %d", ProductField._id.name(), _id), null);

		// True when at least one product row changed; with applyUpdate false no observer is
		// notified even then.
		boolean result = ret >= 1;

		if(result && applyUpdate) {
			notifyChange(); 
		}
		return result;
	}

	public void clearAllImage() {
		SQLiteDatabase sqliteDatabase = _openHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		// Sets image to NULL on every product row; observers are notified only if some row was
		// updated.
		values.putNull(ProductField.image.name());
		int ret = sqliteDatabase.update(TABLE_PRODUCT, values, null, null);

		boolean result = ret >= 1;

		if(result) {
			notifyChange();
		}
	}
	//
	// プライベートメソッド
	//

	/**
	 * 店舗のIDを取得
	 * 
	 * @param key 店舗のkey
	 * @return	_id
	 */
	private long _getStoreId(String key) {
		Cursor cursor = selectStoreByKey(key);
		try {
			// -1 when no store has the key.
			if(!cursor.moveToFirst())
				return -1;
			return cursor.getLong(cursor.getColumnIndex(StoreField._id.getName()));
		} finally {
			cursor.close();
		}
	}


	private void notifyChangeInternal() {
		synchronized (_dataSetObservers) {
			// Each observer gets its own runnable on the main looper, so onChanged runs on the UI
			// thread whatever thread changed the data; holding the lock keeps the list from
			// changing while posting.
			Handler handler = new Handler(Looper.getMainLooper());
			Log.d(TAG, "notifyChangeInternal");
			for(final DataSetObserver observer : _dataSetObservers) {
				handler.post(new Runnable() {
					public void run() {
						Log.d(TAG, "onChanged");
						observer.onChanged();
					}
				});
			}
		}
	}

	void notifyChange() {
		Log.d(TAG, "notifyChange");
		notifyChangeInternal();
	}

	public Cursor getGoodsDetail(String original_id) {
		SQLiteDatabase sqliteDatabase = _openHelper.getReadableDatabase();
		// All products with this original_id, in the same order selectProducts uses.
		String SQL = String.format("SELECT * " +
				"from %s WHERE original_id = ? ORDER BY %s DESC,%s DESC", TABLE_PRODUCT, ProductField.release_date.name(), ProductField.original_id.name());
		return sqliteDatabase.rawQuery(SQL, new String[] { original_id });
	}
}
