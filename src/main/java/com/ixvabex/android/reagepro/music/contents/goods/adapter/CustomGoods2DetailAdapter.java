/*
 * Displays the goods items of one group, chosen by groupCD, from AvexGoods2Data's cursor. newView
 * inflates the layout, applies colours from ConfigurationManager and stores a ProductViewHolder in
 * the view's tag. bindView walks the cursor columns by name: it decodes a stored image blob or
 * starts an ImageDownloadTask, and it also sets the product type and the yen price. The task
 * downloads the image and writes the bytes back with the row id. It shows the image only if the
 * ImageView's tag still holds that id. Registering any observer on the adapter also registers an
 * internal observer on the data source that requeries the cursor and redraws the list.
 */
package com.ixvabex.android.reagepro.music.contents.goods.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.data.goods.Goods2Data;
import com.ixvabex.android.reagepro.music.data.goods.avex.AvexGoods2Data;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.co.mk_group.mkportal.R;

public class CustomGoods2DetailAdapter extends CursorAdapter {

	private Fragment 						_fragment;
	private Context 						_context;
	private DataSourceManager.DataSourceInfo 		_dataSource;
	private Goods2Data 						_goods2Data;
	private int 							_textMainColor;
	private int 							_textTitleColor;
	private int 							_textSubColor;
	private int 							_baseBGColor;
	private int 							_textBGColor;
	private int 							_layout;
	private String							_groupCD;

