/*
 * Binds rows of a product cursor from GoodsData to list row views and keeps thumbnails loaded.
 * newView builds a ViewHolder for each row, and bindView walks the cursor's columns, filling
 * title, release date, "new" mark, price and thumbnail by column name. The protected hooks let
 * subclasses take over any field or supply drawables. Missing thumbnails are fetched by a
 * background task that saves the bytes back through GoodsData. An internal observer requeries the
 * cursor whenever GoodsData reports a change, and dispose recycles tracked bitmaps and cancels
 * pending downloads.
 */
package com.ixvabex.android.reagepro.music.data.goods;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.data.goods.GoodsData.ProductField;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.co.mk_group.mkportal.R;

public class GoodsAdapter extends CursorAdapter {

	private final Context _context;
	private final int _layout;
	private final GoodsData _goodsData;
	private final SimpleDateFormat _releaseDateFormat;
	/**
	 * Soft references let holders be collected; dispose reaches only holders still alive, to
	 * recycle their bitmaps.
	 */
	private final ArrayList<SoftReference<ViewHolder>> _createdViewHolders = new ArrayList<SoftReference<ViewHolder>>();
	/**
	 * Keyed by product id, so a newer request for the same product replaces and cancels the older
	 * task.
	 */
	private final HashMap<Long, ImageDownloadTask> _imageDownloadTasks = new HashMap<Long, ImageDownloadTask>();
	/**
	 * Window in days, measured from release_date, during which the "new" mark is shown.
	 */
	private static final int NEW_DAYS = 7;

	/**
	 * Reads the product row by id, downloads its image_url, and stores the bytes as the row's
	 * image. It then paints the result only if the ImageView still shows that product.
	 */
	private class ImageDownloadTask extends AsyncTask<Void, Void, byte[]> {

		private GoodsData mGoodsData;
		private long mProductId;
		private ImageView mImageView;
		private Drawable mLoadingDrawable;

		ImageDownloadTask(GoodsData goodsData, long productId, ImageView image,
				Drawable loadingImage) {
			mGoodsData = goodsData;
			mProductId = productId;
			mImageView = image;
			mLoadingDrawable = loadingImage;
		}

		@Override
		protected void onPreExecute() {
			if (isCancelled())
				return;

			if (mLoadingDrawable != null) {
				mImageView.setImageDrawable(mLoadingDrawable);
			}
		}

		@Override
		protected byte[] doInBackground(Void... params) {
			if (isCancelled())
				return null;

			Cursor cursor = null;
			try {
				cursor = mGoodsData.selectProducts(mProductId, "all");
				// No row for this id gives null, so nothing is painted.
				if (cursor.moveToFirst() == false)
					return null;

				if(isCancelled())
					return null;

				HttpClient httpClient = new HttpClient();
				ContentValues vals = new ContentValues();
				vals.put(ProductField._id.getName(), mProductId);

				String url = cursor
						.getString(cursor
								.getColumnIndex(ProductField.image_url
										.getName()));
				if (TextUtils.isEmpty(url) == false) {
					byte[] data = httpClient.getBinary(url);
					vals.put(ProductField.image.getName(), data);

					// A task cancelled during the download neither saves nor returns the bytes.
					if (isCancelled() == false) {
						// データベースに保存します
						mGoodsData.update(vals);
						return data;
					}
				}
			} catch (HttpNetworkException e) {
			} finally {
				if(cursor != null)
					cursor.close();
			}

			// Reached on an empty URL, on cancellation, or on a swallowed HttpNetworkException;
			// onPostExecute then does nothing and the loading drawable stays.
			return null;
		}

		@Override
		protected void onPostExecute(byte[] data) {
			if(isCancelled() == false && data != null){
				// Row views are reused, and bindView tags the thumbnail with its product id
				// string. A task for product 17 whose view is now tagged "42" is therefore
				// dropped.
				if (mImageView.getTag().toString()
						.equals(Long.toString(mProductId))) {
					Bitmap bitmap = Util.resizeBitmapToFitScreen(_context, data);
					mImageView.setImageBitmap(bitmap);
				}
			}
		}
	};

	public GoodsAdapter(Context context, GoodsData goodsData, int layout,
			SimpleDateFormat releaseDateFormat) {
		// Takes its cursor from goodsData.select() at construction.
		super(context, goodsData.select(), 0);
		_context = context;
		_layout = layout;
		_releaseDateFormat = releaseDateFormat;
		_goodsData = goodsData;
	}

	protected GoodsAdapter(Context context, GoodsData goodsData, Cursor cursor,
			int layout, SimpleDateFormat releaseDateFormat) {
		// Shares a caller-given cursor; getCloneAdapter uses this constructor.
		super(context, cursor, 0);
		_context = context;
		_layout = layout;
		_releaseDateFormat = releaseDateFormat;
		_goodsData = goodsData;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
		// Every outside registration also registers the internal observer with GoodsData, and
		// unregistering mirrors this, so the calls stay paired.
		_goodsData.registerDataSetObserver(_dataSetObserver);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		_goodsData.unregisterDataSetObserver(_dataSetObserver);
	}

