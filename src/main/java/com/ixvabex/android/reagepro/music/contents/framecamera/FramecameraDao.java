/*
 * Reads and writes frame rows in SQLite tables through RssDatabaseOpenHelper, converting between
 * Cursor rows, ContentValues and PointFramesBean. getInstance must be called first. On every call
 * it resets the static Context, helper and language code that all other methods read, so each
 * query is filtered by, and each insert tagged with, the language code current at the latest
 * getInstance call. registration works as an upsert: getId looks up the row's _id, a result of -1
 * leads to insert, and any other result leads to update. Rows read back pass through
 * getContentValue, which picks a per-table mapper from the table name.
 */
package com.ixvabex.android.reagepro.music.contents.framecamera;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.rss.RssDatabaseOpenHelper;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.contents.point.PointFramesBean;

import java.util.ArrayList;
import java.util.List;

/**
 * フレームカメラ用DAOです。
 * 
 */

public class FramecameraDao {

    /**
     * The same -1 that getId returns when no row matches.
     */
    public final static long ERROR_DATA_EMPTY = -1;
    /**
     * タグ名
     */
    private static final String TAG = "FramecameraDao";

    /**
     * シングルトン用
     */
    private static FramecameraDao instance;
    /**
     * データベースヘルパー
     */
    private static RssDatabaseOpenHelper _openHelper;
    /**
     * Context
     */
    private static Context _context;
    /**
     * 言語コード
     */
    private static String _langCode;

    /**
     * インスタンス返却
     * 
     * @param context
     * @return FramecameraDao
     */
    public static FramecameraDao getInstance(Context context) {
        if (instance == null) {
            instance = new FramecameraDao();
        }

        _context = context;
        _openHelper = RssDatabaseOpenHelper.getInstance(context);
        // The language code is re-read on each call even when the instance already exists, so a
        // language change takes effect at the next getInstance. Queries then filter on it, and
        // insert stamps it onto new rows.
        _langCode = MultipleLanguagesManager.getInstance(_context).getLanguagesSuffix();

        return instance;
    }

