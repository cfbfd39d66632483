/*
 * Fetches a URL's text on a background thread, line by line. It passes the result to the listener
 * on the main thread. Any failure yields an empty string.
 */
package jp.co.garvebex.sdk.push.utils;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * download json
 *
 */
public class DownloadJson extends AsyncTask<String, String, String> {

    private String requestUrl; //URL
    private ListenerDownload _listerDownload;

    /**
     * init virable
     *
     * @param requestUrl
     * @param listenerDownload
     */
    public DownloadJson(String requestUrl, ListenerDownload listenerDownload) {
        this.requestUrl = requestUrl;
        _listerDownload = listenerDownload;
    }

    /**
     * getdata request url
     */
    protected String doInBackground(String... args) {
        // Stays "" if opening or reading fails, so the listener cannot tell a failure from an
        // empty reply.
        String responseString = "";
        try {
            URL url = new URL(requestUrl);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                    url.openStream()));

            String readLine;
            while ((readLine = bufferedReader.readLine()) != null) {
                // readLine strips line terminators, so multi-line replies arrive joined into one
                // line.
                responseString += readLine;
            }

            bufferedReader.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return responseString;
    }

    protected void onPostExecute(String response) {
        if (_listerDownload != null) {
            _listerDownload.onSuccess(response);
        }
    }

    //callback event
    public interface ListenerDownload {
        void onSuccess(String response);
    }
}
