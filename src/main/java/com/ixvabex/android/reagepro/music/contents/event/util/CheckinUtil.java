package com.ixvabex.android.reagepro.music.contents.event.util;

import android.content.Context;
import android.os.AsyncTask;

import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.contents.point.PointAPIClient;
import com.ixvabex.android.reagepro.music.contents.point.PointJsonBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Check-in helpers of the sightseeing spots.
 * <p>
 * A spot's RSS item carries <code>checkinType</code> (0 or absent: no check-in,
 * any other value: check-in spot) and an optional period <code>fromDate</code> /
 * <code>toDate</code> (day precision, 0 or absent: open). <code>toDate</code> is
 * the last day of the period: the period ends at the end of that day.
 */
public final class CheckinUtil {

	private static final String TAG = "CheckinUtil";

	/**
	 * checkinType of an item that is not a check-in spot
	 */
	public static final int CHECKIN_TYPE_NONE = 0;

	private CheckinUtil() {
	}

	/**
	 * Whether a check-in can be made now at the spot
	 *
	 * @param checkinType checkinType of the spot (null: none)
	 * @param fromDate    first day of the period in ms (null or 0: open)
	 * @param toDate      last day of the period in ms (null or 0: open)
	 * @return true if the spot is a check-in spot and now is in its period
	 */
	public static boolean isCheckinValidity(Integer checkinType, Long fromDate, Long toDate) {
		// The null check comes first because comparing with CHECKIN_TYPE_NONE unboxes the Integer.
		if (checkinType == null || checkinType == CHECKIN_TYPE_NONE) {
			return false;
		}
		return isInPeriod(fromDate, toDate);
	}

	/**
	 * Whether now is in the period
	 *
	 * @param fromDate first day of the period in ms (null or 0: open)
	 * @param toDate   last day of the period in ms (null or 0: open)
	 * @return true if now is in the period
	 */
	public static boolean isInPeriod(Long fromDate, Long toDate) {
		long now = System.currentTimeMillis();
		// The period starts at fromDate itself, inclusive; 0 means no start.
		if (fromDate != null && fromDate != 0L && now < fromDate) {
			return false;
		}
		if (toDate != null && toDate != 0L) {
			// toDate is moved to the start of the following day in the device's time zone, so the
			// whole last day counts. A toDate anywhere on the 10th allows check-ins until 00:00 on
			// the 11th.
			Calendar end = Calendar.getInstance();
			end.setTimeInMillis(toDate);
			end.set(Calendar.HOUR_OF_DAY, 0);
			end.set(Calendar.MINUTE, 0);
			end.set(Calendar.SECOND, 0);
			end.set(Calendar.MILLISECOND, 0);
			end.add(Calendar.DATE, 1);
			if (now >= end.getTimeInMillis()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Register a check-in of the user on the point server
	 * (PUT users/{uuid}/checkin with access_token, guid, fromDate, toDate).
	 * Once the server accepts it, the check-in is removed from the list of
	 * check-ins not sent yet ({@link ApplicationStateManager#getNotSendCheckin()}).
	 *
	 * @param context  context
	 * @param guid     id of the spot (the part of the RSS guid after "/")
	 * @param fromDate first day of the spot's period, as sent to the server
	 * @param toDate   last day of the spot's period, as sent to the server
	 */
	public static void userAddCheckinInfomation(final Context context, final String guid,
			final String fromDate, final String toDate) {
		final ApplicationStateManager applicationStateManager = ApplicationStateManager.getInstance(context);
		final String uuid = applicationStateManager.getPointUuid();
		if (uuid == null || uuid.length() == 0 || guid == null) {
			// no point account yet: the check-in stays in the unsent list
			return;
		}
		final PointAPIClient client = new PointAPIClient(context);
		new AsyncTask<String, Void, PointJsonBean>() {
			@Override
			protected PointJsonBean doInBackground(String... params) {
				Map<String, String> parameters = new HashMap<String, String>();
				parameters.put("access_token", applicationStateManager.getPointAccessToken());
				parameters.put("guid", guid);
				if (fromDate != null) {
					parameters.put("fromDate", fromDate);
				}
				if (toDate != null) {
					parameters.put("toDate", toDate);
				}
				return client.methodPut(params[0], parameters);
			}

			@Override
			protected void onPostExecute(PointJsonBean result) {
				// On failure the guid stays in the unsent list.
				if (result == null || !result.isSuccess()) {
					Log.e(TAG, "check-in not registered: " + guid);
					return;
				}
				ArrayList<String> notSend = applicationStateManager.getNotSendCheckin();
				if (notSend != null) {
					// Walks backwards so that removing an entry does not shift the ones still to
					// be checked. Every duplicate of the guid is removed.
					for (int idx = notSend.size() - 1; idx >= 0; idx--) {
						if (guid.equals(notSend.get(idx))) {
							notSend.remove(idx);
						}
					}
					applicationStateManager.saveNotSendCheckin(notSend);
				}
			}
		}.execute(client.getCheckinInformationCommonURL(uuid));
	}
}
