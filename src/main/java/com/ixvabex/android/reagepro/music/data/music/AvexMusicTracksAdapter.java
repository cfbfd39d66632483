/*
 * Extends MusicTracksAdapter to add a next-arrow image to each track row. The constructor loads
 * the arrow drawable from the configuration and the fragment's arguments. createViewHolder
 * supplies an AvexViewHolder, so newView can cast the tag set on the row and fill the extra field.
 * The arrow is hidden when the track has no store, no download store and no trial value.
 */
package com.ixvabex.android.reagepro.music.data.music;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;

import jp.co.mk_group.mkportal.R;

/**
 * <p>
 * アーティスト・アルバム毎のトラック一覧表示用アダプタクラス
 * </p>
 */
public class AvexMusicTracksAdapter extends MusicTracksAdapter {
	/** 次へボタンイメージ */
	private Drawable _dNextArrow;
	
	/**
	 * コンストラクタ
	 * @param fragment 関連するフラグメント
	 * @param layout レイアウトファイルのリソースID
	 * @param albumId アルバムID
	 * @param artistId アーティストID
	 */
	public AvexMusicTracksAdapter(Fragment fragment, int layout, long albumId, String artistId) {
		super(fragment, layout, albumId, artistId);
		final ConfigurationManager configMgr =
				ConfigurationManager.getInstance(fragment.getActivity());
		final Bundle config = fragment.getArguments();
		// With a null default, a missing configuration entry leaves the arrow image empty.
		_dNextArrow = configMgr.getDrawable(config, "list_item_next_arrow", null);
	}
	
	/* (非 Javadoc)
	 * @see com.ixvabex.android.reagepro.music.data.music.MusicTracksAdapter#createViewHolder()
	 */
	@Override
	protected ViewHolder createViewHolder() {
		// 拡張したビューホルダを生成
		return new AvexViewHolder();
	}

	/* (非 Javadoc)
	 * @see com.ixvabex.android.reagepro.music.data.music.MusicTracksAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// 基底クラスで生成
		View view = super.newView(context, cursor, parent);
		// The cast relies on the row's tag being the holder built by the overridden
		// createViewHolder.
		AvexViewHolder viewHolder = (AvexViewHolder)view.getTag();
		viewHolder.nextArrow = (ImageView) view.findViewById(R.id.music_track_next_arrow);
		viewHolder.nextArrow.setImageDrawable(_dNextArrow);

		// データが無い場合は次へボタン非表示。
		int storeNum = cursor.getInt(cursor.getColumnIndex(MusicData.TrackField.store_num.name()));
		int downloadStoreNum = cursor.getInt(cursor.getColumnIndex(MusicData.TrackField.download_store_num.name()));
		String trialValue = cursor.getString(cursor.getColumnIndex(MusicData.TrackField.trial.name()));
		// For example, store_num 0, download_store_num 0 and a null or empty trial give INVISIBLE,
		// which keeps the arrow's space. Any positive count or a non-empty trial leaves the arrow
		// visible.
		if (storeNum <= 0 && downloadStoreNum <= 0
			&& (trialValue == null || trialValue.length() == 0)) {
			viewHolder.nextArrow.setVisibility(View.INVISIBLE);
		}
		
		return view;
	}

	/**
	 * 拡張したビューホルダ
	 */
	private class AvexViewHolder extends ViewHolder {
		/** 次へボタンイメージ */
		ImageView nextArrow;
	}
	
}
