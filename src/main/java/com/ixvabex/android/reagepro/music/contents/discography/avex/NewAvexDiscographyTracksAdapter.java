/*
 * Supplies a list view with one row per Music item. Each row shows the track title, followed by
 * the artist after a slash when one is present, in a fixed text color. A next arrow appears only
 * for tracks that have a sample or a download store. Rows are recycled through a ViewHolder kept
 * in each view's tag.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.data.music.AvexMusicListDownloadTask.Music;

import java.util.ArrayList;
import java.util.List;

import jp.co.mk_group.mkportal.R;

public class NewAvexDiscographyTracksAdapter extends BaseAdapter {

	private Context mContext;
	private List<Music> mTracks = new ArrayList<Music>();
	private int mTextColor;

	public NewAvexDiscographyTracksAdapter(Context context, List<Music> items, int textColor) {
		mContext = context;
		mTracks = items;
		mTextColor = textColor;
	}

	@Override
	public int getCount() {
		return mTracks.size();
	}

	@Override
	public Object getItem(int position) {
		return mTracks.get(position);
	}
	
	/**
	 * Swaps the backing list without notifying, so the visible rows change only after the adapter
	 * is told its data changed.
	 */
	public void setItems(List<Music> tracks) {
		mTracks = tracks;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they do not stay stable across setItems.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ビュー取得(ViewHolderパターン)
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.contents_avex_new_discography_track_list_item, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(android.support.v4.R.id.title);
			holder.trial = (ImageView) convertView.findViewById(R.id.trial);
			holder.nextArrow = (ImageView) convertView.findViewById(R.id.customizable_list_item_next_arrow);
			// The color is set only when a row is inflated; recycled rows keep it, since it is the
			// same for every item.
			holder.title.setTextColor(mTextColor);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 値をセット
		Music music = mTracks.get(position);
		if (!TextUtils.isEmpty(music.getArtistName())) {
			// For example, the song "Song" by "Artist" shows as Song/Artist; an empty or null
			// artist shows the song name alone.
			holder.title.setText(music.getMusicName() + "/" + music.getArtistName());
		} else {
			holder.title.setText(music.getMusicName());
		}
		// The trial icon is hidden on every row; whether a trial exists affects only the arrow.
		holder.trial.setVisibility(View.GONE);
		holder.nextArrow.setVisibility(hasNext(music) ? View.VISIBLE : View.GONE);

		return convertView;
	}

	private static boolean hasTrial(Music track) {
		return (!TextUtils.isEmpty(track.getTrial()));
	}

	private static boolean hasNext(Music track) {
		return hasTrial(track) || hasDownloadStore(track);
	}

	/**
	 * Looks only at the first array returned by getDownloadStoreArray, which must have at least
	 * one element; an empty first array counts as no download store.
	 */
	private static boolean hasDownloadStore(Music track) {
		return track.getDownloadStoreArray()[0].length > 0;
	}

	private class ViewHolder {
		TextView title;
		ImageView trial;
		ImageView nextArrow;
	}

}
