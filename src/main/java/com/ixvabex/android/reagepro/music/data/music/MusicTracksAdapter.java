/*
 * Binds the track rows of one album, queried through MusicData with a given sort, into list item
 * views. Text colours are read once from the fragment's arguments through ConfigurationManager
 * when the adapter is built. newView inflates the item layout and caches its child views in a
 * ViewHolder stored as the view's tag, and bindView fills those views from the cursor's current
 * row. getCloneAdapter makes a second adapter over the same cursor and colours but with another
 * item layout.
 */
package com.ixvabex.android.reagepro.music.data.music;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.contents.store.BuyDialog;

import jp.co.mk_group.mkportal.R;

/**
 * アルバムに含まれるトラック情報を表示する ListAdapter
 *
 */
public class MusicTracksAdapter extends CursorAdapter {
	private final Fragment _fragment;

	private final int _layout;

	/**
	 * Per-row colour lists; a row uses the entry at its position modulo the list length, so the
	 * colours repeat in a cycle down the list.
	 */
	private final Integer[] _indexTextColor;
	private final Integer[] _nameTextColor;
	private final Integer[] _descriptionTextColor;

	public MusicTracksAdapter(Fragment fragment, int layout, long albumId, String sort) {
		// The cursor is queried inside the super() call because super must run first; flags 0 sets
		// neither auto-requery nor a content observer.
		super(fragment.getActivity(), new MusicData(fragment.getActivity()).selectTracks(albumId, sort), 0);
		_fragment = fragment;
		_layout = layout;

		// Color Settings
		ConfigurationManager config = ConfigurationManager.getInstance(fragment.getActivity());
		Bundle args = fragment.getArguments();
		// Shared fallback passed as the default for each of the three track colour keys, itself
		// defaulting to black when "text_color" is absent.
		int defaultTextColor = config.getColor(args, "text_color", Color.BLACK);
		_indexTextColor = config.getColors(args, "track_index_text_color", defaultTextColor);
		_nameTextColor = config.getColors(args, "track_name_text_color", defaultTextColor);
		_descriptionTextColor = config.getColors(args, "track_description_text_color", defaultTextColor);
	}

	/**
	 * Used by getCloneAdapter: takes the same fragment, cursor and colour arrays as the source,
	 * not copies, and changes only the layout.
	 */
	protected MusicTracksAdapter(MusicTracksAdapter src, int layout) {
		super(src._fragment.getActivity(), src.getCursor(), 0);
		_fragment = src._fragment;
		_layout = layout;
		_indexTextColor = src._indexTextColor;
		_nameTextColor = src._nameTextColor;
		_descriptionTextColor = src._descriptionTextColor;
	}

	@Override
	public View newView(final Context context, Cursor cursor, ViewGroup parent) {
    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(_layout, parent, false);

    	// Created through an overridable factory so a subclass can return its own ViewHolder
    	// subclass with extra views.
    	final ViewHolder holder = createViewHolder();
    	holder.viewIndex = (TextView)view.findViewById(R.id.music_track_index);
    	holder.viewName = (TextView)view.findViewById(R.id.music_track_name);
    	holder.viewDescription = (TextView)view.findViewById(R.id.music_track_description);
    	holder.buttonBuy = (ImageButton)view.findViewById(R.id.music_track_buy_button);
    	// Any of these lookups is null when the layout lacks that id; bindView checks each one
    	// before use.
    	if(holder.buttonBuy != null) {
			ConfigurationManager config = ConfigurationManager.getInstance(_fragment.getActivity());
	    	Bundle args = _fragment.getArguments();
			// Drawable for the buy button comes from the "track_buy_button" key, with the pressed
			// state passed in.
			StateListDrawable default_sld = config.getStateListDrawable(
						args, "track_buy_button", new int[]{android.R.attr.state_pressed});
			holder.buttonBuy.setImageDrawable(default_sld);
    	}

    	view.setTag(holder);

        return view;
	}

	protected ViewHolder createViewHolder() {
		return new ViewHolder();
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder)view.getTag();

		// Zero-based row, used both for the shown number and for picking colours: position 4 with
		// three colours shows "5." in the colour at index 1.
		final int position = cursor.getPosition();
		// Index
		if(holder.viewIndex != null) {
			holder.viewIndex.setText(Integer.toString(position + 1) + ".");
			holder.viewIndex.setTextColor(_indexTextColor[position % _indexTextColor.length]);
		}
		// Matches columns by name rather than fixed indices, so only views whose column the query
		// returns get filled.
		for(int i = 0; i < cursor.getColumnCount(); i++) {
			String columnName = cursor.getColumnName(i);
			// Name
			if((holder.viewName != null) && columnName.equals(MusicData.TrackField.name.getName())) {
				holder.viewName.setText(cursor.getString(i));
				holder.viewName.setTextColor(_nameTextColor[position % _nameTextColor.length]);
			}
			// Description
			else if((holder.viewDescription != null) &&
					columnName.equals(MusicData.TrackField.description.getName())) {
				holder.viewDescription.setText(cursor.getString(i));
				holder.viewDescription.setTextColor(_descriptionTextColor[position % _descriptionTextColor.length]);
			}
			// STORE buy button
			else if((holder.buttonBuy != null) &&
					columnName.equals(MusicData.TrackField.store_num.getName())) {
		    	// A positive store_num shows the button; the id and name are read now and captured
		    	// as finals because the shared cursor will have moved by the time of the click.
		    	// Zero or less hides it with GONE, which matters since a recycled view keeps the
		    	// previous row's visibility.
		    	if(cursor.getInt(i) > 0) {
					final long trackId = cursor.getLong(cursor.getColumnIndex(MusicData.TrackField._id.getName()));
					final String trackName = cursor.getString(cursor.getColumnIndex(MusicData.TrackField.name.getName()));
		    		holder.buttonBuy.setVisibility(View.VISIBLE);
		    		holder.buttonBuy.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							BuyDialog.ShowByTrack(_fragment.getActivity(), trackId, trackName);
						}
					});
		    	} else {
		    		holder.buttonBuy.setVisibility(View.GONE);
		    	}
			}
		}
	}

	@Override
	public final Object getItem(int position) {
		// Returns the shared cursor moved to that position rather than a row object; the caller
		// must read it before anything moves the cursor again.
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		return cursor;
	}

	public final MusicTracksAdapter getCloneAdapter(int resId) {
		return new MusicTracksAdapter(this, resId);
	}

	/**
	 * Child views cached on each item view's tag so bindView does not repeat findViewById.
	 */
	protected class ViewHolder {
		TextView viewIndex;
		TextView viewName;
		TextView viewDescription;
		ImageButton buttonBuy;
	}
}
