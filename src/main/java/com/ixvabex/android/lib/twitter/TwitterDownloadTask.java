/*
 * Downloads a Twitter source's timeline page by page and stores new tweets and their users through
 * TwitterData. execute fetches each page from the query's URL and parses the JSON through the
 * query's accessors into TwitterContent objects. SaveDatabase then upserts each user, including
 * the resized icon, inserts the timeline row and notifies observers. Paging stops at the first
 * tweet already stored, at a short page of new tweets, or at PAGE_LIMIT. executeAsync runs the
 * same work on an AsyncTask and reports the count on the main thread.
 */
package com.ixvabex.android.lib.twitter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.ixvabex.android.lib.graphics.ThumbnailGenerater;
import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.lib.twitter.TwitterData.TimelineField;
import com.ixvabex.android.lib.twitter.TwitterData.UserField;
import com.ixvabex.android.lib.twitter.TwitterQuery.TweetInfo;
import com.ixvabex.android.lib.twitter.TwitterQuery.UserInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import jp.co.mk_group.mkportal.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterDownloadTask {
	
	/**
	 * Twitter自動更新最大ページ数
	 */
	private static final int PAGE_LIMIT = 2;
	
	/**
	 * コンストラクタ
	 */
	public TwitterDownloadTask(Context context) {
		this._context = context;
	}

	/**
	 * Twitterの更新(同期)
	 * 
	 * @param query
	 * @param enableImageBevel
	 */
	public int execute(TwitterQuery query, boolean enableImageBevel) {
		HttpClient client = new HttpClient();
		byte[] binaryData;
		String jsonData;
		
		// 最新のIDを取得
		TwitterData twitterData = TwitterData.getInstance(this._context, query);
		// The newest stored id is passed to the query's URL builder for every page.
		String latestId = twitterData.getLatestId();
		
		int page = 1;
		int totalCount = 0;
		
		for (;;) {
			try {
				// 取得
				binaryData = client.getBinary(query.getUrl(page, latestId));
				
				// String型へ
				jsonData = new String(binaryData, "UTF-8");
			} catch(HttpNetworkException e) {
				// A network or encoding failure ends the loop, and the count so far is still
				// returned.
				break;
			} catch(UnsupportedEncodingException e) {
				break;
			}
				
			// TwitterContentsの作成
			ArrayList<TwitterContent> contents = this.parseTwitterContent(query, jsonData);
			if (contents != null) {
				// counter is the number of tweets parsed from this page.
				int counter = contents.size();

				// データベースへの保存
				int insertCount = contents.size();
				if (counter > 0) {
					insertCount = this.SaveDatabase(client, query, contents, enableImageBevel);
					totalCount += insertCount;
				}
				
				// 次ページがあるかの確認
				if (counter > 0 && counter == insertCount && page + 1 <= TwitterDownloadTask.PAGE_LIMIT) {
					page++;
					continue;
				}
			}
			
			break;
		}
		
		return totalCount;
	}
	
	public interface OnExecuteAsyncFinishedListener {
		public void onFinished(int result);
	}
	
	/**
	 * Twitterの更新(非同期)
	 * 
	 * @param query
	 * @param enableImageBevel
	 */
	public void executeAsync(
			final TwitterQuery query,
			final boolean enableImageBevel,
			final OnExecuteAsyncFinishedListener onFinishedListener) {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				// Runs on the AsyncTask worker thread, so the network and database work stay off
				// the main thread.
				return TwitterDownloadTask.this.execute(query, enableImageBevel);
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				if (onFinishedListener != null) {
					// Called on the main thread with the inserted count, and skipped when no
					// listener was given.
					onFinishedListener.onFinished(result);
				}
			}
		}.execute();
	}
	
	/**
	 * TwitterContentsに変換
	 * 
	 * @param query
	 * @param json
	 * @return
	 */
	private ArrayList<TwitterContent> parseTwitterContent(TwitterQuery query, String json) {
		ArrayList<TwitterContent> contents = new ArrayList<TwitterContent>();
		
		// 最上位を配列として解析
		try {
			// The query decides how to pull the tweet array out of this source's JSON.
			JSONArray tweets = query.getTweets(json);
			
			// ツイート情報の取得
			for (int i = 0; i < tweets.length(); i++) {
				JSONObject tweet = tweets.getJSONObject(i);
				
				TwitterContent content = new TwitterContent();
				// A tweet whose fields fail to parse is skipped, and the rest of the page is kept.
				try {
					// ツイート情報
					TweetInfo tweetInfo = query.getTweetInfo(tweet);
					content.id = tweetInfo.id;
					content.text = tweetInfo.text;
					content.createdAt = tweetInfo.created_at;
					
					// ユーザ情報
					UserInfo userInfo = query.getUserInfo(tweet);
					content.user_id = userInfo.id;
					content.user_screen_name = userInfo.screen_name;
					content.user_name = userInfo.name;
					content.user_profile_image_url = userInfo.profile_image_url;
					
					// コンテントの追加
					contents.add(content);
				} catch (JSONException e) {
					// Do nothing
				}
			}
		} catch (JSONException e) {
			// Do nothing
		}
		
		// Never null; when the top-level array fails to parse, the result is whatever was
		// collected, possibly empty.
		return contents;
	}
	
	/*
	 * データベースへの保存
	 */
	private int SaveDatabase(HttpClient client, TwitterQuery query, ArrayList<TwitterContent> contents, boolean enableImageBevel) {
		// Twitterデータの取得
		TwitterData twitterData = TwitterData.getInstance(this._context, query);

		// 取得する画像サイズの設定
		int size = this._context.getResources().getDimensionPixelSize(R.dimen.twitter_user_image_size);

		// DBへの保存
		int insertCount = 0;
		// Contents are handled in the order the page listed them.
		for (TwitterContent content : contents) {
			// 該当レコードがあるかチェック (以降は保存済みとみなして終了)
			Cursor cursor = twitterData.select(content.id);
			try {
				// The first tweet already stored ends the whole batch, and everything after it is
				// treated as stored.
				if (cursor.getCount() > 0) {
					break;
				}

				// Valuesの生成
				ContentValues values = new ContentValues();

				// ユーザ情報の構築
				values.put(UserField.user_id.getName(), content.user_id);
				values.put(UserField.user_screen_name.getName(), content.user_screen_name);
				values.put(UserField.user_name.getName(), content.user_name);

				// ユーザ情報の保存
				long userIndex = 0;
				// Known users are updated and unknown ones are inserted, keyed by the Twitter user
				// id.
				Cursor userCursor = twitterData.selectUser(content.user_id);
				try {
					if (userCursor.getCount() > 0) {
						// ユーザインデックスの取得
						userCursor.moveToNext();

						userIndex = userCursor.getLong(userCursor
								.getColumnIndex(UserField.user_index.getName()));
						String profileImageUrl = userCursor
								.getString(userCursor
										.getColumnIndex(UserField.user_profile_image_url
												.getName()));

						// The icon is downloaded again only when no URL is stored or the URL
						// changed. On a download failure neither the icon nor the URL is written,
						// so the next run tries again.
						if (profileImageUrl == null
								|| !profileImageUrl
										.equals(content.user_profile_image_url)) {
							// アイコン画像の取得
							try {
								byte[] binaryImage = client.getBinary(
										content.user_profile_image_url);

								if (binaryImage != null) {
									// name() gives the constant name, which equals the column name
									// here. The image is resized to the dimension size, with the
									// optional bevel.
									values.put(UserField.user_profile_image
											.name(),
											ThumbnailGenerater.createByteArray(
													binaryImage, size, enableImageBevel));
									values.put(
											UserField.user_profile_image_url
													.getName(),
											content.user_profile_image_url);
								}
							} catch (HttpNetworkException e) {
								// Do nothing
							}
						}

						// ユーザテーブルの更新
						twitterData.updateUser(userIndex, values);
					} else {
						// アイコン画像の取得
						try {
							byte[] binaryImage = client
									.getBinary(content.user_profile_image_url);
							if (binaryImage != null) {
								values.put(UserField.user_profile_image.name(),
										ThumbnailGenerater.createByteArray(
												binaryImage, size, enableImageBevel));
								values.put(UserField.user_profile_image_url
										.getName(),
										content.user_profile_image_url);
							}
						} catch (HttpNetworkException e) {
							// Do nothing
						}

						// ユーザ情報テーブルの保存
						userIndex = twitterData.insertUser(values);
					}
				} finally {
					userCursor.close();
				}

				// A fresh set of values keeps the user columns out of the timeline insert.
				values = new ContentValues();

				// タイムラインの保存
				values.put(TimelineField.id.getName(), content.id);
				values.put(TimelineField.text.getName(), content.text);
				values.put(TimelineField.created_at.getName(),
						content.createdAt);
				values.put(TimelineField.user_index_ptr.getName(), userIndex);

				// タイムラインテーブルの保存
				twitterData.insert(values);

				insertCount++;
			} finally {
				cursor.close();
			}
		}

		// 変更通知
		if (insertCount > 0) {
			// Observers are notified only when at least one row was inserted.
			twitterData.notifyChange();
		}
		
		return insertCount;
	}
	
	/**
	 * Twitterコンテンツクラス
	 */
	private static class TwitterContent {
		String id;
		String text;
		/**
		 * Read as epoch milliseconds by the adapter's elapsed-time display.
		 */
		long createdAt;

		String user_id;
		String user_screen_name;
		String user_name;
		String user_profile_image_url;
	}
	
	/**
	 * コンテキスト
	 */
	private final Context _context;
}
