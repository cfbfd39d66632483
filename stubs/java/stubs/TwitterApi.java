/*
 * Stand-in for the Twitter v1 timelines, reached through the JVM HTTP proxy setting, which can't be had here: answers from its own state.
 * The requests come for api.twitter.com (/1/statuses/user_timeline.json, /1/favorites.json, /1/lists/statuses.json) and
 * search.twitter.com (/search.json). Its tweets, users, lists and favourites are read once from
 * stubs/content/feeds/twitter/tweets.json; each answer is filtered by the query's screen name, list, favouriting user or
 * search terms (#hashtags among the tweet's own), newest first, then since_id, then page and count as Twitter v1 did.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves Twitter v1 timeline, favourites, list and search requests from one JSON file read at
 * registration. The handler checks the host and path, picks matching tweets from the newest-first
 * list, and has page apply since_id and paging. It then builds each reply with status, or with the
 * search branch for search requests.
 */
final class TwitterApi implements HttpHandler {

	private static final String API_HOST = "api.twitter.com";
	private static final String SEARCH_HOST = "search.twitter.com";
	private static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");

	private final JsonObject _users;
	private final JsonArray _lists;
	private final JsonObject _favorites;
	/** Newest first. */
	private final List<JsonObject> _tweets = new ArrayList<JsonObject>();

	private TwitterApi(File data) throws IOException {
		JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		_users = root.getAsJsonObject("users");
		_lists = root.getAsJsonArray("lists");
		_favorites = root.getAsJsonObject("favorites");
		for (JsonElement tweet : root.getAsJsonArray("tweets")) {
			_tweets.add(tweet.getAsJsonObject());
		}
		_tweets.sort((a, b) -> Long.compare(id(b), id(a)));
	}

