/*
 * Stand-in for the search APIs (header search and search box), which can't be had here: answers from its own state.
 *
 * Header search, GET /search/api?keyword=K&lang=L: searches the content this server serves for the
 * screens that configuration_<L>.json names (its actions): the items of their feeds (RSS and Atom),
 * the goods, the tour-goods groups, the discs, the profile members and the local pages. A hit holds
 * every word of the keyword in its title or caption. Answers {total, result:[{menu_id (the action
 * name), menu_name, key_id, weight, title, pubDate, caption, type}]}, heaviest first, at most 100;
 * key_id is what the app looks the hit up by: a feed item's guid (Atom id), a goods item's id, a
 * tour-goods or disc group_cd, a profile code.
 *
 * Search box, GET /search/products?api_key&keyword&os&version&limit&offset: searches the products in
 * search/products.json (name, artist, comment, genre, category, code) and answers one page of them,
 * {total, result:[...]}; a wrong api_key (the configuration's search_box.api_key) gets 403.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SearchApi {

	private static final int MAX_HITS = 100;

	private SearchApi() {
	}

	static void register(final StubServer server) {
		server.handle("/search/api", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> q = StubServer.params(exchange.getRequestURI().getRawQuery(), true);
				String root = root(exchange);
				JsonObject config = config(server, q.get("lang"), root);
				List<JsonObject> hits = new ArrayList<JsonObject>();
				String[] words = words(q.get("keyword"));
				if (words.length > 0) {
					for (JsonObject entry : index(server, config, root)) {
						int weight = weight(words, entry.get("title").getAsString(), entry.get("caption").getAsString());
						if (weight > 0) {
							entry.addProperty("weight", String.valueOf(weight));
							hits.add(entry);
						}
					}
				}
				Collections.sort(hits, new Comparator<JsonObject>() {
					public int compare(JsonObject a, JsonObject b) {
						return Integer.parseInt(b.get("weight").getAsString()) - Integer.parseInt(a.get("weight").getAsString());
					}
				});
				reply(exchange, 200, hits.size(), hits.subList(0, Math.min(MAX_HITS, hits.size())));
			}
		});
		server.handle("/search/products", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> q = StubServer.params(exchange.getRequestURI().getRawQuery(), true);
				String root = root(exchange);
				JsonObject box = config(server, "en", root).getAsJsonObject("search_box");
				if (box == null || !box.get("api_key").getAsString().equals(q.get("api_key"))) {
					reply(exchange, 403, 0, new ArrayList<JsonObject>());
					return;
				}
				String[] words = words(q.get("keyword"));
				List<JsonObject> hits = new ArrayList<JsonObject>();
				JsonArray products = JsonParser.parseString(read(server, "search/products.json", root))
						.getAsJsonObject().getAsJsonArray("products");
				for (JsonElement e : products) {
					JsonObject p = e.getAsJsonObject();
					String text = p.get("prd_name").getAsString() + " " + p.get("artist_name").getAsString() + " "
							+ p.get("prd_comment").getAsString() + " " + p.get("genre").getAsString() + " "
							+ p.get("category").getAsString() + " " + p.get("prd_cd").getAsString();
					if (words.length > 0 && weight(words, text, "") > 0) {
						hits.add(p);
					}
				}
				int offset = Math.max(0, number(q.get("offset"), 0));
				int limit = Math.max(0, number(q.get("limit"), 20));
				int from = Math.min(offset, hits.size());
				reply(exchange, 200, hits.size(), hits.subList(from, Math.min(hits.size(), from + limit)));
			}
		});
	}

	/** The searchable entries of the screens the configuration names. */
	private static List<JsonObject> index(StubServer server, JsonObject config, String root) throws IOException {
		Map<String, String> menuNames = new HashMap<String, String>();
		for (JsonElement e : config.getAsJsonObject("menu").getAsJsonArray("items")) {
			JsonObject item = e.getAsJsonObject();
			menuNames.put(item.get("menu_item_action").getAsString(), item.get("menu_item_text").getAsString());
		}
		List<JsonObject> index = new ArrayList<JsonObject>();
		for (JsonElement e : config.getAsJsonArray("action")) {
			JsonObject action = e.getAsJsonObject();
			String name = action.get("action_name").getAsString();
			String type = action.get("action_type").getAsString();
			JsonObject arg = action.has("action_arg") ? action.getAsJsonObject("action_arg") : new JsonObject();
			String menuName = menuNames.containsKey(name) ? menuNames.get(name) : string(arg, "contents_title_text");
			List<String[]> entries = new ArrayList<String[]>(); // key_id, title, caption, pubDate, type
			if (type.equals("information") && arg.has("items")) {
				for (JsonElement item : arg.getAsJsonArray("items")) {
					feedEntries(server, config, string(item.getAsJsonObject(), "data_source"), root, entries);
				}
			} else if (type.equals("schedule") || type.equals("sight_seeing") || type.equals("event_schedule")) {
				feedEntries(server, config, string(arg, "data_source"), root, entries);
			} else if (type.equals("avex_goods")) {
				for (String item : elements(feedFile(server, config, string(arg, "data_source"), "avex_goods_feed_url", root), "item")) {
					entries.add(new String[] { text(item, "id"), text(item, "prd_name"), text(item, "price"), text(item, "release_date"), "" });
				}
			} else if (type.equals("avex_goods2")) {
				for (String group : elements(feedFile(server, config, string(arg, "data_source"), "avex_goods_feed_url", root), "goods_group")) {
					entries.add(new String[] { text(group, "group_cd"), text(group, "group_name"), text(group, "group_comment1"), text(group, "pubDate"), "" });
				}
			} else if (type.equals("discography")) {
				for (String group : elements(feedFile(server, config, string(arg, "data_source"), "avex_music_feed_url", root), "disc_group")) {
					entries.add(new String[] { text(group, "group_cd"), text(group, "group_name"), text(group, "group_comment1") + " " + text(group, "group_comment2"), text(group, "release_date"), text(group, "group_type") });
				}
			} else if (type.equals("avex_group_profile")) {
				for (String member : elements(feedFile(server, config, string(arg, "data_source"), "avex_group_profile_feed_url", root), "item")) {
					entries.add(new String[] { text(member, "code"), text(member, "name"), text(member, "content"), "", "" });
				}
			} else if (type.equals("web") && arg.has("contents_web_local_url")) {
				String page = read(server, string(arg, "contents_web_local_url"), root);
				entries.add(new String[] { string(arg, "contents_web_local_url"), string(arg, "contents_title_text"), plain(page), "", "" });
			} else if (type.equals("photo_map") || type.startsWith("framecamera")) {
				entries.add(new String[] { "", string(arg, "contents_title_text"), "", "", "" });
			}
			for (String[] v : entries) {
				JsonObject hit = new JsonObject();
				hit.addProperty("menu_id", name);
				hit.addProperty("menu_name", menuName);
				hit.addProperty("key_id", v[0]);
				hit.addProperty("title", v[1]);
				hit.addProperty("caption", v[2]);
				hit.addProperty("pubDate", v[3]);
				hit.addProperty("type", v[4]);
				index.add(hit);
			}
		}
		return index;
	}

	/** The items of an RSS or Atom data source: guid (Atom id), title, plain description, date, first category but "ALL". */
	private static void feedEntries(StubServer server, JsonObject config, String dataSource, String root, List<String[]> entries) throws IOException {
		JsonObject source = dataSource(config, dataSource);
		if (source == null || !source.getAsJsonObject("data_source_arg").has("rss_feed_url")) {
			return;
		}
		for (String url : string(source.getAsJsonObject("data_source_arg"), "rss_feed_url").split(",")) {
			String feed = url.trim().startsWith(root) ? read(server, url.trim().substring(root.length()), root) : "";
			List<String> items = elements(feed, "item");
			if (items.isEmpty()) {
				items = elements(feed, "entry");
			}
			for (String item : items) {
				String guid = text(item, "guid").isEmpty() ? text(item, "id") : text(item, "guid");
				String caption = text(item, "description").isEmpty() ? text(item, "media:description") : text(item, "description");
				String date = text(item, "pubDate").isEmpty() ? text(item, "published") : text(item, "pubDate");
				String type = "";
				for (String category : elements(item, "category")) {
					if (!category.trim().equals("ALL")) {
						type = category.trim();
						break;
					}
				}
				entries.add(new String[] { guid, text(item, "title"), plain(caption), date, type });
			}
		}
	}

	private static String feedFile(StubServer server, JsonObject config, String dataSource, String urlKey, String root) throws IOException {
		JsonObject source = dataSource(config, dataSource);
		if (source == null) {
			return "";
		}
		String url = string(source.getAsJsonObject("data_source_arg"), urlKey).replace("{root}", root);
		return url.startsWith(root) ? read(server, url.substring(root.length()), root) : "";
	}

	private static JsonObject dataSource(JsonObject config, String name) {
		for (JsonElement e : config.getAsJsonArray("data_source")) {
			if (e.getAsJsonObject().get("data_source_name").getAsString().equals(name)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private static JsonObject config(StubServer server, String lang, String root) throws IOException {
		File file = new File(server.getContentDir(), "configuration_" + lang + ".json");
		String name = lang != null && lang.matches("[a-z]+") && file.isFile() ? file.getName() : "configuration_en.json";
		return JsonParser.parseString(read(server, name, root)).getAsJsonObject();
	}

	private static String read(StubServer server, String path, String root) throws IOException {
		File file = new File(server.getContentDir(), path);
		if (path.contains("..") || !file.isFile()) {
			return "";
		}
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{root}", root);
	}

	private static List<String> elements(String xml, String tag) {
		List<String> found = new ArrayList<String>();
		Matcher m = Pattern.compile("<" + tag + "(?:\\s[^>]*)?>(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
		while (m.find()) {
			found.add(m.group(1));
		}
		return found;
	}

	private static String text(String xml, String tag) {
		List<String> found = elements(xml, tag);
		if (found.isEmpty()) {
			return "";
		}
		String s = found.get(0).trim();
		if (s.startsWith("<![CDATA[") && s.endsWith("]]>")) {
			s = s.substring(9, s.length() - 3);
		}
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}

	/** Markup to plain text. */
	private static String plain(String html) {
		return html.replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]*>", " ")
				.replaceAll("\\s+", " ").trim();
	}

	private static String[] words(String keyword) {
		String k = keyword == null ? "" : keyword.trim();
		return k.isEmpty() ? new String[0] : k.toLowerCase(Locale.ROOT).split("\\s+");
	}

	/** 0 unless every word is in the title or caption; otherwise 2 a word in the title, 1 a word in the caption. */
	private static int weight(String[] words, String title, String caption) {
		String t = title.toLowerCase(Locale.ROOT);
		String c = caption.toLowerCase(Locale.ROOT);
		int weight = 0;
		for (String w : words) {
			if (!t.contains(w) && !c.contains(w)) {
				return 0;
			}
			weight += (t.contains(w) ? 2 : 0) + (c.contains(w) ? 1 : 0);
		}
		return weight;
	}

	private static String string(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	private static int number(String s, int otherwise) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static String root(HttpExchange exchange) {
		return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
	}


	private static void reply(HttpExchange exchange, int status, int total, List<JsonObject> result) throws IOException {
		JsonObject body = new JsonObject();
		body.addProperty("total", total);
		JsonArray array = new JsonArray();
		for (JsonObject o : result) {
			array.add(o);
		}
		body.add("result", array);
		StubServer.send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}
}
