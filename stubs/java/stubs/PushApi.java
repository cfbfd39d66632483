/*
 * Stand-in for the push server (user/*, push/*) under /push/, which can't be had here: answers from its own state.
 * It registers users (user/init) and keeps what each one sends: settings, device token, position
 * and attributes. A message it sends (send()) is delivered to the users registered at that time;
 * each user's read status is what the user reported (push/status), and the badge is the number of
 * that user's messages not reported read. A message's body is a page it serves at message/{id}.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PushApi {

	/** Status of a delivered message the user has not reported yet; 2 received and 3 read come from the user. */
	private static final int STATUS_SENT = 1;
	private static final int STATUS_READ = 3;

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final class User {
		final Map<String, Object> settings = new LinkedHashMap<String, Object>();
		final Map<Integer, Integer> status = new HashMap<Integer, Integer>();
	}

	private static final class Message {
		int id;
		String title;
		String info;
		String linkUrl;
		Date sent;
		final Set<String> recipients = new HashSet<String>();
	}

	private static final Map<String, User> sUsers = new LinkedHashMap<String, User>();
	private static final List<Message> sMessages = new ArrayList<Message>();

	private PushApi() {
	}

	static void register(StubServer server) {
		server.handle("/push/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath().substring("/push/".length());
				String root = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/push/";
				JsonObject body = null;
				if ("POST".equals(exchange.getRequestMethod())) {
					try {
						body = JsonParser.parseString(StubServer.readBody(exchange)).getAsJsonObject();
					} catch (RuntimeException notJson) {
						reply(exchange, 400, error("body is not a JSON object"));
						return;
					}
				}
				synchronized (PushApi.class) {
					answer(exchange, path, body, root);
				}
			}
		});
	}

	/** The server sends a message (a push) to every user registered now; returns its message_id. */
	public static synchronized int send(String title, String info, String linkUrl) {
		Message m = new Message();
		m.id = sMessages.size() + 1;
		m.title = title;
		m.info = info;
		m.linkUrl = linkUrl;
		m.sent = new Date();
		m.recipients.addAll(sUsers.keySet());
		sMessages.add(m);
		return m.id;
	}

	/** What the server knows of a user (settings, device_token, lat, long, attrs), or null for an unknown one. */
	public static synchronized Map<String, Object> user(String uuid) {
		User u = sUsers.get(uuid);
		return u == null ? null : new LinkedHashMap<String, Object>(u.settings);
	}

	private static void answer(HttpExchange exchange, String path, JsonObject body, String root) throws IOException {
		if (path.equals("user/init")) {
			String serial = StubServer.params(exchange.getRequestURI().getRawQuery(), true).get("app_serial");
			if (serial == null || serial.isEmpty()) {
				reply(exchange, 400, error("app_serial is missing"));
				return;
			}
			String uuid = UUID.randomUUID().toString();
			User u = new User();
			u.settings.put("app_serial", serial);
			sUsers.put(uuid, u);
			reply(exchange, 200, ok(uuid));
			return;
		}
		if (path.startsWith("message/")) {
			Message m = message(path.substring("message/".length()));
			if (m == null) {
				reply(exchange, 404, error("no such message"));
				return;
			}
			String page = "<html><head><meta charset=\"utf-8\"><title>" + m.title + "</title></head><body><h1>"
					+ m.title + "</h1>" + (m.info == null ? "" : m.info) + "</body></html>";
			StubServer.send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (body == null) {
			reply(exchange, 405, error("POST a JSON object"));
			return;
		}
		String uuid = string(body, "user_uuid");
		User u = uuid == null ? null : sUsers.get(uuid);
		if (u == null) {
			reply(exchange, 404, error("unknown user_uuid"));
			return;
		}
		if (path.equals("user/update")) {
			JsonObject params = body.has("params") && body.get("params").isJsonObject() ? body.getAsJsonObject("params") : null;
			if (params == null) {
				reply(exchange, 400, error("params is missing"));
				return;
			}
			for (Map.Entry<String, JsonElement> e : params.entrySet()) {
				u.settings.put(e.getKey(), e.getValue().getAsInt());
			}
			reply(exchange, 200, ok(uuid));
		} else if (path.equals("user/device_token")) {
			u.settings.put("device_token", string(body, "device_token"));
			reply(exchange, 200, ok(uuid));
		} else if (path.equals("user/position")) {
			if (!body.has("lat") || !body.has("long")) {
				reply(exchange, 400, error("lat and long are needed"));
				return;
			}
			u.settings.put("lat", body.get("lat").getAsDouble());
			u.settings.put("long", body.get("long").getAsDouble());
			reply(exchange, 200, ok(uuid));
		} else if (path.equals("user/attrs")) {
			JsonArray attrs = body.has("attrs") && body.get("attrs").isJsonArray() ? body.getAsJsonArray("attrs") : null;
			if (attrs == null) {
				reply(exchange, 400, error("attrs is missing"));
				return;
			}
			@SuppressWarnings("unchecked")
			Map<String, String> kept = (Map<String, String>) u.settings.get("attrs");
			kept = kept == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(kept);
			for (JsonElement e : attrs) {
				JsonObject attr = e.getAsJsonObject();
				kept.put(string(attr, "name"), string(attr, "value"));
			}
			u.settings.put("attrs", kept);
			reply(exchange, 200, ok(uuid));
		} else if (path.equals("push/status")) {
			Message m = message(string(body, "message_id"));
			int status = body.has("status") ? body.get("status").getAsInt() : 0;
			if (m == null || !m.recipients.contains(uuid) || status < 2 || status > STATUS_READ) {
				reply(exchange, 400, error("no such message for the user, or a bad status"));
				return;
			}
			Integer old = u.status.get(m.id);
			if (old == null || old < status) {
				u.status.put(m.id, status);
			}
			reply(exchange, 200, ok(uuid));
		} else if (path.equals("push/list")) {
			Date after = null;
			String afterText = string(body, "after");
			if (afterText != null && !afterText.isEmpty()) {
				try {
					after = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(afterText);
				} catch (ParseException e) {
					reply(exchange, 400, error("after is not " + DATE_FORMAT));
					return;
				}
			}
			JsonArray list = new JsonArray();
			for (Message m : sMessages) {
				if (m.recipients.contains(uuid) && (after == null || m.sent.getTime() / 1000 > after.getTime() / 1000)) {
					list.add(json(m, u, root));
				}
			}
			reply(exchange, 200, list);
		} else if (path.equals("push/detail")) {
			Message m = message(string(body, "message_id"));
			if (m == null || !m.recipients.contains(uuid)) {
				reply(exchange, 404, error("no such message for the user"));
				return;
			}
			reply(exchange, 200, json(m, u, root));
		} else if (path.equals("push/badge")) {
			int unread = 0;
			for (Message m : sMessages) {
				if (m.recipients.contains(uuid) && statusOf(m, u) != STATUS_READ) {
					unread++;
				}
			}
			JsonObject badge = new JsonObject();
			badge.addProperty("unread_count", unread);
			reply(exchange, 200, badge);
		} else {
			reply(exchange, 404, error("unknown endpoint " + path));
		}
	}

	private static JsonObject json(Message m, User u, String root) {
		JsonObject o = new JsonObject();
		o.addProperty("message_id", m.id);
		o.addProperty("title", m.title);
		o.addProperty("send_datetime", new SimpleDateFormat(DATE_FORMAT, Locale.US).format(m.sent));
		o.addProperty("info", m.info);
		o.addProperty("link_url", m.linkUrl);
		o.addProperty("download_url", root + "message/" + m.id);
		o.addProperty("status", statusOf(m, u));
		return o;
	}

	private static int statusOf(Message m, User u) {
		Integer s = u.status.get(m.id);
		return s == null ? STATUS_SENT : s;
	}

	private static Message message(String id) {
		try {
			int n = Integer.parseInt(id);
			return n >= 1 && n <= sMessages.size() ? sMessages.get(n - 1) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String string(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}


	private static JsonObject ok(String uuid) {
		JsonObject o = new JsonObject();
		o.addProperty("user_uuid", uuid);
		o.addProperty("success", true);
		return o;
	}

	private static JsonObject error(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("success", false);
		o.addProperty("message", message);
		return o;
	}

	private static void reply(HttpExchange exchange, int status, JsonElement json) throws IOException {
		StubServer.send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}
}
