/*
 * Specialises the discography detail screen for an Avex data source by swapping in Avex track
 * rows, a dotted release-date format, and Avex store dialogs with event tracking. onCreateView
 * reads the album row, initialises its store link, and derives detail and track-list URLs from the
 * data source feed URL and album code. It then starts a background task that fetches both and
 * calls reloadData. A progress dialog is shown only when the cached row lacks store or track
 * counts. Tapping a track opens a track fragment only if the track has a store count, a
 * download-store count or a non-empty trial value.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.discography.DiscographyDetailFragment;
import com.ixvabex.android.reagepro.music.data.music.AvexDiscDetailDownloadTask;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicData;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicListDownloadTask;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicTracksAdapter;
import com.ixvabex.android.reagepro.music.data.music.MusicData;
import com.ixvabex.android.reagepro.music.data.music.MusicTracksAdapter;
import com.ixvabex.android.reagepro.music.widget.CustomizableWrapContentListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.mk_group.mkportal.R;

public class AvexDiscographyDetailFragment extends DiscographyDetailFragment {

	/**
	 * Shared formatter giving a four-digit year and two-digit month and day joined by dots, with
	 * the locale fixed regardless of device settings.
	 */
	private static final SimpleDateFormat FORMAT_RELEASE_DATE = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);

	/**
	 * The running refresh task, kept so onDestroy can cancel it; it is null when no album row was
	 * found and after destruction.
	 */
	private AdditionalDataDonwloadTask mDownloadTask;

	/**
	 * The three keys are written into the Bundle passed in, which then becomes this fragment's
	 * arguments, so the caller's Bundle is changed too; it must not be null.
	 */
	public static AvexDiscographyDetailFragment newFragment(final long albumId, final String overrideTitle, final String customLabel, final MusicData musicData, final Bundle arguments) {

		final AvexDiscographyDetailFragment fragment = new AvexDiscographyDetailFragment();
		fragment.setMusicData(musicData);

		arguments.putLong("_album_id", albumId);
		arguments.putString("_title_override", overrideTitle);
		arguments.putString("_custom_label", customLabel);
		fragment.setArguments(arguments);

		return fragment;
	}

	private void initAlbumStoreLink(final long albumId) {

		getMusicData().initAlbumStoreLink(albumId);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		final View root = super.onCreateView(inflater, container, savedInstanceState);

		Cursor cursor = null;
		try {
			cursor = queryAlbum();
			if (cursor.moveToFirst()) {

				initAlbumStoreLink(cursor.getLong(cursor.getColumnIndex(MusicData.AlbumField._id.name())));

				// The cast requires the data_source argument to name an Avex data source.
				final DataSourceManager.AvexMusicDataSourceInfo dataSourceInfo = (DataSourceManager.AvexMusicDataSourceInfo) DataSourceManager.getInstance(getActivity()).getDataSourceInfo(getArguments().getString("data_source"));

				final String albumCode = cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.code.name()));
				// For example, a feed ending in .../disc_list.xml with code ABC-1 gives
				// .../disc/ABC-1.xml; a feed URL without disc_list.xml is left unchanged by
				// replace.
				final String detailUrl = dataSourceInfo.getFeedUrl().replace("disc_list.xml", "disc/"+albumCode+".xml");
				final String trackListUrl = Util.createMusicURL(dataSourceInfo.getFeedUrl(), albumCode);

				// Additional Data Download Task.
				mDownloadTask = new AdditionalDataDonwloadTask(isAdditionalDataMissing(cursor));
				// Parameter order matters: doInBackground reads index 0 as the album code, 1 as
				// the detail URL and 2 as the track-list URL.
				mDownloadTask.execute(albumCode, detailUrl, trackListUrl);
			}
		} finally {
			// The cursor is closed whether or not a row was found; the task only receives strings
			// read out of it beforehand.
			if (cursor != null) {
				cursor.close();
			}
		}

		return root;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// cancel(false) does not interrupt a download already in progress; it marks the task so
		// that its isCancelled checks stop before the next step.
		if (mDownloadTask != null) {
			mDownloadTask.cancel(false);
			mDownloadTask = null;
		}
	}

	/**
	 * Returns true when the album has neither a store count nor a download-store count, or has no
	 * tracks. For example, store 0, download 0, tracks 12 gives true; 0, 2, 10 gives false; and 3,
	 * 0, 0 gives true.
	 */
	private boolean isAdditionalDataMissing(final Cursor cursor) {

		final int storeNumber = cursor.getInt(cursor.getColumnIndex(MusicData.AlbumField.store_num.name()));
		final int downloadStoreNumber = cursor.getInt(cursor.getColumnIndex(MusicData.AlbumField.download_store_num.name()));
		final int trackNumber = cursor.getInt(cursor.getColumnIndex(MusicData.AlbumField.track_num.name()));

		if (((storeNumber == 0) && (downloadStoreNumber == 0)) || (trackNumber == 0)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected MusicTracksAdapter createMusicTracksAdapter(final Fragment fragment, final long albumId, final String requestedPlayUrl) {

		return new AvexMusicTracksAdapter(fragment, R.layout.contents_avex_discography_album_pager_track_item, albumId, requestedPlayUrl);
	}

	@Override
	protected String formatReleaseDate(final Date date) {

		return FORMAT_RELEASE_DATE.format(date);
	}

	@Override
	protected void showBuyDialog(final Context context, final long albumId, final String labelName) {

		// The buy event is tracked with the label name before the dialog opens.
		Tracker.getSession().trackMusicEvent(Tracker.MusicType.Album, Tracker.MusicEvent.Buy, labelName);

		AvexDiscographyStoreDialog.showAlbumBuyDialog(context, albumId, labelName);
	}

	@Override
	protected void showDownloadDialog(final Context context, final long albumId, final String labelName) {

		Tracker.getSession().trackMusicEvent(Tracker.MusicType.Album, Tracker.MusicEvent.Download, labelName);

		AvexDiscographyStoreDialog.showAlbumDownloadDialog(context, albumId, labelName);
	}

	@Override
	protected void onTrackItemClick(final CustomizableWrapContentListView expandableListView, final View view, final int position) {

		final ListAdapter adapter = expandableListView.getAdapter();
		final Cursor cursor = (Cursor) adapter.getItem(position);

		final AvexDiscographyTrackFragment fragment = new AvexDiscographyTrackFragment();

		final int storeNumber = cursor.getInt(cursor.getColumnIndex(MusicData.TrackField.store_num.name()));
		final int downloadStoreNumber = cursor.getInt(cursor.getColumnIndex(MusicData.TrackField.download_store_num.name()));
		final String trial = cursor.getString(cursor.getColumnIndex(MusicData.TrackField.trial.name()));
		// A track with no store count, no download-store count and a null or empty trial is
		// ignored, so tapping it does nothing.
		if ((storeNumber > 0) || (downloadStoreNumber > 0) || ((trial != null) && (trial.length() != 0))) {
			// This fragment's own arguments Bundle receives the track keys and is handed to the
			// track fragment, so both fragments share that Bundle.
			final Bundle arguments = getArguments();
			arguments.putLong("_track_id", cursor.getLong(cursor.getColumnIndex(MusicData.TrackField._id.name())));
			arguments.putString("_track_name", cursor.getString(cursor.getColumnIndex(MusicData.TrackField.name.name())));
			arguments.putInt("_track_store_num", storeNumber);
			arguments.putInt("_track_download_store_num", downloadStoreNumber);
			arguments.putString("_track_trial", trial);
			fragment.setArguments(arguments);
			((BaseActivity) getActivity()).setContent(fragment, BaseActivity.DEFAULT_COMPONENTS);
		}
	}

	/**
	 * Refreshes the album detail and track list for one album off the UI thread, then reloads the
	 * screen; the flag decides whether the user waits behind a cancelable progress dialog.
	 */
	private class AdditionalDataDonwloadTask extends AsyncTask<String, Void, Void> {

		private boolean mIsShowProgressDialog;
		private ProgressDialog mProgressDialog = null;

		AdditionalDataDonwloadTask(final boolean isShowProgressDialog) {

			mIsShowProgressDialog = isShowProgressDialog;
		}

		@Override
		protected void onPreExecute() {

			if (mIsShowProgressDialog) {
				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.setMessage("Loading...");
				mProgressDialog.setCancelable(true);
				// Cancelling the dialog, for example with back, marks the task cancelled without
				// interrupting it and closes the dialog.
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(final DialogInterface dialog) {
						cancel(false);
						dialog.dismiss();
					}
				});
				mProgressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(final String... params) {

			// Cancellation is checked before each of the two downloads, so a cancel during the
			// detail step skips the track-list step.
			if (isCancelled()) {
				return null;
			}

			final AvexDiscDetailDownloadTask detailTask = new AvexDiscDetailDownloadTask(getActivity(), AvexMusicData.getDownloadSiteNames(getActivity()));
			detailTask.execute(params[0], params[1]);

			if (isCancelled()) {
				return null;
			}

			final AvexMusicListDownloadTask trackListTask = new AvexMusicListDownloadTask(getActivity(), AvexMusicData.getDownloadSiteNames(getActivity()));
			trackListTask.execute(params[0], params[2]);

			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {

			// The dialog exists only when the flag was set, and it may already be gone if the user
			// cancelled it.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			// The reload runs only if the task was not cancelled and the fragment is still
			// attached, so a destroyed or detached fragment is not refreshed.
			if (!isCancelled() && !isDetached()) {
				reloadData();
			}
		}
	}
}