	static void register(StubServer server) {
		try {
			TwitterApi api = new TwitterApi(new File(server.getContentDir(), "feeds/twitter/tweets.json"));
			server.handle("/1/", api);
			server.handle("/search.json", api);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestURI().getHost();
		if (host == null) {
			host = exchange.getRequestHeaders().getFirst("Host");
		}
		host = host == null ? "" : host.replaceFirst(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		Map<String, String> q = StubServer.params(exchange.getRequestURI().getRawQuery(), true);
		String root = "http://" + exchange.getLocalAddress().getAddress().getHostAddress() + ":" + exchange.getLocalAddress().getPort() + "/";

		if (host.equals(SEARCH_HOST) && path.equals("/search.json")) {
			search(exchange, q, root);
			return;
		}
		if (!host.equals(API_HOST)) {
			error(exchange, 404, "Not found");
			return;
		}
		List<JsonObject> found;
		int count;
		if (path.equals("/1/statuses/user_timeline.json")) {
			// Only screen_name is read here; Twitter v1 also took user_id for this timeline, which
			// this stub does not handle.
			String user = q.get("screen_name");
			if (user == null || !_users.has(user)) {
				error(exchange, 404, "Not found");
				return;
			}
			found = byUsers(java.util.Collections.singleton(user));
			count = Math.min(200, intParam(q, "count", 20));
		} else if (path.equals("/1/favorites.json")) {
			// The id parameter is looked up only as a screen name; Twitter v1 also accepted a
			// numeric user ID here.
			String user = q.get("id");
			if (user == null || !_users.has(user)) {
				error(exchange, 404, "Not found");
				return;
			}
			Set<String> ids = new HashSet<String>();
			if (_favorites.has(user)) {
				for (JsonElement id : _favorites.getAsJsonArray(user)) {
					ids.add(id.getAsString());
				}
			}
			found = new ArrayList<JsonObject>();
			for (JsonObject tweet : _tweets) {
				if (ids.contains(tweet.get("id").getAsString())) {
					found.add(tweet);
				}
			}
			count = intParam(q, "count", 20);
		} else if (path.equals("/1/lists/statuses.json")) {
			JsonObject list = list(q.get("owner_screen_name"), q.get("slug"));
			if (list == null) {
				error(exchange, 404, "Not found");
				return;
			}
			Set<String> members = new HashSet<String>();
			for (JsonElement member : list.getAsJsonArray("members")) {
				members.add(member.getAsString());
			}
			found = byUsers(members);
			count = intParam(q, "per_page", 20);
		} else {
			error(exchange, 404, "Not found");
			return;
		}
		JsonArray answer = new JsonArray();
		for (JsonObject tweet : page(found, q, count)) {
			answer.add(status(tweet, root));
		}
		send(exchange, answer);
	}

	private void search(HttpExchange exchange, Map<String, String> q, String root) throws IOException {
		String terms = q.get("q");
		if (terms == null || terms.trim().isEmpty()) {
			error(exchange, 403, "You must enter a query.");
			return;
		}
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject tweet : _tweets) {
			if (matches(tweet.get("text").getAsString(), terms.trim().split("\\s+"))) {
				found.add(tweet);
			}
		}
		int page = intParam(q, "page", 1);
		JsonArray results = new JsonArray();
		// rpp is not capped here, unlike Twitter search, which limited it to 100.
		for (JsonObject tweet : page(found, q, intParam(q, "rpp", 15))) {
			JsonObject user = _users.getAsJsonObject(tweet.get("user").getAsString());
			JsonObject result = new JsonObject();
			result.addProperty("id", id(tweet));
			result.addProperty("id_str", tweet.get("id").getAsString());
			result.addProperty("text", tweet.get("text").getAsString());
			result.addProperty("created_at", searchDate(tweet.get("created_at").getAsString()));
			result.addProperty("from_user", tweet.get("user").getAsString());
			result.addProperty("from_user_id_str", user.get("id_str").getAsString());
			result.addProperty("from_user_name", user.get("name").getAsString());
			result.addProperty("profile_image_url", user.get("profile_image_url").getAsString().replace("{root}", root));
			results.add(result);
		}
		// The reply holds only results, page, query and since_id, unlike Twitter search, which
		// also sent fields such as max_id, results_per_page, completed_in and refresh_url.
		JsonObject answer = new JsonObject();
		answer.add("results", results);
		answer.addProperty("page", page);
		answer.addProperty("query", terms);
		answer.addProperty("since_id", q.containsKey("since_id") ? Long.parseLong(q.get("since_id")) : 0);
		send(exchange, answer);
	}

	/** Every term must hold: a #term among the tweet's hashtags, any other term in its text (case ignored). */
	private static boolean matches(String text, String[] terms) {
		Set<String> tags = new HashSet<String>();
		Matcher m = HASHTAG.matcher(text);
		while (m.find()) {
			tags.add(m.group(1).toLowerCase(Locale.ROOT));
		}
		for (String term : terms) {
			if (term.startsWith("#") ? !tags.contains(term.substring(1).toLowerCase(Locale.ROOT))
					: !text.toLowerCase(Locale.ROOT).contains(term.toLowerCase(Locale.ROOT))) {
				return false;
			}
		}
		return true;
	}

	private List<JsonObject> byUsers(Set<String> users) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject tweet : _tweets) {
			if (users.contains(tweet.get("user").getAsString())) {
				found.add(tweet);
			}
		}
		return found;
	}

	private JsonObject list(String owner, String slug) {
		for (JsonElement e : _lists) {
			JsonObject list = e.getAsJsonObject();
			if (list.get("owner").getAsString().equals(owner) && list.get("slug").getAsString().equals(slug)) {
				return list;
			}
		}
		return null;
	}

	/** Tweets newer than since_id, then the page'th slice of count (pages count from 1). */
	private static List<JsonObject> page(List<JsonObject> tweets, Map<String, String> q, int count) {
		long sinceId = q.containsKey("since_id") ? Long.parseLong(q.get("since_id")) : 0;
		List<JsonObject> newer = new ArrayList<JsonObject>();
		for (JsonObject tweet : tweets) {
			if (id(tweet) > sinceId) {
				newer.add(tweet);
			}
		}
		int from = (Math.max(1, intParam(q, "page", 1)) - 1) * count;
		return newer.subList(Math.min(from, newer.size()), Math.min(from + count, newer.size()));
	}

	private JsonObject status(JsonObject tweet, String root) {
		String screenName = tweet.get("user").getAsString();
		JsonObject user = _users.getAsJsonObject(screenName);
		JsonObject u = new JsonObject();
		u.addProperty("id", Long.parseLong(user.get("id_str").getAsString()));
		u.addProperty("id_str", user.get("id_str").getAsString());
		u.addProperty("screen_name", screenName);
		u.addProperty("name", user.get("name").getAsString());
		u.addProperty("profile_image_url", user.get("profile_image_url").getAsString().replace("{root}", root));
		// Each status carries only id, id_str, text, created_at and a five-field user, unlike
		// Twitter v1, which also sent entities, source, reply and retweet fields and more.
		JsonObject status = new JsonObject();
		status.addProperty("id", id(tweet));
		status.addProperty("id_str", tweet.get("id").getAsString());
		status.addProperty("text", tweet.get("text").getAsString());
		status.addProperty("created_at", tweet.get("created_at").getAsString());
		status.add("user", u);
		return status;
	}

	/** The search API wrote its dates as RFC 822 ("Thu, 10 Dec 2026 03:00:00 +0000"). */
	private static String searchDate(String createdAt) {
		try {
			SimpleDateFormat api = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
			SimpleDateFormat search = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
			search.setTimeZone(TimeZone.getTimeZone("UTC"));
			return search.format(api.parse(createdAt));
		} catch (ParseException e) {
			throw new IllegalStateException(e);
		}
	}

	private static long id(JsonObject tweet) {
		return Long.parseLong(tweet.get("id").getAsString());
	}

	private static int intParam(Map<String, String> q, String name, int fallback) {
		String value = q.get(name);
		return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
	}


	private static void error(HttpExchange exchange, int status, String message) throws IOException {
		JsonObject error = new JsonObject();
		error.addProperty("error", message);
		StubServer.send(exchange, status, "application/json; charset=utf-8", error.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, JsonElement body) throws IOException {
		StubServer.send(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}
}
