/*
 * Shows the stored tweets of one Twitter source as list rows, one row per timeline entry joined
 * with its user. The constructor takes a cursor over all of the source's rows, newest first.
 * newView inflates the layout and caches its child views in a ViewHolder. bindView then walks the
 * cursor's columns by name and fills each cached view. The adapter adds its own observer to
 * TwitterData whenever a list observer registers, so a change reported by TwitterData re-runs the
 * cursor query and redraws the list.
 */
package com.ixvabex.android.lib.twitter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.mk_group.mkportal.R;

public class TwitterAdapter extends CursorAdapter {
	/**
	 * 時間定数
	 */
	private static final int TIME_1SECOND = 1000;
	/**
	 * Durations in milliseconds; a day is 86,400,000, which still fits in an int.
	 */
	private static final int TIME_1MINITE = TIME_1SECOND * 60;
	private static final int TIME_1HOUR = TIME_1MINITE * 60;
	private static final int TIME_1DAY = TIME_1HOUR * 24;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param layout
	 * @param query
	 */
	public TwitterAdapter(Context context, int layout, TwitterQuery query) {
		// The range 0 to Long.MAX_VALUE selects every row of this source, newest first. Flag 0
		// turns off the adapter's own requery, so refreshes come only through _dataSetObserver.
		super(context, TwitterData.getInstance(context, query).select(0,
				Long.MAX_VALUE), 0);

		// レイアウトIDの保存
		this._layout = layout;

		// Twitterデータ
		this._twitterData = TwitterData.getInstance(context, query);
	}

	/**
	 * 行ビューの生成
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// レイアウトインフレーター
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// 行ビューのインフレート
		View tempView = inflater.inflate(this._layout, parent, false);
		// Lookups are done once per inflated row. Any field stays null when the layout has no view
		// with that id, and bindView then ignores that column.
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.viewText = tempView.findViewById(R.id.twitter_text);
		viewHolder.viewCreateAt = tempView
				.findViewById(R.id.twitter_create_at);
		viewHolder.viewUserScreenName = tempView
				.findViewById(R.id.twitter_user_screen_name);
		viewHolder.viewUserName = tempView.findViewById(R.id.twitter_user_name);
		viewHolder.viewBtnRetweet = tempView
				.findViewById(R.id.twitter_btn_retweet);
		viewHolder.viewUserProfileImage = tempView
				.findViewById(R.id.twitter_user_profile_image);

		// タグの保存
		tempView.setTag(viewHolder);

		return tempView;
	}

	/**
	 * 行ビューへの値バインド
	 */
	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		// 取得列を走査
		ViewHolder viewHolder = (ViewHolder) view.getTag();

		// データの取得
		String userScreenName = null;
		String text = null;
		// Columns come from the timeline and user join, so each one is matched by its name and not
		// by its position.
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			// 現在の列名の取得
			String name = cursor.getColumnName(i);

