/*
 * Shows the details of one album. onCreateView reads the album id, title override and custom label
 * from the arguments, init finds the views and styles them from configured colors and drawables,
 * and reloadData queries the album row through MusicData so bindValue can copy each column into
 * its view. When the row has no stored image but does have an image URL, an ImageDownloadTask
 * fetches the bytes, writes them back into the album row and displays them; onDestroy cancels it.
 * The MusicData must be set through newFragment before the view is created, because every query
 * goes through it. Protected hooks let subclasses replace the track adapter, date format, dialogs
 * and track click handling.
 */
package com.ixvabex.android.reagepro.music.contents.discography;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.lib.widget.WrapContentListView;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.contents.store.BuyDialog;
import com.ixvabex.android.reagepro.music.data.music.MusicData;
import com.ixvabex.android.reagepro.music.data.music.MusicTracksAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizableBabelView;
import com.ixvabex.android.reagepro.music.widget.CustomizableWrapContentListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.mk_group.mkportal.R;

public class DiscographyDetailFragment extends CustomizableFragment {

	// ===========================================================
	// Constants
	// ===========================================================

	protected static final String ARG_ALBUM_ID = "_album_id";
	protected static final String ARG_TITLE_OVERRIDE = "_title_override";
	protected static final String ARG_CUSTOM_LABEL = "_custom_label";
	/**
	 * One static formatter is shared by every instance; the locale is fixed to Japan whatever the
	 * device locale is, and output looks like 2010/03/15.
	 */
	private static final SimpleDateFormat _sdfReleaseDate = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);

	// ===========================================================
	// Fields
	// ===========================================================

	private long mAlbumId;
	private String mTitleOverride;
	private String mCustomLabel;
	/**
	 * The download in progress, if any; onMissingImage cancels and replaces it, and onDestroy
	 * cancels it.
	 */
	private ImageDownloadTask mImageDownloadTask;
	/**
	 * Bitmap decoded from the row's stored image blob, kept so that the next bind can recycle it
	 * before decoding a new one.
	 */
	private Bitmap mBitmapImage;
	private TextView mViewName;
	private TextView mViewCustomLabel;
	private TextView mViewArtist;
	private ImageView mViewImage;
	private TextView mViewReleaseDate;
	private TextView mViewDescription;
	private TextView mViewType;
	private TextView mViewPrice;
	private TextView mViewCode;
	private TextView mViewTrackNum;
	private TextView mViewTrackNumUnit;
	private CustomizableWrapContentListView mViewTracks;
	private ImageButton mButtonBuy;
	private ImageButton mButtonDl;
	/**
	 * Source for every album query and for the image write-back; it is held only in this field and
	 * is not put into the arguments.
	 */
	private MusicData mMusicData;

	// ===========================================================
	// Constructors
	// ===========================================================

	public static DiscographyDetailFragment newFragment(long albumId, String titleOverride, String customLabel, final MusicData musicData, Bundle arguments) {
		final DiscographyDetailFragment fragment = new DiscographyDetailFragment();
		fragment.setMusicData(musicData);
		arguments.putLong(ARG_ALBUM_ID, albumId);
		arguments.putString(ARG_TITLE_OVERRIDE, titleOverride);
		arguments.putString(ARG_CUSTOM_LABEL, customLabel);
		fragment.setArguments(arguments);
		return fragment;
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	protected void setMusicData(MusicData musicData){
		mMusicData = musicData;
	}
	
	protected MusicData getMusicData(){
		return mMusicData;
	}
	
	/**
	 * Uses the id read from the arguments, so it is only meaningful after onCreateView; the
	 * background download calls this form.
	 */
	protected Cursor queryAlbum(){
		return queryAlbum(mAlbumId);
	}
	
	private Cursor queryAlbum(long albumid){
		return getMusicData().selectAlbums(albumid, 255, null);
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// init runs first because it assigns mViewCustomLabel, which the label step below needs;
		// reloadData runs last so every view exists before binding.
		final Bundle bundle = getArguments();
		final View view = inflater.inflate(R.layout.contents_avex_discography_album_pager_item, null, false);
		init(view, bundle);
		mAlbumId = bundle.getLong(ARG_ALBUM_ID);
		mTitleOverride = bundle.getString(ARG_TITLE_OVERRIDE);
		mCustomLabel = bundle.getString(ARG_CUSTOM_LABEL);
		// A null or empty label hides the label view entirely.
		if(!TextUtils.isEmpty(mCustomLabel)){
			mViewCustomLabel.setText(mCustomLabel);
			mViewCustomLabel.setVisibility(View.VISIBLE);
		} else {
			mViewCustomLabel.setVisibility(View.GONE);
		}
		reloadData();
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) interrupts the download, and a cancelled AsyncTask skips onPostExecute, so
		// no image is set on a destroyed view.
		if(mImageDownloadTask != null){
			mImageDownloadTask.cancel(true);
		}
	}

	// ===========================================================
	// Methods
	// ===========================================================

	protected void init(View view, Bundle config) {
		final ConfigurationManager cm = ConfigurationManager.getInstance(getActivity());
		final int textColor = cm.getColor(config, "text_color", android.graphics.Color.BLACK); 
		mViewName = (TextView) view.findViewById(R.id.music_album_name);
		mViewName.setTextColor(cm.getColor(config, "album_detail_name_text_color", textColor));
		mViewCustomLabel = (TextView) view.findViewById(R.id.custom_label);
		mViewCustomLabel.setTextColor(cm.getColor(config, "album_detail_name_text_color", textColor));
		mViewArtist = (TextView) view.findViewById(R.id.music_album_artist);
		mViewArtist.setTextColor(cm.getColor(config, "album_detail_artist_text_color", textColor));
		mViewImage = (ImageView) view.findViewById(R.id.music_album_image);
		mViewReleaseDate = (TextView) view.findViewById(R.id.music_album_release_date);
		mViewReleaseDate.setTextColor(cm.getColor(config, "album_detail_release_date_text_color", textColor));
		mViewDescription = (TextView) view.findViewById(R.id.music_album_description);
		mViewDescription.setTextColor(cm.getColor(config, "album_detail_description_text_color", textColor));
		View v = view.findViewById(R.id.music_album_type);
		// Only a TextView is kept; the type label reuses the price color key.
		if(v != null && (v instanceof TextView)){
			mViewType = (TextView) v;
			mViewType.setTextColor(cm.getColor(config, "album_detail_price_text_color", textColor));
		}
		mViewPrice = (TextView) view.findViewById(R.id.music_album_price);
		mViewPrice.setTextColor(cm.getColor(config, "album_detail_price_text_color", textColor));
		mViewCode = (TextView) view.findViewById(R.id.music_album_code);
		mViewCode.setTextColor(cm.getColor(config, "album_detail_code_text_color", textColor));
		mViewTrackNum = (TextView) view.findViewById(R.id.music_album_track_num);
		mViewTrackNum.setTextColor(cm.getColor(config, "album_detail_track_num_text_color", textColor));
		mViewTrackNumUnit = (TextView) view.findViewById(R.id.music_album_track_num_unit);
		if(mViewTrackNumUnit != null){
			mViewTrackNumUnit.setTextColor(cm.getColor(config, "album_detail_track_num_text_color", textColor));
		}
		mViewTracks = (CustomizableWrapContentListView) view.findViewById(R.id.music_album_tracks);
		if(mViewTracks != null){
			mViewTracks.setConfiguration(config);
			mViewTracks.setOnItemClickListener(new WrapContentListView.OnItemClickListener() {
				
				@Override
				public void onItemClick(ViewGroup listView, View itemView, int position) {
					onTrackItemClick(mViewTracks, itemView, position);
				}
			});
		}
		v = view.findViewById(R.id.music_album_buy_button);
		if(v != null){
			mButtonBuy = (ImageButton) v;
	        // Builds a drawable whose pressed state and normal state come from the
	        // "album_buy_button" configuration entry.
	        StateListDrawable sl = cm.getStateListDrawable(config, "album_buy_button", new int[]{android.R.attr.state_pressed});
	        mButtonBuy.setImageDrawable(sl);
		}
		v = view.findViewById(R.id.music_album_dl_button);
		if(v != null){
			mButtonDl = (ImageButton) v;
			if(mButtonDl != null){
				StateListDrawable sl = cm.getStateListDrawable(config, "album_download_button", new int[]{android.R.attr.state_pressed});
				mButtonDl.setImageDrawable(sl);
			}
		}
		
		final CustomizableBabelView tracksFrame = (CustomizableBabelView) view.findViewById(R.id.discography_tracks_frame);
		// The frames take getArguments(), which is the same bundle as config when init is called
		// from onCreateView.
		tracksFrame.setConfiguration(getArguments());

		final TextView tracksHeader = (TextView) view.findViewById(R.id.discography_tracks);
		tracksHeader.setBackgroundDrawable(cm.getDrawable(config, "contents_discography_tracks_background"));
		tracksHeader.setText(cm.getString(config, "contents_discography_tracks_text", "Tracks"));
		tracksHeader.setTextColor(cm.getColor(config, "contents_discography_tracks_text_color", android.graphics.Color.BLACK));
		
		final CustomizableBabelView descriptionFrame = (CustomizableBabelView) view.findViewById(R.id.discography_description_frame);
		descriptionFrame.setConfiguration(getArguments());

		final TextView descriptionHeader = (TextView) view.findViewById(R.id.discography_description);
		descriptionHeader.setBackgroundDrawable(cm.getDrawable(config, "contents_discography_description_background"));
		descriptionHeader.setTextColor(cm.getColor(config, "contents_discography_description_text_color", android.graphics.Color.BLACK));
		descriptionHeader.setText(cm.getString(config, "contents_discography_description_text", "About"));
		
		view.findViewById(R.id.discography_header).setBackgroundDrawable(cm.getDrawable(config, "contents_discography_header_background"));

		view.findViewById(R.id.music_album_description).setBackgroundDrawable(cm.getDrawable(config, "contents_discography_description_content_background"));
	}

	/**
	 * Only the first row is bound, and an empty cursor leaves the views as init left them. The
	 * finally block closes the cursor even if binding throws.
	 */
	protected void reloadData(){
		Cursor cursor = null;
		try {
			cursor = queryAlbum(mAlbumId);
			if(cursor.moveToFirst()){
				bindValue(cursor);
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
	}

	/**
	 * Walks every column and dispatches on its name through one else-if chain, so each column
	 * fills at most one view. A null view skips its branch. The image, buy and download branches
	 * also read other columns by index, so those columns must be in the cursor.
	 */
	private void bindValue(final Cursor c){
		for(int i = 0; i < c.getColumnCount(); i++){
			final String columnName = c.getColumnName(i);
			// The _id column triggers building the track list for this album, with no artist
			// filter.
			if(mViewTracks != null && columnName.equals(MusicData.AlbumField._id.getName())){
				final MusicTracksAdapter adapter = createMusicTracksAdapter(this, mAlbumId, null);
				mViewTracks.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} else
			if(mViewName != null && columnName.equals(MusicData.AlbumField.name.getName())){
				// A non-empty title override replaces the stored name on screen only; the buy and
				// download dialogs below still get the stored name.
				if(TextUtils.isEmpty(mTitleOverride)){
					mViewName.setText(c.getString(i));
				} else {
					mViewName.setText(mTitleOverride);
				}
			} else
			if(mViewArtist != null && columnName.equals(MusicData.AlbumField.artist.getName())){
				mViewArtist.setText(c.getString(i));
			} else
			if(mViewImage != null && columnName.equals(MusicData.AlbumField.image.getName())){
				mViewImage.setTag(Long.toString(mAlbumId));
				// The previous bitmap is recycled so that reloading does not keep two decoded
				// images in memory.
				if(mBitmapImage != null){
					mBitmapImage.recycle();
					mBitmapImage = null;
				}
				// A stored blob is decoded directly. decodeByteArray returns null for bytes it
				// cannot decode, which clears the image. With no blob, a non-empty image URL
				// starts a download; otherwise the image view is hidden.
				if(!c.isNull(i)){
					final byte[] imageBytes = c.getBlob(i);
					if(imageBytes != null){
						mBitmapImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
						mViewImage.setImageBitmap(mBitmapImage);
					} else {
						mViewImage.setImageBitmap(null);
					}
				} else {
					if(!TextUtils.isEmpty(c.getString(c.getColumnIndex(MusicData.AlbumField.image_url.name())))){
						onMissingImage(mViewImage, mAlbumId);
					} else {
						mViewImage.setVisibility(View.GONE);
					}
				}
			} else
			if(mViewReleaseDate != null && columnName.equals(MusicData.AlbumField.release_date.getName())){
				final long timemillis = c.getLong(i);
				// dates at or beyond this bound mean "no release date"
				if(timemillis >= 4102358400000L){
					mViewReleaseDate.setText("");
					mViewReleaseDate.setVisibility(View.GONE);
				} else {
					final Date date = new Date(timemillis);
					mViewReleaseDate.setText(formatReleaseDate(date));
					mViewReleaseDate.setVisibility(View.VISIBLE);
				}
			} else
			if(mViewDescription != null && columnName.equals(MusicData.AlbumField.description.getName())){
				mViewDescription.setText(c.getString(i));
			} else
			if(mViewPrice != null && columnName.equals(MusicData.AlbumField.price.getName())){
				// -1 means no price, which leaves the text blank. Otherwise "%1$,3d" groups
				// thousands and pads to at least three characters, so in an English or Japanese
				// locale 2500 shows as ¥2,500 and 5 as ¥  5.
				if(c.getInt(i) != -1){
					mViewPrice.setText("\u00A5" + String.format("%1$,3d", c.getInt(i)));
				} else {
					mViewPrice.setText("");
				}
			} else
			if(mViewCode != null && columnName.equals(MusicData.AlbumField.code.getName())){
				mViewCode.setText(c.getString(i));
			} else
			if(mButtonBuy != null && columnName.equals(MusicData.AlbumField.store_num.getName())){
				// The buy button appears only when store_num is positive; the album name is
				// captured now so the click handler can pass it to the dialog.
				if(c.getInt(i) > 0){
					final String albumName = c.getString(c.getColumnIndex(MusicData.AlbumField.name.getName()));
					mButtonBuy.setVisibility(View.VISIBLE);
					mButtonBuy.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							showBuyDialog(getActivity(), mAlbumId, albumName);
						}
					});
				} else {
					mButtonBuy.setVisibility(View.GONE);
				}
			} else
			if(mButtonDl != null && columnName.equals(MusicData.AlbumField.download_store_num.getName())){
				// Mirrors the buy branch, driven by download_store_num.
				if(c.getInt(i) > 0){
					final String albumName = c.getString(c.getColumnIndex(MusicData.AlbumField.name.getName()));
					mButtonDl.setVisibility(View.VISIBLE);
					mButtonDl.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							showDownloadDialog(getActivity(), mAlbumId, albumName);
						}
					});
				}  else {
					mButtonDl.setVisibility(View.GONE);
				}
			} else
			if(mViewTrackNum != null && columnName.equals(MusicData.AlbumField.track_num.getName())){
				mViewTrackNum.setText(c.getString(i));
			} else
			if(mViewType != null && columnName.equals(MusicData.AlbumField.original_type.getName())){
				// Wraps the type in corner brackets, so "CD" shows as 【CD】.
				mViewType.setText(String.format("【%s】", c.getString(i)));
			}
		}
	}

	/**
	 * Hook for subclasses to supply a different track adapter or row layout.
	 */
	protected MusicTracksAdapter createMusicTracksAdapter(Fragment contextFragment, long albumId, String artistFilter){
		return new MusicTracksAdapter(contextFragment, R.layout.contents_discography_album_pager_track_item, albumId, artistFilter);
	}

	/**
	 * Hook for subclasses to change the release date format.
	 */
	protected String formatReleaseDate(Date date){
		return _sdfReleaseDate.format(date);
	}
	
	protected void showBuyDialog(Context context, long album_id, String albumName){
		BuyDialog.ShowByAlbum(context, album_id, albumName);
	}

	/**
	 * Both hooks call the same dialog; a subclass can override them separately.
	 */
	protected void showDownloadDialog(Context context, long album_id, String albumName){
		BuyDialog.ShowByAlbum(context, album_id, albumName);
	}

	/**
	 * The parameters are not read: the task works on mViewImage and mAlbumId. Cancelling any
	 * earlier task first leaves only the newest download able to update the view.
	 */
	protected void onMissingImage(ImageView imageView, long album_id){
		if(mImageDownloadTask != null){
			mImageDownloadTask.cancel(true);
		}
		mImageDownloadTask = new ImageDownloadTask();
		mImageDownloadTask.execute((Void) null);
	}
	
	/**
	 * The task shows this drawable while the download runs; a subclass returning null keeps
	 * whatever image is already shown.
	 */
	protected Drawable getDefaultLoadingDrawable(){
		return getActivity().getResources().getDrawable(R.drawable.default_rss_loading);
	}

	/**
	 * Does nothing by default; subclasses override it to react to track taps.
	 */
	protected void onTrackItemClick(CustomizableWrapContentListView listView, View itemView, int position){
	}
	
	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	private class ImageDownloadTask extends AsyncTask<Void, Void, byte[]>{

		@Override
		protected void onPreExecute() {
			if(getDefaultLoadingDrawable() != null){
				mViewImage.setImageDrawable(getDefaultLoadingDrawable());
			}
		}

		@Override
		protected byte[] doInBackground(Void... params) {
			// The result stays null when the cursor is empty, the URL is empty or the network call
			// fails, so onPostExecute leaves the loading drawable in place.
			byte[] result = null;
			Cursor c = null;
			try {
				c = queryAlbum();
				if(c.moveToFirst()){
					final HttpClient client = new HttpClient();
					ContentValues values = new ContentValues();
					values.put(MusicData.AlbumField._id.getName(), mAlbumId);
					final String image_url_value = c.getString(c.getColumnIndex(MusicData.AlbumField.image_url.getName()));
					if(!TextUtils.isEmpty(image_url_value)){
						result = client.getBinary(image_url_value);
						// Writing the bytes into the album row, keyed by _id, means the next bind
						// finds a blob and decodes it instead of downloading again.
						values.put(MusicData.AlbumField.image.getName(), result);
						mMusicData.updateAlbum(values);
					}
				}
			} catch(HttpNetworkException e){
				// download failed: leave the image unset
			} finally {
				if(c != null){
					c.close();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(byte[] result) {
			// This bitmap is not stored in mBitmapImage, so the next bind does not recycle it.
			if(result != null){
				final Bitmap bm = BitmapFactory.decodeByteArray(result, 0, result.length);
				mViewImage.setImageBitmap(bm);
			}
		}
	}
}
