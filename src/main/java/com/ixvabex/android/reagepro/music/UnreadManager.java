package com.ixvabex.android.reagepro.music;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.rss.RssDatabaseOpenHelper;
import com.ixvabex.android.lib.utils.Log;

/**
 * Read/unread state: news articles the user has opened, and the push inbox's unread count.
 * <p>
 * An opened article is marked by a row (feed_url, guid) in the RSS database's table rss_unread, the
 * unread-management table: an article without a row there is unread. News lists show an unread mark for
 * items whose already_read is "0" (see NewsRssAdapter).
 */
public class UnreadManager {

	private static final String TAG = "UnreadManager";

	private static final String TABLE_RSS = "rss";
	private static final String TABLE_SOURCE = "rss_source";
	private static final String TABLE_UNREAD = "rss_unread";

	private static UnreadManager _instance;

	private final Context _context;

	public static synchronized UnreadManager getInstance(Context context) {
		final Context application = context.getApplicationContext();
		if (_instance == null || _instance._context != application) {
			_instance = new UnreadManager(application);
		}
		return _instance;
	}

	private UnreadManager(Context context) {
		_context = context;
	}

	/**
	 * Marks a news article as read and lets the lists showing its feed refresh.
	 *
	 * @param guid the article's GUID as stored (RssData.createUniqueString form, "&lt;source id&gt;/&lt;guid&gt;")
	 */
	public void setNewsAlreadyRead(String guid) {
		if (guid == null) {
			return;
		}
		final SQLiteDatabase db = RssDatabaseOpenHelper.getInstance(_context).getWritableDatabase();
		String feedUrl = null;
		final Cursor cursor = db.rawQuery(String.format(
				"SELECT s.%1$s FROM %2$s r INNER JOIN %3$s s ON (r.%4$s = s.%5$s) WHERE r.%6$s = ?",
				RssData.SourceField.feed_url.name(), TABLE_RSS, TABLE_SOURCE,
				RssData.Field.rss_source_id.name(), RssData.SourceField._id.name(), RssData.Field.guid.name()),
				new String[] { guid });
		try {
			if (cursor.moveToFirst()) {
				feedUrl = cursor.getString(0);
			}
		} finally {
			cursor.close();
		}
		if (feedUrl == null) {
			Log.d(TAG, "no article " + guid);
			return;
		}

		db.execSQL(String.format(
				"INSERT INTO %1$s (feed_url, guid) SELECT ?, ? WHERE NOT EXISTS (SELECT 1 FROM %1$s WHERE guid = ?)",
				TABLE_UNREAD), new Object[] { feedUrl, guid, guid });

		RssData.getInstance(_context, new String[] { feedUrl }).notifyChange();
	}

	/**
	 * Takes the push inbox's unread count (the badge number the push server reported) to the main screen.
	 */
	public void setPushUnreadCount(int count) {
		if (!(_context instanceof CustomApplication)) {
			return;
		}
		final Activity current = ((CustomApplication) _context).getCurrentActivity();
		if (current instanceof BaseActivity) {
			((BaseActivity) current).setPushUnreadCount(count);
		}
	}
}
