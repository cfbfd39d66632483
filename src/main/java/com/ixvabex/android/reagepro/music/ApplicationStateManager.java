package com.ixvabex.android.reagepro.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.ixvabex.android.lib.utils.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.mk_group.mkportal.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State the app keeps between launches (SharedPreferences): launch and content version, language,
 * the anonymous point account, frames and check-ins waiting to be sent, location and one-time flags.
 */
public class ApplicationStateManager {

	private static final String TAG = "ApplicationStateManager";

	private static final String PREFERENCES_NAME = "application_state";

	// launch and content version
	private static final String KEY_LAUNCHED = "launched";
	private static final String KEY_PREVIOUS_ACTIVATION_VERSION = "previous_activation_version";
	private static final String KEY_VERSION_SIGNATURE = "version_signature";
	private static final String KEY_FULL_FILE_LIST = "full_file_list";
	private static final String KEY_UPDATE = "update";
	private static final String KEY_START_SERVICE = "start_service";
	private static final String KEY_UPDATE_START_SERVICE = "update_start_service";
	private static final String KEY_HOW_TO_USE_UNREAD = "how_to_use_unread";
	// language
	private static final String KEY_APPLICATION_LANGUAGE_CODE = "application_language_code";
	private static final String KEY_LANGUAGE_CHANGE = "language_change";
	// point account
	private static final String KEY_POINT_USER_ID = "point_user_id";
	private static final String KEY_POINT_UUID = "point_uuid";
	private static final String KEY_POINT_PIN_CODE = "point_pin_code";
	private static final String KEY_POINT_ACCESS_TOKEN = "point_access_token";
	private static final String KEY_POINT_POINT = "point_point";
	private static final String KEY_POINT_ATTRIBUTE = "point_attribute"; // + 1..4
	private static final String KEY_POINT_UNSENT_COUNT = "point_unsent_count";
	private static final String KEY_POINT_LAST_SENT_DATE = "point_last_sent_date";
	private static final String KEY_USER_REGIST = "user_regist";
	private static final String KEY_RESPONSE_CITY_REPORT = "response_city_report";
	private static final String KEY_PROFILE_LAST_SENT_DAY = "profile_last_sent_day";
	// frames and check-ins
	private static final String KEY_LAST_FRAME_ID = "last_frame_id";
	private static final String KEY_FRAME_LIST_LAST_BUILD_DATE = "frame_list_last_build_date";
	private static final String KEY_NOT_SEND_CHECKIN = "not_send_checkin";
	private static final String KEY_NOT_SEND_FRAME = "not_send_frame";
	// location and photo map
	private static final String KEY_MY_LOCATION_LATITUDE = "my_location_latitude";
	private static final String KEY_MY_LOCATION_LONGITUDE = "my_location_longitude";
	private static final String KEY_MY_LOCATION_UPDATE_TIME = "my_location_update_time";
	private static final String KEY_PHOTO_MAP = "photo_map";
	private static final String KEY_DATE_PHOTOMAP = "date_photomap";
	// permissions
	private static final String KEY_LOCATION_FIRST_PERMISSION = "location_first_permission";
	private static final String KEY_CAMERA_FIRST_PERMISSION = "camera_first_permission";

	/** Key of the send date (yyyyMMdd) in a point-last-sent-date entry (PointManager.SENT_DATE). */
	private static final String SENT_DATE = "sentDate";

	private static final int VERSION_UNSET = -1;

	/** The file the file list names but the app keeps no copy of (SplashActivity skips it). */
	private static final String NOT_STORED_FILE = "music.json";

	private static ApplicationStateManager _instance;

	private final Context _context;
	private final SharedPreferences _preferences;

	public static synchronized ApplicationStateManager getInstance(Context context) {
		if (_instance == null || (context != null && _instance._context != context.getApplicationContext())) {
			_instance = new ApplicationStateManager(context.getApplicationContext());
		}
		return _instance;
	}

