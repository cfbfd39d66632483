/*
 * Reads and writes three SQLite tables through one shared RssDatabaseOpenHelper: rss_source to
 * look up a feed's row id, rss for feed items, and checkin_notification for check-in records keyed
 * by guid. Read methods turn each cursor row into a ContentValues keyed by the RssData enum names.
 * registration is the single write path; it inserts or updates a check-in row depending on whether
 * its guid already exists. checkintypeIsExist ties these together: it finds the sight_seeing
 * source id, scans that source's rss rows, and for each row CheckinUtil deems valid can copy the
 * check-in columns into checkin_notification via insertRssData. getInstance must run before any
 * other method, because it sets the helper that every method uses.
 */
package com.ixvabex.android.reagepro.music.contents.event;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.rss.RssDatabaseOpenHelper;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.contents.event.util.CheckinUtil;
import com.ixvabex.android.reagepro.music.contents.point.PointCheckinBean;

import java.util.ArrayList;
import java.util.List;

public class SightseeingDao
{
    /**
     * Tag prefix for the Log calls in registration, which append "-insert" or "-update" to it.
     */
    private static final String TAG = "SightseeingDao";

    /**
     * Sentinel returned by getSourceId and getId when no row matches or the query fails;
     * registration compares against it to choose insert over update.
     */
    public static final long ERROR_DATA_EMPTY = -1;

    /**
     * Created lazily by the first getInstance call and reused after that.
     */
    private static SightseeingDao instance = null;

    /**
     * Static, so all calls share it; it is reassigned on every getInstance call and stays null
     * until the first one, so every instance method depends on getInstance having run.
     */
    private static RssDatabaseOpenHelper _openHelper;

    /**
     * Returns the one shared instance but refreshes the helper from the given context on each
     * call, so the latest caller's context decides which helper later queries use.
     */
    public static SightseeingDao getInstance(Context mContext)
    {
        if (instance == null) {
            instance = new SightseeingDao();
        }
        _openHelper = RssDatabaseOpenHelper.getInstance(mContext);

        return instance;
    }

    /**
     * Looks up the rss_source row whose feed_type matches; only the first matching row is read.
     */
    public Long getSourceId(String feedType)
    {
        SQLiteDatabase con = _openHelper.getReadableDatabase();
        Cursor myCursor = con.rawQuery("select _id from rss_source where "
                + "feed_type" + " = ?", new String[]{feedType});

        try {
            // On an empty result moveToNext returns false and leaves the cursor past the end, so
            // getLong throws and the catch turns that into ERROR_DATA_EMPTY. For example,
            // getSourceId("unknown") with no such row yields -1.
            myCursor.moveToNext();
            return myCursor.getLong(0);

        } catch (Exception e) {
            return ERROR_DATA_EMPTY;
        } finally {
            // Closed in finally so the cursor is released on both the found and the not-found
            // path.
            myCursor.close();
        }
    }

    /**
     * Uses the same lookup pattern as getSourceId, but against checkin_notification by guid;
     * registration uses it only as an existence test.
     */
    private long getId(String guid)
    {
        SQLiteDatabase con = _openHelper.getReadableDatabase();
        Cursor myCursor = con.rawQuery("select _id from "
                + "checkin_notification" + " where "
                + RssData.CheckinField.guid + " = ?", new String[]{guid});

        try {
            myCursor.moveToNext();
            return myCursor.getLong(0);

        } catch (Exception e) {
            return ERROR_DATA_EMPTY;
        } finally {
            myCursor.close();
        }
    }

    /**
     * Returns the first check-in row with this guid as ContentValues, or null when none exists,
     * because reading an empty cursor throws and the catch maps that to null. Any other failure
     * while building the values, such as a missing column, also yields null.
     */
    public ContentValues getCheckinData(String guid)
    {
        SQLiteDatabase mDatabase = _openHelper.getReadableDatabase();
        Cursor cursor = null;

        ContentValues mData = null;
        try {
            cursor = mDatabase.rawQuery(
                    "select * from " + "checkin_notification" + " where "
                            + RssData.CheckinField.guid + " = ?",
                    new String[] { guid });
            cursor.moveToNext();
            mData = createContentValueCheckin(cursor);
            return mData;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {

                cursor.close();
            }
        }
    }

