/*
 * Binds album rows from AvexMusicData to list items and adds per-row styling from the configured
 * custom lists. An album name that contains a configured keyword shows that list's label and
 * image, drops the keyword from the displayed name, and tints the row container. Lookups are
 * cached per name. The adapter also listens for album changes in AvexMusicData to requery and
 * redraw, and tracks buy and download events before opening the store dialogs.
 */
package com.ixvabex.android.reagepro.music.data.music;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.ConfigurationManager.CustomListStyle;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.contents.discography.avex.AvexDiscographyStoreDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.mk_group.mkportal.R;

public class AvexMusicAlbumsAdapter extends MusicAlbumsAdapter {
	/**
	 * Cache from album name to its matched style. Only matches are stored, so names without a
	 * match are scanned again on every bind.
	 */
	private Map<String, CustomListStyle> mCustomListRows;
	private CustomListStyle[] mCustomLists;

	private Context mContext;

	public AvexMusicAlbumsAdapter(Fragment fragment, int category, boolean showDownloadedOnly,
			long playlistId, int mediaType, String feedUrl, int startNum, int maxCount) {
		super(fragment, AvexMusicData.getInstance(fragment.getActivity()), category,
				showDownloadedOnly, playlistId, mediaType, feedUrl, startNum, maxCount);
		
		mCustomListRows = new HashMap<String, ConfigurationManager.CustomListStyle>();
	
		mContext = fragment.getActivity().getApplicationContext();
		
		mCustomLists = ConfigurationManager.parseCustomLists(fragment.getActivity(), fragment.getArguments());
	}

	/**
	 * Shared format giving four-digit year, two-digit month and two-digit day separated by dots;
	 * formatReleaseDate appends " in stores" to it.
	 */
	private static final SimpleDateFormat FORMAT_RELEASE_DATE = new SimpleDateFormat("yyyy.MM.dd",
			Locale.JAPAN);

	@Override
	protected String formatReleaseDate(Date date) {
		return FORMAT_RELEASE_DATE.format(date) + " in stores";
	}

	@Override
	protected MusicTracksAdapter createMusicTracksAdapter(Fragment fragment, long albumId,
			String url) {
		return new AvexMusicTracksAdapter(fragment, R.layout.contents_avex_discography_album_pager_track_item, albumId, url);
	}

	@Override
	public boolean bindFieldView(View view, Cursor cursor, int columnIndex) {
		CustomListStyle customlistrow = null;
		final int viewId = view.getId();
		switch (viewId) {
		case R.id.custom_list_label:
			customlistrow = searchCustomListRow(cursor.getString(columnIndex));

			if (customlistrow != null) {
				view.setVisibility(View.VISIBLE);
				((TextView) view).setTextColor(getDetailNameTextColor());
				((TextView) view).setText(customlistrow.getLabel());
			} else {
				view.setVisibility(View.GONE);
			}
			return true;
		
		case R.id.music_album_name:
			((TextView) view).setTextColor(getDetailNameTextColor());
			customlistrow = searchCustomListRow(cursor.getString(columnIndex));

			// Pattern.quote makes the keyword match literally, so brackets or dots are not read as
			// regex. Example: name Best [LIVE] with keyword [LIVE] displays as Best followed by a
			// space.
			if (customlistrow != null) {
				((TextView) view).setText(cursor.getString(columnIndex).replaceAll(
						Pattern.quote(customlistrow.getKeyword()), ""));
				
				// A color of 0 counts as none. The container two levels up is then set to
				// transparent, as it is for a non-matching name, because reused item views would
				// otherwise keep an earlier row's tint.
				if(customlistrow.getBackgroundColor() != 0) {
					((ViewGroup)view.getParent().getParent()).setBackgroundColor(customlistrow.getBackgroundColor());
				} else {
					((ViewGroup)view.getParent().getParent()).setBackgroundColor(Color.TRANSPARENT);
				}
				
				return true;
			} else {
				((ViewGroup)view.getParent().getParent()).setBackgroundColor(Color.TRANSPARENT);
			}
			break;

		case R.id.custom_list_image:
			customlistrow = searchCustomListRow(cursor.getString(columnIndex));

			// The image view is shown only when the matched style names an image, and
			// ConfigurationManager loads the drawable on each bind.
			if (customlistrow != null && customlistrow.getImage() != null) {
				view.setVisibility(View.VISIBLE);
				((ImageView) view).setImageDrawable(ConfigurationManager.getInstance(mContext).loadDrawable(customlistrow.getImage()));
			} else {
				view.setVisibility(View.GONE);
			}
			return true;
		}

		return super.bindFieldView(view, cursor, columnIndex);
	}

	@Override
	protected void showBuyDialog(Context context, long id, String code) {
		Tracker.getSession().trackMusicEvent(Tracker.MusicType.Album, Tracker.MusicEvent.Buy, code);
		AvexDiscographyStoreDialog.showAlbumBuyDialog(context, id, code);
	}

	@Override
	protected void showDownloadDialog(Context context, long id, String code) {
		Tracker.getSession().trackMusicEvent(Tracker.MusicType.Album, Tracker.MusicEvent.Download, code);
		AvexDiscographyStoreDialog.showAlbumDownloadDialog(context, id, code);
	}

	/**
	 * -1 and null are passed to selectAlbums unchanged, while offset and maxCount page the result.
	 */
	public Cursor newCursor(int category, int offset, int maxCount) {
		return AvexMusicData.getInstance(mContext).selectAlbums(-1, category, null, offset,
				maxCount);
	}

	public Cursor newCursorWithFeedUrl(String feedUrl, int category, int offset, int maxCount) {
		return AvexMusicData.getInstance(mContext).selectAlbumsWithFeedUrl(feedUrl, -1, category,
				null, offset, maxCount);
	}

	/**
	 * Each registration also attaches the shared _dataSetObserver to AvexMusicData, and
	 * unregistering detaches it, so the two overrides must stay paired.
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
	 * On an album change, the current cursor is requeried in place and the list is redrawn.
	 */
	private final DataSetObserver _dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			getCursor().requery();
			notifyDataSetChanged();
		}
	};
	
	/**
	 * Keywords are tried in configured order, and the first one contained in the name wins and is
	 * cached under that name.
	 */
	private CustomListStyle searchCustomListRow(String tracklabel) {
		if (mCustomListRows.containsKey(tracklabel))
			return mCustomListRows.get(tracklabel);

		for (int i = 0; i < mCustomLists.length; i++) {
			if (tracklabel.contains(mCustomLists[i].getKeyword())) {
				mCustomListRows.put(tracklabel, mCustomLists[i]);
				return mCustomLists[i];
			}
		}
		return null;
	}
}
