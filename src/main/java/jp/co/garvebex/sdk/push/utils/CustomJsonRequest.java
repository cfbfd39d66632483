/*
 * A Volley request that sends an optional JSON body and turns the JSON reply into an instance of a
 * given class with Gson. The constructor stores the listener and sets a User-Agent header read
 * from CustomSharedPreferences, so that store should be initialised before a request is built.
 * Volley runs parseNetworkResponse or parseNetworkError on its network thread, and when the SDK
 * debug flag is on, both log the URL, method, body, status and reply. deliverResponse then passes
 * the parsed object to the listener. The static getUrl helper builds GET query strings.
 */
package jp.co.garvebex.sdk.push.utils;

import android.text.format.DateFormat;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.co.garvebex.sdk.push.PushSDKManager;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CustomJsonRequest<T> extends JsonRequest<T> {

    private static String TAG = CustomJsonRequest.class.getSimpleName();
    /**
     * Date fields in the reply JSON are parsed with this 24-hour pattern, for example "2020-01-31
     * 13:05:00".
     */
    private final Gson gson = new GsonBuilder().setDateFormat(
            "yyyy-MM-dd HH:mm:ss").create();
    private final Class<T> clazz;
    private Response.Listener<T> listener;
    private Map<String, String> headers;
    private Map<String, String> params;

    /**
     * A null clazz is allowed; the request then succeeds with a null result and the reply is only
     * logged.
     */
    public CustomJsonRequest(int method, String url, Class<T> clazz,
                             JSONObject requestBody, Response.Listener<T> listener,
                             Response.ErrorListener errorListener) {
        // A null requestBody sends no body, which suits GET; otherwise the JSON text is the body.
        super(method, url, requestBody == null ? null : requestBody.toString(), listener, errorListener);
        this.listener = listener;
        this.clazz = clazz;
        headers = new HashMap<String, String>();
        // The header value is whatever was last stored under the user-agent preference key, or ""
        // if nothing was stored.
        headers.put("User-Agent",
                CustomSharedPreferences.getPreferences(PushSDKConstant.Preference_Key.USER_AGENT_APP, "")
        );
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The header map is set in the constructor, so Volley's default headers are used only if
        // it is later cleared.
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes the bytes using the charset from the Content-Type header, which Volley's
            // parser defaults to ISO-8859-1 when none is given.
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            if (PushSDKManager.isIsDebug()) {
                PushSDKLog.d(TAG, "******* Log API *******");
                PushSDKLog.d(TAG, "実行api名: " + getUrl());
                // Any method other than GET is logged as "POST".
                PushSDKLog.d(TAG, "Method: " + (getMethod() == Method.GET ? "GET" : "POST"));
                PushSDKLog.d(TAG, "Params: ");
                // getBody can be null for GET requests built without a body, so this guard avoids
                // a failed String construction.
                byte[] body = getBody();
                String jsonData = body == null ? "" : new String(body);
                PushSDKLog.d(TAG, "---- Post Body: " + jsonData);
                PushSDKLog.d(TAG, "ステータスコード: " + response.statusCode);
                PushSDKLog.d(TAG, "レスポンスボディ: " + json);
                PushSDKLog.d(TAG, "実行日時: " + DateFormat.format("yyyy-MM-dd hh:mm:ss a", new Date()));
                PushSDKLog.d(TAG, "******* Log API *******");
            }
            // A JSON syntax error from Gson is not caught here, so it propagates out of this
            // method rather than becoming a ParseError.
            return Response.success(
                    clazz != null ? gson.fromJson(json, clazz) : null,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }


    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError){
        // Exceptions in the logging block are swallowed, for example when a timeout leaves
        // networkResponse null, so debug logging never changes the error passed on.
        if (PushSDKManager.isIsDebug()) {
            try{
                PushSDKLog.d(TAG, "******* Log API *******");
                PushSDKLog.d(TAG, "実行api名: " + getUrl());
                PushSDKLog.d(TAG, "Method: " + (getMethod() == Method.GET ? "GET" : "POST"));
                PushSDKLog.d(TAG, "Params: ");
                String jsonData = new String(getBody());
                PushSDKLog.d(TAG, "---- Post Body: " + jsonData);
                PushSDKLog.d(TAG, "ステータスコード: " + volleyError.networkResponse.statusCode);
                PushSDKLog.d(TAG, "レスポンスボディ: " + new String(volleyError.networkResponse.data));
                PushSDKLog.d(TAG, "実行日時: " + DateFormat.format("yyyy-MM-dd hh:mm:ss a", new Date()));
                PushSDKLog.d(TAG, "******* Log API *******");
            }catch (Exception e){}
        }
        return super.parseNetworkError(volleyError);
    }


    @Override
    protected void deliverResponse(T response) {
        // Without a listener the parsed result is dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    public static String getUrl(int method,String url,HashMap<String,String> params){
        if(method == Request.Method.GET){
            List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();
            if(!params.isEmpty()){
                Iterator<Map.Entry<String, String>> paramIterator = params.entrySet()
                        .iterator();
                while (paramIterator.hasNext()) {
                    Map.Entry<String, String> entry = paramIterator.next();
                    nameValuePairs.add(new BasicNameValuePair(entry.getKey()
                            .toString(), entry.getValue().toString()));
                }
            }
            // Keys and values are percent-encoded as UTF-8 and joined with "&".
            String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");
            url += !url.endsWith("?") ? "?" + paramString : paramString;
        }

        return url;
    }
}