	private ApplicationStateManager(Context context) {
		_context = context;
		_preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	// ------------------------------------------------------------------
	// Launch and content version
	// ------------------------------------------------------------------

	/** Whether the app has finished its first launch (terms accepted and content downloaded). */
	public boolean isLaunched() {
		return _preferences.getBoolean(KEY_LAUNCHED, false);
	}

	public void saveLaunched(boolean launched) {
		_preferences.edit().putBoolean(KEY_LAUNCHED, launched).commit();
	}

	/** versionCode of the app at its last start, or -1. */
	public int getPreviousActivationVersion() {
		return _preferences.getInt(KEY_PREVIOUS_ACTIVATION_VERSION, VERSION_UNSET);
	}

	public void savePreviousActivationVersion(int version) {
		_preferences.edit().putInt(KEY_PREVIOUS_ACTIVATION_VERSION, version).commit();
	}

	/** Signature (first line) of the last file list read, or null. */
	public String getVersionSignature() {
		return _preferences.getString(KEY_VERSION_SIGNATURE, null);
	}

	public void saveVersionSignature(String signature) {
		_preferences.edit().putString(KEY_VERSION_SIGNATURE, signature).commit();
	}

	/** The URLs of the full file list (absolute, under Util.getDownloadRootUrl); empty when none was saved. */
	public String[] getFullFileList() {
		final String joined = _preferences.getString(KEY_FULL_FILE_LIST, null);
		if (joined == null || joined.length() == 0) {
			return new String[0];
		}
		return joined.split("\n");
	}

	public void saveFullFileList(String[] urls) {
		final StringBuilder sb = new StringBuilder();
		if (urls != null) {
			for (String url : urls) {
				if (url == null || url.length() == 0) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(url);
			}
		}
		_preferences.edit().putString(KEY_FULL_FILE_LIST, sb.toString()).commit();
	}

	/**
	 * The URLs of the saved full file list whose file is not in the files directory
	 * (a URL's file is its path under the download root, as SplashActivity stores it).
	 */
	public String[] findMissingFiles() {
		final String root = Util.getDownloadRootUrl(_context);
		final File baseDir = _context.getFilesDir();
		final List<String> missing = new ArrayList<String>();
		for (String url : getFullFileList()) {
			if (!url.startsWith(root)) {
				continue;
			}
			final String name = url.substring(root.length());
			if (name.length() == 0 || name.equals(NOT_STORED_FILE)) {
				continue;
			}
			final File file = new File(baseDir, name);
			try {
				if (!file.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
					continue;
				}
			} catch (IOException e) {
				continue;
			}
			if (!file.isFile()) {
				missing.add(url);
			}
		}
		return missing.toArray(new String[0]);
	}

	/**
	 * Headers sent with every request to the content server: the app's User-Agent
	 * ("&lt;package&gt;/&lt;versionName&gt; (Android &lt;release&gt;)") and the app's language as Accept-Language.
	 */
	public Map<String, String> getDefaultHttpHeaders() {
		final Map<String, String> headers = new HashMap<String, String>();
		headers.put("User-Agent", String.format(Locale.US, "%s/%s (Android %s)",
				_context.getPackageName(), Util.getVersionName(_context), Build.VERSION.RELEASE));
		final String language = getApplicationLanguageCode();
		if (language != null && language.length() > 0) {
			headers.put("Accept-Language", language);
		}
		return headers;
	}

	/** Whether the app was updated (set at start after a version change, cleared once the push settings were sent). */
	public boolean isUpdate() {
		return _preferences.getBoolean(KEY_UPDATE, false);
	}

	public void saveUpdate(boolean update) {
		_preferences.edit().putBoolean(KEY_UPDATE, update).commit();
	}

	/** Whether the check-in service is meant to be running. */
	public boolean isStartService() {
		return _preferences.getBoolean(KEY_START_SERVICE, false);
	}

	public void saveStartService(boolean start) {
		_preferences.edit().putBoolean(KEY_START_SERVICE, start).commit();
	}

	/** Whether the check-in service must be restarted once after an app update. */
	public boolean isUpdateStartService() {
		return _preferences.getBoolean(KEY_UPDATE_START_SERVICE, false);
	}

	public void saveUpdateStartService(boolean start) {
		_preferences.edit().putBoolean(KEY_UPDATE_START_SERVICE, start).commit();
	}

	/** Whether the how-to manual has not been shown yet. */
	public boolean isHowToUseUnread() {
		return _preferences.getBoolean(KEY_HOW_TO_USE_UNREAD, true);
	}

	public void saveHowToUseUnread(boolean unread) {
		_preferences.edit().putBoolean(KEY_HOW_TO_USE_UNREAD, unread).commit();
	}

	/**
	 * Whether screens honour the configuration's custom_lists and data sources' rss_feed_url_label
	 * (the resource enable_custom_list).
	 */
	public boolean isEnableCustomList() {
		return _context.getResources().getBoolean(R.bool.enable_custom_list);
	}

	/**
	 * Forgets the downloaded content's version (signature and file list), so that the next start
	 * downloads the whole content again, e.g. after a language change. The account, the language and the
	 * one-time flags stay.
	 */
	public void clearApplicationState() {
		_preferences.edit()
				.remove(KEY_VERSION_SIGNATURE)
				.remove(KEY_FULL_FILE_LIST)
				.commit();
	}

	// ------------------------------------------------------------------
	// Language
	// ------------------------------------------------------------------

	/** The app's language code (langconfig lang_cd), or null before one was chosen. */
	public String getApplicationLanguageCode() {
		return _preferences.getString(KEY_APPLICATION_LANGUAGE_CODE, null);
	}

	public void saveApplicationLanguageCode(String languageCode) {
		_preferences.edit().putString(KEY_APPLICATION_LANGUAGE_CODE, languageCode).commit();
	}

	/** Whether the language was changed and the next start must clear the old language's data. */
	public boolean isLanguageChange() {
		return _preferences.getBoolean(KEY_LANGUAGE_CHANGE, false);
	}

	/** Marks the language as changed. */
	public void saveIsLanguageChange() {
		saveIsLanguageChange(true);
	}

	public void saveIsLanguageChange(boolean changed) {
		_preferences.edit().putBoolean(KEY_LANGUAGE_CHANGE, changed).commit();
	}

	// ------------------------------------------------------------------
	// Point account
	// ------------------------------------------------------------------

	/** The point account's user ID, or null when the app has no account. */
	public String getPointUserId() {
		return _preferences.getString(KEY_POINT_USER_ID, null);
	}

	public void savePointUserId(String userId) {
		_preferences.edit().putString(KEY_POINT_USER_ID, userId).commit();
	}

	public String getPointUuid() {
		return _preferences.getString(KEY_POINT_UUID, null);
	}

	public void savePointUuid(String uuid) {
		_preferences.edit().putString(KEY_POINT_UUID, uuid).commit();
	}

	public String getPointPinCode() {
		return _preferences.getString(KEY_POINT_PIN_CODE, null);
	}

	public void savePointPinCode(String pinCode) {
		_preferences.edit().putString(KEY_POINT_PIN_CODE, pinCode).commit();
	}

	public String getPointAccessToken() {
		return _preferences.getString(KEY_POINT_ACCESS_TOKEN, null);
	}

	public void savePointAccessToken(String accessToken) {
		_preferences.edit().putString(KEY_POINT_ACCESS_TOKEN, accessToken).commit();
	}

	/** The account's point balance as the server last reported it, or null. */
	public String getPointPoint() {
		return _preferences.getString(KEY_POINT_POINT, null);
	}

	public void savePointPoint(String point) {
		_preferences.edit().putString(KEY_POINT_POINT, point).commit();
	}

	public String getPointAttribute1() {
		return _preferences.getString(KEY_POINT_ATTRIBUTE + 1, null);
	}

	public String getPointAttribute2() {
		return _preferences.getString(KEY_POINT_ATTRIBUTE + 2, null);
	}

	public String getPointAttribute3() {
		return _preferences.getString(KEY_POINT_ATTRIBUTE + 3, null);
	}

	public String getPointAttribute4() {
		return _preferences.getString(KEY_POINT_ATTRIBUTE + 4, null);
	}

	/** Points earned offline and not yet sent. */
	public long getPointUnsentCount() {
		return _preferences.getLong(KEY_POINT_UNSENT_COUNT, 0L);
	}

	public void savePointUnsentCount(long count) {
		_preferences.edit().putLong(KEY_POINT_UNSENT_COUNT, count).commit();
	}

	/** Adds points to those not yet sent. */
	public void savePointUnsentCountAdd(long count) {
		savePointUnsentCount(getPointUnsentCount() + count);
	}

	/**
	 * Per point action (menu_item_action_master, or "launchPoint"): the day points were last sent
	 * ("sentDate", yyyyMMdd) and the action's points ("point"). Null when nothing was saved.
	 */
	public Map<String, Map<String, String>> getPointLastSentDate() {
		final String json = _preferences.getString(KEY_POINT_LAST_SENT_DATE, null);
		if (json == null) {
			return null;
		}
		final Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
		try {
			final JSONObject actions = new JSONObject(json);
			final Iterator<String> names = actions.keys();
			while (names.hasNext()) {
				final String action = names.next();
				final JSONObject entry = actions.getJSONObject(action);
				final Map<String, String> values = new HashMap<String, String>();
				final Iterator<String> keys = entry.keys();
				while (keys.hasNext()) {
					final String key = keys.next();
					values.put(key, entry.isNull(key) ? null : entry.getString(key));
				}
				result.put(action, values);
			}
		} catch (JSONException e) {
			Log.e(TAG, "broken point send dates", e);
			return null;
		}
		return result;
	}

	/** The day (yyyyMMdd) points were last sent for the action, or null. */
	public String getPointLastSentDate(String action) {
		final Map<String, Map<String, String>> dates = getPointLastSentDate();
		if (dates == null || dates.get(action) == null) {
			return null;
		}
		return dates.get(action).get(SENT_DATE);
	}

	public void savePointLastSentDate(Map<String, Map<String, String>> dates) {
		if (dates == null) {
			_preferences.edit().remove(KEY_POINT_LAST_SENT_DATE).commit();
			return;
		}
		final JSONObject actions = new JSONObject();
		try {
			for (Map.Entry<String, Map<String, String>> action : dates.entrySet()) {
				final JSONObject entry = new JSONObject();
				if (action.getValue() != null) {
					for (Map.Entry<String, String> value : action.getValue().entrySet()) {
						entry.put(value.getKey(), value.getValue() == null ? JSONObject.NULL : value.getValue());
					}
				}
				actions.put(action.getKey(), entry);
			}
		} catch (JSONException e) {
			Log.e(TAG, "cannot save point send dates", e);
			return;
		}
		_preferences.edit().putString(KEY_POINT_LAST_SENT_DATE, actions.toString()).commit();
	}

	/** Records that points were sent today for the action. */
	public void savePointLastSentDate(String action) {
		Map<String, Map<String, String>> dates = getPointLastSentDate();
		if (dates == null) {
			dates = new HashMap<String, Map<String, String>>();
		}
		Map<String, String> entry = dates.get(action);
		if (entry == null) {
			entry = new HashMap<String, String>();
			dates.put(action, entry);
		}
		entry.put(SENT_DATE, today());
		savePointLastSentDate(dates);
	}

	/** Records today as the send day of every action (after the device clock was found wrong). */
	public void savePointLastSentDateAllToday() {
		final Map<String, Map<String, String>> dates = getPointLastSentDate();
		if (dates == null) {
			return;
		}
		final String today = today();
		for (Map<String, String> entry : dates.values()) {
			entry.put(SENT_DATE, today);
		}
		savePointLastSentDate(dates);
	}

	private static String today() {
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}

	/**
	 * Forgets the point account (IDs, token, balance, profile attributes, unsent points and the
	 * citizen-registration state) before a new account is registered.
	 */
	public void userInformationClear() {
		_preferences.edit()
				.remove(KEY_POINT_USER_ID)
				.remove(KEY_POINT_UUID)
				.remove(KEY_POINT_PIN_CODE)
				.remove(KEY_POINT_ACCESS_TOKEN)
				.remove(KEY_POINT_POINT)
				.remove(KEY_POINT_ATTRIBUTE + 1)
				.remove(KEY_POINT_ATTRIBUTE + 2)
				.remove(KEY_POINT_ATTRIBUTE + 3)
				.remove(KEY_POINT_ATTRIBUTE + 4)
				.remove(KEY_POINT_UNSENT_COUNT)
				.remove(KEY_USER_REGIST)
				.remove(KEY_RESPONSE_CITY_REPORT)
				.remove(KEY_PROFILE_LAST_SENT_DAY)
				.commit();
	}

	// ------------------------------------------------------------------
	// Registration and profile
	// ------------------------------------------------------------------

	/** Whether the user completed the citizen registration. */
	public boolean isUserRegist() {
		return _preferences.getBoolean(KEY_USER_REGIST, false);
	}

	public void saveUserRegist(boolean regist) {
		_preferences.edit().putBoolean(KEY_USER_REGIST, regist).commit();
	}

	/** Outcome of the last citizen-verification call ("success", "failure" or "error"), or null. */
	public String getResponseCityReport() {
		return _preferences.getString(KEY_RESPONSE_CITY_REPORT, null);
	}

	public void saveResponseCityReport(String response) {
		_preferences.edit().putString(KEY_RESPONSE_CITY_REPORT, response).commit();
	}

	/** Day (as the number yyyyMd) the profile was last sent to the push server, or 0. */
	public int getProfileLastSentDay() {
		return _preferences.getInt(KEY_PROFILE_LAST_SENT_DAY, 0);
	}

	public void sendProfileLastSentDay(int day) {
		_preferences.edit().putInt(KEY_PROFILE_LAST_SENT_DAY, day).commit();
	}

	// ------------------------------------------------------------------
	// Frames and check-ins
	// ------------------------------------------------------------------

	/** The frame last chosen in the frame camera, or "". */
	public String getLastFrameId() {
		return _preferences.getString(KEY_LAST_FRAME_ID, "");
	}

	public void saveLastFrameID(String frameId) {
		_preferences.edit().putString(KEY_LAST_FRAME_ID, frameId).commit();
	}

	/** last_build_date of the frame list last read, or "". */
	public String getFrameListLastBuildDate() {
		return _preferences.getString(KEY_FRAME_LIST_LAST_BUILD_DATE, "");
	}

	public void saveFrameListLastBuildDate(String date) {
		_preferences.edit().putString(KEY_FRAME_LIST_LAST_BUILD_DATE, date).commit();
	}

	/** IDs of check-ins not yet sent to the server. */
	public ArrayList<String> getNotSendCheckin() {
		return getStringList(KEY_NOT_SEND_CHECKIN);
	}

	public void saveNotSendCheckin(ArrayList<String> ids) {
		saveStringList(KEY_NOT_SEND_CHECKIN, ids);
	}

	/** IDs of acquired frames not yet sent to the server. */
	public ArrayList<String> getNotSendFrame() {
		return getStringList(KEY_NOT_SEND_FRAME);
	}

	public void saveNotSendFrame(ArrayList<String> ids) {
		saveStringList(KEY_NOT_SEND_FRAME, ids);
	}

	private ArrayList<String> getStringList(String key) {
		final ArrayList<String> result = new ArrayList<String>();
		final String json = _preferences.getString(key, null);
		if (json == null) {
			return result;
		}
		try {
			final JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				result.add(array.getString(i));
			}
		} catch (JSONException e) {
			Log.e(TAG, "broken list " + key, e);
		}
		return result;
	}

