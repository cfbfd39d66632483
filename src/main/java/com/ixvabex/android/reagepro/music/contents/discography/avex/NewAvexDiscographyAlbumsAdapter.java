/*
 * Fills a list of albums from a cursor that AvexMusicData returns. Rows whose stored position
 * column is below five get an expanded layout with description, release date, code and price;
 * other rows get a compact layout. Album art is decoded from the image blob column when present.
 * Otherwise an ImageDownloadTask fetches it from image_url, writes it back into the album row and
 * paints it if the view still belongs to that album. Every text colour comes from a colour array
 * read from the fragment's arguments, picked by row index.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.ConfigurationManager.CustomListStyle;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicData;
import com.ixvabex.android.reagepro.music.data.music.MusicData;
import com.ixvabex.android.reagepro.music.data.music.MusicData.AlbumField;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import jp.co.mk_group.mkportal.R;

/**
 * Each row view holds both layouts at once, and bindView shows one and hides the other. So a
 * recycled view can change between the two without being inflated again.
 */
public class NewAvexDiscographyAlbumsAdapter extends CursorAdapter {
	/**
	 * Exclusive upper bound on the album's stored position column, not the cursor row index:
	 * position values 0 to 4 get the large layout, 5 and above the compact one.
	 */
	private static final int LARGE_VIEW_POSITION = 5;

	/**
	 * Shared formatter for the release-date text. It renders year, month and day with the Japanese
	 * unit characters, e.g. 2015年03月04日 for a date in March 2015.
	 */
	private static final SimpleDateFormat FORMAT_RELEASE_DATE = new SimpleDateFormat("yyyy年MM月dd日", Locale.JAPAN);

	/**
	 * Cached child views for one inflated row, kept in the view's tag by newView so that bindView
	 * skips findViewById on every bind.
	 */
	private class ViewHolder {	
		// 通常の表示領域
		ViewGroup defaultLayout;
		TextView viewTitle;
		TextView viewArtist;
		ImageView viewImage;
		TextView viewInfo;
		TextView viewCategory;
		ImageView viewOnline;
		ImageView viewTrial;

		// 上位5件のアルバム表示領域
		ViewGroup largeLayout;
		TextView viewTitleLarge;
		TextView viewArtistLarge;
		ImageView viewImageLarge;
		TextView viewCategoryLarge;
		TextView viewDescriptionLarge;
		ImageView viewOnlineLarge;
		ImageView viewTrialLarge;
		TextView viewReleaseDateLarge;
		TextView viewCodeLarge;
		TextView viewPriceLarge;

		/**
		 * Bitmap decoded from the blob for the row currently bound to this holder. It is recycled
		 * before the next bind so that a reused view does not keep the old album's pixels.
		 */
		Bitmap bitmapImage;
	}

	/**
	 * In-flight downloads keyed by album id. A second request for the same id replaces the first,
	 * and dispose cancels them all.
	 */
	private final HashMap<Long, ImageDownloadTask> _imageDownloadTasks =
		new HashMap<Long, ImageDownloadTask>();

