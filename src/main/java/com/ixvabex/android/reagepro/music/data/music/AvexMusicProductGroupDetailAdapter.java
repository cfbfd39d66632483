/*
 * Binds the rows of the discography package cursor for one group, obtained from
 * AvexMusicData.selectDiscographyPackage, into list items that show the package image, type, name,
 * release date, price and product code. newView inflates a row, colours it from
 * ConfigurationManager and stores a ProductViewHolder as the view's tag. bindView reads that
 * holder back and fills widgets by walking the cursor's columns by name. When a row has no stored
 * image but has an image_url, onMissingImage starts an ImageDownloadTask keyed by product code,
 * and a newer request cancels an older one. Registering a list observer also hooks
 * _dataSetObserver into the AvexMusicData singleton, so album data changes requery the cursor.
 */
package com.ixvabex.android.reagepro.music.data.music;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.reagepro.music.ConfigurationManager;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.co.mk_group.mkportal.R;

public class AvexMusicProductGroupDetailAdapter extends CursorAdapter {
	/**
	 * A single static formatter shared by every adapter instance; it writes year, month and day
	 * separated by dots.
	 */
	private static final SimpleDateFormat FORMAT_RELEASE_DATE = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);
	/**
	 * Group code passed to every ImageDownloadTask together with the row's product code.
	 */
	private String _groupCD;
	private Fragment _fragment;
	private AvexMusicData _avexMusicData;
	private int _layout;
	private Bundle _bundle = null;
	private Context _context;
	/**
	 * These four colours are read again from ConfigurationManager on every newView call, so each
	 * newly created row overwrites them.
	 */
	private int _textMainColor;
	private int _textSubColor;
	private int _baseBGColor;
	private int _textBGColor;
	/**
	 * Static, so one player and one pause flag are shared by all instances and reached through
	 * StopSamplePlay and PauseSamplePlay.
	 */
	private static MediaPlayer _mediaPlayer = null;
	private static boolean _isPaused = false;
	/**
	 * Refreshes the cursor when the album data changes.
	 */
	private final DataSetObserver _dataSetObserver = new DataSetObserver() {
		// Requery reloads the rows from the database, then notifyDataSetChanged makes the list
		// rebind its visible rows against the new data.
		@Override
		public void onChanged() {
			// Force mCursor to refresh itself
			getCursor().requery();
			notifyDataSetChanged();
		}
	};

	public class Holder {
		String prodCD;
		int trackNum;
		int discNum;
	}

	/**
	 * Maps product CDs to the ImageDownloadTask that has been queued to download images
	 * for those CDs. A pending task for the same product is cancelled before a new one
	 * is started.
	 */
	private final HashMap<String, ImageDownloadTask> _imageDownloadTasks =
		new HashMap<String, ImageDownloadTask>();
	
	/**
	 * Static nested class, so it holds no adapter reference; everything it needs is passed to the
	 * constructor. It returns null on an empty URL, a network failure or cancellation, and
	 * onPostExecute ignores null.
	 */
	private static class ImageDownloadTask extends AsyncTask<Void, Void, byte[]> {
		private String mGroupCD;
		private String mProductCD;
		private ImageView mImageView;
		private Drawable mLoadingDrawable;
		private AvexMusicData mMusicData;

		ImageDownloadTask(AvexMusicData data, String groupCD, String productCD,
			ImageView view, Drawable loadingDrawable) {
			mMusicData = data;
			mGroupCD = groupCD;
			mProductCD = productCD;
			mImageView = view;
			mLoadingDrawable = loadingDrawable;
		}

		@Override
		protected void onPreExecute() {
			if (isCancelled()) {
				return;
			}
			// Shows the loading drawable while the fetch runs; a null drawable leaves the current
			// image in place.
			if (mLoadingDrawable != null) {
				mImageView.setImageDrawable(mLoadingDrawable);
			}
		}

		@Override
		protected byte[] doInBackground(Void... params) {
			if (isCancelled()) {
				return null;
			}
			try {
				if (isCancelled()) {
					return null;
				}
				HttpClient httpClient = new HttpClient();
				String imageUrl =
					mMusicData.getDiscographyPackageImageUrl(mGroupCD, mProductCD);

				byte[] imageData = null;
				// An empty URL skips the request and returns null, so the view keeps the loading
				// drawable.
				if (!TextUtils.isEmpty(imageUrl)) {
					imageData = httpClient.getBinary(imageUrl);
					// Checked again after the blocking download, so a task cancelled mid-fetch
					// neither stores nor returns the bytes.
					if (isCancelled()) {
						return null;
					}
					// Stores the fetched bytes through AvexMusicData under the same group and
					// product codes before returning them.
					mMusicData.setDiscographyPackageImage(mGroupCD, mProductCD, imageData);
				}
				return imageData;
			} catch (HttpNetworkException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(byte[] imageData) {
			// Rows are recycled, and bindView retags the ImageView with each new row's product
			// code. If a view bound to product A is rebound to B before A's download finishes, the
			// tag is "B" and A's bitmap is dropped.
			if (!isCancelled() && imageData != null &&
				mImageView.getTag().toString().equals(mProductCD)) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
				mImageView.setImageBitmap(bitmap);
			}
		}
	}

	public AvexMusicProductGroupDetailAdapter(Fragment fragment, int layout,
		AvexMusicData avexMusicData, String groupCD) {

		// The cursor comes from selectDiscographyPackage for this group. With flags 0 the adapter
		// does not requery on its own; refreshes come through _dataSetObserver.
		super(fragment.getActivity(), avexMusicData.selectDiscographyPackage(groupCD), 0);
		_context = fragment.getActivity().getApplicationContext();
		_fragment = fragment;
		_avexMusicData = avexMusicData;
		_layout = layout;
		_groupCD = groupCD;

		// Fragment arguments are kept for the adapter's lifetime.
		_bundle = _fragment.getArguments();
	}

	/**
	 * Re-reads the configured colours for every new row and applies them to the text views and
	 * dividers before tagging the view with its holder.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = null;
		cursor.getPosition();
		LayoutInflater _infService;
		_infService = (LayoutInflater)context.
			getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = _infService.inflate(_layout, parent, false);
		ConfigurationManager configMgr = ConfigurationManager.getInstance(_fragment.getActivity());
        _textMainColor = configMgr.getColor("default_contents_main_text_color", Color.BLACK);
        _textSubColor = configMgr.getColor("default_contents_sub_text_color", Color.BLACK);
        _baseBGColor = configMgr.getColor("default_contents_base_background_color", Color.WHITE);
        _textBGColor = configMgr.getColor("default_contents_text_background_color", Color.WHITE);
        int defaultListColor = configMgr.getColor("default_title_key_color", Color.CYAN);
        Drawable _frameDrawable = _fragment.getActivity().getResources().getDrawable(R.drawable.shape_rounded_square);
        _frameDrawable.setColorFilter(defaultListColor, PorterDuff.Mode.SRC_ATOP);

        ProductViewHolder viewHolder = setUpView(view);
        viewHolder.productContainerMain.setBackgroundColor(_textBGColor);
        viewHolder.packagePrdName.setTextColor(_textSubColor);
        viewHolder.packagePrdType.setTextColor(_textMainColor);
		
		viewHolder.viewReleaseDate.setTextColor(_textMainColor);
        viewHolder.productPrice.setTextColor(_textMainColor);
        viewHolder.productCode.setTextColor(_textMainColor);
        viewHolder.productPackageInfo1.setTextColor(_textMainColor);
        viewHolder.productPackageInfo2.setTextColor(_textMainColor);
		
		// Each divider gets its own getDrawable result, then a SRC_ATOP filter that keeps the
		// shape's alpha but paints it in the base background colour.
		viewHolder.dividerLine.setImageDrawable(
			_fragment.getActivity().getResources().getDrawable(R.drawable.shape_rounded_square));
		viewHolder.dividerLineP1.setImageDrawable(
			_fragment.getActivity().getResources().getDrawable(R.drawable.shape_rounded_square));
		viewHolder.dividerLineP2.setImageDrawable(
			_fragment.getActivity().getResources().getDrawable(R.drawable.shape_rounded_square));
		
		Drawable drawableDividerLine = viewHolder.dividerLineP1.getDrawable();
		// Tinting is skipped if the image view has no drawable.
		if (drawableDividerLine != null) {
			drawableDividerLine.setColorFilter(_baseBGColor, PorterDuff.Mode.SRC_ATOP);
		}
		drawableDividerLine = viewHolder.dividerLine.getDrawable();
		if (drawableDividerLine != null) {
			drawableDividerLine.setColorFilter(_baseBGColor, PorterDuff.Mode.SRC_ATOP);
		}
		drawableDividerLine = viewHolder.dividerLineP2.getDrawable();
		if (drawableDividerLine != null) {
			drawableDividerLine.setColorFilter(_baseBGColor, PorterDuff.Mode.SRC_ATOP);
		}
		// The holder travels with the view, so bindView reuses these lookups instead of searching
		// the hierarchy for every row.
		view.setTag(viewHolder);
		return view;
	}

	private class ProductViewHolder {
		LinearLayout productContainerMain;
		ImageView packageImage;
		Bitmap bitmapImage;
		TextView packagePrdType;
		TextView packagePrdName;
		TextView viewReleaseDate;
		TextView productPrice;
		TextView productCode;
		LinearLayout productItemContainer;
		TextView productPackageInfo1;
		TextView productPackageInfo2;
		ImageView dividerLine;
		ImageView dividerLineP1;
		ImageView dividerLineP2;
	}

	/**
	 * Acts only while something is playing; the pause flag is cleared only when a stop actually
	 * happens.
	 */
	public static void StopSamplePlay() {
		if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
			_mediaPlayer.stop();
			_isPaused = false;
		}
	}

	/**
	 * The flag is set even when nothing is playing or no player exists.
	 */
	public static void PauseSamplePlay() {
		_isPaused = true;
		if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
			_mediaPlayer.pause();
		}
	}

	/**
	 * Looks each child up once by id. Ids absent from the layout leave null fields, which bindView
	 * checks before use.
	 */
	private ProductViewHolder setUpView(View view) {

		ProductViewHolder viewHolder = new ProductViewHolder();
		viewHolder.productContainerMain = (LinearLayout)view.findViewById(R.id.music_album_group_list_item);
		viewHolder.packageImage = (ImageView)view.findViewById(R.id.music_new_album_image);
		viewHolder.packagePrdType = (TextView)view.findViewById(R.id.music_album_prd_type);
		viewHolder.packagePrdName = (TextView)view.findViewById(R.id.music_album_prd_name);
		viewHolder.viewReleaseDate = (TextView)view.findViewById(R.id.music_album_release_date);
		viewHolder.productPrice = (TextView)view.findViewById(R.id.music_album_price);
		viewHolder.productCode = (TextView)view.findViewById(R.id.music_album_code);
		viewHolder.productItemContainer = (LinearLayout)view.findViewById(R.id.music_album_group_list_item_container);
		viewHolder.productPackageInfo1 = (TextView)view.findViewById(R.id.music_package_info_1);
		viewHolder.productPackageInfo2 = (TextView)view.findViewById(R.id.music_package_info_2);
		
		viewHolder.dividerLine = (ImageView) view.findViewById(R.id.divider_Line);
		viewHolder.dividerLineP1 = (ImageView) view.findViewById(R.id.divider_Line_p1);
		viewHolder.dividerLineP2 = (ImageView) view.findViewById(R.id.divider_Line_p2);
		return viewHolder;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		cursor.getPosition();
		ProductViewHolder viewHolder = (ProductViewHolder)view.getTag();

		// The product code is read before the column loop because the image branch needs it
		// whatever the column order.
		String productCD = cursor.getString(cursor.getColumnIndex("prd_cd"));
		cursor.getString(cursor.getColumnIndex("prd_name"));
		for (int loop = 0; loop < cursor.getColumnCount(); loop++) {
			String fieldName = cursor.getColumnName(loop);
			if ((null != viewHolder.packageImage) && (fieldName.equals("image"))) {
				// The tag is set before any image work so a late download for the row's previous
				// product fails its tag check.
				viewHolder.packageImage.setTag(productCD);
				// The bitmap decoded for the previous row is recycled before this row decodes its
				// own.
				if (null != viewHolder.bitmapImage) {
					viewHolder.bitmapImage.recycle();
					viewHolder.bitmapImage = null;
				}
				// Three cases: a stored blob is decoded directly; a null blob with an image_url
				// starts a download; no URL at all hides the image.
				if (!cursor.isNull(loop)) {
					viewHolder.packageImage.setVisibility(View.VISIBLE);
					byte[] imageData = cursor.getBlob(loop);
					if (imageData != null) {
						viewHolder.bitmapImage =
							BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
						viewHolder.packageImage.setImageBitmap(viewHolder.bitmapImage);
					} else {
						viewHolder.packageImage.setImageBitmap(null);
					}
				} else {
					viewHolder.packageImage.setImageBitmap(null);
					String imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
					if (!TextUtils.isEmpty(imageUrl)) {
						viewHolder.packageImage.setVisibility(View.VISIBLE);
						onMissingImage(viewHolder.packageImage, _groupCD, productCD);
					} else {
						viewHolder.packageImage.setVisibility(View.GONE);
					}
				}
			} else if ((null != viewHolder.packagePrdType) && (fieldName.equals("prd_type"))) {
				viewHolder.packagePrdType.setText(cursor.getString(loop));
            } else if ((null != viewHolder.packagePrdName) && (fieldName.equals("prd_name"))) {
                viewHolder.packagePrdName.setText(cursor.getString(loop));
            } else if ((null != viewHolder.viewReleaseDate) && (fieldName.equals("release_date"))) {
                long releasedDate = cursor.getLong(loop);
                // Zero means no date and hides the field; any other value is taken as milliseconds
                // since the epoch and formatted.
                if (releasedDate == 0) {
                    viewHolder.viewReleaseDate.setVisibility(View.GONE);
                } else {
                    viewHolder.viewReleaseDate.setVisibility(View.VISIBLE);
                    Date newDate = new Date(releasedDate);

                    viewHolder.viewReleaseDate.setText(formatReleaseDate(newDate));
                }
            } else if ((null != viewHolder.productPrice) && (fieldName.equals("price"))) {
                // Zero and negative prices are hidden. For 1500.0 the Japanese currency format
                // gives the yen sign and "1,500", because the yen has no fraction digits.
                Double price = cursor.getDouble(loop);
                if (price == 0) {
                    viewHolder.productPrice.setVisibility(View.GONE);
                } else if (price < 0) {
                    viewHolder.productPrice.setVisibility(View.GONE);
                } else {
                    viewHolder.productPrice.setVisibility(View.VISIBLE);
                    NumberFormat currencyfmt = NumberFormat.getCurrencyInstance(Locale.JAPAN);
                    viewHolder.productPrice.setText(currencyfmt.format(price));
                }
            } else if ((null != viewHolder.productCode) && (fieldName.equals("prd_cd"))) {
                viewHolder.productCode.setText(cursor.getString(loop));
			
			}

		}

	}
	

	/**
	 * Protected so a subclass can change how the date is displayed.
	 */
	protected String formatReleaseDate(Date newDate) {
		return FORMAT_RELEASE_DATE.format(newDate);
	}

	/**
	 * cancel(false) does not interrupt a download already running; the task's own isCancelled
	 * checks stop it from storing or showing the result. The new task then replaces it in the map
	 * under the same product code.
	 */
	protected void onMissingImage(ImageView imageView, String groupCD, String productCD) {
		if (_imageDownloadTasks.containsKey(productCD)) {
			_imageDownloadTasks.get(productCD).cancel(false);
			_imageDownloadTasks.remove(productCD);
		}
		ImageDownloadTask imageTask =
			new ImageDownloadTask(_avexMusicData, groupCD, productCD, imageView,
								  getDefaultLoadingDrawable());
		_imageDownloadTasks.put(productCD, imageTask);
		imageTask.execute((Void)null);
	}

	/**
	 * A fresh drawable is loaded from resources for each download task.
	 */
	protected Drawable getDefaultLoadingDrawable() {
		return _fragment.getActivity().getResources().getDrawable(R.drawable.default_rss_loading);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Besides the list's observer, _dataSetObserver is registered with the AvexMusicData
		// singleton so that album data changes requery this adapter's cursor.
		super.registerDataSetObserver(observer);
		AvexMusicData.getInstance(mContext).registerAlbumDataSetObserver(_dataSetObserver);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Mirrors registration, so the singleton drops _dataSetObserver when the list detaches.
		super.unregisterDataSetObserver(observer);
		AvexMusicData.getInstance(mContext).unregisterAlbumDataSetObserver(_dataSetObserver);
	}

}