    /**
     * 単一情報取得
     * 
     * @param table
     * @param id
     * @return コンテンツバリュー
     */
    public ContentValues select(String table, String id) {
        // Returns null when no row matches or when the query throws; the exception is logged. If
        // several rows match, the loop overwrites value each time, so the last row read is
        // returned.
        ContentValues value = null;

        SQLiteDatabase db = _openHelper.getReadableDatabase();

        Cursor cursor = null;
        try {
            // The table name is placed directly into the SQL text, while the language code and id
            // are bound as parameters. The same name then selects the mapper in getContentValue.
            String sql = String.format(
                    "SELECT * FROM %s WHERE language_code = ? AND frame_id = ?", table);
            cursor = db.rawQuery(sql, new String[] { _langCode, id });
            while (cursor.moveToNext()) {
                value = getContentValue(cursor, table);
            }
        } catch (Exception e) {
            Log.e("select", e + "");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    /**
     * 全ID指定情報取得
     * 
     * @param table
     * @param spot_id
     * @return コンテンツバリューリスト
     */
    public List<ContentValues> selectAllSpotIds(String table, String spot_id) {
        // Rows for one spot in the current language, in cursor order. Returns an empty list when
        // nothing matches or when the query throws.
        List<ContentValues> list = new ArrayList<ContentValues>();
        SQLiteDatabase db = _openHelper.getReadableDatabase();

        Cursor cursor = null;
        try {
            String sql = String.format(
                    "SELECT * FROM %s WHERE language_code = ? AND spot_id = ?", table);
            cursor = db.rawQuery(sql, new String[] { _langCode, spot_id });
            while (cursor.moveToNext()) {
                list.add(getContentValue(cursor, table));
            }
        } catch (Exception e) {
            Log.e("selectAll", e + "");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * 全情報取得
     * 
     * @param table
     * @return コンテンツバリューリスト
     */
    public List<ContentValues> selectAll(String table) {
        // Every row of the table for the current language. An exception is logged and leaves the
        // list as built so far.
        List<ContentValues> list = new ArrayList<ContentValues>();
        SQLiteDatabase db = _openHelper.getReadableDatabase();

        Cursor cursor = null;
        try {
            String sql = String.format("SELECT * FROM %s WHERE language_code = ?", table);
            cursor = db.rawQuery(sql, new String[] { _langCode });
            while (cursor.moveToNext()) {
                list.add(getContentValue(cursor, table));
            }
        } catch (Exception e) {
            Log.e("selectAll", e + "");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * 全情報取得
     * 
     * @param table
     * @param group
     * @return コンテンツバリューリスト
     */
    public List<ContentValues> selectAll(String table, String group) {
        List<ContentValues> list = new ArrayList<ContentValues>();
        SQLiteDatabase db = _openHelper.getReadableDatabase();

        Cursor cursor = null;
        try {
            // The group argument is matched against the frame_id column, so this returns every row
            // for that frame id in the current language.
            String sql = String.format(
                    "SELECT * FROM %s WHERE language_code = ? AND frame_id = ?", table);
            cursor = db.rawQuery(sql, new String[] { _langCode, group });
            while (cursor.moveToNext()) {
                list.add(getContentValue(cursor, table));
            }
        } catch (Exception e) {
            Log.e("selectAll", e + "");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * 全情報取得（ソート付き）
     * 
     * @param table
     * @return コンテンツバリューリスト
     */
    public List<ContentValues> selectAll(String table, String sort, boolean isDesc) {
        // Builds the ORDER BY clause from the arguments. For example, sort "sequence_no" with
        // isDesc true on table frame gives "SELECT * FROM frame WHERE language_code = ? ORDER BY
        // sequence_no DESC". The sort column goes into the SQL text rather than being bound.
        String orderBy = "ASC";
        if (isDesc) {
            orderBy = "DESC";
        }

        List<ContentValues> list = new ArrayList<ContentValues>();
        SQLiteDatabase db = _openHelper.getReadableDatabase();

        Cursor cursor = null;
        try {
            String sql = String.format(
                    "SELECT * FROM %s WHERE language_code = ? ORDER BY %s %s", table, sort, orderBy);
            cursor = db.rawQuery(sql, new String[] { _langCode });
            while (cursor.moveToNext()) {
                list.add(getContentValue(cursor, table));
            }
        } catch (Exception e) {
            Log.e("selectAll", e + "");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * テーブルが保持するIDを取得します。
     * 
     * @param table
     *            対象テーブル
     * @param frame_id
     *            フレームID
     * @return ID
     */
    public long getId(String table, String frame_id) {
        // Only _id is selected, so column 0 is the id. When no row matches, moveToNext returns
        // false and getLong(0) throws; the catch turns that into -1. If several rows match, the
        // first row's _id is returned.
        long id = -1;
        SQLiteDatabase db = _openHelper.getReadableDatabase();
        String sql = String.format(
                "select _id from %s WHERE language_code = ? AND frame_id = ?", table);
        Cursor cursor = db.rawQuery(sql, new String[] { _langCode, frame_id });

        try {
            cursor.moveToNext();
            id = cursor.getLong(0);
        } catch (Exception e) {
            id = -1;
        } finally {
            cursor.close();
        }

        return id;
    }

    /**
     * テーブルが保持するIDを取得します。
     * 
     * @param table
     *            対象テーブル
     * @param frame_id
     *            フレームID
     * @param spot_id
     *            スポットID
     * @return ID
     */
    public long getId(String table, String frame_id, String spot_id) {
        // Same lookup as the two-argument getId, with the spot id added to the filter. It returns
        // -1 when no row matches, and the first match otherwise.
        long id = -1;
        SQLiteDatabase db = _openHelper.getReadableDatabase();
        String sql = String.format(
                "select _id from %s WHERE language_code = ? AND frame_id = ? AND spot_id = ?",
                table);
        Cursor cursor = db.rawQuery(sql, new String[] { _langCode, frame_id, spot_id });

        try {
            cursor.moveToNext();
            id = cursor.getLong(0);
        } catch (Exception e) {
            id = -1;
        } finally {
            cursor.close();
        }

        return id;
    }

    /**
     * データの存在チェック
     * 
     * @param table
     * @param values
     * @return true:データあり false:データなし
     */
    public boolean isExistData(String table, ContentValues values) {
        // Takes frame_id from values and reports whether a row exists for it in the current
        // language. The variable holds an _id, with -1 meaning none.
        long count = this.getId(table, values.getAsString(RssData.FrameField.frame_id.name()));
        return (count != -1);
    }

    /**
     * データの存在チェック(スポットIDごとの管理)
     * 
     * @param table
     * @param values
     * @param spot_id
     * @return true:データあり false:データなし
     */
    public boolean isExistData(String table, ContentValues values, String spot_id) {
        long count = this.getId(table, values.getAsString(RssData.FrameField.frame_id.name()),
                spot_id);
        return (count != -1);
    }

    /**
     * データ登録
     * 
     * @param table
     * @param values
     * @return 成否
     */
    public synchronized long registration(String table, ContentValues values) {
        // Synchronized on the DAO instance, so another registration call cannot run between this
        // existence check and the following insert or update. Returns insert's new row id or
        // update's count of changed rows.
        boolean i = this.isExistData(table, values);
        if (i == false) {
            return insert(table, values);
        } else {
            return update(table, values);
        }
    }

    /**
     * データ登録(スポットIDごとの管理)
     * 
     * @param table
     * @param values
     * @param spot_id
     * @return 成否
     */
    public synchronized long registration(String table, ContentValues values, String spot_id) {
        boolean i = this.isExistData(table, values, spot_id);
        if (i == false) {
            return insert(table, values);
        } else {
            // The existing row is matched by language, frame_id and spot_id. Unlike insert, this
            // path does not add language_code to values. It returns the number of rows changed.
            SQLiteDatabase db = _openHelper.getWritableDatabase();
            String sql = String.format("%s = ? AND %s = ? AND %s = ?",
                    RssData.FrameField.language_code, RssData.FrameField.frame_id,
                    RssData.FrameAcquisitionCondition.spot_id);
            return db.update(table, values, sql, new String[] { _langCode,
                    values.getAsString(RssData.FrameField.frame_id.name()), spot_id });
        }
    }

    /**
     * データ追加
     * 
     * @param table
     * @param values
     * @return 成否
     */
    public long insert(String table, ContentValues values) {
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        // Writes the current language code into the caller's ContentValues, so that object carries
        // language_code after the call.
        values.put(RssData.FrameField.language_code.name(), _langCode);

        // SQLiteDatabase.insert returns the new row id, or -1 on error.
        return db.insert(table, null, values);
    }

    /**
     * データ更新
     * 
     * @param table
     * @param values
     * @return 成否
     */
    public long update(String table, ContentValues values) {
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        String id = values.getAsString(RssData.FrameField.frame_id.name());

        // Rows are matched by the current language and the frame_id taken from values. The result
        // is the number of rows changed, which is 0 when none matched.
        String sql = String.format("%s = ? AND %s = ?", RssData.FrameField.language_code,
                RssData.FrameField.frame_id);
        return db.update(table, values, sql, new String[] { _langCode, id });
    }

    /**
     * 全データ削除
     * 
     * @param table
     */
    public void delete(String table) {
        SQLiteDatabase db = _openHelper.getWritableDatabase();

        // A null where clause removes every row in the table, across all languages.
        db.delete(table, null, null);
    }

    /**
     * データ削除
     * 
     * @param table
     */
    public void delete(String table, String frameId) {
        SQLiteDatabase db = _openHelper.getWritableDatabase();

        // Only frame_id is filtered, so matching rows are removed in every language, not just the
        // current one.
        String sql = String.format("%s = ?", RssData.FrameField.frame_id);
        db.delete(table, sql, new String[] { frameId });
    }

    /**
     * カーソルからContentValueを取得
     * 
     * @param cursor
     *            データベース
     * @param table
     *            テーブル名
     * @return コンテンツバリュー
     */
    public ContentValues getContentValue(Cursor cursor, String table) {
        ContentValues value = new ContentValues();
        // Each case's mapper reads that table's column set by name, so the cursor must come from a
        // SELECT * on the same table. Any other table name falls to default and yields an empty
        // ContentValues for each row.
        switch (table) {
        case "frame":
            value = getContentValueFrame(cursor);
            break;

        case "frame_acquisition_condition":
            value = getContentValueAcouisition(cursor);
            break;

        case "frame_acouired":
            value = getContentValueAcquiredField(cursor);
            break;

        default:
            break;
        }
        return value;
    }

    /**
     * PointFrameBeanからContentValueを作成
     * 
     * @param pfb
     *            PointFrameBeanデータ
     * @return コンテンツバリュー
     */
    public ContentValues createContentValueFrame(PointFramesBean pfb) {
        // Copies ten bean fields under FrameField column names. _id, language_code and
        // thumbnail_image_blob are not included; insert adds language_code itself.
        ContentValues values = new ContentValues();
        values.put(RssData.FrameField.frame_id.name(), pfb.getFrame_id());
        values.put(RssData.FrameField.frame_name.name(), pfb.getFrame_name());
        values.put(RssData.FrameField.sequence_no.name(), pfb.getSequence_no());
        values.put(RssData.FrameField.sub_title.name(), pfb.getSubtitle());
        values.put(RssData.FrameField.message.name(), pfb.getMessage());
        values.put(RssData.FrameField.frame_image_name.name(), pfb.getFrame_image_name());
        values.put(RssData.FrameField.thumbnail_image_name.name(), pfb.getThumbnail_image_name());
        values.put(RssData.FrameField.expiration_date.name(), pfb.getExpiration_date());
        values.put(RssData.FrameField.acquisition_condition.name(), pfb.getAcquisition_condition());
        values.put(RssData.FrameField.delete_flg.name(), pfb.getFrame_delete_flg());

        return values;
    }

    /**
     * ContentValueからFrameBeanを作成
     * 
     * @param values
     *            コンテンツバリュー
     * @return FrameBeanデータ
     */
    public PointFramesBean createFrameBeanFrame(ContentValues values) {
        // Reverses createContentValueFrame and also reads thumbnail_image_blob. ContentValues
        // getters return null for keys that are absent.
        PointFramesBean pfb = new PointFramesBean();
        pfb.setFrame_id(values.getAsString(RssData.FrameField.frame_id.name()));
        pfb.setFrame_name(values.getAsString(RssData.FrameField.frame_name.name()));
        pfb.setSequence_no(values.getAsString(RssData.FrameField.sequence_no.name()));
        pfb.setSubtitle(values.getAsString(RssData.FrameField.sub_title.name()));
        pfb.setMessage(values.getAsString(RssData.FrameField.message.name()));
        pfb.setFrame_image_name(values.getAsString(RssData.FrameField.frame_image_name.name()));
        pfb.setThumbnail_image(values.getAsString(RssData.FrameField.thumbnail_image_name.name()));
        pfb.setExpiration_date(values.getAsString(RssData.FrameField.expiration_date.name()));
        pfb.setAcquisition_condition(values
                .getAsInteger(RssData.FrameField.acquisition_condition.name()));
        pfb.setThumbnail_image_blob(values
                .getAsByteArray(RssData.FrameField.thumbnail_image_blob.name()));
        pfb.setFrame_delete_flg(values.getAsInteger(RssData.FrameField.delete_flg.name()));

        return pfb;
    }

    /**
     * Cursorからフレーム向けにContentValue取得
     * 
     * @param cursor
     *            データ
     * @return frame向けContentValue
     */
    public ContentValues getContentValueFrame(Cursor cursor) {
        ContentValues contentValues = new ContentValues();
        // Column 0 is taken as _id, which relies on _id being the table's first column under
        // SELECT *. All other columns are looked up by name.
        contentValues.put(RssData.FrameField._id.name(), cursor.getLong(0));
        contentValues.put(RssData.FrameField.frame_id.name(), cursor.getString(cursor
                .getColumnIndex(RssData.FrameField.frame_id.name())));
        contentValues.put(RssData.FrameField.frame_name.name(), cursor.getString(cursor
                .getColumnIndex(RssData.FrameField.frame_name.name())));
        contentValues.put(RssData.FrameField.sequence_no.name(), cursor.getString(cursor
                .getColumnIndex(RssData.FrameField.sequence_no.name())));
        contentValues.put(RssData.FrameField.sub_title.name(), cursor.getString(cursor
                .getColumnIndex(RssData.FrameField.sub_title.name())));
        contentValues.put(RssData.FrameField.message.name(), cursor.getString(cursor
                .getColumnIndex(RssData.FrameField.message.name())));
        contentValues.put(RssData.FrameField.frame_image_name.name(), cursor.getString(cursor
                .getColumnIndex(RssData.FrameField.frame_image_name.name())));
        contentValues.put(RssData.FrameField.thumbnail_image_name.name(), cursor.getString(cursor
                .getColumnIndex(RssData.FrameField.thumbnail_image_name.name())));
        contentValues.put(RssData.FrameField.expiration_date.name(), cursor.getString(cursor
                .getColumnIndex(RssData.FrameField.expiration_date.name())));
        contentValues.put(RssData.FrameField.acquisition_condition.name(), cursor.getInt(cursor
                .getColumnIndex(RssData.FrameField.acquisition_condition.name())));
        contentValues.put(RssData.FrameField.thumbnail_image_blob.name(), cursor.getBlob(cursor
                .getColumnIndex(RssData.FrameField.thumbnail_image_blob.name())));
        contentValues.put(RssData.FrameField.delete_flg.name(), cursor.getInt(cursor
                .getColumnIndex(RssData.FrameField.delete_flg.name())));
        return contentValues;
    }

    /**
     * PointFrameBeanからContentValueを作成(アクウィジションコンディション向け)
     * 
     * @param pfb
     *            PointFrameBeanデータ
     * @param spot_id
     *            spotID
     * @return コンテンツバリュー
     */
    public ContentValues createContentValueAcouisition(PointFramesBean pfb, String spot_id) {
        // An acquisition-condition row holds only the frame id, its expiration date and the given
        // spot id. language_code is added by insert.
        ContentValues values = new ContentValues();
        values.put(RssData.FrameAcquisitionCondition.frame_id.name(), pfb.getFrame_id());
        values.put(RssData.FrameAcquisitionCondition.expiration_date.name(),
                pfb.getExpiration_date());
        values.put(RssData.FrameAcquisitionCondition.spot_id.name(), spot_id);
        return values;
    }

    /**
     * Cursorからフレーム向けにContentValue取得
     * 
     * @param cursor
     *            データ
     * @return frame向けContentValue
     */
    public ContentValues getContentValueAcouisition(Cursor cursor) {
        ContentValues contentValues = new ContentValues();
        // As in the frame mapper, column 0 is read as _id and the remaining columns are found by
        // name.
        contentValues.put(RssData.FrameAcquisitionCondition._id.name(), cursor.getLong(0));
        contentValues.put(RssData.FrameAcquisitionCondition.frame_id.name(), cursor.getString(cursor
                .getColumnIndex(RssData.FrameAcquisitionCondition.frame_id.name())));
        contentValues.put(RssData.FrameAcquisitionCondition.expiration_date.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.FrameAcquisitionCondition.expiration_date.name())));
        contentValues.put(RssData.FrameAcquisitionCondition.spot_id.name(), cursor.getString(cursor
                .getColumnIndex(RssData.FrameAcquisitionCondition.spot_id.name())));

        return contentValues;
    }

    /**
     * PointFrameBeanからContentValueを作成(入手済みフレーム向け)
     * 
     * @param pfb
     *            PointFrameBeanデータ
     * @return コンテンツバリュー
     */
    public ContentValues createContentValueAcquiredField(PointFramesBean pfb) {
        ContentValues values = new ContentValues();
        // Only four fields go into an acquired row from a bean. get_fame_date, the image blob and
        // delete_flg are not set here.
        values.put(RssData.FrameAcquiredField.frame_id.name(), pfb.getFrame_id());
        values.put(RssData.FrameAcquiredField.acquisition_condition.name(),
                pfb.getAcquisition_condition());
        values.put(RssData.FrameAcquiredField.expiration_date.name(), pfb.getExpiration_date());
        values.put(RssData.FrameAcquiredField.frame_image_name.name(), pfb.getFrame_image_name());
        return values;
    }

    /**
     * ContentValueからFrameBeanを作成(入手済みフレーム向け)
     * 
     * @param values
     *            コンテンツバリュー
     * @return FrameBeanデータ
     */
    public PointFramesBean createFrameBeanAcquiredField(ContentValues values) {
        PointFramesBean pfb = new PointFramesBean();
        // Reads four fields back using FrameField key names, and leaves the bean's other fields
        // unset.
        pfb.setFrame_id(values.getAsString(RssData.FrameField.frame_id.name()));
        pfb.setAcquisition_condition(values
                .getAsInteger(RssData.FrameField.acquisition_condition.name()));
        pfb.setExpiration_date(values.getAsString(RssData.FrameField.expiration_date.name()));
        pfb.setFrame_image_name(values.getAsString(RssData.FrameField.frame_image_name.name()));

        return pfb;
    }

    /**
     * Cursorからフレーム向けにContentValue取得
     * 
     * @param cursor
     *            データ
     * @return frame向けContentValue
     */
    public ContentValues getContentValueAcquiredField(Cursor cursor) {
        ContentValues contentValues = new ContentValues();
        // Besides the four bean fields, this reads _id from column 0, plus get_fame_date, the
        // frame image blob and the delete flag.
        contentValues.put(RssData.FrameAcquiredField._id.name(), cursor.getLong(0));
        contentValues.put(RssData.FrameAcquiredField.frame_id.name(), cursor.getString(cursor
                .getColumnIndex(RssData.FrameAcquiredField.frame_id.name())));
        contentValues.put(RssData.FrameAcquiredField.acquisition_condition.name(), cursor.getInt(cursor
                .getColumnIndex(RssData.FrameAcquiredField.acquisition_condition.name())));
        contentValues.put(RssData.FrameAcquiredField.expiration_date.name(), cursor.getString(cursor
                .getColumnIndex(RssData.FrameAcquiredField.expiration_date.name())));
        contentValues.put(RssData.FrameAcquiredField.get_fame_date.name(), cursor.getString(cursor
                .getColumnIndex(RssData.FrameAcquiredField.get_fame_date.name())));
        contentValues.put(RssData.FrameAcquiredField.frame_image_name.name(), cursor
                .getString(cursor.getColumnIndex(RssData.FrameAcquiredField.frame_image_name
                        .name())));
        contentValues.put(RssData.FrameAcquiredField.frame_image_blob.name(), cursor
                .getBlob(cursor.getColumnIndex(RssData.FrameAcquiredField.frame_image_blob.name())));
        contentValues.put(RssData.FrameAcquiredField.delete_flg.name(), cursor.getInt(cursor
                .getColumnIndex(RssData.FrameAcquiredField.delete_flg.name())));
        return contentValues;
    }

    /**
     * 取得済フレームデリートフラグアップデート用の情報作成
     * 
     * @param selectValue
     *            選択されたフレーム
     * @param updateDeleteFlg
     *            デリートフラグ
     * @return コンテンツバリュー
     */
    public ContentValues updateAcquiredFieldDeleteFlg(ContentValues selectValue,
            int updateDeleteFlg) {
        // Modifies and returns the same ContentValues that was passed in. Nothing is written to
        // the database here; the caller must pass the result to an update or registration call.
        selectValue.put(RssData.FrameAcquiredField.delete_flg.name(), updateDeleteFlg);
        return selectValue;
    }
}
