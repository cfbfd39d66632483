/*
 * Stand-in for the photo-map API (the photo_map action's photo_map_api_url), which can't be had here:
 * answers from its own photo data, photomap/photos.json under the content folder
 * ({"<product id>": [{id, thumbnail, description, latitude, longitude}]}, {root} as in every text file).
 *
 * GET <prefix>?productid&startx&starty&endx&endy&limit&startindex, as PhotoMapFragment sends it:
 * x is a latitude and y a longitude (startx/endx north and south, starty/endy west and east; either order).
 * Answers {result, code, all_count, items}: all_count is the number of the product's photos inside the
 * bounds, items the part of them from startindex, at most limit long (empty past the end).
 * An unknown product id answers result false, code 1; missing or bad numbers answer result false, code 2.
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
import java.util.Map;

final class PhotoMapApi {

	static final String PATH = "/photomap/api";
	private static final String DATA = "photomap/photos.json";

	private PhotoMapApi() {
	}

	static void register(final StubServer server) {
		server.handle(PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String root = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
				String data = new String(Files.readAllBytes(new File(server.getContentDir(), DATA).toPath()),
						StandardCharsets.UTF_8).replace("{root}", root);
				String body;
				try {
					body = answer(new JSONObject(data), StubServer.params(exchange.getRequestURI().getRawQuery(), true)).toString();
				} catch (JSONException e) {
					throw new IOException(e);
				}
				StubServer.send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	private static JSONObject answer(JSONObject data, Map<String, String> query) throws JSONException {
		JSONArray photos = data.optJSONArray(String.valueOf(query.get("productid")));
		if (photos == null) {
			return failure(1);
		}
		double north, west, south, east;
		int limit, start;
		try {
			double x1 = Double.parseDouble(query.get("startx"));
			double x2 = Double.parseDouble(query.get("endx"));
			double y1 = Double.parseDouble(query.get("starty"));
			double y2 = Double.parseDouble(query.get("endy"));
			north = Math.max(x1, x2);
			south = Math.min(x1, x2);
			west = Math.min(y1, y2);
			east = Math.max(y1, y2);
			limit = Integer.parseInt(query.get("limit"));
			start = Integer.parseInt(query.get("startindex"));
		} catch (RuntimeException badOrMissing) {
			return failure(2);
		}
		JSONArray items = new JSONArray();
		int count = 0;
		for (int i = 0; i < photos.length(); i++) {
			JSONObject photo = photos.getJSONObject(i);
			double lat = photo.getDouble("latitude");
			double lng = photo.getDouble("longitude");
			if (lat < south || lat > north || lng < west || lng > east) {
				continue;
			}
			if (count >= start && count < start + limit) {
				items.put(photo);
			}
			count++;
		}
		return new JSONObject().put("result", true).put("code", 0).put("all_count", count).put("items", items);
	}

	private static JSONObject failure(int code) throws JSONException {
		return new JSONObject().put("result", false).put("code", code).put("all_count", 0).put("items", new JSONArray());
	}

}
