/*
 * Stores push notices in a local SQLite table and reads them back as NoticeResponseDto objects.
 * SQLiteOpenHelper calls onCreate for a new database and onUpgrade when the stored version is
 * lower than VERSION. Each public method opens a writable database, runs its work and closes the
 * database in finally, all inside a synchronized block on the static LOCK, so calls from different
 * threads and different LocalDb instances run one at a time. Send times are stored as text in
 * DATETIME_PATTERN, whose fixed-width, largest-unit-first layout makes a text sort on that column
 * follow time order.
 */
package jp.co.garvebex.sdk.push.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.garvebex.sdk.push.db.Column.PushMessageColumn;
import jp.co.garvebex.sdk.push.model.NoticeResponseDto;
import jp.co.garvebex.sdk.push.utils.DateTimeUtils;
import jp.co.garvebex.sdk.push.utils.PushSDKLog;

public class LocalDb extends SQLiteOpenHelper {
    /**
     * Raising this value makes SQLiteOpenHelper run onUpgrade on databases created with a lower
     * version.
     */
    private static final int VERSION = 2;

    /**
     * Date time pattern of stored values. -format: yyyy-MM-dd HH:mm:ss
     */
    private static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private static final String TABLE_PUSH_MESSAGE_LIST = "push_message_list";

    /**
     * Static, so one monitor is shared by every LocalDb instance; the synchronized blocks are
     * reentrant, which lets savePushMessage call updatePushMessage while holding it.
     */
    private static final Object LOCK = new Object();

    /**
     * The notice id is bound directly as the primary key, so the table holds at most one row per
     * notice id; status defaults to 0.
     */
    private static final String SQL_CREATE_PUSH_MESSAGE_LIST = "CREATE TABLE " + TABLE_PUSH_MESSAGE_LIST + " ("
            + PushMessageColumn._ID		+ " INTEGER PRIMARY KEY NOT NULL UNIQUE, "
            + PushMessageColumn._SUBJECT + " TEXT NOT NULL, "
            + PushMessageColumn._LINK_URL	+ " TEXT NOT NULL, " + PushMessageColumn._DOWNLOAD_URL + " TEXT, "
            + PushMessageColumn._DATETIME	+ " TEXT NOT NULL, "
            + PushMessageColumn._STATUS	+ " INTEGER DEFAULT 0)";

    /**
     * The six placeholders are bound by position in savePushMessage, so their order (id, subject,
     * link, download URL, status, datetime) must match the bindings there.
     */
    private static final String SQL_INSERT_INTO_PUSH_MESSAGE_LIST = "INSERT INTO "
            + TABLE_PUSH_MESSAGE_LIST
            + " ("
            + PushMessageColumn._ID + ", "
            + PushMessageColumn._SUBJECT + ", "
            + PushMessageColumn._LINK_URL + ", "+ PushMessageColumn._DOWNLOAD_URL + ", "
            + PushMessageColumn._STATUS + ", "
            + PushMessageColumn._DATETIME + ") VALUES (?, ?, ?, ?, ?,?)";