	private void saveStringList(String key, List<String> values) {
		final JSONArray array = new JSONArray();
		if (values != null) {
			for (String value : values) {
				array.put(value);
			}
		}
		_preferences.edit().putString(key, array.toString()).commit();
	}

	// ------------------------------------------------------------------
	// Location and photo map
	// ------------------------------------------------------------------

	public double getMyLocationLatitude() {
		return Double.longBitsToDouble(_preferences.getLong(KEY_MY_LOCATION_LATITUDE, Double.doubleToLongBits(0.0)));
	}

	public void saveMyLocationLatitude(double latitude) {
		_preferences.edit().putLong(KEY_MY_LOCATION_LATITUDE, Double.doubleToLongBits(latitude)).commit();
	}

	public double getMyLocationLongitude() {
		return Double.longBitsToDouble(_preferences.getLong(KEY_MY_LOCATION_LONGITUDE, Double.doubleToLongBits(0.0)));
	}

	public void saveMyLocationLongitude(double longitude) {
		_preferences.edit().putLong(KEY_MY_LOCATION_LONGITUDE, Double.doubleToLongBits(longitude)).commit();
	}

	/** Time (ms) of the last location fix. */
	public void saveMyLocationUpdateTime(long time) {
		_preferences.edit().putLong(KEY_MY_LOCATION_UPDATE_TIME, time).commit();
	}

