/*
 * Stand-in for the point API (users, users/{id}/..., date) and the citizen-delivery APIs, which can't be had here: answers from its own state.
 *
 * Point API, under /point/api/<product>/ (any product segment), as PointAPIClient calls it: every
 * request carries X-PointSys-Api-Key, the hex HMAC-SHA256 of a configuration's
 * default_point_api_header key, keyed by the day (yyyyMMdd, Asia/Tokyo) followed by the code's
 * suffix; a wrong one is refused (401). Parameters come as k=v&... without URL-encoding (query for
 * GET, body otherwise). Every answer is {result, code} ("0" = success) plus the call's fields:
 *   POST users                          registers a user: user_id, pin_code, uuid, access_token
 *   GET  users/{user_id}                user_id, uuid, attribute1-4, point
 *   PUT  users/{user_id}                {access_token, attribute1..4}: saves the given attributes
 *   PUT  users/{user_id}/device         {pin_code}: hands the account to a new device (new token)
 *   GET  users/{uuid}/points            point, histories
 *   PUT  users/{uuid}/points            {access_token, point, free_word}: adds the points
 *   GET/PUT/DELETE users/{uuid}/frames  {access_token, frame_id}: the frames the user acquired
 *   GET/PUT/DELETE users/{uuid}/checkin {access_token, guid, fromDate, toDate}: the user's check-ins
 *   GET  date?client_date=<ms>          whether the device clock is right (within ten minutes)
 * An unknown user answers a code ending in "500" (the app then registers anew).
 *
 * Citizen delivery, under /citizen/ (no key): input_items (the input-item master,
 * content/citizen/input_items.json), registration (PUT ?user_id&product_id&<item>=... URL-encoded,
 * checked against the master) and verification (GET ?user_id&product_id: address and age of a
 * registered user, or code E20050500 for a user not registered yet).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class PointApi {

	/** The literal PointAPIClient.toMac appends to the day to make the HMAC key. */
	private static final String HMAC_KEY_SUFFIX = "YOUR_HMAC_KEY_SUFFIX";
	private static final long CLOCK_TOLERANCE_MS = 10 * 60 * 1000L;

	private static final String SUCCESS = "0";
	private static final String WRONG_API_KEY = "E10000401";
	private static final String USER_NOT_FOUND = "E10010500";
	private static final String WRONG_TOKEN = "E10020401";
	private static final String WRONG_PIN = "E10030401";
	private static final String WRONG_PARAMETER = "E10040400";
	private static final String WRONG_CLIENT_DATE = "E10050400";
	private static final String CITIZEN_NOT_REGISTERED = "E20050500";
	private static final String CITIZEN_UNKNOWN_USER = "E20050404";
	private static final String CITIZEN_WRONG_ITEM = "E20060400";

	private static final SecureRandom RANDOM = new SecureRandom();

	private static final class User {
		final long entityId;
		final String userId;
		final String uuid;
		final String pinCode;
		String accessToken;
		long point;
		final String[] attributes = { "", "", "", "" };
		final List<JSONObject> histories = new ArrayList<JSONObject>();
		final Set<String> frames = new LinkedHashSet<String>();
		final Map<String, String[]> checkins = new LinkedHashMap<String, String[]>();

		User(long entityId) {
			this.entityId = entityId;
			this.userId = String.valueOf(10000000 + entityId);
			this.uuid = UUID.randomUUID().toString();
			this.pinCode = String.format(Locale.US, "%04d", RANDOM.nextInt(10000));
			this.accessToken = newToken();
		}
	}

	private final File _contentDir;
	private final Map<String, User> _byUserId = new HashMap<String, User>();
	private final Map<String, User> _byUuid = new HashMap<String, User>();
	/** Citizen registrations by "user_id/product_id": the items as sent. */
	private final Map<String, Map<String, String>> _citizens = new HashMap<String, Map<String, String>>();
	private long _lastEntityId;
	private long _lastHistoryId;

	private PointApi(File contentDir) {
		_contentDir = contentDir;
	}

	static void register(StubServer server) {
		final PointApi api = new PointApi(server.getContentDir());
		server.handle("/point/api/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				api.point(exchange);
			}
		});
		server.handle("/citizen/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				api.citizen(exchange);
			}
		});
	}

	// ------------------------------------------------------------------
	// Point API
	// ------------------------------------------------------------------

	private void point(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		Map<String, String> params = StubServer.params("GET".equals(method) ? rawQuery : StubServer.readBody(exchange), false);
		if (!isRightKey(exchange.getRequestHeaders().getFirst("X-PointSys-Api-Key"))) {
			sendJson(exchange, 401, answer(false, WRONG_API_KEY));
			return;
		}
		// /point/api/<product>/<call...>
		String[] path = exchange.getRequestURI().getPath().substring("/point/api/".length()).split("/");
		JSONObject out;
		try {
			synchronized (this) {
				out = route(method, path, params);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		if (out == null) {
			sendJson(exchange, 404, answer(false, WRONG_PARAMETER));
		} else {
			sendJson(exchange, 200, out);
		}
	}

	private JSONObject route(String method, String[] path, Map<String, String> params) throws JSONException {
		if (path.length == 2 && "date".equals(path[1]) && "GET".equals(method)) {
			return clientDate(params.get("client_date"));
		}
		if (path.length < 2 || !"users".equals(path[1])) {
			return null;
		}
		if (path.length == 2) {
			return "POST".equals(method) ? registerUser() : null;
		}
		String id = path[2];
		String call = path.length > 3 ? path[3] : "";
		if (call.isEmpty() || call.equals("device")) {
			User user = _byUserId.get(id);
			if (user == null) {
				return answer(false, USER_NOT_FOUND);
			}
			if (call.equals("device")) {
				return "PUT".equals(method) ? changeDevice(user, params) : null;
			}
			if ("GET".equals(method)) {
				return userInfo(answer(true, SUCCESS), user);
			}
			return "PUT".equals(method) ? updateAttributes(user, params) : null;
		}
		User user = _byUuid.get(id);
		if (user == null) {
			return answer(false, USER_NOT_FOUND);
		}
		if (!"GET".equals(method) && !user.accessToken.equals(params.get("access_token"))) {
			return answer(false, WRONG_TOKEN);
		}
		if (call.equals("points")) {
			return "GET".equals(method) ? points(user) : "PUT".equals(method) ? addPoints(user, params) : null;
		}
		if (call.equals("frames")) {
			return frames(method, user, params.get("frame_id"));
		}
		if (call.equals("checkin")) {
			return checkins(method, user, params);
		}
		return null;
	}

	private JSONObject clientDate(String clientDate) throws JSONException {
		long client;
		try {
			client = Long.parseLong(clientDate);
		} catch (NumberFormatException e) {
			return answer(false, WRONG_PARAMETER);
		}
		boolean right = Math.abs(client - System.currentTimeMillis()) <= CLOCK_TOLERANCE_MS;
		return answer(right, right ? SUCCESS : WRONG_CLIENT_DATE);
	}

	private JSONObject registerUser() throws JSONException {
		User user = new User(++_lastEntityId);
		_byUserId.put(user.userId, user);
		_byUuid.put(user.uuid, user);
		return answer(true, SUCCESS)
				.put("user_id", user.userId)
				.put("pin_code", user.pinCode)
				.put("uuid", user.uuid)
				.put("access_token", user.accessToken);
	}

	private JSONObject userInfo(JSONObject out, User user) throws JSONException {
		out.put("user_id", user.userId).put("uuid", user.uuid).put("point", String.valueOf(user.point));
		for (int i = 0; i < user.attributes.length; i++) {
			out.put("attribute" + (i + 1), user.attributes[i]);
		}
		return out;
	}

	private JSONObject updateAttributes(User user, Map<String, String> params) throws JSONException {
		if (!user.accessToken.equals(params.get("access_token"))) {
			return answer(false, WRONG_TOKEN);
		}
		for (int i = 0; i < user.attributes.length; i++) {
			String value = params.get("attribute" + (i + 1));
			if (value != null) {
				user.attributes[i] = value;
			}
		}
		return userInfo(answer(true, SUCCESS), user);
	}

	/** The account moves to the device that knows its PIN: that device gets a new token. */
	private JSONObject changeDevice(User user, Map<String, String> params) throws JSONException {
		if (!user.pinCode.equals(params.get("pin_code"))) {
			return answer(false, WRONG_PIN);
		}
		user.accessToken = newToken();
		return userInfo(answer(true, SUCCESS), user).put("access_token", user.accessToken);
	}

	private JSONObject points(User user) throws JSONException {
		JSONArray histories = new JSONArray();
		for (JSONObject history : user.histories) {
			histories.put(history);
		}
		return answer(true, SUCCESS).put("point", String.valueOf(user.point)).put("histories", histories);
	}

	private JSONObject addPoints(User user, Map<String, String> params) throws JSONException {
		long diff;
		try {
			diff = Long.parseLong(params.get("point"));
		} catch (NumberFormatException e) {
			return answer(false, WRONG_PARAMETER);
		}
		user.point += diff;
		JSONObject history = new JSONObject()
				.put("id", String.valueOf(++_lastHistoryId))
				.put("user_entity_id", String.valueOf(user.entityId))
				.put("point_id", String.valueOf(user.histories.size() + 1))
				.put("point_diff", String.valueOf(diff))
				.put("point_hist", String.valueOf(user.point))
				.put("log_date", tokyo("yyyy-MM-dd HH:mm:ss"))
				.put("log_type", diff >= 0 ? "1" : "2")
				.put("free_word", params.containsKey("free_word") ? params.get("free_word") : "");
		user.histories.add(history);
		return answer(true, SUCCESS).put("point", String.valueOf(user.point));
	}

	private JSONObject frames(String method, User user, String frameId) throws JSONException {
		if ("PUT".equals(method) || "DELETE".equals(method)) {
			if (frameId == null || frameId.isEmpty()) {
				return answer(false, WRONG_PARAMETER);
			}
			if ("PUT".equals(method)) {
				user.frames.add(frameId);
			} else {
				user.frames.remove(frameId);
			}
		} else if (!"GET".equals(method)) {
			return null;
		}
		JSONArray frames = new JSONArray();
		for (String id : user.frames) {
			frames.put(new JSONObject().put("frame_id", id));
		}
		return answer(true, SUCCESS).put("frames", frames);
	}

	private JSONObject checkins(String method, User user, Map<String, String> params) throws JSONException {
		String guid = params.get("guid");
		if ("PUT".equals(method) || "DELETE".equals(method)) {
			if (guid == null || guid.isEmpty()) {
				return answer(false, WRONG_PARAMETER);
			}
			if ("PUT".equals(method)) {
				user.checkins.put(guid, new String[] { params.get("fromDate"), params.get("toDate") });
			} else {
				user.checkins.remove(guid);
			}
		} else if (!"GET".equals(method)) {
			return null;
		}
		JSONArray list = new JSONArray();
		for (Map.Entry<String, String[]> checkin : user.checkins.entrySet()) {
			JSONObject item = new JSONObject().put("guid", checkin.getKey());
			if (checkin.getValue()[0] != null) {
				item.put("fromDate", checkin.getValue()[0]);
			}
			if (checkin.getValue()[1] != null) {
				item.put("toDate", checkin.getValue()[1]);
			}
			list.put(item);
		}
		return answer(true, SUCCESS).put("checkin_list", list);
	}

	/** The header PointAPIClient.toMac makes of a configuration's key, today (or, across midnight, yesterday). */
	private boolean isRightKey(String header) throws IOException {
		if (header == null) {
			return false;
		}
		long now = System.currentTimeMillis();
		for (String key : configuredKeys()) {
			for (long day : new long[] { now, now - 24L * 60 * 60 * 1000 }) {
				if (header.equals(hmac(tokyo("yyyyMMdd", day) + HMAC_KEY_SUFFIX, key))) {
					return true;
				}
			}
		}
		return false;
	}

	/** default_point_api_header["X-PointSys-API-Key"] of the configurations the server hands out. */
	private Set<String> configuredKeys() throws IOException {
		Set<String> keys = new HashSet<String>();
		File[] files = _contentDir.listFiles();
		for (File file : files == null ? new File[0] : files) {
			if (file.getName().startsWith("configuration_") && file.getName().endsWith(".json")) {
				try {
					JSONObject header = new JSONObject(read(file)).optJSONObject("default_point_api_header");
					if (header != null && header.has("X-PointSys-API-Key")) {
						keys.add(header.getString("X-PointSys-API-Key"));
					}
				} catch (JSONException e) {
					throw new IOException(file.getName(), e);
				}
			}
		}
		return keys;
	}

	private static String hmac(String key, String value) throws IOException {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(value.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	// ------------------------------------------------------------------
	// Citizen delivery
	// ------------------------------------------------------------------

	private void citizen(HttpExchange exchange) throws IOException {
		String call = exchange.getRequestURI().getPath().substring("/citizen/".length());
		String method = exchange.getRequestMethod();
		Map<String, String> params = StubServer.params(exchange.getRequestURI().getRawQuery(), true);
		try {
			JSONObject master = new JSONObject(read(new File(_contentDir, "citizen/input_items.json")));
			JSONObject out = null;
			synchronized (this) {
				if (call.equals("input_items") && "GET".equals(method)) {
					out = master;
				} else if (call.equals("verification") && "GET".equals(method)) {
					out = verify(master, params);
				} else if (call.equals("registration") && "PUT".equals(method)) {
					out = registerCitizen(master, params);
				}
			}
			if (out == null) {
				sendJson(exchange, 404, citizenAnswer(false, WRONG_PARAMETER));
			} else {
				sendJson(exchange, 200, out);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private JSONObject verify(JSONObject master, Map<String, String> params) throws JSONException {
		String userId = params.get("user_id");
		if (userId == null || !_byUserId.containsKey(userId)) {
			return citizenAnswer(false, CITIZEN_UNKNOWN_USER);
		}
		Map<String, String> items = _citizens.get(userId + "/" + params.get("product_id"));
		if (items == null) {
			return citizenAnswer(false, CITIZEN_NOT_REGISTERED);
		}
		// address: the chosen entry of the second item; age: that of the third
		JSONArray inputs = master.getJSONArray("input_data");
		return citizenAnswer(true, SUCCESS)
				.put("address", chosenName(inputs.getJSONObject(1), items))
				.put("age", chosenName(inputs.getJSONObject(2), items));
	}

	/** Every item of the master is sent; a required one has a value; a listed value is a selectable entry. */
	private JSONObject registerCitizen(JSONObject master, Map<String, String> params) throws JSONException {
		String userId = params.get("user_id");
		if (userId == null || !_byUserId.containsKey(userId)) {
			return citizenAnswer(false, CITIZEN_UNKNOWN_USER);
		}
		Map<String, String> items = new LinkedHashMap<String, String>();
		JSONArray inputs = master.getJSONArray("input_data");
		for (int i = 0; i < inputs.length(); i++) {
			JSONObject input = inputs.getJSONObject(i);
			String key = itemKey(input);
			String value = params.get(key);
			if (value == null) {
				return citizenAnswer(false, CITIZEN_WRONG_ITEM);
			}
			if (value.isEmpty()) {
				if (Boolean.parseBoolean(input.getString("required"))) {
					return citizenAnswer(false, CITIZEN_WRONG_ITEM);
				}
			} else if (input.has("value_list") && entry(input, value) == null) {
				return citizenAnswer(false, CITIZEN_WRONG_ITEM);
			}
			items.put(key, value);
		}
		_citizens.put(userId + "/" + params.get("product_id"), items);
		return citizenAnswer(true, SUCCESS);
	}

	private static String itemKey(JSONObject input) {
		JSONArray names = input.names();
		for (int i = 0; i < names.length(); i++) {
			String name = names.optString(i);
			if (!name.equals("required") && !name.equals("value_list")) {
				return name;
			}
		}
		return null;
	}

	private static JSONObject entry(JSONObject input, String value) throws JSONException {
		JSONArray list = input.getJSONArray("value_list");
		for (int i = 0; i < list.length(); i++) {
			JSONObject entry = list.getJSONObject(i);
			if (entry.getString("value").equals(value) && !"false".equals(entry.getString("select"))) {
				return entry;
			}
		}
		return null;
	}

	private static String chosenName(JSONObject input, Map<String, String> items) throws JSONException {
		String value = items.get(itemKey(input));
		JSONObject entry = value == null || value.isEmpty() ? null : entry(input, value);
		return entry == null ? "" : entry.getString("name");
	}

	/** The citizen APIs answer result as a string ("true"/"false"). */
	private static JSONObject citizenAnswer(boolean result, String code) throws JSONException {
		return new JSONObject().put("result", String.valueOf(result)).put("code", code);
	}

	// ------------------------------------------------------------------

	private static JSONObject answer(boolean result, String code) {
		try {
			return new JSONObject().put("result", result).put("code", code);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}


	private static String newToken() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private static String tokyo(String pattern) {
		return tokyo(pattern, System.currentTimeMillis());
	}

	private static String tokyo(String pattern, long time) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		return format.format(new Date(time));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static void sendJson(HttpExchange exchange, int status, JSONObject body) throws IOException {
		StubServer.send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}
}