    public LocalDb(Context context) {
        super(context, "AvexPushSDK.db", null, VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        synchronized (LOCK) {
            db.execSQL(SQL_CREATE_PUSH_MESSAGE_LIST);

        }
    }

    /**
     * Runs when an existing database has a lower stored version, e.g. a version 1 file opened with
     * VERSION 2 receives newVersion 2 and gets the download URL column appended.
     */
    public void onUpgrade(SQLiteDatabase db, int arg1, int newVersion) {
        // Creates the table first when the old database does not have it.
        if (!isExistsTable(db, TABLE_PUSH_MESSAGE_LIST)) {
            db.execSQL(SQL_CREATE_PUSH_MESSAGE_LIST);
        }

        if(newVersion >=2)
            db.execSQL("ALTER TABLE "+TABLE_PUSH_MESSAGE_LIST+" ADD COLUMN "+PushMessageColumn._DOWNLOAD_URL + " TEXT");

    }

    /**
     * Counts sqlite_master entries of type table with the given name, passed as a bound argument;
     * returns false when the query throws SQLException or the count is zero.
     */
    private boolean isExistsTable(final SQLiteDatabase db, String tableName) {
        synchronized (LOCK) {
            boolean isExists = false;
            try {
                Cursor isExistsCursor = db.rawQuery(
                        "SELECT COUNT(*) AS COUNT FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { tableName });
                // moveToFirst is false on an empty cursor, and the COUNT alias locates the column
                // that holds the count.
                if (isExistsCursor.moveToFirst() && isExistsCursor.getInt(isExistsCursor.getColumnIndex("COUNT")) > 0) {
                    isExists = true;
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }

            return isExists;
        }
    }

    /**
     * Save push message; updates the existing row if the insert fails.
     *
     * @param dto
     * @return Boolean
     */
    public boolean savePushMessage(final NoticeResponseDto dto) {
        synchronized (LOCK) {
            boolean result = true;
            // Stays -1 when the insert throws, so the method reports false even after the fallback
            // update has run.
            long savedId = -1;
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                SQLiteStatement statement = db.compileStatement(SQL_INSERT_INTO_PUSH_MESSAGE_LIST);
                // The notice id becomes the primary key; inserting an id already stored violates
                // the constraint and raises an SQLException, which sends control to the update
                // below.
                statement.bindLong(1, dto.id);
                statement.bindString(2, dto.title);
                // bindString does not accept null, so missing URLs are stored as empty strings
                // here.
                statement.bindString(3, (dto.link_url == null)? "" : dto.link_url);
                statement.bindString(4, (dto.download_url == null)? "" : dto.download_url);
                // New notices always start with status 0.
                statement.bindLong(5, 0);
                statement.bindString(6, DateTimeUtils.dateToString(dto.send_datetime, DATETIME_PATTERN));
                savedId = statement.executeInsert();
                PushSDKLog.v("SAVED notice: ", dto.title);
                PushSDKLog.v("SAVED at time: ", DateTimeUtils.dateToString(dto.send_datetime, DATETIME_PATTERN));
            } catch (SQLException e) {
                // Treats any insert failure as an existing row and overwrites its fields through
                // updatePushMessage.
                updatePushMessage(dto);
            } finally {
                if (db != null && db.isOpen()) {
                    db.close();
                }
            }

            // executeInsert returns the new rowid or -1; because the id column is the rowid, a
            // notice with id 0 also yields savedId 0 and returns false even though a row was
            // written.
            if (savedId <=0) {
                result = false;
            }

            return result;
        }
    }

    /**
     * Overwrites subject, download URL, send time and link of the row whose id matches dto.id,
     * leaving status unchanged. It returns true even when no row matches or the update throws.
     */
    public boolean updatePushMessage(final NoticeResponseDto dto) {
        // Changes the caller's dto in place, because the link column is NOT NULL.
        if(dto.link_url == null){
            dto.link_url = "";
        }
        synchronized (LOCK) {
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(PushMessageColumn._SUBJECT, dto.title);
                // Unlike the insert path, a null download URL is written as SQL NULL here.
                values.put(PushMessageColumn._DOWNLOAD_URL, dto.download_url);
                values.put(PushMessageColumn._DATETIME,
                        DateTimeUtils.dateToString(dto.send_datetime, DATETIME_PATTERN));
                values.put(PushMessageColumn._LINK_URL, dto.link_url);
                db.update(TABLE_PUSH_MESSAGE_LIST, values, PushMessageColumn._ID + " = ?",
                        new String[] { "" + dto.id });
                PushSDKLog.v("UPDATED notice: ", dto.title);
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (db != null && db.isOpen()) {
                    db.close();
                }
            }
            return true;
        }
    }

    /**
     * Returns up to limit notices, newest send time first, with the higher id first when times are
     * equal. Returns null rather than an empty array when nothing qualifies.
     */
    public NoticeResponseDto[] getListLocalMessage(int limit) {
        List<NoticeResponseDto> items = new ArrayList<NoticeResponseDto>();
        synchronized (LOCK) {
            SQLiteDatabase db = null;

            try {
                db = getWritableDatabase();
                // The limit is concatenated into the SQL, e.g. limit 20 ends the query with "desc
                // limit 20"; in SQLite a negative limit means no upper bound.
                String sql = "SELECT * FROM " + TABLE_PUSH_MESSAGE_LIST + " order by " + PushMessageColumn._DATETIME
                        + " desc,"+PushMessageColumn._ID +" desc limit "+limit;

                Cursor cursor = db.rawQuery(sql, new String[0]);
                // On an empty result the cursor is already after the last row, so the loop body
                // never runs.
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    NoticeResponseDto dto = new NoticeResponseDto();
                    dto.id = (cursor.getInt(cursor.getColumnIndex(PushMessageColumn._ID)));
                    dto.title = (cursor.getString(cursor.getColumnIndex(PushMessageColumn._SUBJECT)));
                    dto.link_url = (cursor.getString(cursor.getColumnIndex(PushMessageColumn._LINK_URL)));
                    dto.download_url = (cursor.getString(cursor.getColumnIndex(PushMessageColumn._DOWNLOAD_URL)));
                    // Parses the stored text back with the same pattern it was written with.
                    dto.send_datetime = (DateTimeUtils.formatDate(cursor.getString(cursor
                            .getColumnIndex(PushMessageColumn._DATETIME)), DATETIME_PATTERN));
                    // Rows with an empty or null title are skipped, so fewer than limit items can
                    // come back even when the table holds more.
                    if (!TextUtils.isEmpty(dto.title)) {
                        items.add(dto);
                    }
                    cursor.moveToNext();
                }
            } catch (SQLException e) {

            } finally {
                if (db != null && db.isOpen()) {
                    db.close();
                }

            }
        }

        // Callers must check for null, since an empty list is not returned as an empty array.
        if (items.size() > 0) {
            return items.toArray(new NoticeResponseDto[items.size()]);
        }
        return null;
    }