	/**
	 * Forwarded to AvexMusicData whenever the list registers an observer. A change in the album
	 * data re-runs the cursor's query and redraws the list.
	 */
	private final DataSetObserver _dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			getCursor().requery();
			notifyDataSetChanged();
		}
	};

	private int _detailNameTextColor;
	private Integer[] _listNameTextColor;
	private Fragment _fragment;
	private MusicData _musicData;
	
	/**
	 * The cursor is queried once here with all filter arguments. The flags value 0 passed to the
	 * superclass means it does not requery on its own; reloads go through _dataSetObserver.
	 */
	public NewAvexDiscographyAlbumsAdapter(Fragment fragment, int layout, String categoryId,
			long artistId, int disableId, String categoryField, int limit, int limitNum) {
		super(fragment.getActivity(),
				AvexMusicData.getInstance(fragment.getActivity()).selectAlbumsWithFeedUrl(
						categoryId, artistId, disableId, categoryField, limit, limitNum), 0);

		// mContext is already set by the CursorAdapter constructor, so it can be used to fetch the
		// data singleton here.
		init(fragment, AvexMusicData.getInstance(mContext), layout, categoryField);
	}

	private void init(Fragment fragment, MusicData data, int layout,
			String categoryField) {
		_fragment = fragment;
		_musicData = data;

		Bundle args = fragment.getArguments();
		ConfigurationManager config = ConfigurationManager.getInstance(fragment.getActivity());

		// Falls back to black when the fragment arguments have no text_color entry. That colour in
		// turn is the fallback for the album name colour array.
		int textColor = config.getColor(args, "text_color", Color.BLACK);
		_listNameTextColor = config.getColors(args, "album_name_text_color", textColor);
	}

	/**
	 * Always inflates the same item layout, whatever the cursor row, because the choice between
	 * compact and large is made later in bindView.
	 */
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.contents_avex_new_discography_album_list_item, parent, false);

		holder.defaultLayout = (ViewGroup) view.findViewById(R.id.default_layout);
		holder.largeLayout = (ViewGroup) view.findViewById(R.id.large_layout);
		holder.viewTitle = (TextView) view.findViewById(R.id.new_discography_title);
		holder.viewArtist = (TextView) view.findViewById(R.id.new_discography_artist);
		holder.viewImage = (ImageView) view.findViewById(R.id.new_discography_thumbnail);
		holder.viewInfo = (TextView) view.findViewById(R.id.new_discography_info);
		holder.viewCategory = (TextView) view.findViewById(R.id.new_discography_category);
		holder.viewOnline = (ImageView) view.findViewById(R.id.new_discography_online);
		holder.viewTrial = (ImageView) view.findViewById(R.id.new_discography_trial);

		holder.viewTitleLarge = (TextView) view.findViewById(R.id.new_discography_title_large);
		holder.viewArtistLarge = (TextView) view.findViewById(R.id.new_discography_artist_large);
		holder.viewImageLarge = (ImageView) view.findViewById(R.id.new_discography_thumbnail_large);
		holder.viewDescriptionLarge =
				(TextView) view.findViewById(R.id.new_discography_description_large);
		holder.viewCategoryLarge = (TextView) view.findViewById(R.id.new_discography_category_large);
		holder.viewOnlineLarge = (ImageView) view.findViewById(R.id.new_discography_online_large);
		holder.viewTrialLarge = (ImageView) view.findViewById(R.id.new_discography_trial_large);
		holder.viewReleaseDateLarge =
				(TextView) view.findViewById(R.id.new_discography_release_date_large);
		holder.viewCodeLarge = (TextView) view.findViewById(R.id.new_discography_code_large);
		holder.viewPriceLarge = (TextView) view.findViewById(R.id.new_discography_price_large);

		view.setTag(holder);
		return view;
	}

	/**
	 * Both branches follow the same image rule. A non-null image blob is decoded directly, a null
	 * blob with a non-empty image_url starts a download, and no URL hides the image view. Colours
	 * cycle through _listNameTextColor by cursor row: with two colours, row 3 uses index 3 % 2 =
	 * 1.
	 */
	public final void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();

		// The cursor row index is used only to pick a colour. The choice between the two layouts
		// uses the album's stored position column read next.
		final int position = cursor.getPosition();

		final long albumPosition = cursor.getLong(
				cursor.getColumnIndex(AlbumField.position.getName()));
		if (albumPosition < LARGE_VIEW_POSITION) {
			holder.defaultLayout.setVisibility(View.GONE);
			holder.largeLayout.setVisibility(View.VISIBLE);

			final long albumId = cursor.getLong(cursor.getColumnIndex(AlbumField._id.name()));
			// The album id tag lets ImageDownloadTask check, when it finishes, that this recycled
			// view has not since been bound to another album.
			holder.viewImageLarge.setTag(Long.toString(albumId));
			holder.viewImageLarge.setVisibility(View.VISIBLE);

			// Must run before any new decode. Otherwise the previous row's bitmap would stay
			// allocated after the view moves on.
			if (holder.bitmapImage != null) {
				holder.bitmapImage.recycle();
				holder.bitmapImage = null;
			}

			if (!cursor.isNull(cursor.getColumnIndex(AlbumField.image.getName()))) {
				byte[] imageBlob = cursor.getBlob(cursor.getColumnIndex(AlbumField.image.getName()));
				if (imageBlob != null) {
					holder.bitmapImage = BitmapFactory.decodeByteArray(imageBlob, 0, imageBlob.length);
					holder.viewImageLarge.setImageBitmap(holder.bitmapImage);
				} else {
					holder.viewImageLarge.setImageBitmap(null);
				}
			} else {
				String albumImageUrl = cursor.getString(cursor.getColumnIndex(
						AlbumField.image_url.name()));
				if (!TextUtils.isEmpty(albumImageUrl)) {
					// Starts or restarts the download for this album. The task shows the loading
					// drawable until the bytes arrive.
					onMissingImage(holder.viewImageLarge, albumId);
				} else {
					holder.viewImageLarge.setVisibility(View.GONE);
				}
			}

			String category = cursor.getString(cursor.getColumnIndex(AlbumField.category.getName()));
			// An empty category keeps the view INVISIBLE rather than GONE with placeholder text,
			// so the row keeps the same height as rows with a category.
			if (TextUtils.isEmpty(category)) {
				holder.viewCategoryLarge.setVisibility(View.INVISIBLE);
				holder.viewCategoryLarge.setText("カテゴリ");
			} else {
				holder.viewCategoryLarge.setVisibility(View.VISIBLE);
				holder.viewCategoryLarge.setText(category);
			}

			// The online and trial badges are shown only when the column holds the exact string
			// "1". Null or any other value hides them.
			String online = cursor.getString(cursor.getColumnIndex(AlbumField.online.getName()));
			holder.viewOnlineLarge.setVisibility(
					(online != null && online.equals("1"))
							? View.VISIBLE : View.GONE);

			String trial = cursor.getString(cursor.getColumnIndex(AlbumField.trial.getName()));
			holder.viewTrialLarge.setVisibility(
					(trial != null && trial.equals("1")) ? View.VISIBLE : View.GONE);

			holder.viewTitleLarge.setText(
					cursor.getString(cursor.getColumnIndex(AlbumField.name.getName())));
			holder.viewTitleLarge.setTextColor(
					_listNameTextColor[position % _listNameTextColor.length]);

			holder.viewArtistLarge.setText(
					cursor.getString(cursor.getColumnIndex(AlbumField.artist.getName())));
			holder.viewArtistLarge.setTextColor(
					_listNameTextColor[position % _listNameTextColor.length]);

			// The description column is parsed as HTML, so tags in the stored text become styled
			// spans instead of showing literally.
			holder.viewDescriptionLarge.setText(
					Html.fromHtml(
							cursor.getString(cursor.getColumnIndex(AlbumField.description.getName()))));
			holder.viewDescriptionLarge.setTextColor(
					_listNameTextColor[position % _listNameTextColor.length]);

			long releaseDate = cursor.getLong(cursor.getColumnIndex(AlbumField.release_date.getName()));
			// 2099年12月31日以降のものは表示しない
			if (releaseDate < 4102358400000L) {
				String ringtoneReleaseDate = formatReleaseDate(new Date(releaseDate));
				holder.viewReleaseDateLarge.setText(String.format("発売日：%s", ringtoneReleaseDate));
				holder.viewReleaseDateLarge.setTextColor(
						_listNameTextColor[position % _listNameTextColor.length]);
			}

			String code = cursor.getString(cursor.getColumnIndex(AlbumField.code.getName()));
			holder.viewCodeLarge.setText(code);
			holder.viewCodeLarge.setTextColor(
					_listNameTextColor[position % _listNameTextColor.length]);

			String originalType =
					cursor.getString(cursor.getColumnIndex(AlbumField.original_type.getName()));
			int price = cursor.getInt(cursor.getColumnIndex(AlbumField.price.getName()));
			// Formats type and price as e.g. "[CD] ¥3000(税抜)", reading price as an int column.
			holder.viewPriceLarge.setText(String.format("[%s] ¥%d(税抜)", originalType, price));
			holder.viewPriceLarge.setTextColor(
					_listNameTextColor[position % _listNameTextColor.length]);
		} else {
			holder.defaultLayout.setVisibility(View.VISIBLE);
			holder.largeLayout.setVisibility(View.GONE);

			final long albumId = cursor.getLong(cursor.getColumnIndex(AlbumField._id.name()));
			holder.viewImage.setTag(Long.toString(albumId));
			holder.viewImage.setVisibility(View.VISIBLE);

			if (holder.bitmapImage != null) {
				holder.bitmapImage.recycle();
				holder.bitmapImage = null;
			}

			if (!cursor.isNull(cursor.getColumnIndex(AlbumField.image.getName()))) {
				byte[] imageBlob = cursor.getBlob(cursor.getColumnIndex(AlbumField.image.getName()));
				if (imageBlob != null) {
					holder.bitmapImage = BitmapFactory.decodeByteArray(imageBlob, 0, imageBlob.length);
					holder.viewImage.setImageBitmap(holder.bitmapImage);
				} else {
					holder.viewImage.setImageBitmap(null);
				}
			} else {
				String albumImageUrl = cursor.getString(cursor.getColumnIndex(
						AlbumField.image_url.name()));
				if (!TextUtils.isEmpty(albumImageUrl)) {
					onMissingImage(holder.viewImage, albumId);
				} else {
					holder.viewImage.setVisibility(View.GONE);
				}
			}

			holder.viewTitle.setText(
					cursor.getString(cursor.getColumnIndex(AlbumField.name.getName())));
			holder.viewTitle.setTextColor(
					_listNameTextColor[position % _listNameTextColor.length]);
			
			holder.viewArtist.setText(
					cursor.getString(cursor.getColumnIndex(AlbumField.artist.getName())));
			holder.viewArtist.setTextColor(
					_listNameTextColor[position % _listNameTextColor.length]);

			String originalType =
					cursor.getString(cursor.getColumnIndex(AlbumField.original_type.getName()));
			int price = cursor.getInt(cursor.getColumnIndex(AlbumField.price.getName()));
			long releaseDate =
					cursor.getLong(cursor.getColumnIndex(AlbumField.release_date.getName()));
			// Stays empty past the cutoff, so the info line then ends with "/ " and no date, e.g.
			// "[CD] ¥3000(税抜) / ".
			String ringtoneReleaseDate = "";
			// 2099年12月31日以降のものは表示しない
			if (releaseDate < 4102358400000L) {
				ringtoneReleaseDate = formatReleaseDate(new Date(releaseDate));
			}
			holder.viewInfo.setText(
					String.format("[%s] ¥%d(税抜) / %s", originalType, price, ringtoneReleaseDate));
			holder.viewInfo.setTextColor(
					_listNameTextColor[position % _listNameTextColor.length]);

			String category = cursor.getString(cursor.getColumnIndex(AlbumField.category.getName()));
			if (TextUtils.isEmpty(category)) {
				holder.viewCategory.setVisibility(View.INVISIBLE);
				holder.viewCategory.setText("カテゴリ");
			} else {
				holder.viewCategory.setVisibility(View.VISIBLE);
				holder.viewCategory.setText(category);
			}

			String online = cursor.getString(cursor.getColumnIndex(AlbumField.online.getName()));
			holder.viewOnline.setVisibility(
					(online != null && online.equals("1"))
							? View.VISIBLE : View.GONE);

			String trial = cursor.getString(cursor.getColumnIndex(AlbumField.trial.getName()));
			holder.viewTrial.setVisibility(
					(trial != null && trial.equals("1")) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Cancels every pending download with interruption and forgets them. Tasks that were already
	 * running then skip their database write and image update through their isCancelled checks.
	 */
	public void dispose() {
		for (ImageDownloadTask task : _imageDownloadTasks.values()) {
			task.cancel(true);
		}
		_imageDownloadTasks.clear();
	}

	/**
	 * Returns the adapter's own shared cursor moved to the given row, not a copy. The caller must
	 * read it before anything else moves it.
	 */
	@Override
	public final Object getItem(int position) {
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);

		return cursor;
	}

	/**
	 * 指定したアルバムIDが属する位置の検索。
	 * 
	 * @param albumId アルバムID
	 * @return 位置。存在しなければ -1。
	 */
	public final int searchPosition(long albumId) {
		// Walks the shared cursor from the first row, so afterwards the cursor rests on the
		// matching row or past the last one.
		Cursor cursor = getCursor();
		int columnIndex = cursor.getColumnIndex(AlbumField._id.getName());

		if (!cursor.moveToFirst()) {
			return -1;
		}

		int index = 0;
		do {
			if (cursor.getLong(columnIndex) == albumId) {
				return index;
			}

			index++;
		} while(cursor.moveToNext());

		return -1;
	}

	/**
	 * Any earlier task for the same album is cancelled without interrupting its thread and dropped
	 * from the map. Only the newest task, bound to the view now showing that album, is tracked.
	 */
	protected void onMissingImage(ImageView view, long albumId) {
		if (_imageDownloadTasks.containsKey(albumId)) {
			_imageDownloadTasks.get(albumId).cancel(false);
			_imageDownloadTasks.remove(albumId);
		}

		final ImageDownloadTask imageDownloadTask = new ImageDownloadTask(
				_musicData, albumId, view, getDefaultLoadingDrawable());

		_imageDownloadTasks.put(albumId, imageDownloadTask);
		imageDownloadTask.execute();
	}

	/**
	 * Resolved through the fragment's activity on each call, so it needs the fragment to be
	 * attached when a download starts.
	 */
	protected Drawable getDefaultLoadingDrawable() {
		return _fragment.getActivity().getResources().getDrawable(R.drawable.default_rss_loading);
	}

	protected int getDetailNameTextColor() {
		return _detailNameTextColor;
	}

	protected String formatReleaseDate(Date releaseDate) {
		return FORMAT_RELEASE_DATE.format(releaseDate);
	}

	/**
	 * Handles three view ids and returns true when it has fully bound the view, false otherwise.
	 * searchCustomListRow as written returns null, so the label and image views are hidden, and
	 * the album name gets only its colour and a transparent grandparent background before this
	 * returns false.
	 */
	public boolean bindFieldView(View view, Cursor cursor, int columnIndex) {
		switch (view.getId()) {
		case R.id.custom_list_label:
			CustomListStyle label = searchCustomListRow(cursor.getString(columnIndex));
			if (label != null) {
				view.setVisibility(View.VISIBLE);

				TextView labelView = (TextView) view;
				labelView.setTextColor(getDetailNameTextColor());
				labelView.setText(label.getLabel());
			} else {
				view.setVisibility(View.GONE);
			}

			return true;
		case R.id.custom_list_image:
			CustomListStyle image = searchCustomListRow(cursor.getString(columnIndex));
			if (image != null && image.getImage() != null) {
				view.setVisibility(View.VISIBLE);

				ImageView imageView = (ImageView) view;

				ConfigurationManager config = ConfigurationManager.getInstance(mContext);
				Drawable drawable = config.loadDrawable(image.getImage());
				imageView.setImageDrawable(drawable);
			} else {
				view.setVisibility(View.GONE);
			}

			return true;
		case R.id.music_album_name:
			TextView name = (TextView) view;
			name.setTextColor(getDetailNameTextColor());

			CustomListStyle customName = searchCustomListRow(cursor.getString(columnIndex));
			if (customName != null) {
				// Pattern.quote makes replaceAll strip the keyword as literal text, even if it
				// holds regex characters such as "(" or ".".
				name.setText(cursor.getString(columnIndex).replaceAll(
						Pattern.quote(customName.getKeyword()), ""));

				if (customName.getBackgroundColor() != Color.TRANSPARENT) {
					// Colours the row container two levels above the name view, and resets it to
					// transparent in the other branches so recycled rows do not keep a previous
					// colour.
					ViewGroup parent = (ViewGroup) view.getParent().getParent();
					parent.setBackgroundColor(customName.getBackgroundColor());
				} else {
					ViewGroup parent = (ViewGroup) view.getParent().getParent();
					parent.setBackgroundColor(Color.TRANSPARENT);
				}

				return true;
			} else {
				ViewGroup parent = (ViewGroup) view.getParent().getParent();
				parent.setBackgroundColor(Color.TRANSPARENT);
			}

			break;
		}

		return false;
	}

	private CustomListStyle searchCustomListRow(String text) {
		return null;
	}

	/**
	 * Records the buy event with the tracker before opening the store dialog for the album.
	 */
	protected void showBuyDialog(Context context, long albumId, String albumName) {
		Tracker.getSession().trackMusicEvent(
				Tracker.MusicType.Album, Tracker.MusicEvent.Buy, albumName);
		AvexDiscographyStoreDialog.showAlbumBuyDialog(context, albumId, albumName);
	}

	protected void showDownloadDialog(Context context, long albumId, String albumName) {
		Tracker.getSession().trackMusicEvent(
				Tracker.MusicType.Album, Tracker.MusicEvent.Download, albumName);
		AvexDiscographyStoreDialog.showAlbumDownloadDialog(context, albumId, albumName);
	}

	/**
	 * Builds a cursor like the constructor's but through selectAlbums, passing -1 where an artist
	 * id would go and null for the category field.
	 */
	public Cursor newCursor(int disableId, int limit, int limitNum) {
		return AvexMusicData.getInstance(mContext).selectAlbums(-1, disableId, null, limit, limitNum);
	}

	/**
	 * Same feed-URL query as the constructor, but with -1 for the artist id and null for the
	 * category field.
	 */
	public Cursor newCursorWithFeedUrl(String categoryId, int disableId, int limit, int limitNum) {
		return AvexMusicData.getInstance(mContext).selectAlbumsWithFeedUrl(
				categoryId, -1, disableId, null, limit, limitNum);
	}

	/**
	 * Each list observer registration also attaches _dataSetObserver to the album data, and
	 * unregisterDataSetObserver detaches it again.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);

		AvexMusicData.getInstance(mContext).registerAlbumDataSetObserver(_dataSetObserver);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);

		AvexMusicData.getInstance(mContext).unregisterAlbumDataSetObserver(_dataSetObserver);
	}

	/**
	 * Runs per album: shows a loading drawable, downloads the image URL stored for that album off
	 * the main thread, saves the bytes into the album row and then paints them. After the row is
	 * saved with its image blob, a bind that reads the reloaded row decodes the blob instead of
	 * downloading again.
	 */
	private static class ImageDownloadTask extends AsyncTask<Void, Void, byte[]> {
		private MusicData mMusicData;
		private long mAlbumId;
		private ImageView mImageView;
		private Drawable mLoadingDrawable;

		ImageDownloadTask(MusicData musicData, long albumId, ImageView imageView, Drawable loadingDrawable) {
			mMusicData = musicData;
			mAlbumId = albumId;
			mImageView = imageView;
			mLoadingDrawable = loadingDrawable;
		}

		/**
		 * Runs on the main thread before the background work. It places the loading drawable so
		 * the view does not show a stale image while the download runs.
		 */
		@Override
		protected void onPreExecute() {
			if (isCancelled()) {
				return;
			}

			if (mLoadingDrawable != null) {
				mImageView.setImageDrawable(mLoadingDrawable);
			}
		}

		@Override
		protected byte[] doInBackground(Void... params) {
			if (isCancelled()) {
				return null;
			}

			Cursor albums = null;

			try {
				// Looks the album up again by id to read a fresh image_url.
				albums = mMusicData.selectAlbums(mAlbumId, 255, null);
				if (albums.moveToFirst()) {
					if (isCancelled()) {
						return null;
					}

					HttpClient httpClient = new HttpClient();

					ContentValues value = new ContentValues();
					// The id in the values identifies which album row updateAlbum should change.
					value.put(AlbumField._id.getName(), mAlbumId);

					// アルバム画像のダウンロード
					final String albumImageUrl = albums.getString(
							albums.getColumnIndex(AlbumField.image_url.getName()));
					if (!TextUtils.isEmpty(albumImageUrl)) {
						// Blocks this background thread until the whole body has been read. A
						// network failure leaves through the HttpNetworkException handler and
						// returns null.
						byte[] image = httpClient.getBinary(albumImageUrl);
						value.put(AlbumField.image.getName(), image);
						if (!isCancelled()) {
							mMusicData.updateAlbum(value, true);
						}
						else {
							return null;
						}

						return image;
					}
				}
			} catch (HttpNetworkException e) {
				return null;
			} finally {
				// Closes the cursor on every exit path, including the early cancellation returns
				// and the exception path.
				if (albums != null) {
					albums.close();
					albums = null;
				}
			}

			return null;
		}

		/**
		 * Runs on the main thread. A null result, from failure, cancellation or a missing URL,
		 * leaves the loading drawable in place.
		 */
		@Override
		protected void onPostExecute(byte[] result) {
			if (isCancelled()) {
				return;
			}

			if (result != null) {
				// The view may have been rebound to another album while downloading. Painting only
				// when the tag still equals this album id keeps art from landing on the wrong row.
				if (mImageView.getTag().toString().equals(Long.toString(mAlbumId))) {
					Bitmap image = BitmapFactory.decodeByteArray(result, 0, result.length);
					mImageView.setImageBitmap(image);
				}
			}
		}	
	}
}
