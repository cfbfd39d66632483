package com.ixvabex.android.lib.http.json;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;

import java.util.Map;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses every response body as one JSON object, so a body that is not a JSON object raises
 * JSONException.
 */
public class JSONHttpClient extends HttpClient {

	/**
	 * コンストラクタ
	 */
	public JSONHttpClient() {
		super();
	}

	/**
	 * コンストラクタ<br>
	 * HttpParamsを明示的に指定する
	 * @param params HttpParams
	 */
	public JSONHttpClient(HttpParams params) {
		super(params);
	}

	/**
	 * コンストラクタ<br>
	 * HttpParams及びClientConnectionManagerを明示的に指定する
	 * @param params HttpParams
	 */
	public JSONHttpClient(ClientConnectionManager conman, HttpParams params) {
		super(conman, params);
	}

	/**
	 * JSON Get
	 * @param url URL
	 * @param params パラメータ
	 * @return JSON
	 */
	public JSONObject getJSON(String url, Map<String, String> params) throws JSONException, HttpNetworkException {
		return new JSONObject(super.get(url, params));
	}

	/**
	 * JSON Post
	 * @param url URL
	 * @param params パラメータ
	 * @return JSON
	 */
	public JSONObject postJSON(String url, Map<String, String> params) throws JSONException, HttpNetworkException {
		// The byte[] cast selects the image overload, and a null image and type send a plain
		// parameter post.
		return postJSON(url, params, (byte[])null, null);
	}

	/**
	 * JSON Post
	 * @param url URL
	 * @param params パラメータ
	 * @param image 画像のバイナリ
	 * @param imageType 画像のタイプ ( .jpg .png .gif のみ. null可 )
	 * @return JSON
	 */
	public JSONObject postJSON(String url, Map<String, String> params, byte[] image, ImageType imageType) throws JSONException, HttpNetworkException {
		return new JSONObject(super.post(url, params, image, imageType));
	}

	/**
	 * JSON Post
	 * @param url URL
	 * @param postData POSTデータ
	 * @return JSON
	 */
	public JSONObject postJSON(String url, JSONObject postData) throws JSONException, HttpNetworkException {
		String value = postData.toString();
		// Sends the serialized object under the name "json" with the content type
		// "application/json", so the parameter map is not used.
		return new JSONObject(super.post(url, "json", value, "application/json"));
	}
}
