/*
 * Sends an HTTP PUT with no request body to the URL given as the first execute argument, then
 * reads and parses a JSON response on a background thread. The response code is logged at error
 * level before it is checked. Only status 200 leads to the body being read, joined line by line
 * and parsed. A bad URL, any other status, an I/O error or an unparsable body all produce null,
 * and that null reaches the caller's postExecute. Each lifecycle hook forwards to the matching
 * method of the AsynctaskCallback passed to the constructor.
 */
package com.ixvabex.android.reagepro.music.contents.userinfo;

import android.os.AsyncTask;

import com.ixvabex.android.lib.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 通信を行う非同期タスククラス
 * AsyncTask#execute()でHTTP通信を行う
 * 
 */

public class NewCityDeliveryAPI extends AsyncTask<String, Integer, JSONObject> {
	
    /**
     * The callback must not be null, because every lifecycle hook calls it without a check.
     */
    public NewCityDeliveryAPI(AsynctaskCallback aSynctaskCallback) {
        mAsyncCallback = aSynctaskCallback;
    }

    private AsynctaskCallback mAsyncCallback = null;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mAsyncCallback.preExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Only the first value of a progress update reaches the callback.
        mAsyncCallback.progressUpdate(values[0]);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        mAsyncCallback.postExecute(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // A cancelled task reaches cancel() through this hook, and its postExecute is never
        // called.
        mAsyncCallback.cancel();
    }

    @Override
    protected JSONObject doInBackground(String... params) {

        // パラメータ（文字列）からURLオブジェクトを生成する
        URL url = null;
        try {
            // Only the first parameter is read as the URL.
            url = new URL(params[0]);
        } catch (MalformedURLException e) {
            // After a malformed URL, url stays null. openConnection then throws
            // NullPointerException, and the catch below turns that into a null result.
            e.printStackTrace();
        }

        // 受信用文字列バッファ
        StringBuilder receiveBuffer = new StringBuilder();

        // HttpURLConnectionインスタンス
        HttpURLConnection con = null;

        try {
            // 呼び出し先へ接続開始
            con = (HttpURLConnection) url.openConnection();

            // メソッド指定
            con.setRequestMethod("PUT");

            // 接続
            con.connect();

            // 各種メッセージ判定
            Log.e( "getResponseCode", String.valueOf( con.getResponseCode() ) );
            // The status was already fetched for the log line above. HttpURLConnection keeps that
            // status, so this second call does not repeat the request.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
	
                // InputSteamから読み込む
                InputStream inputStream = con.getInputStream();

                // エンコード判定
                String encoding = con.getContentEncoding();
                InputStreamReader inputStreamReader = null;

                // When the server reports no encoding, the reader falls back to the platform
                // default charset.
                if (null == encoding) {
                    inputStreamReader = new InputStreamReader(inputStream);
                } else {
                    inputStreamReader = new InputStreamReader(inputStream,
                            encoding);
                }

                BufferedReader bufferedReader = new BufferedReader(
                        inputStreamReader);
                String line = "";
                // Line terminators are dropped while reading, which leaves JSON parsing
                // unaffected.
                while ((line = bufferedReader.readLine()) != null) {
                    receiveBuffer.append(line);
                }
                bufferedReader.close();
                inputStreamReader.close();
                inputStream.close();

            } else {
                // A status other than 200 gives null without reading the body, and the finally
                // block still disconnects.
                return null;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        } finally {
            // HttpURLConnectionを解放する
            if (null != con) {
                // This runs on every way out of the try block, including the early null returns.
                con.disconnect();
            }
        }

        JSONObject json;
        try {
            // An empty body or a body that is not a JSON object fails here and gives null.
            json = new JSONObject(receiveBuffer.toString());
        } catch ( JSONException e ) {
            e.printStackTrace();
            json = null;
        }

        return json;
    }

    /**
     * プログレス表示やログ表示などの同期処理を行うためのインターフェース
     */
    public interface AsynctaskCallback {
        /**
         * AsyncTask invokes these methods on the UI thread.
         */
        void preExecute();
        void progressUpdate(int progress);
        void cancel();
        void postExecute(JSONObject result);
    }

}