	/** Whether a page asked (photomap://) for the photo map to open when the main screen returns. */
	public boolean isPhotoMap() {
		return _preferences.getBoolean(KEY_PHOTO_MAP, false);
	}

	public void saveIsPhotoMap(boolean photoMap) {
		_preferences.edit().putBoolean(KEY_PHOTO_MAP, photoMap).commit();
	}

	/** When the photo map's local cache was (re)built, or null. */
	public Date getDatePhotomap() {
		if (!_preferences.contains(KEY_DATE_PHOTOMAP)) {
			return null;
		}
		return new Date(_preferences.getLong(KEY_DATE_PHOTOMAP, 0L));
	}

	public void saveDatePhotomap(Date date) {
		if (date == null) {
			_preferences.edit().remove(KEY_DATE_PHOTOMAP).commit();
		} else {
			_preferences.edit().putLong(KEY_DATE_PHOTOMAP, date.getTime()).commit();
		}
	}

	// ------------------------------------------------------------------
	// Permissions
	// ------------------------------------------------------------------

	/** Whether location permission has never been asked for (the system dialog may still be shown). */
	public boolean isLocationFirstPermission() {
		return _preferences.getBoolean(KEY_LOCATION_FIRST_PERMISSION, true);
	}

	public void saveLocationFirstPermission(boolean first) {
		_preferences.edit().putBoolean(KEY_LOCATION_FIRST_PERMISSION, first).commit();
	}

	/** Whether camera permission has never been asked for. */
	public boolean isCameraFirstPermission() {
		return _preferences.getBoolean(KEY_CAMERA_FIRST_PERMISSION, true);
	}

	public void saveCameraFirstPermission(boolean first) {
		_preferences.edit().putBoolean(KEY_CAMERA_FIRST_PERMISSION, first).commit();
	}
}
