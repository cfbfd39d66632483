/*
 * Stores albums, stores, tracks and the links between them in SQLite through the database helper
 * it extends, and is reached as one shared instance from getInstance. Album queries join only
 * album-level store links, the rows whose track_id is NULL. syncAlbumTracks wraps a whole track
 * list in one transaction: _insertOrUpdateTrack saves each track, then stamps the found or new
 * track id onto that track's store links and saves each with _insertOrUpdateTrackStoreLink.
 * addStore looks a store up by key under a static lock and either refreshes its type or inserts
 * it. Static helpers map product type codes to album type values and read download site names from
 * configuration.
 */
package com.ixvabex.android.reagepro.music.data.music;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.ixvabex.android.reagepro.music.ConfigurationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvexMusicData extends MusicData {

    /**
     * Created on the first getInstance call and returned by later calls.
     */
    private static AvexMusicData _instance;
    /**
     * Static monitor held by addStore, so that one caller's store lookup and the insert or update
     * after it are not interleaved with another addStore call.
     */
    private static final Object _lock = new Object();

    /**
     * Column list for selectAlbumByCode; _id and artist are qualified with the album table so they
     * stay unambiguous next to the joined store_link table, which has its own _id column.
     */
    private static String[] _sSelectionByCode = {
        String.format("%s.%s", "album", AlbumField._id.name()) ,
        String.format("%s.%s", "album", AlbumField.artist.name()) ,
        AlbumField.store_num.name() ,
        AlbumField.download_store_num.name() ,
        AlbumField.track_num.name()
    };

    /**
     * FROM clause for album queries: each album is left-joined only to store_link rows for that
     * album whose track_id is NULL, so track-level links are not joined and albums without links
     * still appear.
     */
    private final String SQL_SELECT_ALBUM_TABLES = String.format(
            "%s LEFT JOIN %s ON(%s = %s._id AND %s IS NULL)" ,
            "album" ,
            "store_link" ,
            StoreLinkField.album_id.getName() ,
            "album" ,
            StoreLinkField.track_id.getName());
    /**
     * Selects the album-level links (track_id NULL) of one album in one store, joined to the store
     * row by ROWID; the placeholders take the album id first, then the store id.
     */
    private final String SQL_SELECT_STORELINK_BY_ALBUM_AND_STORE = String.format(
            "SELECT * FROM %s LEFT JOIN %s ON (%s = %s.ROWID) WHERE %s = ? AND %s = ? AND %s IS NULL" ,
            "store_link" ,
            "store" ,
            StoreLinkField.store_id.getName() ,
            "store" ,
            StoreLinkField.album_id.getName() ,
            StoreLinkField.store_id.getName() ,
            StoreLinkField.track_id.getName());
    /**
     * Looks a store up by store_key, the value produced by storeNameToStoreKey.
     */
    private final String SQL_SELECT_STORE_BY_KEY = String.format(
            "SELECT * FROM %s WHERE %s = ?" ,
            "store" ,
            StoreField.store_key.getName()
    );
    /**
     * deleteAlbumNotInCodes replaces $CODES$ with one ? per code, so the codes are bound as
     * arguments and not pasted into the SQL.
     */
    private final String SQL_DELETE_ALBUM_NOT_IN_CODES = String.format(
            "DELETE FROM %s WHERE %s NOT IN ($CODES$)" ,
            "album" ,
            AlbumField.code.getName()
    );

    /**
     * The context is used only on the first call; later calls return the stored instance and
     * ignore their argument.
     */
    public static AvexMusicData getInstance(Context context) {
        if ( _instance == null ) {
            _instance = new AvexMusicData(context);
        }
        return _instance;
    }

    private AvexMusicData(Context context) {
        super(context);
    }

    /**
     * CDコードを元にアルバムを取得する
     * @param code
     * @return
     */
    Cursor selectAlbumByCode(String code) {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<String> whereArray = new ArrayList<String>();
        ArrayList<String> whereArgArray = new ArrayList<String>();
        whereArray.add(String.format("%s = ?" , AlbumField.code.getName()));
        whereArgArray.add(code);
        // Distinct is set because the left join yields one row per album-level store link, and
        // those rows repeat the same selected album columns.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(SQL_SELECT_ALBUM_TABLES);
        queryBuilder.setDistinct(true);
        // Conditions are joined with AND; with the single code condition built above, only the
        // first appendWhere runs.
        if ( whereArray.size() > 0 ) {
            queryBuilder.appendWhere(whereArray.get(0));
            for ( int i = 1; i < whereArray.size(); i++ ) {
                queryBuilder.appendWhere(String.format(" AND %s" , whereArray.get(i)));
            }
        }
        // Returns an open cursor that the caller must close; no grouping, ordering or limit is
        // applied.
        return queryBuilder.query(db, _sSelectionByCode, null, whereArgArray.toArray(new String[]{}), null , null , null);
    }

    Cursor selectStoreLinkByAlbumAndStore(long albumId , long storeId) {
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(SQL_SELECT_STORELINK_BY_ALBUM_AND_STORE, new String[] {
                Long.toString(albumId) ,
                Long.toString(storeId)
        });
    }

    /**
     * res is the new row id, or -1 when SQLiteDatabase.insert fails, and then no change
     * notification is sent even when notify is true.
     */
    long insertAlbum(ContentValues values , boolean notify) {
        long res = _insert("album", values);
        if ( res >= 0 && notify ) {
            notifyAlbumChange();
        }
        return res;
    }

    long insertAlbum(ContentValues values) {
        return insertAlbum(values , false);
    }

    @Override
    public boolean updateAlbum(ContentValues values , boolean notify) {
        // The row is chosen by the _id value inside values, so callers must put _id there; every
        // other entry in values is written as a column.
        boolean res = _update("album", values, AlbumField._id.name());
        if ( res && notify ) {
            notifyAlbumChange();
        }
        return res;
    }

    @Override
    public boolean updateAlbum(ContentValues values) {
        return updateAlbum(values, false);
    }

    long insertStore(ContentValues values) {
        return _insert("store", values);
    }

    public boolean updateStore(ContentValues values) {
        return _update("store" , values , StoreField._id.name());
    }

    long insertStoreLink(ContentValues values) {
        return _insert("store_link", values);
    }

    boolean updateStoreLink(ContentValues values) {
        return _update("store_link", values, StoreLinkField._id.getName());
    }

    void deleteAlbumByCode(String code) {
        throw new NotImplementedException();
    }

    void deleteAlbumNotInCodes(String[] codes, boolean notify) {
        SQLiteDatabase db = getWritableDatabase();
        // Builds one placeholder per code; for codes {"A","B"} the statement becomes NOT IN (?,?)
        // with "A" and "B" bound in that order.
        String[] qs = new String[codes.length];
        for ( int i = 0; i < codes.length; i++ ) {
            qs[i] = "?";
        }
        db.execSQL(SQL_DELETE_ALBUM_NOT_IN_CODES.replace("$CODES$", StringUtils.join(qs, ",")), codes);
        if ( notify ) {
            notifyAlbumChange();
        }
    }

    void deleteAlbumNotInCodes(String[] codes) {
        deleteAlbumNotInCodes(codes, false);
    }

    Cursor selectStoreByKey(String storeKey) {
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(SQL_SELECT_STORE_BY_KEY, new String[] {
                storeKey
        });
    }

    /**
     * Returns how many tracks were newly inserted; tracks that matched an existing row are updated
     * and not counted.
     */
    int syncAlbumTracks(long albumId, ContentValues[] trackValuesArray, HashMap<ContentValues, ContentValues[]> trackToStoreLinkValuesArrayMap) {
        SQLiteDatabase db = getWritableDatabase();
        int newTracks = 0;
        // All track and link writes plus the album's track_num update commit together; an
        // exception before setTransactionSuccessful makes endTransaction roll them back.
        db.beginTransaction();
        try {
            for ( int i = 0; i < trackValuesArray.length; i++ ) {
                // Each track's store links are looked up in the map with the same track values the
                // caller used as its key; a missing entry yields null, and the track is saved
                // without links.
                if ( _insertOrUpdateTrack(db, trackValuesArray[i], trackToStoreLinkValuesArrayMap.get(trackValuesArray[i])) ) {
                    newTracks++;
                }
            }
            ContentValues albumValues = new ContentValues();
            albumValues.put(AlbumField._id.name(), albumId);
            // track_num is the number of entries passed in, not the count of new ones: 12 entries
            // of which 3 are new give track_num 12 and return 3.
            albumValues.put(AlbumField.track_num.name(), trackValuesArray.length);
            updateAlbum(albumValues);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return newTracks;
    }

    /**
     * albumIdとtrackNameが一致するトラックがなければ
     * insertする。一致すればupdateする。
     * @param db
     * @param trackValues
     * @param storeLinkerValuesArray
     * @return
     */
    private boolean _insertOrUpdateTrack(SQLiteDatabase db, ContentValues trackValues, ContentValues[] storeLinkerValuesArray) {
        boolean newTrack = false;
        // A track is matched by album_id and name, so entries with the same name on one album
        // resolve to the same row; both keys must be present in trackValues.
        Cursor c = db.rawQuery(String.format("SELECT _id FROM %s WHERE %s = ? AND %s = ?" ,
                "track" ,
                TrackField.album_id.getName() ,
                TrackField.name.getName()
        ) , new String[]{
                Long.toString(trackValues.getAsLong(TrackField.album_id.getName())) ,
                trackValues.getAsString(TrackField.name.getName())
        });
        long trackId;
        if ( c.moveToFirst() ) {
            trackId = c.getLong(c.getColumnIndex(TrackField._id.getName()));
            c.close();
            // The found _id is put into trackValues because _update selects the row by that key.
            trackValues.put(TrackField._id.getName() ,  trackId);
            _update(db, "track", trackValues, TrackField._id.getName());
        } else {
            c.close();
            newTrack = true;
            // On insert, trackId is the new row id, or -1 if insertion failed, and that value is
            // what the links receive.
            trackId = _insert(db, "track", trackValues);
        }
        if ( storeLinkerValuesArray == null ) {
            return newTrack;
        }
        for ( int i = 0; i < storeLinkerValuesArray.length; i++ ) {
            ContentValues storeLinkerValues = storeLinkerValuesArray[i];
            // Writing track_id here changes the caller's ContentValues as well, and it is needed
            // for the three-key match in _insertOrUpdateTrackStoreLink.
            storeLinkerValues.put(StoreLinkField.track_id.getName() , trackId);
            _insertOrUpdateTrackStoreLink(db, storeLinkerValues);
        }
        return newTrack;
    }

    /**
     * album_id , store_id , track_idが一致するstore_linkがなければinsert
     * あればupdateする。
     * @param db
     * @param values
     * @return
     */
    private boolean _insertOrUpdateTrackStoreLink(SQLiteDatabase db , ContentValues values) {
        // A link is identified by store, album and track together; the argument array must keep
        // the same order as the placeholders.
        Cursor c = db.rawQuery(String.format("SELECT _id FROM %s WHERE %s = ? AND %s = ? AND %s = ?" ,
                "store_link" ,
                StoreLinkField.store_id.getName() ,
                StoreLinkField.album_id.getName() ,
                StoreLinkField.track_id.getName()
        ), new String[]{
                Long.toString(values.getAsLong(StoreLinkField.store_id.getName())) ,
                Long.toString(values.getAsLong(StoreLinkField.album_id.getName())) ,
                Long.toString(values.getAsLong(StoreLinkField.track_id.getName())) ,
        });
        if ( c.moveToFirst() ) {
            long storeLinkId = c.getLong(c.getColumnIndex(StoreLinkField._id.getName()));
            c.close();
            values.put(StoreLinkField._id.getName(), storeLinkId);
            _update(db, "store_link", values, StoreLinkField._id.getName());
            // Returns false for an update and true for an insert; _insertOrUpdateTrack does not
            // use the result.
            return false;
        } else {
            c.close();
            _insert(db, "store_link", values);
            return true;
        }
    }

    /**
     * These overloads fetch the writable database themselves; the ones taking db are used inside
     * syncAlbumTracks so the writes go through the database holding the transaction.
     */
    private long _insert(String tableName , ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        return db.insert(tableName, null, values);
    }

    private boolean _update(String tableName , ContentValues values , String idFieldName) {
        SQLiteDatabase sqldb = getWritableDatabase();
        // values must contain idFieldName; getAsInteger returns null when it is missing, and
        // unboxing that null throws.
        long _id = values.getAsInteger(idFieldName);
        long affected = sqldb.update(tableName, values, String.format("%s = ?" , idFieldName) , new String[]{
                Long.toString(_id)
        });
        return affected >= 0;
    }

    private long _insert(SQLiteDatabase db , String tableName , ContentValues values) {
        return db.insert(tableName, null, values);
    }

    private boolean _update(SQLiteDatabase db , String tableName , ContentValues values , String idFieldName) {
        long _id = values.getAsInteger(idFieldName);
        long affected = db.update(tableName, values, String.format("%s = ?" , idFieldName) , new String[]{
                Long.toString(_id)
        });
        return affected >= 0;
    }

    /**
     * ストアをDBに登録する。
     * すでに登録されているストアの場合にはそのストアのIDを返す。
     * @param storeName
     * @param storeUrl
     * @param feedType
     * @return
     */
    long addStore(String storeName , String storeUrl , int feedType) {
        // storeNameToStoreKey returns the name unchanged, so the key equals the store name.
        String storeKey = storeNameToStoreKey(storeName);
        // Holding _lock across the lookup and the write stops two concurrent calls for a new name
        // from both finding nothing and both inserting.
        synchronized ( _lock ) {
            Cursor c = selectStoreByKey(storeKey);
            try {
                // A known store only has its type refreshed; its name and key stay as first
                // stored.
                if ( c.moveToFirst() ) {
                    long storeId = c.getLong(c.getColumnIndex(StoreField._id.getName()));
                    ContentValues values = new ContentValues();
                    values.put(StoreField._id.getName(), storeId);
                    values.put(StoreField.type.getName(), feedType);
                    updateStore(values);
                    return storeId;
                } else {
                    ContentValues values = new ContentValues();
                    values.put(StoreField.store_key.getName(), storeKey);
                    values.put(StoreField.name.getName(), storeName);
                    values.put(StoreField.type.getName(), feedType);
                    // Returns the new store id, or -1 if the insert failed.
                    return insertStore(values);
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * "10" and "15" give 1, "20" and "25" give 2, "30", "40" and "60" give 16, and "50", "70",
     * "80", "90" or any other string give 32; a null prdType throws.
     */
    public static int packagePrdTypeToAlbumType(String prdType) {
        if ( prdType.equals("10") ) {
            return 1;
        } else if ( prdType.equals("15") ) {
            return 1;
        } else if ( prdType.equals("20") ) {
            return 2;
        } else if ( prdType.equals("25") ) {
            return 2;
        } else if ( prdType.equals("30") ) {
            return 16;
        } else if ( prdType.equals("40") ) {
            return 16;
        } else if ( prdType.equals("60") ) {
            return 16;
        } else if ( prdType.equals("50") ) {
            return 32;
        } else if ( prdType.equals("70") ) {
            return 32;
        } else if ( prdType.equals("80") ) {
            return 32;
        } else if ( prdType.equals("90") ) {
            return 32;
        } else {
            return 32;
        }
    }

    public static String[] getDownloadSiteNames(Context context) {
        List<String> downloadSiteNameList = new ArrayList<String>();
        try {
            // Collects download_site_names from each configured action whose action_type is
            // discography, in the order they appear.
            JSONArray actionArray = ConfigurationManager.getInstance(context).getJSONArray("action");
            for ( int i = 0; i < actionArray.length(); i++ ) {
                JSONObject actionObject = actionArray.getJSONObject(i);
                if ( actionObject.getString("action_type").equals("discography") && actionObject.has("download_site_names") ) {
                    JSONArray downloadSiteNameArray = actionObject.getJSONArray("download_site_names");
                    for ( int j = 0; j < downloadSiteNameArray.length(); j++ ) {
                        downloadSiteNameList.add(downloadSiteNameArray.getString(j));
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON error ends the scan but keeps the names gathered before it.
            e.printStackTrace();
        }
        // When configuration yields no names, a single fixed default name is used, so the result
        // is never empty.
        if ( downloadSiteNameList.size() == 0 ) {
            downloadSiteNameList.add("mu-mo");
        }
        return downloadSiteNameList.toArray(new String[]{});
    }

    /**
     * Returns storeName unchanged, so store keys equal store names.
     */
    public static String storeNameToStoreKey(String storeName) {
        return storeName;
    }

}