	private static final SimpleDateFormat FORMAT_RELEASE_DATE = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);

	/**
	 * Maps each row id to its most recent download task; an entry is removed only when a newer
	 * request for the same id replaces it.
	 */
	private final HashMap<Long, ImageDownloadTask> _imageDownloadTasks = new HashMap<Long, ImageDownloadTask>();
	private final DataSetObserver _dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// The cursor is requeried before notifying, so the redraw reads the rows as they are
			// after the data change.
			CustomGoods2DetailAdapter.this.getCursor().requery();
			CustomGoods2DetailAdapter.this.notifyDataSetChanged();
		}
	};

	/*--------------------------------------------------------------------------------

		コンストラクタ

	--------------------------------------------------------------------------------*/
	public CustomGoods2DetailAdapter(Fragment fragment,
		   							 int layout,
									 DataSourceManager.DataSourceInfo dataSource,
									 String groupCD) {
		// Flags 0 turns off CursorAdapter's automatic requery; refreshes come through
		// _dataSetObserver instead.
		super(fragment.getActivity(),
				AvexGoods2Data.getInstance(fragment.getActivity()).selectGoods2Item(groupCD),
				0);

		_context    = fragment.getActivity().getApplicationContext();
		_fragment	= fragment;
		_dataSource = dataSource;
		_layout  	= layout;
		_groupCD 	= groupCD;
		_goods2Data = AvexGoods2Data.getInstance(_fragment.getActivity());
	}

	/*--------------------------------------------------------------------------------

		ビュー作成

	--------------------------------------------------------------------------------*/
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		int position = cursor.getPosition();

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(_layout, parent, false);

		// ConfigurationManager 取得
		ConfigurationManager configMgr = ConfigurationManager.getInstance(_fragment.getActivity());

        // 各色設定
		_textMainColor 		= configMgr.getColor("default_contents_main_text_color", Color.BLACK);
		// The colours are read from configuration again on every newView call, and each call
		// overwrites the fields.
		_textTitleColor 	= configMgr.getColor("default_contents_title_text_color", Color.BLACK);
		_textSubColor 		= configMgr.getColor("default_contents_sub_text_color", Color.BLACK);
		_baseBGColor  		= configMgr.getColor("default_contents_base_background_color", Color.WHITE);
		_textBGColor  		= configMgr.getColor("default_contents_text_background_color", Color.WHITE);
		int headerKeyColor 	= configMgr.getColor("default_title_key_color", Color.CYAN);

    	Drawable drawalbeDot = _fragment.getActivity().getResources().getDrawable(R.drawable.shape_rounded_square);
    	drawalbeDot.setColorFilter(headerKeyColor, PorterDuff.Mode.SRC_ATOP);

	    ProductViewHolder holder = setUpView(v);
	    holder.productContainerMain.setBackgroundColor(_baseBGColor);
	    holder.goods2ListElement.setBackgroundColor(_textBGColor);

	    holder.packagePrdType.setTextColor(_textSubColor);
	    holder.productPrice.setTextColor(_textMainColor);

		// bindView gets the holder back from this tag instead of calling findViewById again.
		v.setTag(holder);

		return v;
	}

	/*--------------------------------------------------------------------------------

		クラス

	--------------------------------------------------------------------------------*/
	private class ProductViewHolder {
		/**
		 * Holds the bitmap this holder decoded, so it can be recycled before the holder is bound
		 * to another row.
		 */
		Bitmap bitmapImage;
		LinearLayout productContainerMain;
		LinearLayout goods2ListElement;
      	ImageView packageImage;
      	TextView packagePrdType;
      	TextView productPrice;
	}

	/*--------------------------------------------------------------------------------

		ビュー設定

	--------------------------------------------------------------------------------*/
	private ProductViewHolder setUpView(View view) {
		ProductViewHolder holder = new ProductViewHolder();

		holder.productContainerMain = (LinearLayout) view.findViewById(R.id.goods2_group_list_item);
		holder.goods2ListElement = (LinearLayout) view.findViewById(R.id.goods2_list_element);
      	holder.packageImage = (ImageView) view.findViewById(R.id.goods2_new_album_image);
      	holder.packagePrdType = (TextView) view.findViewById(R.id.goods2_prd_type);
      	holder.productPrice = (TextView) view.findViewById(R.id.goods2_price);

		return holder;
	}

	/*--------------------------------------------------------------------------------

		画像ダウンロードクラス

	--------------------------------------------------------------------------------*/
	private static class ImageDownloadTask extends AsyncTask<String, Void, byte[]> {

		/**
		 * The class is static and keeps only the data source, row id, target view and loading
		 * image, not the adapter.
		 */
		private Goods2Data mGoods2Data;
		private long dbId;
		private ImageView mImageView;
		private Drawable mLoadingDrawable;

		ImageDownloadTask(Goods2Data goods2Data, long dbId, ImageView imageView, Drawable loadingDrawable) {
			mGoods2Data = goods2Data;
			this.dbId = dbId;
			mImageView = imageView;
			mLoadingDrawable = loadingDrawable;
		}

		@Override
		protected void onPreExecute() {
			if (isCancelled()) {
				return;
			}
			// The loading drawable is shown only when one was given; otherwise the view keeps its
			// current image.
			if (mLoadingDrawable != null) {
				mImageView.setImageDrawable(mLoadingDrawable);
			}
		}

		@Override
		protected byte[] doInBackground(String... urls) {
			try {
				if (isCancelled()) {
					return null;
				}

				HttpClient http = new HttpClient();
				ContentValues values = new ContentValues();
				values.put("_id", dbId);

				byte[] image = null;
				// An empty URL skips the download, so the task returns null and the view is left
				// unchanged.
				if (!TextUtils.isEmpty(urls[0])) {
					image = http.getBinary(urls[0]);
					values.put("head_image", image);

					// Cancellation is checked after the download and before the database write, so
					// a cancelled task stores nothing.
					if (isCancelled()) {
						return null;
					}

					// The values hold the row's _id and the downloaded bytes under head_image for
					// the database update.
					mGoods2Data.updateGoods2ItemImage(values);
				}

				// Any exception falls through to return null, so the view keeps showing the
				// loading drawable.
				return image;
			}
			catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(byte[] result) {
			if (isCancelled()) {
				return;
			}

			// bindView tags the ImageView with its current row id. If the view was rebound to
			// another row while this ran (task id 7, tag now 12), the result is not shown.
			if (result != null && mImageView.getTag().toString().equals(Long.toString(dbId))) {
				Bitmap image = BitmapFactory.decodeByteArray(result, 0, result.length);
				mImageView.setImageBitmap(image);
			}
		}
	}

	/*--------------------------------------------------------------------------------

		バインドビュー

	--------------------------------------------------------------------------------*/
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		ProductViewHolder holder = (ProductViewHolder) view.getTag();

		int position = cursor.getPosition();

		// fields data
		int productId = cursor.getInt(cursor.getColumnIndex("_id"));

		// Each column is handled according to its name, so column order in the cursor does not
		// matter.
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			String name = cursor.getColumnName(i);

			if (holder.packageImage != null && name.equals("head_image")) {
				long dbId = cursor.getLong(cursor.getColumnIndex("_id"));
				// The tag is set before any image work, so a pending task for the row this view
				// showed before finds a different id and does not draw.
				holder.packageImage.setTag(dbId);//INVALIDで書き換えページが表示されていてもTag値で上書かないように
				//前回読み込みをクリア
				if (holder.bitmapImage != null) {
					// The bitmap from the previous bind is recycled before a new one is decoded
					// into this holder.
					holder.bitmapImage.recycle();
					holder.bitmapImage = null;
				}
				if(!cursor.isNull(i)) {
					byte[] pkg = cursor.getBlob(i);
					if (pkg != null) {
						holder.bitmapImage = BitmapFactory.decodeByteArray(pkg, 0, pkg.length);
						holder.packageImage.setImageBitmap(holder.bitmapImage);
					}
					else {
						holder.packageImage.setImageBitmap(null);
					}
				}
				else {
					// With no stored blob, the image is downloaded from the row's head_image_url.
					String url = cursor.getString(cursor.getColumnIndex("head_image_url"));
					if (!TextUtils.isEmpty(url)) {
						//画像URLがある場合 ダウンロード
						onMissingImage(url, holder.packageImage, dbId);
					}
					else {
						// With neither a blob nor a URL, the loading image is decoded as a
						// placeholder and kept for later recycling.
						holder.bitmapImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_rss_loading);
						holder.packageImage.setImageBitmap(holder.bitmapImage);
					}
				}
			}
			else if (holder.packagePrdType != null && name.equals("prd_name")) {
				holder.packagePrdType.setText(cursor.getString(i));
			}
			else if (holder.productPrice != null && name.equals("price")) {

				// A price of zero or less hides the view, but the text is still set. The JAPAN
				// currency format writes 1500 as 1,500 with a yen sign and no decimals.
				if (cursor.getDouble(i) <= 0) {
					holder.productPrice.setVisibility(View.GONE);
				}
				else {
					holder.productPrice.setVisibility(View.VISIBLE);
				}
				NumberFormat formetter = NumberFormat.getCurrencyInstance(Locale.JAPAN);
				holder.productPrice.setText(formetter.format(cursor.getDouble(i)));
			}
		}
	}

	protected String formatReleaseDate(Date releaseDate) {
		// Gives zero-padded year.month.day using the static formatter that all instances share.
		return FORMAT_RELEASE_DATE.format(releaseDate);
	}

	@Override
	public final Object getItem(int position) {
		Cursor c = getCursor();
		// Returns the adapter's cursor itself, moved to the given row. Callers must read that row
		// before anything else moves the cursor.
		c.moveToPosition(position);
		return c;
	}

	protected Drawable getDefaultLoadingDrawable() {
		// A new drawable is loaded on each call, so every task gets its own instance.
		return _fragment.getActivity().getResources().getDrawable(R.drawable.default_rss_loading);
	}

	protected void onMissingImage(String imageUrl, ImageView imageView, long dbId) {
		//すでにタスクあれば実行中のものがあれば kill
		if (_imageDownloadTasks.containsKey(dbId)) {
			// cancel(false) does not interrupt a running download. The task stops at its own
			// isCancelled checks, and its result is not shown once cancelled.
			_imageDownloadTasks.get(dbId).cancel(false);
			_imageDownloadTasks.remove(dbId);
		}

		ImageDownloadTask task = new ImageDownloadTask(_goods2Data, dbId, imageView, getDefaultLoadingDrawable());
		_imageDownloadTasks.put(dbId, task);
		task.execute(imageUrl);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
		// Every outside observer also adds the internal observer to the data source, and
		// unregisterDataSetObserver removes it the same way.
		_goods2Data.registerDataSetObserver(_dataSetObserver);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		_goods2Data.unregisterDataSetObserver(_dataSetObserver);
	}

	public class Holder {
		int discNum;
		int trackNum;
		String prodCD;
	}
}