			// text is captured only when the row has a text view, and the retweet button uses it
			// later.
			if (viewHolder.viewText != null
					&& name.equals(TwitterData.Field.text.getName())) {
				text = cursor.getString(i);
				// A subclass that returns true from BindFieldView takes over this view; on false
				// the default binding below runs.
				if (!this.BindFieldView(viewHolder.viewText, cursor, i)) {
					if (viewHolder.viewText instanceof TextView) {
						((TextView) viewHolder.viewText).setText(cursor
								.getString(i).replace("\n", "")); // 設定した値だと改行二個になるので・・・
					}
				}
			} else if (viewHolder.viewCreateAt != null
					&& name.equals(TwitterData.Field.created_at.getName())) {
				if (!this.BindFieldView(viewHolder.viewCreateAt, cursor, i)) {
					if (viewHolder.viewCreateAt instanceof TextView) {
						// Elapsed milliseconds since the stored created_at, which is read as epoch
						// milliseconds.
						long createdAt = System.currentTimeMillis()
								- cursor.getLong(i);

						// The largest unit that is exceeded wins, using integer division. For
						// example, 90 minutes is 5,400,000 ms, which is over TIME_1HOUR but not
						// TIME_1DAY, so the view shows "1 時間前".
						if (createdAt > TIME_1DAY) {
							((TextView) viewHolder.viewCreateAt)
									.setText(String.format("%d 日前", createdAt
											/ TIME_1DAY));
						} else if (createdAt > TIME_1HOUR) {
							((TextView) viewHolder.viewCreateAt)
									.setText(String.format("%d 時間前", createdAt
											/ TIME_1HOUR));
						} else if (createdAt > TIME_1MINITE) {
							((TextView) viewHolder.viewCreateAt)
									.setText(String.format("%d 分前", createdAt
											/ TIME_1MINITE));
						} else {
							((TextView) viewHolder.viewCreateAt)
									.setText(String.format("%d 秒前", createdAt
											/ TIME_1SECOND));
						}
					}
				}
			} else if (viewHolder.viewUserScreenName != null
					&& name.equals(TwitterData.Field.user_screen_name.getName())) {
				// Kept for the retweet text, and only set when the screen name view exists.
				userScreenName = cursor.getString(i);
				if (!this.BindFieldView(viewHolder.viewUserScreenName, cursor, i)) {
					if (viewHolder.viewUserScreenName instanceof TextView) {
						((TextView) viewHolder.viewUserScreenName)
								.setText(cursor.getString(i));
					}
				}
			} else if (viewHolder.viewUserName != null
					&& name.equals(TwitterData.Field.user_name.getName())) {
				if (!this.BindFieldView(viewHolder.viewUserName, cursor, i)) {
					if (viewHolder.viewUserName instanceof TextView) {
						((TextView) viewHolder.viewUserName).setText(cursor
								.getString(i));
					}
				}
			} else if (viewHolder.viewUserProfileImage != null
					&& name.equals(TwitterData.Field.user_profile_image
							.getName())) {
				// ビューのバインド
				if (!this.BindFieldView(viewHolder.viewUserProfileImage,
						cursor, i)) {
					// データの取得
					if (viewHolder.viewUserProfileImage instanceof ImageView) {
						// ビットマップの削除
						if (viewHolder.bitmapUserProfileImage != null) {
							// Rows are reused, so the bitmap decoded for the previous tweet is
							// freed before a new one is decoded.
							viewHolder.bitmapUserProfileImage.recycle();
							viewHolder.bitmapUserProfileImage = null;
						}

						// バイナリデータの取得
						byte[] binaryData = cursor.getBlob(i);
						if (binaryData != null) {
							// decodeByteArray returns null for bytes it cannot decode, and the
							// image is then cleared.
							viewHolder.bitmapUserProfileImage = BitmapFactory
									.decodeByteArray(binaryData, 0,
											binaryData.length);
							((ImageView) viewHolder.viewUserProfileImage)
									.setImageBitmap(viewHolder.bitmapUserProfileImage);
						} else {
							((ImageView) viewHolder.viewUserProfileImage)
									.setImageBitmap(null);
						}
					}
				}
			}
		}

		// リツイート文字列
		final String retweetText = String.format("RT: @%s %s", userScreenName,
				text);

		// リツイートボタン
		if (viewHolder.viewBtnRetweet != null
				&& viewHolder.viewBtnRetweet instanceof ImageButton) {
			// The listener is replaced on every bind, so a reused row posts the text of the tweet
			// it now shows, captured in the final retweetText.
			viewHolder.viewBtnRetweet.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens the web compose page with the URI-encoded "RT: @name text" as the
					// status parameter.
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(String.format(
									"https://twitter.com/?status=%s",
									Uri.encode(retweetText))));
					view.getContext().startActivity(intent);
				}
			});
		}
	}

	/**
	 * フィールドの値をビューにバインド
	 */
	public boolean BindFieldView(View view, Cursor cursor, int columnIndex) {
		// Default hook that binds nothing, so every column falls through to the built-in binding.
		return false;
	}

	/**
	 * 取得
	 */
	@Override
	public final Object getItem(int position) {
		// Each position returns the same cursor object, so a later call moves the cursor under any
		// earlier result.
		Cursor cursor = this.getCursor();
		cursor.moveToPosition(position);

		return cursor;
	}

	/**
	 * 設定
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// ベースクラス
		super.registerDataSetObserver(observer);

		// 監視オブジェクトへの登録
		this._twitterData.registerDataSetObserver(this._dataSetObserver);
	}

	/**
	 * 解除
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// ベースクラス
		super.unregisterDataSetObserver(observer);

		// 監視オブジェクトへの登録解除
		this._twitterData.unregisterDataSetObserver(this._dataSetObserver);
	}

	/**
	 * データ監視
	 */
	private final DataSetObserver _dataSetObserver = new DataSetObserver() {
		/**
		 * データ変更時
		 */
		public void onChanged() {
			// Runs on the main thread because TwitterData.notifyChange posts it there. Each
			// outside registration adds this same observer to TwitterData's list once more, and
			// each unregistration removes one copy, so the two counts stay paired.
			TwitterAdapter.this.getCursor().requery();
			TwitterAdapter.this.notifyDataSetChanged();
		}
	};

	/**
	 * TwitterData
	 */
	private final TwitterData _twitterData;
	
	/**
	 * レイアウトIDの保存
	 */
	private final int _layout;

	/**
	 * ViewHolder用クラス
	 */
	private class ViewHolder {
		/**
		 * Filled once in newView and read on every bind of the reused row.
		 */
		View viewText;
		View viewCreateAt;
		View viewUserScreenName;
		View viewUserName;
		View viewBtnRetweet;
		View viewUserProfileImage;

		/**
		 * Owned by this row, so it is recycled the next time the row is bound to another image.
		 */
		Bitmap bitmapUserProfileImage;
	}
}
