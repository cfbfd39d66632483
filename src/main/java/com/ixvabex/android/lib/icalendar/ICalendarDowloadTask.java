/*
 * Downloads an iCalendar feed, parses its VEVENT components with ical4j and upserts them into the
 * ICalendarData for that source, matching existing rows by uid. execute runs synchronously and
 * returns the number of newly inserted events. executeAsync runs the same work on an AsyncTask and
 * reports the count to a listener on the UI thread. A network failure returns 0 without touching
 * the database. A parse failure saves nothing but still notifies observers.
 */
package com.ixvabex.android.lib.icalendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.TimeZone;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.component.VEvent;

public class ICalendarDowloadTask {

	// iCalendarコンテントクラス
	private static class ICalendarContent {
		String uid;
		long createDateTime;
		long startDateTime;
		long endDateTime;
		boolean isDateFormat;
		String summary;
		String description;
		String location;
	}

	// Context
	private final Context _context;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public ICalendarDowloadTask(Context context) {
		_context = context;
	}

	/**
	 * 同期実行
	 * @param source ソースURL
	 * @return 新規追加した数
	 */
	public int execute(String source) {
		HttpClient httpClient = new HttpClient();
		int updateCount = 0;
		try {
			// The whole response is held in memory before it is parsed.
			byte[] data = httpClient.getBinary(source);
			ByteArrayInputStream is = new ByteArrayInputStream(data);
			ArrayList<ICalendarContent> iCalendarDataArray = parseCalendarContent(is, "UTF-8");
			// Runs even when parsing produced no events, in which case nothing is written but
			// observers are still notified.
			updateCount = SaveDatabase(source, iCalendarDataArray);
		} catch (HttpNetworkException e) {
		}
		return updateCount;
	}

	/**
	 * AsyncTaskによる非同期実行
	 * @param source URL
	 * @param listener OnExecuteAsyncFinishedListener
	 */
	public void executeAsync(final String source, final OnExecuteAsyncFinishedListener listener) {
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				return ICalendarDowloadTask.this.execute(source);
			}
			@Override
			protected void onPostExecute(Integer result) {
				// The listener is optional; with null, the count is simply dropped.
				if (listener != null)
					listener.onFinished(result);
			}
		};
		task.execute();
	}

	// コールバックインターフェース
	public interface OnExecuteAsyncFinishedListener {
		void onFinished(int newUpdateCount);
	}

	/**
	 * ICSコンテンツからICSContetを配列で返す
	 * @param is コンテンツ
	 * @param charset 文字コード(現在未使用)
	 * @return ICSContent配列
	 */
	private ArrayList<ICalendarContent> parseCalendarContent(InputStream is, String charset) {
		// Content parse
		ArrayList<ICalendarContent> ics = new ArrayList<ICalendarContent>();
		CalendarBuilder builder = new CalendarBuilder();
		try {
			Calendar calendar = builder.build(is);
			for (Object component : calendar.getComponents("VEVENT")) {
				VEvent event = (VEvent)component;
				ICalendarContent iCalendarContent = new ICalendarContent();
				iCalendarContent.uid            = event.getUid().getValue();
				if (event.getCreated() != null)
					iCalendarContent.createDateTime = event.getCreated().getDateTime().getTime();
				iCalendarContent.startDateTime  = event.getStartDate().getDate().getTime();
				iCalendarContent.endDateTime    = event.getEndDate().getDate().getTime();
				// An eight-character DTSTART value is the date-only form (YYYYMMDD). For such
				// all-day events, both ends are shifted by the default zone's raw offset, ignoring
				// daylight saving; for example, +32,400,000 ms in a UTC+9 zone.
				if (event.getStartDate().getValue().length() == 8) {
					iCalendarContent.startDateTime += TimeZone.getDefault().getRawOffset();
					iCalendarContent.endDateTime += TimeZone.getDefault().getRawOffset();
					iCalendarContent.isDateFormat = true;
				}
				iCalendarContent.summary        = event.getSummary().getValue();
				iCalendarContent.description    = event.getDescription() != null ? event.getDescription().getValue() : null;
				iCalendarContent.location       = event.getLocation() != null ? event.getLocation().getValue() : null;
				ics.add(iCalendarContent);
			}
		} catch (IOException e) {
		} catch (ParserException e) {
		}
		return ics;
	}

	/**
	 * iCalenderをデータベースに保存する
	 * @param source 保存する際のソース
	 * @param iCalendarContentArray iCalenderコンテントの配列
	 * @return 新規追加した数
	 */
	private int SaveDatabase(String source, ArrayList<ICalendarContent> iCalendarContentArray) {
		// Save DB
		ICalendarData iCalendarData = ICalendarData.getInstance(_context, source);
		int inserted = 0;
		for (ICalendarContent iCalendarContent : iCalendarContentArray) {
			ContentValues v = new ContentValues();
			v.put(ICalendarData.Field.uid.getName(), iCalendarContent.uid);
			v.put(ICalendarData.Field.create_datetime.getName(), iCalendarContent.createDateTime);
			v.put(ICalendarData.Field.start_datetime.getName(), iCalendarContent.startDateTime);
			v.put(ICalendarData.Field.is_dateformat.getName(), iCalendarContent.isDateFormat ? 1 : 0);
			v.put(ICalendarData.Field.end_datetime.getName(), iCalendarContent.endDateTime);
			v.put(ICalendarData.Field.summary.getName(), iCalendarContent.summary);
			v.put(ICalendarData.Field.description.getName(), iCalendarContent.description);
			v.put(ICalendarData.Field.location.getName(), iCalendarContent.location);
			// Looks up an existing row by uid within this source only, so the same uid under
			// another source is stored separately.
			Cursor cursor = iCalendarData.select(iCalendarContent.uid);
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToNext();
					// Carrying the existing _id makes update target that row instead of adding a
					// duplicate.
					v.put("_id", cursor.getLong(cursor.getColumnIndex("_id")));
					iCalendarData.update(v);
				} else {
					iCalendarData.insert(v);
					// Only new rows are counted; updated rows do not add to the returned total.
					inserted++;
				}
			} finally {
				cursor.close();
			}
		}
		// Observers are notified once, after the whole batch has been written.
		iCalendarData.notifyChange();
		return inserted;
	}
}
