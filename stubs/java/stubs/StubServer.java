/*
 * Stand-in for the app's content server, which can't be had here: a small HTTP server on the
 * loopback that serves the files under stubs/content/. Its port is a setting (system property
 * stubs.port, 18089 by default, the port the app's download_root_url resource names). Text files
 * name this server as {root}, which is replaced with its address as the request reached it.
 * API stand-ins register their own handlers with handle().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class StubServer {

	public static final int DEFAULT_PORT = 18089;

	private static StubServer sRunning;

	private final HttpServer _server;
	private final File _contentDir;

	private StubServer(int port, File contentDir) throws IOException {
		_contentDir = contentDir;
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serveFile(exchange);
			}
		});
		_server.start();
	}

	/** Starts the server once per JVM (later calls return the running one). */
	public static synchronized StubServer start() throws IOException {
		if (sRunning == null) {
			int port = Integer.getInteger("stubs.port", DEFAULT_PORT);
			File content = new File(System.getProperty("stubs.content", "stubs/content"));
			sRunning = new StubServer(port, content);
			PushApi.register(sRunning);
			PointApi.register(sRunning);
			SearchApi.register(sRunning);
			PhotoMapApi.register(sRunning);
			TwitterApi.register(sRunning);
		}
		return sRunning;
	}

	public static synchronized void stop() {
		if (sRunning != null) {
			sRunning._server.stop(0);
			sRunning = null;
		}
	}

	public File getContentDir() {
		return _contentDir;
	}

	/** Routes requests under the path prefix to the handler (a longer prefix wins). */
	public void handle(String pathPrefix, HttpHandler handler) {
		try {
			_server.removeContext(pathPrefix);
		} catch (IllegalArgumentException notThere) {
			// first registration
		}
		_server.createContext(pathPrefix, handler);
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(_contentDir, path);
		if (path.contains("..") || !file.isFile()) {
			send(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		String type = contentType(file.getName());
		if (!type.startsWith("image/")) {
			String text = new String(body, StandardCharsets.UTF_8)
					.replace("{root}", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/");
			if (file.getName().startsWith("filelist_")) {
				text = sinceSignature(text, exchange.getRequestURI().getQuery());
			}
			body = text.getBytes(StandardCharsets.UTF_8);
		}
		send(exchange, 200, type, body);
	}

	/**
	 * A file list's first line is the content's signature. Asked with the signature the app already
	 * has (query signature=...), nothing has changed since, so only the signature line is answered.
	 */
	private static String sinceSignature(String fileList, String query) {
		String signature = fileList.split("\n", 2)[0];
		if (query != null && query.equals("signature=" + signature)) {
			return signature + "\n";
		}
		return fileList;
	}

	private static String contentType(String name) {
		if (name.endsWith(".json")) return "application/json; charset=utf-8";
		if (name.endsWith(".xml") || name.endsWith(".rss")) return "text/xml; charset=utf-8";
		if (name.endsWith(".ics")) return "text/calendar; charset=utf-8";
		if (name.endsWith(".html")) return "text/html; charset=utf-8";
		if (name.endsWith(".png")) return "image/png";
		if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
		return "text/plain; charset=utf-8";
	}

	public static String readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** The k=v&k=v pairs of a query or form body (a key without '=' has ""), URL-decoded unless decode is false. */
	public static Map<String, String> params(String text, boolean decode) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		if (text == null) {
			return params;
		}
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(decode ? URLDecoder.decode(key, "UTF-8") : key, decode ? URLDecoder.decode(value, "UTF-8") : value);
		}
		return params;
	}

	public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(status, head ? -1 : body.length);
		if (!head) {
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		}
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		StubServer server = start();
		System.out.println("stubs server on port " + server._server.getAddress().getPort());
	}
}
