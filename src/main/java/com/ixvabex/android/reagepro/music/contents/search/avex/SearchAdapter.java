/*
 * Backs a list of product search results fetched from a JSON search API and shows each as a row
 * with a thumbnail, a title and a type-and-price line. A caller runs query off the main thread,
 * gets a SearchResult page (or an error result), and passes it to mergeResult, which appends its
 * items to mAdapter's list and refreshes the list view. getView binds rows through a cached
 * ViewHolder and starts an ImageDownloadTask per row. The row's product code, stored as the
 * ImageView tag, lets a finished download check that the row still shows the same product.
 */
package com.ixvabex.android.reagepro.music.contents.search.avex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.reagepro.music.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.mk_group.mkportal.R;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchAdapter extends BaseAdapter {

	/**
	 * One product from the search response; the empty and zero defaults are overwritten field by
	 * field in fromJSONObject.
	 */
	public static class SearchResultItem {
		private String imageUrl = "";

		private String mobileUrl = "";

		private String prdName = "";
		private String packageTypeCd = "";
		private String prdType = "";
		private int price = 0;
		private String releaseDate = "";
		private String prdCd = "";
		private String prdComment = "";
		private String tokuten = "";
		private String artistName = "";

		private String category = "";
		private String trial = "";
		private String online = "";

		private String shareUrl = "";
		private String detailUrl = "";
		private String genre = "";

		public String getImageUrl() {
			return imageUrl;
		}

		public String getMobileUrl() {
			return mobileUrl;
		}

		public String getPrdName() {
			return this.prdName;
		}

		public String getPackageTypeCd() {
			return this.packageTypeCd;
		}

		public String getPrdType() {
			return this.prdType;
		}

		public int getPrice() {
			return this.price;
		}

		public String getReleaseDate() {
			return this.releaseDate;
		}

		public String getPrdCd() {
			return this.prdCd;
		}

		public String getPrdComment() {
			return this.prdComment;
		}

		public String getTokuten() {
			return this.tokuten;
		}

		public String getArtistName() {
			return this.artistName;
		}

		public String getCategory() {
			return this.category;
		}

		public String getTrial() {
			return this.trial;
		}

		public String getOnline() {
			return this.online;
		}

		public String getShareUrl() {
			return this.shareUrl;
		}

		public String getDetailUrl() {
			return this.detailUrl;
		}

		public String getGenre() {
			return this.genre;
		}

		/**
		 * Uses getString and getInt, which throw JSONException when a key is absent or price is
		 * not numeric, so one incomplete entry fails the whole page and query turns it into an
		 * error result.
		 */
		static SearchResultItem fromJSONObject(JSONObject json)
				throws JSONException {
			SearchResultItem item = new SearchResultItem();

			item.imageUrl = json.getString("image_url");
			item.mobileUrl = json.getString("mobile_url");
			item.prdName = json.getString("prd_name");
			item.packageTypeCd = json.getString("package_type_cd");
			item.prdType = json.getString("prd_type");
			item.price = json.getInt("price");
			item.releaseDate = json.getString("release_date");
			item.prdCd = json.getString("prd_cd");
			item.prdComment = json.getString("prd_comment");
			item.tokuten = json.getString("tokuten");
			item.artistName = json.getString("artist_name");

			item.category = json.getString("category");
			item.trial = json.getString("trial");
			item.online = json.getString("online");

			item.shareUrl = json.getString("share_url");
			item.detailUrl = json.getString("detail_url");
			item.genre = json.getString("genre");

			return item;
		}
	}

	/**
	 * One page of results: totalCount is the server's total across all pages, while items holds
	 * only this page.
	 */
	public static class SearchResult {
		private int totalCount = 0;
		private boolean isError = false;

		private List<SearchResultItem> items;

		public int getTotalCount() {
			return totalCount;
		}

		public boolean isError() {
			return isError;
		}

		/**
		 * Counts zero instead of throwing when items was never set.
		 */
		public int getItemsCount() {
			return this.items != null ? this.items.size() : 0;
		}
	}

	private Context mContext;

	private String mApiUrl;
	private String mApiKey;

	/**
	 * Grows only through mergeResult and is never cleared here, so every merged page stays
	 * appended.
	 */
	private List<SearchResultItem> mItems = new ArrayList<SearchResultItem>();

	/**
	 * Keyed by product code, so onMissingImage can find and cancel an earlier download for the
	 * same product.
	 */
	private final HashMap<String, ImageDownloadTask> _imageDownloadTasks = new HashMap<String, ImageDownloadTask>();

	private int mTextColor;

	/**
	 * The arguments bundle must carry "api_url" and "api_key"; color is applied to the title and
	 * info text of each newly inflated row.
	 */
	public SearchAdapter(Context context, Bundle arguments, int color) {
		mContext = context;

		mApiUrl = arguments.getString("api_url");
		mApiKey = arguments.getString("api_key");

		mTextColor = color;
	}

	/**
	 * Blocking network call that must run off the main thread, which is why SearchFragment calls
	 * it from AsyncTasks. Example: keyword "abc", limit 20, offset 40 sends GET
	 * mApiUrl?api_key=…&keyword=abc&os=Android&version=…&limit=20&offset=40, with the parameters
	 * URL-encoded as UTF-8.
	 */
	public SearchResult query(String keyword, int limit, int offset) {
		HttpClient httpClient = new HttpClient();

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("api_key", mApiKey));
		params.add(new BasicNameValuePair("keyword", keyword));
		params.add(new BasicNameValuePair("os", "Android"));
		params.add(new BasicNameValuePair("version", Util
				.getVersionName(mContext)));
		params.add(new BasicNameValuePair("limit", Integer.toString(limit)));
		params.add(new BasicNameValuePair("offset", Integer.toString(offset)));

		String additionalQueryString = URLEncodedUtils.format(params, "UTF-8");
		HttpGet httpRequest = new HttpGet(mApiUrl + "?" + additionalQueryString);
		try {
			HttpResponse response = httpClient.execute(httpRequest);
			// Any status other than 200 skips parsing and falls through to the same error result
			// as a thrown exception.
			if (response.getStatusLine().getStatusCode() == 200) {
				String searchStr = EntityUtils.toString(response.getEntity());
				return parseSearchResponse(searchStr);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The error result still gets an empty list, so mergeResult and getItemsCount can take it
		// without a null check.
		SearchResult result = new SearchResult();
		result.items = new ArrayList<SearchResultItem>();
		result.isError = true;

		return result;
	}

	/**
	 * SearchFragment calls this from onPostExecute, so the list change and notifyDataSetChanged
	 * happen on the main thread.
	 */
	public void mergeResult(SearchResult result) {
		mItems.addAll(result.items);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its holder in the view tag; the text colour is set only when a row
		// is first inflated.
		ViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(
					R.layout.contents_avex_search_list_item, parent, false);

			holder = new ViewHolder();
			holder.thumbnail = (ImageView) convertView
					.findViewById(R.id.search_result_thumbnail);
			holder.title = (TextView) convertView
					.findViewById(R.id.search_result_title);
			holder.info = (TextView) convertView
					.findViewById(R.id.search_result_info);

			holder.title.setTextColor(mTextColor);
			holder.info.setTextColor(mTextColor);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SearchResultItem item = mItems.get(position);

		// The tag is written before any download starts so that ImageDownloadTask can tell on
		// completion whether this row has been rebound to another product.
		holder.thumbnail.setTag(item.getPrdCd());
		// A row without a product code starts no download and hides its thumbnail.
		if (!TextUtils.isEmpty(item.getPrdCd())) {
			onMissingImage(holder.thumbnail, item.getPrdCd(), item.getImageUrl());
		} else {
			holder.thumbnail.setVisibility(View.GONE);
		}

		holder.title.setText(item.getPrdName());

		// Shows the product type in brackets and the price in yen marked as excluding tax, e.g.
		// type "CD" and price 3000 give "[CD]  ¥3000(税抜)".
		holder.info.setText(String.format("[%s]  ¥%s(税抜)",
				item.getPrdType(),
				item.getPrice()));

		return convertView;
	}

	/**
	 * Expects a top-level object with an integer "total" and an array "result"; a missing key
	 * throws JSONException, which query turns into an error result.
	 */
	private SearchResult parseSearchResponse(String json)
			throws JSONException {
		SearchResult result = new SearchResult();

		result.totalCount = new JSONObject(json).getInt("total");

		JSONArray items = new JSONObject(json).getJSONArray("result");
		List<SearchResultItem> arr = new ArrayList<SearchResultItem>();
		for (int i = 0; i < items.length(); i++) {
			arr.add(SearchResultItem.fromJSONObject(items.getJSONObject(i)));
		}
		result.items = arr;

		return result;
	}

	/**
	 * Each bind starts a fresh download, first cancelling any task still registered for the same
	 * product code, so only the newest task per code stays in the map.
	 */
	private void onMissingImage(ImageView imageView, String tag, String url) {
		if (_imageDownloadTasks.containsKey(tag)) {
			_imageDownloadTasks.get(tag).cancel(false);
			_imageDownloadTasks.remove(tag);
		}

		ImageDownloadTask task = new ImageDownloadTask(tag, url, imageView,
				mContext.getResources().getDrawable(
						R.drawable.default_rss_loading));
		_imageDownloadTasks.put(tag, task);
		task.execute((Void) null);
	}

	/**
	 * Static, so a task holds its ImageView but no reference to the adapter.
	 */
	private static class ImageDownloadTask extends AsyncTask<Void, Void, byte[]> {
		private String mPrdCd;
		private String mImageUrl;
		private ImageView mImageView;
		private Drawable mLoadingDrawable;

		ImageDownloadTask(String tag, String url, ImageView imageView,
				Drawable loadingDrawable) {
			mPrdCd = tag;
			mImageUrl = url;
			mImageView = imageView;
			mLoadingDrawable = loadingDrawable;
		}

		/**
		 * The loading drawable stays in place until bytes arrive, and also stays if the download
		 * fails.
		 */
		@Override
		protected void onPreExecute() {
			if (isCancelled())
				return;

			if (mLoadingDrawable != null) {
				mImageView.setImageDrawable(mLoadingDrawable);
			}
		}

		/**
		 * A network failure yields null, which onPostExecute treats as nothing to show.
		 */
		@Override
		protected byte[] doInBackground(Void... params) {
			if (isCancelled())
				return null;

			HttpClient httpClient = new HttpClient();

			try {
				byte[] image = httpClient.getBinary(mImageUrl);
				return image;
			} catch (HttpNetworkException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(byte[] result) {
			if (isCancelled())
				return;

			// Skip if the view has since been recycled for another item
			if (result != null && mImageView.getTag().toString().equals(mPrdCd)) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(result, 0,
						result.length);

				mImageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Caches the three child views of a row so rebinding avoids repeated findViewById calls.
	 */
	private class ViewHolder {
		ImageView thumbnail;
		TextView title;
		TextView info;
	}
}