	private final DataSetObserver _dataSetObserver = new DataSetObserver() {
		public void onChanged() {
			// Requery comes first so that the notified list reads fresh rows.
			getCursor().requery();
			notifyDataSetChanged();
		};
	};

	/**
	 * Any view field is null when the layout lacks that id, and bindView then skips that field.
	 */
	private class ViewHolder {
		View viewNew;
		View viewTitle;
		View viewReleaseDate;
		View viewPrice;
		View viewThumbnail;
		View viewCustomImage;
		View viewCustomLabel;
		Bitmap bitmapImage;
		Bitmap bitmapThumbnail;
	}

	/**
	 * Call when the adapter is done: recycled bitmaps can no longer be drawn. cancel(false) lets a
	 * running download finish, but its onPostExecute is skipped.
	 */
	public void dispose() {
		for (SoftReference<ViewHolder> holder : _createdViewHolders) {
			ViewHolder viewHolder = holder.get();
			if (viewHolder != null) {
				if (viewHolder.bitmapImage != null)
					viewHolder.bitmapImage.recycle();

				if (viewHolder.bitmapThumbnail != null)
					viewHolder.bitmapThumbnail.recycle();
			}
		}

		for (ImageDownloadTask task : _imageDownloadTasks.values()) {
			task.cancel(false);
		}

		_imageDownloadTasks.clear();
		_createdViewHolders.clear();
	}

	@Override
	public View newView(final Context context, final Cursor cursor,
			final ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Not attached here; the list adds the row itself.
		View row = inflater.inflate(_layout, parent, false);

		ViewHolder viewHolder = new ViewHolder();
		viewHolder.viewTitle = row.findViewById(R.id.goods_title);
		viewHolder.viewReleaseDate = row.findViewById(R.id.goods_releaseDate);
		viewHolder.viewNew = row.findViewById(R.id.goods_new);
		viewHolder.viewPrice = row.findViewById(R.id.goods_price);
		viewHolder.viewThumbnail = row.findViewById(R.id.goods_thumbnail);
		viewHolder.viewCustomImage = row.findViewById(R.id.custom_list_image);
		viewHolder.viewCustomLabel = row.findViewById(R.id.custom_list_label);
		row.setTag(viewHolder);

		// ビューホルダを追跡します
		_createdViewHolders.add(new SoftReference<ViewHolder>(viewHolder));

		return row;
	}

