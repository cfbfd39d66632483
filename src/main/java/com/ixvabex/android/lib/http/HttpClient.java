/*
 * Extends the Apache DefaultHttpClient with fixed timeouts, proxy routing from JVM settings,
 * optional default headers and helpers for GET and POST. Each public request method builds a
 * request and passes it to send, which executes it. send turns I/O failures and non-2xx statuses
 * into HttpNetworkException and returns the response entity. readString or readBytes then read the
 * body as UTF-8 text or as bytes. POST bodies are either URL-encoded forms or multipart bodies
 * assembled in memory by the nested Multipart builder.
 */
package com.ixvabex.android.lib.http;

import com.ixvabex.android.lib.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * HTTPクライアント<br>
 * 文字列・バイナリのGETと、フォーム/マルチパートのPOSTを行う。<br>
 * 2xx以外のステータスや通信エラーは {@link HttpNetworkException} として通知する。<br>
 * プロキシはJVMのプロキシ設定 ( http.proxyHost / http.proxyPort 等 ) に従う。
 */
public class HttpClient extends DefaultHttpClient {

	private static final String TAG = HttpClient.class.getSimpleName();

	/** 接続タイムアウト(ms) */
	private static final int CONNECTION_TIMEOUT = 30 * 1000;

	/** 読み込みタイムアウト(ms) */
	private static final int SOCKET_TIMEOUT = 60 * 1000;

	/** レスポンス・リクエストの既定の文字コード */
	private static final String DEFAULT_CHARSET = "UTF-8";

	/** 行区切り (マルチパート用) */
	private static final String CRLF = "\r\n";

	/**
	 * POSTする画像のタイプ
	 */
	public enum ImageType {
		/**
		 * Each constant pairs the file extension used to name the uploaded image with the
		 * Content-Type of its part.
		 */
		JPEG("jpg", "image/jpeg"),
		PNG("png", "image/png"),
		GIF("gif", "image/gif");

		private final String _extension;
		private final String _mimeType;

		private ImageType(String extension, String mimeType) {
			_extension = extension;
			_mimeType = mimeType;
		}

		/**
		 * 拡張子 ( . なし )
		 * @return 拡張子
		 */
		public String getExtension() {
			return _extension;
		}

		/**
		 * MIMEタイプ
		 * @return MIMEタイプ
		 */
		public String getMimeType() {
			return _mimeType;
		}
	}

	/**
	 * コンストラクタ
	 */
	public HttpClient() {
		// The cast selects the Map overload, since a bare null would also match the HttpParams
		// constructor.
		this((Map<String, String>) null);
	}

	/**
	 * コンストラクタ<br>
	 * 全てのリクエストに付与するヘッダーを指定する
	 * @param headers ヘッダー名と値 ( null可 )
	 */
	public HttpClient(Map<String, String> headers) {
		// setDefaultHeaders calls getParams, which builds the parameters through createHttpParams,
		// so this instance gets the timeouts too.
		super();
		setDefaultHeaders(headers);
	}

	/**
	 * コンストラクタ<br>
	 * HttpParamsを明示的に指定する
	 * @param params HttpParams
	 */
	public HttpClient(HttpParams params) {
		// The given params are used as they are, so the timeouts from createHttpParams apply only
		// when params is null.
		super(params);
	}

	/**
	 * コンストラクタ<br>
	 * HttpParams及びClientConnectionManagerを明示的に指定する
	 * @param conman ClientConnectionManager
	 * @param params HttpParams
	 */
	public HttpClient(ClientConnectionManager conman, HttpParams params) {
		super(conman, params);
	}

