/*
 * Fetches one URL with a GET on a background thread, reads the whole body into memory and parses
 * it as a single JSON object. Each AsyncTask lifecycle hook hands off to the matching
 * AsyncCallback method on the UI thread, so the caller sees preExecute, then progress updates,
 * then either postExecute or cancel. Progress is a percentage of the declared Content-Length, with
 * a final 100 after the last chunk. A missing URL, a non-200 status, an I/O error or unparsable
 * JSON all give a null result.
 */
package com.ixvabex.android.reagepro.music.contents.photomap;

import android.os.AsyncTask;

import com.ixvabex.android.lib.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous GET of the photo API.
 * <p>
 * <code>execute(url)</code> fetches the URL (photo_map_api_url with the
 * productid/startx/starty/endx/endy/limit/startindex query) and hands the JSON
 * answer (<code>{result, code, all_count, items:[{id, thumbnail, description,
 * latitude, longitude}]}</code>) to {@link AsyncCallback#postExecute(JSONObject)},
 * or null when the request or the parsing failed.
 */
public class PhotoMapAPI extends AsyncTask<String, Integer, JSONObject> {

	private static final String TAG = "PhotoMapAPI";
	/**
	 * Used for both the connect and the read timeout, in milliseconds, so either phase may take up
	 * to 30 seconds before an IOException ends the request with null.
	 */
	private static final int TIMEOUT = 30000;

	/**
	 * Must not be null: every lifecycle hook calls it without a check.
	 */
	private final AsyncCallback mAsyncCallback;

	public PhotoMapAPI(AsyncCallback asyncCallback) {
		mAsyncCallback = asyncCallback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mAsyncCallback.preExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// Only the first value is passed on; doInBackground publishes exactly one value per call.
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
		// After cancel() AsyncTask runs onCancelled instead of onPostExecute, so the callback
		// receives cancel and no postExecute.
		mAsyncCallback.cancel();
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		// Returns before any connection is opened; the null result reaches postExecute like any
		// other failure.
		if (params == null || params.length == 0 || params[0] == null) {
			return null;
		}

		HttpURLConnection con = null;
		InputStream in = null;
		try {
			con = (HttpURLConnection) new URL(params[0]).openConnection();
			con.setRequestMethod("GET");
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			con.connect();

			// Only 200 counts as success; any other status, including other 2xx codes, gives null.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "photo API answered " + con.getResponseCode());
				return null;
			}

			// This is -1 when the length is unknown; then only the final 100 is published.
			int length = con.getContentLength();
			in = con.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				// Cancellation is checked once per chunk; returning here still runs the finally
				// block that closes the stream and connection.
				if (isCancelled()) {
					return null;
				}
				body.write(buffer, 0, read);
				if (length > 0) {
					// The long multiplication keeps large bodies from overflowing int; for example
					// 2048 of 8192 bytes gives 2048 * 100 / 8192 = 25.
					publishProgress((int) (body.size() * 100L / length));
				}
			}
			publishProgress(100);
			// The body is decoded as UTF-8 whatever charset the response declares.
			return new JSONObject(body.toString("UTF-8"));
		} catch (IOException e) {
			Log.e(TAG, "photo API request failed", e);
			return null;
		} catch (JSONException e) {
			Log.e(TAG, "photo API answer is not JSON", e);
			return null;
		} finally {
			// Runs on every path, early returns included, closing the stream before disconnecting.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * Callback of the request, called on the UI thread
	 */
	public interface AsyncCallback {
		void preExecute();

		void postExecute(JSONObject result);

		void progressUpdate(int progress);

		void cancel();
	}
}