	@Override
	public final void bindView(View row, final Context context, Cursor cursor) {

		ViewHolder viewHolder = (ViewHolder) row.getTag();
		// Each column goes to at most one branch of the else-if chain, matched by name, and only
		// when the holder has that view.
		for (int columnIndex = 0; columnIndex < cursor.getColumnCount(); columnIndex++) {

			String columnName = cursor.getColumnName(columnIndex);

			// タイトル
			if (viewHolder.viewTitle != null
					&& columnName.equals(ProductField.name.name())) {

				// The subclass hook runs first, and the default text is set only when it declines.
				if (bindFieldView(viewHolder.viewTitle, cursor, columnIndex) == false) {
					if (viewHolder.viewTitle instanceof TextView) {
						((TextView) viewHolder.viewTitle).setText(cursor
								.getString(columnIndex));
					}

				}

				// Custom image and label are handled with the name column. The base hook always
				// declines, so the base adapter hides them.
				if (viewHolder.viewCustomImage != null) {
					if (bindFieldView(viewHolder.viewCustomImage, cursor, columnIndex) == false) {
						viewHolder.viewCustomImage.setVisibility(View.GONE);
					}
				}

				if (viewHolder.viewCustomLabel != null) {
					if (bindFieldView(viewHolder.viewCustomLabel, cursor, columnIndex) == false) {
						viewHolder.viewCustomLabel.setVisibility(View.GONE);
					}
				}

			}

			// 発売日
			else if (viewHolder.viewReleaseDate != null
					&& columnName.equals(ProductField.release_date.name())) {

				if (bindFieldView(viewHolder.viewReleaseDate, cursor, columnIndex) == false) {
					if (_releaseDateFormat != null) {
						if (viewHolder.viewReleaseDate instanceof TextView) {
							// release_date is read as epoch milliseconds. The same value drives
							// the "new" mark, shown when it falls within NEW_DAYS.
							Date date = new Date(cursor.getLong(columnIndex));

							((TextView) viewHolder.viewReleaseDate)
									.setText(_releaseDateFormat.format(date)
											+ " 発売");
						}
					}
				}

				// 新着マーク
				if (viewHolder.viewNew != null) {
					// 発売から一定期間内に発売
					viewHolder.viewNew
							.setVisibility(Util.isTimeInDays(
									cursor.getLong(columnIndex), NEW_DAYS) ? View.VISIBLE
									: View.GONE);
				}
			}

			// 価格
			else if (viewHolder.viewPrice != null
					&& columnName.equals(ProductField.price.name())) {

				if (bindFieldView(viewHolder.viewPrice, cursor, columnIndex) == false) {
					// Yen sign plus grouped digits with width 3: 1234 becomes "¥1,234", and 5
					// becomes "¥  5".
					if (viewHolder.viewPrice instanceof TextView){
						((TextView) viewHolder.viewPrice).setText("\u00a5"
								+ String.format("%1$,3d",
										cursor.getInt(columnIndex)));
					}
				}
			}

			// サムネイル
			else if (viewHolder.viewThumbnail != null
					&& columnName.equals(ProductField.image.name())) {

				// カスタマイズ可能にします
				if(bindFieldView(viewHolder.viewThumbnail, cursor, columnIndex) == false){
					
					if (viewHolder.viewThumbnail instanceof ImageView) {

						// Needs an _id column in the cursor.
						final long productId = cursor.getLong(cursor
								.getColumnIndex(ProductField._id.name()));

						// The tag lets the download task check that the view still belongs to this
						// product.
						viewHolder.viewThumbnail.setTag(Long
								.toString(productId));

						// The previous row's bitmap is freed before this view is rebound.
						if (viewHolder.bitmapThumbnail != null) {
							viewHolder.bitmapThumbnail.recycle();
							viewHolder.bitmapThumbnail = null;
						}

						// A stored blob is decoded directly. A null image falls back to
						// downloading from image_url, and without a URL to the default drawable.
						if (cursor.isNull(columnIndex) == false) {
							byte[] buffer = cursor.getBlob(columnIndex);
							if (buffer != null) {
								viewHolder.bitmapThumbnail = Util
										.resizeBitmapToFitScreen(context,
												buffer);
								((ImageView) viewHolder.viewThumbnail)
										.setImageBitmap(viewHolder.bitmapThumbnail);
							} else {
								((ImageView) viewHolder.viewThumbnail)
										.setImageBitmap(null);
							}
						} else {

							String url = cursor
									.getString(cursor
											.getColumnIndex(ProductField.image_url
													.name()));

							// データベースにサムネイル画像格納されていない場合、オンラインダウンロードタスクを起動します
							if (TextUtils.isEmpty(url) == false) {
								onMissingImage((ImageView) viewHolder.viewThumbnail,
										productId);
							} else {
								// url が無いので、最後の手段でデフォルトイメージを設定しようとします。
								Drawable drawable = getDefaultThumbnailDrawable();
								// Only a BitmapDrawable is accepted. Otherwise, as with the base
								// null default, the thumbnail is hidden.
								if (drawable == null
										|| (drawable instanceof BitmapDrawable) == false) {
									((ImageView) viewHolder.viewThumbnail).setVisibility(View.GONE);
								} else {
									((ImageView) viewHolder.viewThumbnail)
											.setImageDrawable(drawable);
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public final Object getItem(int position) {
		Cursor cursor = getCursor();
		// Moves the adapter's shared cursor and returns it, so callers must read the row before
		// another position is requested.
		cursor.moveToPosition(position);
		return cursor;
	}

	public final GoodsAdapter getCloneAdapter(int layout, Drawable defaultPhoto,
			SimpleDateFormat releaseDateFormat) {
		// The clone shares this adapter's cursor and GoodsData, with its own layout and date
		// format.
		return new GoodsAdapter(_context, _goodsData, getCursor(), layout,
				releaseDateFormat);
	}

	public Cursor newCursor(int dataType, int recCount) {
		// Returns a new cursor from GoodsData; it is not attached to this adapter.
		return _goodsData.select(dataType, recCount);
	}

	/**
	 * サムネイル無しイメージをオンラインからダウンロードする場合
	 * @param view
	 * @param productId
	 */
	protected void onMissingImage(ImageView view, long productId) {
		// cancel(false) does not stop a running download, but the old task's result is then
		// ignored in onPostExecute.
		if (_imageDownloadTasks.containsKey(productId)) {
			_imageDownloadTasks.get(productId).cancel(false);
			_imageDownloadTasks.remove(productId);
		}

		ImageDownloadTask task = new ImageDownloadTask(_goodsData, productId,
				view, getDefaultLoadingDrawable());
		_imageDownloadTasks.put(productId, task);
		task.execute((Void) null);
	}

	/**
	 * カスタムビューにカスタム動作をバインドします
	 * 
	 * @param view
	 * @param cursor
	 * @param columnIndex
	 */
	public boolean bindFieldView(View view, Cursor cursor, int columnIndex){
		// Returning false keeps the built-in binding; subclasses return true once they have bound
		// the view themselves.
		return false;
	}
	
	/**
	 * デフォルトの「ロード中」ドローアブルを取得します
	 */
	protected Drawable getDefaultLoadingDrawable() {
		// Null leaves the ImageView unchanged until the download finishes.
		return null;
	}

	/**
	 * サムネイルイメージが無い商品のために、デフォルトイメージを取得します
	 */
	protected Drawable getDefaultThumbnailDrawable() {
		// Null makes bindView hide the thumbnail of a product with neither image nor URL.
		return null;
	}
}