    /**
     * Get Local Message by ID.
     *
     * @param id
     * @return NoticeResponseDto, or null if not found
     */
    public NoticeResponseDto getLocalMessage(long id) {
        // Stays null when no row matches the id.
        NoticeResponseDto dto = null;
        synchronized (LOCK) {
            SQLiteDatabase db = null;

            try {
                db = getWritableDatabase();
                String sql = "SELECT * FROM " + TABLE_PUSH_MESSAGE_LIST + " where " + PushMessageColumn._ID + " =\"" + id
                        + "\" order by " + PushMessageColumn._DATETIME + " desc";

                Cursor cursor = db.rawQuery(sql, new String[0]);
                cursor.moveToFirst();

                // The break ends the loop after the first row, so only one notice is read.
                while (!cursor.isAfterLast()) {
                    dto = new NoticeResponseDto();
                    dto.id = (cursor.getInt(cursor.getColumnIndex(PushMessageColumn._ID)));
                    dto.title = (cursor.getString(cursor.getColumnIndex(PushMessageColumn._SUBJECT)));
                    dto.link_url = (cursor.getString(cursor.getColumnIndex(PushMessageColumn._LINK_URL)));
                    dto.download_url = (cursor.getString(cursor.getColumnIndex(PushMessageColumn._DOWNLOAD_URL)));
                    dto.send_datetime = (DateTimeUtils.formatDate(cursor.getString(cursor
                            .getColumnIndex(PushMessageColumn._DATETIME)), DATETIME_PATTERN));
                    break;
                }
            } catch (SQLException e) {
                // A query failure returns null, the same as a missing id; the finally block still
                // closes the database.
                return null;
            } finally {
                if (db != null && db.isOpen()) {
                    db.close();
                }

            }
        }

        return dto;
    }

}
