/*
 * Binds album rows from a MusicData.selectAlbums cursor to list or detail item views, chosen by a
 * layout id and a detail flag. newView inflates the layout once and caches its child views in a
 * ViewHolder. bindView then walks the cursor's columns and fills whichever of those views the
 * layout contains, using text colours that init reads from the fragment's arguments. When a row
 * has no stored image blob but has an image URL, onMissingImage starts an ImageDownloadTask. That
 * task fetches the bytes, writes them back through updateAlbum and shows them if the row's
 * ImageView still carries that album's id as its tag. dispose cancels every download the adapter
 * still tracks.
 */
package com.ixvabex.android.reagepro.music.data.music;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.store.BuyDialog;
import com.ixvabex.android.reagepro.music.widget.CustomizableWrapContentListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.co.mk_group.mkportal.R;

public class MusicAlbumsAdapter extends CursorAdapter {
	/**
	 * Shared formatter for release dates: four-digit year, two-digit month and two-digit day,
	 * separated by slashes.
	 */
	private static final SimpleDateFormat _sdfReleaseDate = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);
	/**
	 * Day window passed to Util.isTimeInDays to decide whether the "new" label is visible.
	 */
	private static final int NEW_DAYS = 30;

	private Fragment _fragment;
	private boolean _isDetail;
	private int _layout;
	private String _store;

	/**
	 * Name colours for list mode, picked by row position modulo the array length. With two
	 * colours, rows 0, 2 and 4 use the first and rows 1 and 3 use the second.
	 */
	private Integer[] _listNameTextColor;
	private int _detailNameTextColor;
	private int _detailArtistTextColor;
	private int _detailTrackNumTextColor;
	private int _detailReleaseDateTextColor;
	private int _detailDescriptionTextColor;
	private int _detailPriceTextColor;
	private int _detailCodeTextColor;

	/**
	 * Release-date colours for list mode, cycled by row position in the same way as the name
	 * colours.
	 */
	private Integer[] _listReleaseDateTextColor;

	/**
	 * Running downloads keyed by album id, with at most one per album because onMissingImage
	 * cancels and replaces an existing entry. Entries stay until they are replaced or dispose
	 * clears the map.
	 */
	private final HashMap<Long, ImageDownloadTask> _imageDownloadTasks = new HashMap<Long, ImageDownloadTask>();
	private MusicData _musicData;

	/**
	 * Queries the albums for the given artist, category and store. Flags 0 means the adapter
	 * neither auto-requeries nor registers a content observer, so rows stay as they were when the
	 * query ran.
	 */
	public MusicAlbumsAdapter(final Fragment fragment, final MusicData data, final int layout, final boolean isDetail, final long artistIds, final int category, final String store) {
		super(fragment.getActivity(), data.selectAlbums(artistIds, category, store), 0);

		init(fragment, data, layout, isDetail, store);
	}

	/**
	 * Same as the other query constructor, but fetches only the page of rows given by limit and
	 * offset.
	 */
	public MusicAlbumsAdapter(final Fragment fragment, final MusicData data, final int layout, final boolean isDetail, final long artistIds, final int category, final String store,
			final int limit, final int offset) {
		super(fragment.getActivity(), data.selectAlbums(artistIds, category, store, limit, offset), 0);

		init(fragment, data, layout, isDetail, store);
	}

	/**
	 * Every specific colour key falls back to "text_color", and "text_color" itself falls back to
	 * black when the fragment arguments lack it.
	 */
	private void init(final Fragment fragment, final MusicData data, final int layout, final boolean isDetail, final String store) {
		_fragment = fragment;
		_musicData = data;
		_layout = layout;
		_isDetail = isDetail;
		_store = store;

		final ConfigurationManager cm = ConfigurationManager.getInstance(fragment.getActivity());

		final Bundle config = fragment.getArguments();
		final int defaultColor = cm.getColor(config, "text_color", Color.BLACK);

		_listNameTextColor = cm.getColors(config, "album_name_text_color", defaultColor);

		_listReleaseDateTextColor = cm.getColors(config, "album_release_date_text_color", defaultColor);

		_detailNameTextColor = cm.getColor(config, "album_detail_name_text_color", defaultColor);
		_detailArtistTextColor = cm.getColor(config, "album_detail_artist_text_color", defaultColor);
		_detailTrackNumTextColor = cm.getColor(config, "album_detail_track_num_text_color", defaultColor);
		_detailReleaseDateTextColor = cm.getColor(config, "album_detail_release_date_text_color", defaultColor);
		_detailDescriptionTextColor = cm.getColor(config, "album_detail_description_text_color", defaultColor);
		_detailPriceTextColor = cm.getColor(config, "album_detail_price_text_color", defaultColor);
		_detailCodeTextColor = cm.getColor(config, "album_detail_code_text_color", defaultColor);
	}

	/**
	 * Builds a second adapter over the same cursor object with another layout or mode, so moving
	 * or closing the cursor through either adapter affects both. Colours and store are reused from
	 * src without re-reading the configuration. The download-task map is new, so dispose on one
	 * adapter does not cancel the other's tasks.
	 */
	public MusicAlbumsAdapter(final MusicAlbumsAdapter src, final int layout, final boolean isDetail) {
		super(src._fragment.getActivity(), src.getCursor(), 0);

		_fragment = src._fragment;
		_musicData = src._musicData;
		_layout = layout;
		_isDetail = isDetail;
		_store = src._store;

		_listNameTextColor = src._listNameTextColor;
		_listReleaseDateTextColor = src._listReleaseDateTextColor;

		_detailNameTextColor = src._detailNameTextColor;
		_detailArtistTextColor = src._detailArtistTextColor;
		_detailTrackNumTextColor = src._detailTrackNumTextColor;
		_detailReleaseDateTextColor = src._detailReleaseDateTextColor;
		_detailDescriptionTextColor = src._detailDescriptionTextColor;
		_detailPriceTextColor = src._detailPriceTextColor;
		_detailCodeTextColor = src._detailCodeTextColor;
	}

	@Override
	public final Object getItem(final int position) {
		final Cursor c = getCursor();
		c.moveToPosition(position);
		return c;
	}

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(_layout, parent, false);

		final ViewHolder holder = new ViewHolder();
		holder.viewName = (TextView) view.findViewById(R.id.music_album_name);
		holder.viewArtist = (TextView) view.findViewById(R.id.music_album_artist);
		holder.viewImage = (ImageView) view.findViewById(R.id.music_album_image);
		holder.newViewImage = (ImageView) view.findViewById(R.id.music_new_album_image);
		holder.viewReleaseDate = (TextView) view.findViewById(R.id.music_album_release_date);
		holder.newViewReleaseDate = (TextView) view.findViewById(R.id.music_new_album_release_date);
		holder.viewNew = (TextView) view.findViewById(R.id.music_album_new);
		holder.viewDescription = (TextView) view.findViewById(R.id.music_album_description);
		// Only a TextView is kept here. Otherwise viewType stays null and the original_type column
		// falls through to newViewType.
		final View viewType = view.findViewById(R.id.music_album_type);
		if ((viewType != null) && (viewType instanceof TextView)) {
			holder.viewType = (TextView) viewType;
		}
		holder.newViewType = (TextView) view.findViewById(R.id.music_new_album_type);
		holder.viewPrice = (TextView) view.findViewById(R.id.music_album_price);
		holder.viewCode = (TextView) view.findViewById(R.id.music_album_code);
		holder.viewTrackNum = (TextView) view.findViewById(R.id.music_album_track_num);
		holder.viewTrackNumUnit = (TextView) view.findViewById(R.id.music_album_track_num_unit);
		holder.viewTracks = (CustomizableWrapContentListView) view.findViewById(R.id.music_album_tracks);
		if (holder.viewTracks != null) {
			// The nested track list gets the same fragment configuration as this adapter.
			holder.viewTracks.setConfiguration(_fragment.getArguments());
		}

		holder.buttonBuy = (ImageButton) view.findViewById(R.id.music_album_buy_button);
		if (holder.buttonBuy != null) {
			final ConfigurationManager cm = ConfigurationManager.getInstance(_fragment.getActivity());
			// The buy button image is a state list built from the "album_buy_button"
			// configuration, with a separate image for the pressed state.
			final StateListDrawable drawable = cm.getStateListDrawable(_fragment.getArguments(), "album_buy_button", new int[] { android.R.attr.state_pressed });
			holder.buttonBuy.setImageDrawable(drawable);
		}

		final View viewDownloadButton = view.findViewById(R.id.music_album_dl_button);
		if (viewDownloadButton != null) {
			holder.buttonDl = (ImageButton) viewDownloadButton;
			if (holder.buttonDl != null) {
				final ConfigurationManager cm = ConfigurationManager.getInstance(_fragment.getActivity());
				final StateListDrawable drawable = cm.getStateListDrawable(_fragment.getArguments(), "album_download_button", new int[] { android.R.attr.state_pressed });
				holder.buttonDl.setImageDrawable(drawable);
			}
		}

		holder.viewCustomImage = view.findViewById(R.id.custom_list_image);
		holder.viewCustomLabel = view.findViewById(R.id.custom_list_label);

		view.setTag(holder);

		return view;
	}

	@Override
	public final void bindView(final View view, final Context context, final Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();

		// 行位置を取得
		final int position = cursor.getPosition();

		// アルバムデータの取得処理
		// カラム名を走査して、処理する項目を判断する
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			final String columnName = cursor.getColumnName(i);
			// The _id column creates a fresh MusicTracksAdapter for this album on every bind of
			// the row.
			if ((holder.viewTracks != null) && columnName.equals(MusicData.AlbumField._id.getName())) {
				final long albumIds = cursor.getLong(i);

				// トラックリストアダプタ
				final MusicTracksAdapter tracksAdapter = createMusicTracksAdapter(_fragment, albumIds, _store);
				holder.viewTracks.setAdapter(tracksAdapter);

			} else if ((holder.viewName != null) && columnName.equals(MusicData.AlbumField.name.getName())) {
				// bindFieldView lets a subclass take over the name view; when it returns false,
				// the default text and colour apply. The custom image and label views are hidden
				// unless the hook binds them.
				if (!bindFieldView(holder.viewName, cursor, i)) {
					holder.viewName.setText(cursor.getString(i));
					if (_isDetail) {
						holder.viewName.setTextColor(_detailNameTextColor);
					} else {
						// With three colours, row 5 uses index 5 % 3 = 2.
						holder.viewName.setTextColor(_listNameTextColor[position % _listNameTextColor.length]);
					}
				}
				if ((holder.viewCustomImage != null) && !bindFieldView(holder.viewCustomImage, cursor, i)) {
					holder.viewCustomImage.setVisibility(View.GONE);
				}
				if ((holder.viewCustomLabel != null) && !bindFieldView(holder.viewCustomLabel, cursor, i)) {
					holder.viewCustomLabel.setVisibility(View.GONE);
				}

			} else if ((holder.viewArtist != null) && columnName.equals(MusicData.AlbumField.artist.getName())) {
				holder.viewArtist.setText(cursor.getString(i));
				holder.viewArtist.setTextColor(_detailArtistTextColor);

			} else if ((holder.viewImage != null) && columnName.equals(MusicData.AlbumField.image.getName())) {
				// Tags the view with this row's album id so a finished download can check that the
				// view still shows the same album after recycling.
				final long albumIds = cursor.getLong(cursor.getColumnIndex(MusicData.AlbumField._id.name()));
				holder.viewImage.setTag(Long.toString(albumIds));
				holder.viewImage.setVisibility(View.VISIBLE);
				// Recycles the bitmap decoded for whichever row this reused view showed before,
				// then decodes the new one.
				if (holder.bitmapImage != null) {
					holder.bitmapImage.recycle();
					holder.bitmapImage = null;
				}
				// There are three cases: a stored blob is decoded and shown; no blob but a
				// non-empty image_url starts a download; with neither, the view is hidden.
				if (!cursor.isNull(i)) {
					final byte[] data = cursor.getBlob(i);
					if (data != null) {
						holder.bitmapImage = BitmapFactory.decodeByteArray(data, 0, data.length);
						holder.viewImage.setImageBitmap(holder.bitmapImage);
					} else {
						holder.viewImage.setImageBitmap(null);
					}
				} else if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.image_url.name())))) {
					onMissingImage(holder.viewImage, albumIds);
				} else {
					holder.viewImage.setVisibility(View.GONE);
				}

			} else if ((holder.newViewImage != null) && columnName.equals(MusicData.AlbumField.image.getName())) {
				final long albumIds = cursor.getLong(cursor.getColumnIndex(MusicData.AlbumField._id.name()));
				holder.newViewImage.setTag(Long.toString(albumIds));
				holder.newViewImage.setVisibility(View.VISIBLE);
				if (holder.bitmapImage != null) {
					holder.bitmapImage.recycle();
					holder.bitmapImage = null;
				}
				if (!cursor.isNull(i)) {
					final byte[] data = cursor.getBlob(i);
					if (data != null) {
						holder.bitmapImage = BitmapFactory.decodeByteArray(data, 0, data.length);
						holder.newViewImage.setImageBitmap(holder.bitmapImage);
					} else {
						holder.newViewImage.setImageBitmap(null);
					}
				} else if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.image_url.name())))) {
					onMissingImage(holder.newViewImage, albumIds);
				} else {
					holder.newViewImage.setVisibility(View.GONE);
				}

			} else if ((holder.viewReleaseDate != null) && columnName.equals(MusicData.AlbumField.release_date.getName())) {
				final long time = cursor.getLong(i);
				// 一定以上の日付は表示しない
				if (time >= 4102358400000L) {
					holder.viewReleaseDate.setText("");
					holder.viewReleaseDate.setVisibility(View.GONE);
				} else {
					final Date date = new Date(time);
					holder.viewReleaseDate.setText(formatReleaseDate(date));
					holder.viewReleaseDate.setVisibility(View.VISIBLE);
				}

				if (_isDetail) {
					holder.viewReleaseDate.setTextColor(_detailReleaseDateTextColor);
				} else {
					holder.viewReleaseDate.setTextColor(_listReleaseDateTextColor[position % _listReleaseDateTextColor.length]);
				}
				if (holder.viewNew != null) {
					// INVISIBLE rather than GONE, so the label keeps its space and the row layout
					// does not shift.
					holder.viewNew.setVisibility(Util.isTimeInDays(cursor.getLong(i), NEW_DAYS) ? View.VISIBLE : View.INVISIBLE);
				}

			} else if ((holder.newViewReleaseDate != null) && columnName.equals(MusicData.AlbumField.release_date.getName())) {
				final long time = cursor.getLong(i);
				// 一定以上の日付は表示しない
				if (time >= 4102358400000L) {
					holder.newViewReleaseDate.setText("");
					holder.newViewReleaseDate.setVisibility(View.GONE);
				} else {
					final Date date = new Date(time);
					holder.newViewReleaseDate.setText(formatReleaseDate(date));
					holder.newViewReleaseDate.setVisibility(View.VISIBLE);
				}

				if (_isDetail) {
					holder.newViewReleaseDate.setTextColor(_detailReleaseDateTextColor);
				} else {
					holder.newViewReleaseDate.setTextColor(_listReleaseDateTextColor[position % _listReleaseDateTextColor.length]);
				}
				if (holder.viewNew != null) {
					holder.viewNew.setVisibility(Util.isTimeInDays(cursor.getLong(i), NEW_DAYS) ? View.VISIBLE : View.INVISIBLE);
				}

			} else if ((holder.viewDescription != null) && columnName.equals(MusicData.AlbumField.description.getName())) {
				holder.viewDescription.setText(cursor.getString(i));
				holder.viewDescription.setTextColor(_detailDescriptionTextColor);

			} else if ((holder.viewPrice != null) && columnName.equals(MusicData.AlbumField.price.getName())) {
				// Uses the default locale's grouping separator and a minimum width of 3. For
				// example, 1500 becomes "¥1,500" and 5 becomes "¥  5".
				holder.viewPrice.setText("\u00a5" + String.format("%1$,3d", cursor.getInt(i)));
				holder.viewPrice.setTextColor(_detailPriceTextColor);

			} else if ((holder.viewCode != null) && columnName.equals(MusicData.AlbumField.code.getName())) {
				holder.viewCode.setText(cursor.getString(i));
				holder.viewCode.setTextColor(_detailCodeTextColor);

			} else if ((holder.buttonBuy != null) && columnName.equals(MusicData.AlbumField.store_num.getName())) {
				// A positive store_num shows the buy button. The id and name are read now and
				// captured by the listener, because the cursor will have moved by the time of the
				// click.
				if (cursor.getInt(i) > 0) {
					final long ref_id2 = cursor.getLong(cursor.getColumnIndex(MusicData.AlbumField._id.getName()));
					final String albumName = cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.name.getName()));
					holder.buttonBuy.setVisibility(View.VISIBLE);
					holder.buttonBuy.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							showBuyDialog(context, ref_id2, albumName);
						}
					});
				} else {
					holder.buttonBuy.setVisibility(View.GONE);
				}

			} else if ((holder.buttonDl != null) && columnName.equals(MusicData.AlbumField.download_store_num.getName())) {
				// Same as the buy button, driven by download_store_num and routed to
				// showDownloadDialog.
				if (cursor.getInt(i) > 0) {
					final long ref_id2 = cursor.getLong(cursor.getColumnIndex(MusicData.AlbumField._id.getName()));
					final String albumName = cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.name.getName()));
					holder.buttonDl.setVisibility(View.VISIBLE);
					holder.buttonDl.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							showDownloadDialog(context, ref_id2, albumName);
						}
					});
				} else {
					holder.buttonDl.setVisibility(View.GONE);
				}

			} else if ((holder.viewTrackNum != null) && columnName.equals(MusicData.AlbumField.track_num.getName())) {
				holder.viewTrackNum.setText(cursor.getString(i));
				holder.viewTrackNum.setTextColor(_detailTrackNumTextColor);
				if (holder.viewTrackNumUnit != null) {
					holder.viewTrackNumUnit.setTextColor(_detailTrackNumTextColor);
				}
			} else if ((holder.imageUrl != null) && columnName.equals(MusicData.AlbumField.image_url.getName())) {
				holder.imageUrl = cursor.getString(i);

			} else if ((holder.viewType != null) && columnName.equals(MusicData.AlbumField.original_type.getName())) {
				// Wraps the original type in 【】 brackets and colours it with the detail price
				// colour.
				holder.viewType.setText(String.format("\u3010%s\u3011", cursor.getString(i)));
				holder.viewType.setTextColor(_detailPriceTextColor);
			} else if ((holder.newViewType != null) && columnName.equals(MusicData.AlbumField.original_type.getName())) {
				holder.newViewType.setText(String.format("\u3010%s\u3011", cursor.getString(i)));
				holder.newViewType.setTextColor(_detailPriceTextColor);
			}
		}
	}

	/**
	 * Cancels every tracked task, interrupting its thread, and empties the map. Cancelled tasks
	 * skip the image update in onPostExecute.
	 */
	public void dispose() {
		for (final ImageDownloadTask task : _imageDownloadTasks.values()) {
			task.cancel(true);
		}
		_imageDownloadTasks.clear();
	}

	/**
	 * Subclass hook; by default it opens BuyDialog for this album.
	 */
	protected void showBuyDialog(final Context context, final long ref_id2, final String albumName) {
		BuyDialog.ShowByAlbum(context, ref_id2, albumName);
	}

	/**
	 * Subclass hook; by default it behaves exactly like showBuyDialog.
	 */
	protected void showDownloadDialog(final Context context, final long ref_id2, final String albumName) {
		BuyDialog.ShowByAlbum(context, ref_id2, albumName);
	}

	/**
	 * Subclass hook for the nested track list; by default it uses the album pager track item
	 * layout.
	 */
	protected MusicTracksAdapter createMusicTracksAdapter(final Fragment fragment, final long albumIds, final String store) {
		return new MusicTracksAdapter(fragment, R.layout.contents_discography_album_pager_track_item, albumIds, store);
	}

	/**
	 * Per-view cache filled once in newView, where a null field means the layout lacks that view.
	 * bitmapImage keeps the last decoded bitmap so the next bind can recycle it.
	 */
	private class ViewHolder {
		TextView viewName;
		TextView viewArtist;
		ImageView viewImage;
		ImageView newViewImage;
		TextView viewReleaseDate;
		TextView newViewReleaseDate;
		TextView viewNew;
		TextView viewDescription;
		TextView viewType;
		TextView newViewType;
		TextView viewPrice;
		TextView viewCode;
		TextView viewTrackNum;
		TextView viewTrackNumUnit;
		CustomizableWrapContentListView viewTracks;
		ImageButton buttonBuy;
		ImageButton buttonDl;
		String imageUrl;
		Bitmap bitmapImage;
		TextView newViewAlbumGroup;
		TextView viewAlbumGroup;
		View viewCustomImage;
		View viewCustomLabel;
	}

	/**
	 * Scans linearly from the first row, comparing _id. Returns the zero-based row index, or -1
	 * when the cursor is empty or the id is absent. The cursor is left at the match or past the
	 * last row.
	 */
	public final int searchPosition(final long targetId) {
		final Cursor c = getCursor();
		final int columnId = c.getColumnIndex(MusicData.AlbumField._id.getName());
		int pos = 0;
		if (!c.moveToFirst()) {
			return -1;
		}
		do {
			final long id = c.getLong(columnId);
			if (id == targetId) {
				return pos;
			}
			pos++;
		} while (c.moveToNext());
		return -1;
	}

	/**
	 * Subclass hook for release-date text; by default it uses the shared yyyy/MM/dd formatter.
	 */
	protected String formatReleaseDate(final Date date) {
		return _sdfReleaseDate.format(date);
	}

	/**
	 * Cancels any earlier task for the same album without interrupting it, then registers and
	 * starts a new one. That way the newest view bound to the album is the one the result targets.
	 */
	protected void onMissingImage(final ImageView imageView, final long albumIds) {
		if (_imageDownloadTasks.containsKey(albumIds)) {
			_imageDownloadTasks.get(albumIds).cancel(false);
			_imageDownloadTasks.remove(albumIds);
		}

		final ImageDownloadTask task = new ImageDownloadTask(_musicData, albumIds, imageView, getDefaultLoadingDrawable());
		_imageDownloadTasks.put(albumIds, task);
		task.execute();
	}

	/**
	 * Static nested class, so it holds no implicit adapter reference; it keeps only the data
	 * source, album id, target view and loading drawable.
	 */
	private static class ImageDownloadTask extends AsyncTask<Void, Void, byte[]> {
		private MusicData mMusicData;
		private long mAlbumId;
		private ImageView mImageView;
		private Drawable mLoadingDrawable;

		ImageDownloadTask(final MusicData musicData, final long albumIds, final ImageView imageView, final Drawable defaultLoadingDrawable) {
			super();

			mMusicData = musicData;
			mAlbumId = albumIds;
			mImageView = imageView;
			mLoadingDrawable = defaultLoadingDrawable;
		}

		@Override
		protected void onPreExecute() {
			// Shows the loading drawable on the main thread before the background work, unless the
			// task is already cancelled.
			if (isCancelled()) {
				return;
			}
			if (mLoadingDrawable != null) {
				mImageView.setImageDrawable(mLoadingDrawable);
			}
		}

		@Override
		protected byte[] doInBackground(final Void... params) {
			// キャンセルが入っていたら処理中断
			if (isCancelled()) {
				return null;
			}
			Cursor c = null;

			try {
				c = mMusicData.selectAlbums(mAlbumId, 255, null);
				if (!c.moveToFirst()) {
					return null;
				}

				byte[] imgBlob = null;

				// キャンセルが入っていたら処理中断
				if (isCancelled()) {
					return null;
				}
				final HttpClient httpClient = new HttpClient();
				final ContentValues values = new ContentValues();
				// The album id in the values identifies which album row updateAlbum writes the
				// image into.
				values.put(MusicData.AlbumField._id.getName(), mAlbumId);
				final String image_url = c.getString(c.getColumnIndex(MusicData.AlbumField.image_url.getName()));
				if (TextUtils.isEmpty(image_url)) {
					return null;
				}
				imgBlob = httpClient.getBinary(image_url);
				values.put(MusicData.AlbumField.image.getName(), imgBlob);
				// キャンセルが入っていたら処理中断
				if (isCancelled()) {
					return null;
				}
				// Persists the bytes before returning, so later binds of this row decode the
				// stored blob instead of downloading again.
				mMusicData.updateAlbum(values, true);
				return imgBlob;

			} catch (final HttpNetworkException e) {
				// ネットワークエラー
				return null;

			} finally {
				// Closes the cursor on every exit path, including each early return.
				if (c != null) {
					c.close();
				}
			}

		}

		@Override
		protected void onPostExecute(final byte[] image) {
			if (isCancelled()) {
				return;
			}
			if (image == null) {
				return;
			}
			// Shows the image only if the view's tag still equals this album's id. If the view was
			// rebound to another album, the bytes are dropped here but remain saved in the
			// database.
			if (mImageView.getTag().toString().equals(Long.toString(mAlbumId))) {
				final Bitmap bitmapImage = BitmapFactory.decodeByteArray(image, 0, image.length);
				mImageView.setImageBitmap(bitmapImage);
			}
		}

	}

	protected Drawable getDefaultLoadingDrawable() {
		// Loading placeholder shown in onPreExecute; subclasses may override it, and returning
		// null leaves the current image unchanged.
		return _fragment.getActivity().getResources().getDrawable(R.drawable.default_rss_loading);
	}

	/**
	 * Accessor for subclasses that bind the name themselves through bindFieldView.
	 */
	protected int getDetailNameTextColor() {
		return _detailNameTextColor;
	}

	/**
	 * Default hook returns false, so bindView applies its own name binding and hides the custom
	 * image and label views.
	 */
	protected boolean bindFieldView(final View view, final Cursor c, final int column) {
		return false;
	}

}
