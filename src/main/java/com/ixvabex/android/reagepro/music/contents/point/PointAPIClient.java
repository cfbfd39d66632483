/*
 * Sends requests to a point-service HTTP API and turns each JSON reply into a PointJsonBean. The
 * constructor reads the base URL and an API key from ConfigurationManager. The URL getters append
 * resource paths to that base URL. methodGet builds GET requests; methodPost, methodPut and
 * methodDelete all go through service, which sends the parameters as a request body. Every request
 * carries a header whose value is the key hashed by toMac with a key that changes each day. The
 * response body is read in full and passed to setJsonData. A null return means the URL was
 * malformed, an I/O error occurred, the status was not 200 or the body was not a JSON object.
 */
package com.ixvabex.android.reagepro.music.contents.point;

import android.content.Context;
import android.os.Build;

import com.ixvabex.android.reagepro.music.ConfigurationManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointAPIClient {

	/**
	 * 実行結果 成功
	 */
	public static final String SUCCESS = "0";

	/**
	 * ポイント情報API呼び出し先URL
	 */
	private String apiUrlPrefix = null;
	
	/**
	 * コンフィグデータ
	 */
    private ConfigurationManager _configurationManager = null;
	/**
	 * Raw key from the configured header object. It is never sent as is; each request sends
	 * toMac(_keyValue) instead. It stays null if the configured header lacks the key.
	 */
	private String _keyValue = null;

	/**
	 * コンストラクタ
	 */
	public PointAPIClient(Context context) {
		// Both settings are read once here, so configuration changes made later are not seen by
		// this instance.
		_configurationManager = ConfigurationManager.getInstance(context);
		this.apiUrlPrefix = _configurationManager.getString("default_point_api_url", null);
		JSONObject jsonObject = _configurationManager.getJSONObject("default_point_api_header");
		try {
			// getString throws when the name is absent; the exception is only printed, so
			// construction still succeeds with a null key.
			_keyValue = jsonObject.getString("X-PointSys-API-Key");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * GETリクエスト実行
	 * @param url
	 * @return
	 */
	public PointJsonBean methodGet(String url)
	{
		// The bean is created up front but returned only if the read and the JSON parse both
		// succeed; each failure path returns null instead.
		HttpURLConnection httpConn = null;
		PointJsonBean bean = new PointJsonBean();

		StringBuilder builder = new StringBuilder();

		try {
			URL getUrl;
			getUrl = new URL(url);

			httpConn = (HttpURLConnection)getUrl.openConnection();

			httpConn.setRequestMethod("GET");
			// The hash is computed per request, so a request made just after midnight in the Tokyo
			// zone uses the new day's key.
			httpConn.setRequestProperty("X-PointSys-Api-Key", toMac(_keyValue));

			httpConn.connect();

			// Any status other than 200, including other 2xx codes, yields null without reading
			// the body.
			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK )
			{
				InputStream in= httpConn.getInputStream();
				String encoding = httpConn.getContentEncoding();
				InputStreamReader inReader = null;
				// Without a Content-Encoding header the reader uses the platform default charset.
				if ( null == encoding)
					inReader= new InputStreamReader(in);
				else
					inReader= new InputStreamReader(in, encoding);
			    BufferedReader br = new BufferedReader(inReader);

			    String str;
		        // readLine strips line terminators, so the lines are joined with nothing between
		        // them; JSON still parses because line breaks there are only whitespace.
		        while (null != (str = br.readLine()))
		        {
		        	builder.append(str);
		        }
		        br.close();
				inReader.close();
				in.close();

			}
			else
				return null;

		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (httpConn != null)
				httpConn.disconnect();
		}

		// Parsing happens after the finally block has disconnected, since the body is already
		// buffered in builder.
		try {
			JSONObject jsonObject = new JSONObject(builder.toString());
			setJsonData(bean, jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return bean;
	}

	/**
	 * GETリクエスト実行
	 * @param url
	 * @param param
	 * @return
	 */
	public PointJsonBean methodGet(String url, String param) {
		// 接続先のURLを作成
		String targetUrl = url + "?" + param;
		// The caller's param is appended raw after "?", so it must already be a valid query
		// string.
		return methodGet(targetUrl);
	}

	/**
	 * GETリクエスト実行
	 * @param url
	 * @param param
	 * @return
	 */
	public PointJsonBean methodGet(String url, Map<String, String> param) {
		// For example, a map {a=1, b=2} becomes url + "?a=1&b=2" when iterated in that order.
		return methodGet(url, createQueryString(param));
	}

	/**
	 * POSTリクエスト実行
	 * @param url
	 * @param param
	 * @return
	 */
	public PointJsonBean methodPost(String url, String param) {
		return service(url, param, "POST");
	}

	/**
	 * POSTリクエスト実行
	 * @param url
	 * @param param
	 * @return
	 */
	public PointJsonBean methodPost(String url, Map<String, String> param) {
		return service(url, param, "POST");
	}

	/**
	 * PUTリクエスト実行
	 * @param url
	 * @param param
	 * @return
	 */
	public PointJsonBean methodPut(String url, String param) {
		return service(url, param, "PUT");
	}

	/**
	 * PUTリクエスト実行
	 * @param url
	 * @param param
	 * @return
	 */
	public PointJsonBean methodPut(String url, Map<String, String> param) {
		return service(url, param, "PUT");
	}

	/**
	 * DELETEリクエスト実行
	 * @param url
	 * @param param
	 * @return
	 */
	public PointJsonBean methodDelete(String url, String param) {
		return service(url, param, "DELETE");
	}

	/**
	 * DELETEリクエスト実行
	 * @param url
	 * @param param
	 * @return
	 */
	public PointJsonBean methodDelete(String url, Map<String, String> param) {
		return service(url, param, "DELETE");
	}

	/**
	 * A null map gives a null query string, and service then sends no body at all.
	 */
	public PointJsonBean service(String urlString, Map<String, String> param, String method) {
		return service(urlString, createQueryString(param), method);
	}
	/**
	 * POST, PUT, DELETE実行
	 * @param urlString URL文字列
	 * @param queryString 引数文字列
	 * @param method メソッド (POST or PUT or DELETE)
	 * @return 結果
	 */
	public PointJsonBean service(String urlString, String queryString, String method) {
		HttpURLConnection con = null;
		PointJsonBean result = new PointJsonBean();

		StringBuilder builder = new StringBuilder();

		try {
			URL url = new URL(urlString);

			// HTTP接続セットアップ
			con = (HttpURLConnection) url.openConnection();
			// Output must be enabled before connect so that the body can be written afterwards.
			con.setDoOutput(true);

			// 送信方法を設定
			con.setRequestMethod(method);
			con.setRequestProperty("X-PointSys-Api-Key", toMac(_keyValue));
			if(Build.VERSION.SDK_INT > 14 && Build.VERSION.SDK_INT < 19) {
			    // API 15〜18 では通信後に接続を閉じるよう指定する
			    con.setRequestProperty("Connection", "close");
			}

			con.connect();

			// The body is written after connect(). The connection stays open until getResponseCode
			// reads the reply.
			if (queryString != null) {
				OutputStream out = null;
				try {
					// リクエストメッセージの送信
					out = con.getOutputStream();
					// The string is sent as UTF-8 bytes with no Content-Type header set here.
					out.write(queryString.getBytes("UTF-8"));
					out.flush();
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				} finally {
					if (out != null) {
						out.close();
					}
				}
			}

			// レスポンスコードの確認
			final int status = con.getResponseCode();
			// A non-200 status returns null, and the finally block still disconnects.
			if (status != HttpURLConnection.HTTP_OK) {
				return null;
			}

			InputStream in= con.getInputStream();
			String encoding = con.getContentEncoding();
			InputStreamReader inReader = null;
			if ( null == encoding)
				inReader= new InputStreamReader(in);
			else
				inReader= new InputStreamReader(in, encoding);
		    BufferedReader br = new BufferedReader(inReader);

		    String str;
	        while (null != (str = br.readLine()))
	        {
	        	builder.append(str);
	        }
	        br.close();
			inReader.close();
			in.close();

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}

		// Same parse step as in methodGet. A JSONException inside setJsonData is caught there, so
		// only a body that is not a JSON object returns null here.
		try {
			JSONObject jsonObject = new JSONObject(builder.toString());
			setJsonData(result, jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return result;
	}

    /**
     * Joins entries as key=value pairs separated by "&", in the map's iteration order. Keys and
     * values are concatenated as given, with no URL encoding.
     */
    private String createQueryString(Map<String, String> param) {
        if (param == null) {
            return null;
        }
        String queryString = "";
        for (Map.Entry<String, String> entry : param.entrySet()) {
            // Each pair gets a trailing "&". For example, {a=1, b=2} builds "a=1&b=2&".
            queryString += entry.getKey() + "=" + entry.getValue() + "&";
        }
		// Drops the final "&", so "a=1&b=2&" becomes "a=1&b=2". An empty map stays "" and is not
		// trimmed.
		if(queryString.length() > 0){
			queryString = queryString.substring(0, queryString.length()-1);
		}
		return queryString;
    }

	/**
	 * 結果をクラスに設定
	 * @param bean
	 * @param jsonObject
	 */
	private void setJsonData(PointJsonBean bean, JSONObject jsonObject)
	{
		if (null == jsonObject)
			return;
		try {
			// "result" is required. If it is missing, getBoolean throws before anything is set,
			// and the bean comes back empty rather than null.
			bean.setResult(jsonObject.getBoolean("result"));
			bean.setCode(jsonObject.optString("code", null));
			// Only a code equal to SUCCESS ("0") goes on to fill the data fields; a missing code
			// is null and stops here too.
			if (!SUCCESS.equals(bean.getCode()))
				return;

			// isNull is true both for an absent key and for a JSON null, so such fields keep the
			// bean's defaults.
			if (!jsonObject.isNull("uuid"))
				bean.setUuid(jsonObject.getString("uuid"));
			if (!jsonObject.isNull("user_id"))
				bean.setUserId(jsonObject.getString("user_id"));
			if (!jsonObject.isNull("pin_code"))
				bean.setPinCode(jsonObject.getString("pin_code"));
			if (!jsonObject.isNull("access_token"))
				bean.setAccessToken(jsonObject.getString("access_token"));

			if (!jsonObject.isNull("attribute1"))
				bean.setAttribute1(jsonObject.getString("attribute1"));
			if (!jsonObject.isNull("attribute2"))
				bean.setAttribute2(jsonObject.getString("attribute2"));
			if (!jsonObject.isNull("attribute3"))
				bean.setAttribute3(jsonObject.getString("attribute3"));
			if (!jsonObject.isNull("attribute4"))
				bean.setAttribute4(jsonObject.getString("attribute4"));

			if (!jsonObject.isNull("point"))
				bean.setPoint(jsonObject.getString("point"));

			// Each history entry becomes one PointHistoriesBean in array order. The list is set
			// only after the whole array has been read.
			if (!jsonObject.isNull("histories")) {
				List<PointHistoriesBean> list = new ArrayList<PointHistoriesBean>();
				JSONArray jsonArray = jsonObject.getJSONArray("histories");
				for (int i = 0; i < jsonArray.length(); i++) {
					// The cast throws ClassCastException, which is not caught here, if an element
					// is not a JSON object.
					JSONObject jsonObj = (JSONObject) jsonArray.get(i);
					PointHistoriesBean histories = new PointHistoriesBean();

					if (!jsonObj.isNull("id"))
						histories.setId(jsonObj.getString("id"));
					if (!jsonObj.isNull("user_entity_id"))
						histories.setUserEntityId(jsonObj.getString("user_entity_id"));
					if (!jsonObj.isNull("point_id"))
						histories.setPointId(jsonObj.getString("point_id"));
					if (!jsonObj.isNull("point_diff"))
						histories.setPointDiff(jsonObj.getString("point_diff"));
					if (!jsonObj.isNull("point_hist"))
						histories.setPointHist(jsonObj.getString("point_hist"));
					if (!jsonObj.isNull("log_date"))
						histories.setLogDate(jsonObj.getString("log_date"));
					if (!jsonObj.isNull("log_type"))
						histories.setLogType(jsonObj.getString("log_type"));
					list.add(histories);
				}
				bean.setPointHistories(list);
			}

			// A frame entry without frame_id is still added as an empty PointFramesBean, so the
			// list length always matches the array.
			if (!jsonObject.isNull("frames")) {
				List<PointFramesBean> frames = new ArrayList<PointFramesBean>();
				JSONArray framesArray = jsonObject.getJSONArray("frames");
				for(int j=0; j<framesArray.length(); j++){
					PointFramesBean pointFramesBean = new PointFramesBean();
					JSONObject jsonObj = (JSONObject) framesArray.get(j);
					if (!jsonObj.isNull("frame_id")){
						pointFramesBean.setFrame_id(jsonObj.getString("frame_id"));
					}
					frames.add(pointFramesBean);
				}
				bean.setPointFrames(frames);
			}
			// Same pattern for check-ins: one bean per element, with guid, fromDate and toDate
			// each copied only when present.
			if (!jsonObject.isNull("checkin_list")) {
				List<PointCheckinBean> checkins = new ArrayList<PointCheckinBean>();
				JSONArray checkinArray = jsonObject.getJSONArray("checkin_list");
				for(int j=0; j<checkinArray.length(); j++){
					PointCheckinBean pointCheckinBean = new PointCheckinBean();
					JSONObject jsonObj = (JSONObject) checkinArray.get(j);
					if (!jsonObj.isNull("guid")){
						pointCheckinBean.setGuid(jsonObj.getString("guid"));
					}
					if (!jsonObj.isNull("fromDate")){
						pointCheckinBean.setFromDate(jsonObj.getString("fromDate"));
					}
					if (!jsonObj.isNull("toDate")){
						pointCheckinBean.setToDate(jsonObj.getString("toDate"));
					}
					checkins.add(pointCheckinBean);
				}
				bean.setPointCheckins(checkins);
			}

		} catch (JSONException e) {
			// An exception partway through leaves the bean holding the fields set before it, and
			// the caller still gets that bean.
			e.printStackTrace();
		}
	}

	/**
	 * ヘッダーデータ設定
	 * @param httpcon
	 * @param headerMap
	 */
	private void setHeaders(HttpURLConnection httpcon, Map<String, String> headerMap)
	{
		if (httpcon == null || headerMap == null)
			return ;

		for(Map.Entry<String,String> en : headerMap.entrySet())
		{
			httpcon.setRequestProperty(en.getKey(), en.getValue());
		}


	}

	/**
	 * ユーザー情報登録 URL
	 * @return
	 */
	public String getUserInformationRegistrationURL()
	{
		// No separator is inserted, so the configured prefix must supply any trailing slash before
		// "users".
		return apiUrlPrefix + "users";
	}

	/**
	 * ユーザー情報参照 URL
	 * @param userId
	 * @return
	 */
	public String getReferenceUserInformationURL(String userId)
	{
		return apiUrlPrefix + "users/" + userId;
	}

	/**
	 * ユーザー端末認証 URL
	 * @param userId
	 * @return
	 */
	public String getUserTerminalAuthenticationURL(String userId)
	{
		return apiUrlPrefix + "users/" + userId + "/token";
	}

	/**
	 * ユーザー機種変更 URL
	 * @param userId
	 * @return
	 */
	public String getUserTerminalChangeURL(String userId)
	{
		return apiUrlPrefix + "users/" + userId + "/device";
	}

	/**
	 * ユーザー情報登録/更新 URL
	 * @param userId
	 * @return
	 */
	public String getUserInformationUpdateURL(String userId)
	{
		// Builds the same path as getReferenceUserInformationURL.
		return apiUrlPrefix + "users/" + userId;
	}

	/**
	 * ポイント情報参照 URL
	 * @param userId
	 * @return
	 */
	public String getPointInformationReferenceURL(String userId)
	{
		return apiUrlPrefix + "users/" + userId + "/points";
	}

	/**
	 * ポイント履歴参照 URL
	 * @param userId
	 * @return
	 */
	public String getPointHistoryInformationListURL(String userId)
	{
		return apiUrlPrefix + "users/" + userId + "/point_hists";
	}

	/**
	 * ポイント情報更新 URL
	 * @param userId
	 * @return
	 */
	public String getPointInformationUpdateURL(String userId)
	{
		// Builds the same path as getPointInformationReferenceURL.
		return apiUrlPrefix + "users/" + userId + "/points";
	}

	/**
	 * 図柄情報参照API URL
	 * @param userId
	 * @return
	 */
	public String getFrameInformationCommonURL(String userId){
		return apiUrlPrefix + "users/" + userId + "/frames";
	}

	/**
	 * チェックインAPI URL
	 * @param userId
	 * @return
	 */
	public String getCheckinInformationCommonURL(String userId){
		return apiUrlPrefix + "users/" + userId + "/checkin";
	}

	/**
	 * 日付チェックAPI URL
	 * @return
	 */
	public String getDateTimeCheckURL(){
		return apiUrlPrefix + "date";
	}

	/**
	 * ハッシュ化
	 * @param str
	 * @return
	 */
	public String toMac(String str){
		try {
			// The key uses the calendar date in the Tokyo time zone, whatever the device's own
			// zone is.
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			StringBuffer sb = new StringBuffer();
			sb.append(String.valueOf(year));
			// MONTH is zero-based, so index 2 becomes 3 and is padded to "03". Day and month are
			// always two digits, giving a key prefix of eight characters for a four-digit year.
			if(month < 10){
				sb.append("0").append(String.valueOf(month));
			} else {
				sb.append(String.valueOf(month));
			}
			if(day < 10){
				sb.append("0").append(String.valueOf(day));
			} else {
				sb.append(String.valueOf(day));
			}
			// A fixed suffix follows the date digits. getBytes uses the platform default charset
			// for both the key and the message.
			sb.append("YOUR_HMAC_KEY_SUFFIX");
			String key = sb.toString();
			SecretKeySpec sks = new SecretKeySpec(key.getBytes(), "HmacSHA256");
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(sks);
			// The message is the given string, here the configured API key.
			byte[] hash = mac.doFinal(str.getBytes());
			StringBuilder builder = new StringBuilder(hash.length*2);
			// "& 0xff" turns a negative byte into its 0 to 255 value; for example, -1 becomes 255
			// and is written "ff". The 32-byte HMAC-SHA256 result therefore gives 64 lowercase hex
			// characters.
			for (byte b : hash) {
			    builder.append(String.format("%02x", b & 0xff));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		// Reached only when HmacSHA256 is unavailable or the key is rejected. The header value is
		// then null.
		return null;
	}

}