	@Override
	protected HttpParams createHttpParams() {
		HttpParams params = super.createHttpParams();
		// The connection timeout limits how long opening a connection may take (30 s). SO_TIMEOUT
		// limits each wait for data while reading (60 s), not the whole transfer.
		params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
		params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);
		return params;
	}

	/**
	 * 経路はJVMの既定のProxySelector ( http.proxyHost 等のシステムプロパティ ) から決める
	 */
	@Override
	protected HttpRoutePlanner createHttpRoutePlanner() {
		return new SystemDefaultRoutePlanner(null);
	}

	/**
	 * GET ( 文字列 )
	 * @param url URL
	 * @return レスポンスボディ
	 */
	public String get(String url) throws HttpNetworkException {
		return get(url, null);
	}

	/**
	 * GET ( 文字列 )
	 * @param url URL
	 * @param params クエリパラメータ ( null可 )
	 * @return レスポンスボディ ( 文字コードの指定が無い場合はUTF-8として読む )
	 */
	public String get(String url, Map<String, String> params) throws HttpNetworkException {
		HttpGet request = new HttpGet(appendQuery(url, params));
		HttpEntity entity = send(request);
		if (entity == null) {
			return "";
		}
		try {
			// UTF-8 applies only when the response's Content-Type names no charset.
			return EntityUtils.toString(entity, DEFAULT_CHARSET);
		} catch (IOException e) {
			// Aborting drops the half-read connection so it is not reused in an unknown state.
			request.abort();
			throw new HttpNetworkException("GET " + url + " failed while reading", e);
		} catch (ParseException e) {
			throw new HttpNetworkException("GET " + url + " returned an unreadable body", e);
		}
	}

	/**
	 * GET ( バイナリ )
	 * @param url URL
	 * @return レスポンスボディ
	 */
	public byte[] getBinary(String url) throws HttpNetworkException {
		return getBinary(url, null);
	}

	/**
	 * GET ( バイナリ )
	 * @param url URL
	 * @param params クエリパラメータ ( null可 )
	 * @return レスポンスボディ
	 */
	public byte[] getBinary(String url, Map<String, String> params) throws HttpNetworkException {
		HttpGet request = new HttpGet(appendQuery(url, params));
		// send runs first, so a failed status never reaches readBytes; a body-less response gives
		// an empty array.
		return readBytes(request, send(request));
	}

	/**
	 * POST<br>
	 * 画像が無い場合はフォーム ( application/x-www-form-urlencoded )、
	 * 画像がある場合はマルチパート ( multipart/form-data、画像のパート名は "image" ) で送る
	 * @param url URL
	 * @param params パラメータ ( null可 )
	 * @param image 画像のバイナリ ( null可 )
	 * @param imageType 画像のタイプ ( null可 )
	 * @return レスポンスボディ
	 */
	public String post(String url, Map<String, String> params, byte[] image, ImageType imageType) throws HttpNetworkException {
		HttpPost request = new HttpPost(url);
		try {
			// Without an image, all parameters form a URL-encoded body. With an image, they become
			// text parts written ahead of the image part.
			if (image == null) {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				if (params != null) {
					for (Map.Entry<String, String> param : params.entrySet()) {
						pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
					}
				}
				// With no parameters the pair list is empty, and an empty form body is still sent.
				request.setEntity(new UrlEncodedFormEntity(pairs, DEFAULT_CHARSET));
			} else {
				Multipart multipart = new Multipart();
				if (params != null) {
					for (Map.Entry<String, String> param : params.entrySet()) {
						multipart.addText(param.getKey(), param.getValue(), null);
					}
				}
				// Example: ImageType.PNG gives the file name "image.png" and type image/png; a
				// null type gives "image" and application/octet-stream.
				String fileName = imageType != null ? "image." + imageType.getExtension() : "image";
				String mimeType = imageType != null ? imageType.getMimeType() : "application/octet-stream";
				multipart.addFile("image", fileName, mimeType, image);
				request.setEntity(multipart.build());
			}
		} catch (UnsupportedEncodingException e) {
			throw new HttpNetworkException("POST " + url + " could not be encoded", e);
		}
		return readString(request);
	}

	/**
	 * POST<br>
	 * 値を1つのパートとして、マルチパート ( multipart/form-data ) で送る
	 * @param url URL
	 * @param name パート名
	 * @param value 値
	 * @param contentType 値のContent-Type ( 例: application/json )
	 * @return レスポンスボディ
	 */
	public String post(String url, String name, String value, String contentType) throws HttpNetworkException {
		HttpPost request = new HttpPost(url);
		try {
			Multipart multipart = new Multipart();
			multipart.addText(name, value, contentType);
			request.setEntity(multipart.build());
		} catch (UnsupportedEncodingException e) {
			throw new HttpNetworkException("POST " + url + " could not be encoded", e);
		}
		return readString(request);
	}

	/**
	 * 全てのリクエストに付与するヘッダーを設定する
	 */
	private void setDefaultHeaders(Map<String, String> headers) {
		// Entries with a null name or value are skipped instead of producing broken headers.
		if (headers == null || headers.isEmpty()) {
			return;
		}
		List<Header> list = new ArrayList<Header>();
		for (Map.Entry<String, String> header : headers.entrySet()) {
			if (header.getKey() != null && header.getValue() != null) {
				list.add(new BasicHeader(header.getKey(), header.getValue()));
			}
		}
		// Headers stored under DEFAULT_HEADERS in the client parameters are added to every request
		// this client executes.
		getParams().setParameter(ClientPNames.DEFAULT_HEADERS, Collections.unmodifiableList(list));
	}

	/**
	 * URLにクエリパラメータを付加する
	 */
	private static String appendQuery(String url, Map<String, String> params) {
		if (params == null || params.isEmpty()) {
			return url;
		}
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// Copying into a LinkedHashMap keeps the iteration order of the given map in the query
		// string.
		for (Map.Entry<String, String> param : new LinkedHashMap<String, String>(params).entrySet()) {
			pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
		}
		String query = URLEncodedUtils.format(pairs, DEFAULT_CHARSET);
		return url + (url.indexOf('?') < 0 ? "?" : "&") + query;
	}

	/**
	 * リクエストを送り、2xxの場合のみレスポンスのエンティティを返す
	 */
	private HttpEntity send(HttpRequestBase request) throws HttpNetworkException {
		HttpResponse response;
		try {
			response = execute(request);
		} catch (IOException e) {
			request.abort();
			Log.d(TAG, String.format("%s %s failed: %s", request.getMethod(), request.getURI(), e));
			throw new HttpNetworkException(request.getMethod() + " " + request.getURI() + " failed", e);
		}
		// Only statuses 200 to 299 pass; a 304 or 404 raises an exception that carries the status
		// code.
		int status = response.getStatusLine().getStatusCode();
		if (status < 200 || status >= 300) {
			// Consuming the rejected body releases the connection so it can be reused.
			EntityUtils.consumeQuietly(response.getEntity());
			Log.d(TAG, String.format("%s %s returned %d", request.getMethod(), request.getURI(), status));
			throw new HttpNetworkException(status, request.getMethod() + " " + request.getURI() + " returned " + response.getStatusLine());
		}
		// The entity may be null for responses without a body; every caller turns that into an
		// empty result.
		return response.getEntity();
	}

	private String readString(HttpRequestBase request) throws HttpNetworkException {
		HttpEntity entity = send(request);
		// This is the same body handling as the string GET, shared by both POST methods.
		if (entity == null) {
			return "";
		}
		try {
			return EntityUtils.toString(entity, DEFAULT_CHARSET);
		} catch (IOException e) {
			request.abort();
			throw new HttpNetworkException(request.getMethod() + " " + request.getURI() + " failed while reading", e);
		} catch (ParseException e) {
			throw new HttpNetworkException(request.getMethod() + " " + request.getURI() + " returned an unreadable body", e);
		}
	}

	private byte[] readBytes(HttpRequestBase request, HttpEntity entity) throws HttpNetworkException {
		if (entity == null) {
			return new byte[0];
		}
		try {
			return EntityUtils.toByteArray(entity);
		} catch (IOException e) {
			request.abort();
			throw new HttpNetworkException(request.getMethod() + " " + request.getURI() + " failed while reading", e);
		}
	}

	/**
	 * multipart/form-data のボディを組み立てる
	 */
	private static class Multipart {
		/**
		 * A random UUID with its hyphens removed makes the separator unique to each body, so it is
		 * unlikely to appear inside a part.
		 */
		private final String _boundary = "----HttpClientBoundary" + UUID.randomUUID().toString().replace("-", "");
		/**
		 * All parts are held in memory until build; build must be called last, after every addText
		 * and addFile.
		 */
		private final ByteArrayOutputStream _body = new ByteArrayOutputStream();

		void addText(String name, String value, String contentType) throws UnsupportedEncodingException {
			StringBuilder head = new StringBuilder();
			head.append("--").append(_boundary).append(CRLF);
			head.append("Content-Disposition: form-data; name=\"").append(name).append('"').append(CRLF);
			if (contentType != null) {
				head.append("Content-Type: ").append(contentType);
				// A charset is added only if the caller's type names none, e.g. "application/json"
				// becomes "application/json; charset=UTF-8".
				if (!contentType.toLowerCase().contains("charset=")) {
					head.append("; charset=").append(DEFAULT_CHARSET);
				}
				head.append(CRLF);
			} else {
				head.append("Content-Type: text/plain; charset=").append(DEFAULT_CHARSET).append(CRLF);
			}
			// The blank line ends the part headers; everything after it up to the next
			// CRLF-delimiter is the value.
			head.append(CRLF);
			write(head.toString());
			write(value != null ? value : "");
			write(CRLF);
		}

		void addFile(String name, String fileName, String contentType, byte[] data) throws UnsupportedEncodingException {
			StringBuilder head = new StringBuilder();
			head.append("--").append(_boundary).append(CRLF);
			head.append("Content-Disposition: form-data; name=\"").append(name)
					.append("\"; filename=\"").append(fileName).append('"').append(CRLF);
			head.append("Content-Type: ").append(contentType).append(CRLF);
			head.append(CRLF);
			write(head.toString());
			// Binary data is written unchanged, with no charset conversion.
			_body.write(data, 0, data.length);
			write(CRLF);
		}

		ByteArrayEntity build() throws UnsupportedEncodingException {
			// The closing delimiter ends with "--"; any part added after build would fall outside
			// the body.
			write("--" + _boundary + "--" + CRLF);
			ByteArrayEntity entity = new ByteArrayEntity(_body.toByteArray());
			entity.setContentType("multipart/form-data; boundary=" + _boundary);
			return entity;
		}

		private void write(String text) throws UnsupportedEncodingException {
			// All text is encoded as UTF-8 to match the charset declared in each part header.
			byte[] bytes = text.getBytes(DEFAULT_CHARSET);
			_body.write(bytes, 0, bytes.length);
		}
	}
}