    /**
     * Returns every check-in row; if a row fails to convert, the rows read so far are returned
     * instead of an error.
     */
    public List<ContentValues> getCheckinDatas()
    {
        List<ContentValues> list = new ArrayList<ContentValues>();
        SQLiteDatabase mDatabase = _openHelper.getReadableDatabase();
        Cursor cursor = null;

        try {
            cursor = mDatabase.rawQuery("select * from "
                    + "checkin_notification" + " ", null);

            while (cursor.moveToNext()) {
                list.add(createContentValueCheckin(cursor));
            }
        } catch (Exception e) {
            return list;
        } finally {
            if (cursor != null) {

                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns check-in rows whose is_checkin is not 1. For example, rows with is_checkin 0, 1 and
     * NULL give only the 0 row, since in SQL a comparison with NULL is never true.
     */
    public List<ContentValues> getNotCheckinDatas()
    {
        List<ContentValues> list = new ArrayList<ContentValues>();
        SQLiteDatabase mDatabase = _openHelper.getReadableDatabase();
        Cursor cursor = null;

        try {
            cursor = mDatabase
                    .rawQuery(
                            "select * from " + "checkin_notification"
                                    + " where " + RssData.CheckinField.is_checkin
                                    + " != ?", new String[] { "1" });

            while (cursor.moveToNext()) {
                list.add(createContentValueCheckin(cursor));
            }
        } catch (Exception e) {
            return list;
        } finally {
            if (cursor != null) {

                cursor.close();
            }
        }
        return list;
    }

    /**
     * Inserts a row for a guid that has none and updates the existing row otherwise. Synchronized
     * on the shared instance, so the existence check and the write it chooses run as one step
     * relative to other registration calls.
     */
    public synchronized void registration(ContentValues mData)
    {
        boolean newData = getId(mData.getAsString(RssData.CheckinField.guid
                .name())) == ERROR_DATA_EMPTY;

        if (newData) {
            // Logs the new row id, or -1 when SQLite's insert fails.
            Log.e(TAG + "-insert", insert(mData) + "");
        } else {
            Log.e(TAG + "-update", update(mData) + "");
        }
    }

    /**
     * Writes mData as a new check-in row; columns absent from mData take the table's default or
     * NULL.
     */
    private Long insert(ContentValues mData)
    {
        SQLiteDatabase mDatabase = _openHelper.getWritableDatabase();
        long result = mDatabase.insert("checkin_notification", null, mData);
        return result;
    }

    /**
     * Overwrites only the columns present in mData for the rows matching its guid. Fields left out
     * keep their stored values; for example, is_checkin is untouched when this is called from
     * insertRssData.
     */
    private boolean update(ContentValues mData)
    {
        SQLiteDatabase mDatabase = _openHelper.getWritableDatabase();
        String guid = mData.getAsString(RssData.Field.guid.name());

        int result = mDatabase.update("checkin_notification", mData,
                String.format("%s = ?", RssData.CheckinField.guid),
                new String[] { guid });

        return result >= 0;
    }

    /**
     * Removes the row for this guid only when it is not marked checked in; a row with is_checkin 1
     * survives the call.
     */
    public void delete(String guid)
    {
        SQLiteDatabase mDatabase = _openHelper.getWritableDatabase();
        mDatabase.delete(
                "checkin_notification",
                String.format("is_checkin != 1 AND %s = ?",
                        RssData.CheckinField.guid),
                        new String[] { guid });

    }

    /**
     * Clears the whole check-in table, checked-in rows included.
     */
    public void deleteAll()
    {
        SQLiteDatabase mDatabase = _openHelper.getWritableDatabase();
        mDatabase.delete("checkin_notification", null, null);
    }

    /**
     * Removes every row not marked checked in, using the same filter as getNotCheckinDatas.
     * Afterwards only rows with is_checkin 1, or with is_checkin NULL, remain.
     */
    public void notCheckinAllDelete()
    {
        SQLiteDatabase mDatabase = _openHelper.getWritableDatabase();
        mDatabase.delete(
                "checkin_notification",
                String.format("%s != ?",
                        RssData.CheckinField.is_checkin),
                        new String[] { "1" });

    }

    /**
     * Finds the rss item with this source id and guid; with several matches the loop keeps the
     * last one, and with none it returns null. There is no catch here, unlike the check-in reads,
     * so query or column errors reach the caller.
     */
    public ContentValues getRssData(String rss_source_id, String guid)
    {
        SQLiteDatabase mDatabase = _openHelper.getReadableDatabase();

        Cursor cursor = null;

        ContentValues mData = null;
        try {
            cursor = mDatabase.rawQuery("select * from "
                    + "rss" + " where "
                    + "rss_source_id" + " = ?"
                    + " AND " + "guid" + " = ?",
                    new String[] { rss_source_id, guid });

            while (cursor.moveToNext()) {
                mData = createContentValueRss(cursor);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mData;

    }

    /**
     * Returns all rss items for one source in the order the query yields them, or an empty list
     * when none match.
     */
    public List<ContentValues> getRssDatas(String rss_source_id)
    {
        List<ContentValues> list = new ArrayList<ContentValues>();
        SQLiteDatabase mDatabase = _openHelper.getReadableDatabase();
        Cursor cursor = null;

        try {
            cursor = mDatabase.rawQuery("select * from "
                    + "rss" + " where "
                    + "rss_source_id" + " = ? ",
                    new String[] { rss_source_id });

            while (cursor.moveToNext()) {
                list.add(createContentValueRss(cursor));
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;

    }

    /**
     * Builds a check-in ContentValues from the cursor's current row, so the cursor must already
     * sit on a row. _id comes from column 0, which relies on select * putting _id first. The other
     * columns are looked up by name; getColumnIndex returns -1 for a missing name, which makes the
     * getter throw.
     */
    private ContentValues createContentValueCheckin(Cursor cursor)
    {
        ContentValues mData = new ContentValues();
        mData.put(RssData.CheckinField._id.name(), cursor.getLong(0));
        mData.put(RssData.CheckinField.guid.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.CheckinField.guid
                                .name())));
        mData.put(RssData.CheckinField.title.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.CheckinField.title
                                .name())));
        mData.put(RssData.CheckinField.checkin_date.name(),
                cursor.getLong(cursor
                        .getColumnIndex(RssData.CheckinField.checkin_date
                                .name())));
        mData.put(RssData.CheckinField.checkin_type.name(),
                cursor.getInt(cursor
                        .getColumnIndex(RssData.CheckinField.checkin_type
                                .name())));
        mData.put(RssData.CheckinField.is_checkin.name(),
                cursor.getInt(cursor
                        .getColumnIndex(RssData.CheckinField.is_checkin
                                .name())));
        mData.put(
                RssData.CheckinField.near_north_east_lat.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.CheckinField.near_north_east_lat
                                .name())));
        mData.put(
                RssData.CheckinField.near_north_east_lon.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.CheckinField.near_north_east_lon
                                .name())));
        mData.put(
                RssData.CheckinField.near_south_west_lat.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.CheckinField.near_south_west_lat
                                .name())));
        mData.put(
                RssData.CheckinField.near_south_west_lon.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.CheckinField.near_south_west_lon
                                .name())));
        mData.put(
                RssData.CheckinField.close_north_east_lat.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.CheckinField.close_north_east_lat
                                .name())));
        mData.put(
                RssData.CheckinField.close_north_east_lon.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.CheckinField.close_north_east_lon
                                .name())));
        mData.put(
                RssData.CheckinField.close_south_west_lat.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.CheckinField.close_south_west_lat
                                .name())));
        mData.put(
                RssData.CheckinField.close_south_west_lon.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.CheckinField.close_south_west_lon
                                .name())));
        mData.put(
                RssData.CheckinField.near_notification_date.name(),
                cursor.getLong(cursor
                        .getColumnIndex(RssData.CheckinField.near_notification_date
                                .name())));
        mData.put(
                RssData.CheckinField.close_notification_date.name(),
                cursor.getLong(cursor
                        .getColumnIndex(RssData.CheckinField.close_notification_date
                                .name())));
        mData.put(RssData.CheckinField.fromDate.name(),
                cursor.getLong(cursor
                        .getColumnIndex(RssData.CheckinField.fromDate
                                .name())));
        mData.put(RssData.CheckinField.toDate.name(),
                cursor.getLong(cursor
                        .getColumnIndex(RssData.CheckinField.toDate
                                .name())));
        return mData;
    }

    /**
     * Does the same conversion for an rss row, keeping _id plus the twelve fields that
     * putIntentRssData later copies into an Intent.
     */
    private ContentValues createContentValueRss(Cursor cursor)
    {
        ContentValues mData = new ContentValues();
        mData.put(RssData.Field._id.name(), cursor.getLong(0));
        mData.put(RssData.Field.guid.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.Field.guid.name())));
        mData.put(RssData.Field.title.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.Field.title.name())));
        mData.put(RssData.Field.subtitle.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.Field.subtitle.name())));
        mData.put(RssData.Field.location.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.Field.location.name())));
        mData.put(RssData.Field.geo_lat.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.Field.geo_lat.name())));
        mData.put(RssData.Field.geo_lon.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.Field.geo_lon.name())));
        mData.put(RssData.Field.price.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.Field.price.name())));
        mData.put(RssData.Field.tel.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.Field.tel.name())));
        mData.put(RssData.Field.businessHour.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.Field.businessHour.name())));
        mData.put(RssData.Field.link.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.Field.link.name())));
        mData.put(RssData.Field.description.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.Field.description.name())));
        mData.put(RssData.Field.image_url.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.Field.image_url.name())));
        return mData;
    }

    /**
     * Copies the check-in columns of the cursor's current rss row into a new record and upserts it
     * through registration. It sets no _id, is_checkin or notification dates, so a new row gets
     * the table defaults for those and an existing row keeps its own. Because it reads check-in
     * field names from an rss cursor, the rss table must carry those columns.
     */
    public void insertRssData(Cursor cursor)
    {

        ContentValues mData = new ContentValues();
        mData.put(RssData.CheckinField.guid.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.CheckinField.guid
                                .name())));
        mData.put(RssData.CheckinField.title.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.CheckinField.title
                                .name())));
        mData.put(RssData.CheckinField.checkin_type.name(),
                cursor.getInt(cursor
                        .getColumnIndex(RssData.CheckinField.checkin_type
                                .name())));
        mData.put(
                RssData.CheckinField.near_north_east_lat.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.CheckinField.near_north_east_lat
                                .name())));
        mData.put(
                RssData.CheckinField.near_north_east_lon.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.CheckinField.near_north_east_lon
                                .name())));
        mData.put(
                RssData.CheckinField.near_south_west_lat.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.CheckinField.near_south_west_lat
                                .name())));
        mData.put(
                RssData.CheckinField.near_south_west_lon.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.CheckinField.near_south_west_lon
                                .name())));
        mData.put(
                RssData.CheckinField.close_north_east_lat.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.CheckinField.close_north_east_lat
                                .name())));
        mData.put(
                RssData.CheckinField.close_north_east_lon.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.CheckinField.close_north_east_lon
                                .name())));
        mData.put(
                RssData.CheckinField.close_south_west_lat.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.CheckinField.close_south_west_lat
                                .name())));
        mData.put(
                RssData.CheckinField.close_south_west_lon.name(),
                cursor.getString(cursor
                        .getColumnIndex(RssData.CheckinField.close_south_west_lon
                                .name())));
        mData.put(RssData.CheckinField.fromDate.name(),
                cursor.getLong(cursor
                        .getColumnIndex(RssData.CheckinField.fromDate
                                .name())));
        mData.put(RssData.CheckinField.toDate.name(),
                cursor.getLong(cursor
                        .getColumnIndex(RssData.CheckinField.toDate
                                .name())));

        registration(mData);

    }

    /**
     * Builds the values that mark a guid as checked in, with is_checkin forced to 1. fromDate and
     * toDate are put only when non-empty, so passing the result to registration leaves existing
     * dates untouched on update. The dates go in as the bean's strings, whereas
     * createContentValueCheckin reads them back as longs.
     */
    public ContentValues createContentValueCheckinApi(PointCheckinBean bean)
    {
        ContentValues values = new ContentValues();
        values.put(RssData.CheckinField.guid.name(), bean.getGuid());
        if (bean.getFromDate() != null && !bean.getFromDate().isEmpty()) {
            values.put(RssData.CheckinField.fromDate.name(),
                    bean.getFromDate());
        }
        if (bean.getToDate() != null && !bean.getToDate().isEmpty()) {
            values.put(RssData.CheckinField.toDate.name(),
                    bean.getToDate());
        }
        values.put(RssData.CheckinField.is_checkin.name(), 1);

        return values;

    }

    /**
     * Copies twelve rss fields into intent extras under keys made of an underscore plus the field
     * name; for example, guid becomes "_guid". It changes and returns the same Intent, so calls
     * can be chained. A field missing from mData goes in as a null extra, since getAsString
     * returns null for an absent key.
     */
    public Intent putIntentRssData(Intent intent, ContentValues mData)
    {
        intent.putExtra("_guid",
                mData.getAsString(RssData.Field.guid.name()));
        intent.putExtra("_title",
                mData.getAsString(RssData.Field.title.name()));
        intent.putExtra("_subtitle",
                mData.getAsString(RssData.Field.subtitle.name()));
        intent.putExtra("_location",
                mData.getAsString(RssData.Field.location.name()));
        intent.putExtra("_geo_lat",
                mData.getAsString(RssData.Field.geo_lat.name()));
        intent.putExtra("_geo_lon",
                mData.getAsString(RssData.Field.geo_lon.name()));
        intent.putExtra("_price",
                mData.getAsString(RssData.Field.price.name()));
        intent.putExtra("_tel",
                mData.getAsString(RssData.Field.tel.name()));
        intent.putExtra("_businessHour",
                mData.getAsString(RssData.Field.businessHour.name()));
        intent.putExtra("_link",
                mData.getAsString(RssData.Field.link.name()));
        intent.putExtra("_description",
                mData.getAsString(RssData.Field.description.name()));
        intent.putExtra("_image_url",
                mData.getAsString(RssData.Field.image_url.name()));

        return intent;

    }

    /**
     * チェックイン有効区間のガイドがあるかどうかチェック
     * @param insertRss 有効なrssをチェックインテーブルへ登録するかどうか
     * @return true 存在する　false 存在しない
     */
    public boolean checkintypeIsExist(boolean insertRss)
    {
        // Stays false unless at least one row passes the validity check.
        boolean result = false;
        // If no sight_seeing source exists, this is "-1", so the query below matches only rows
        // whose rss_source_id is -1.
        String sight_seeing_id = String
                .valueOf(getSourceId("sight_seeing"));
        SQLiteDatabase mDatabase = _openHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(
                    "select * from " + "rss" + " where "
                            + "rss_source_id" + " = ? ",
                            new String[] { sight_seeing_id });

            // The loop does not stop at the first valid row, so with insertRss true every valid
            // row is registered, not just one.
            while (cursor.moveToNext()) {

                // CheckinUtil decides validity from the row's checkin_type, fromDate and toDate,
                // which are read from the rss row under the check-in column names.
                if (CheckinUtil.isCheckinValidity(
                        cursor.getInt(cursor
                                .getColumnIndex(RssData.CheckinField.checkin_type
                                        .name())),
                        cursor.getLong(cursor
                                .getColumnIndex(RssData.CheckinField.fromDate
                                        .name())),
                        cursor.getLong(cursor
                                .getColumnIndex(RssData.CheckinField.toDate
                                        .name())))) {
                    if (insertRss) {
                        // insertRssData reads the same current row, so it has to run before
                        // moveToNext advances the cursor.
                        insertRssData(cursor);
                    }
                    result = true;

                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }
}
