/*
 * Builds a tabbed discography screen whose tabs, styling strings and colours all come from the
 * fragment's argument Bundle. onActivityCreated reads the pager styling into fields, then walks
 * the indexed "items" bundles and registers one tab per bundle. Each tab's content is created
 * lazily from that item's type: an album list filtered by a numeric data type, a track list, or a
 * blank view. Tapping an album row opens a detail fragment and tapping a track opens an album
 * pager, both swapped in through BaseActivity.setContent. The selected tab index is saved on pause
 * and reapplied on creation and resume.
 */
package com.ixvabex.android.reagepro.music.contents.discography;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.data.music.MusicAlbumsAdapter;
import com.ixvabex.android.reagepro.music.data.music.MusicData;
import com.ixvabex.android.reagepro.music.data.music.MusicTracksAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizableTabFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizableBabelView;
import com.ixvabex.android.reagepro.music.widget.CustomizableLoadMorePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.TabIndicatorView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import jp.co.mk_group.mkportal.R;

public class DiscographyFragment extends CustomizableTabFragment {

	/**
	 * These styling fields are filled only in onActivityCreated and read later by
	 * AlbumPagerAdapter.newView; before that they hold null or 0, so rows built earlier get no
	 * backgrounds, text or colour.
	 */
	private Drawable _albumPagerHeaderBackground;
	private Drawable _albumPagerTracksBackground;
	private String _albumPagerTracksText;
	private int _albumPagerTracksTextColor;
	private Drawable _albumPagerDescriptionBackground;
	private String _albumPagerDescriptionText;
	private int _albumPagerDescriptionTextColor;
	private Drawable _albumPagerDescriptionContentBackground;

	/**
	 * Index of the tab to show. It starts at the first tab, is captured from the tab host in
	 * onPause and is reapplied by showTab in onActivityCreated and onResume, so returning to the
	 * screen keeps the user's tab.
	 */
	private int _currentTab = 0;

	/**
	 * Base list for every tab: it applies the fragment's arguments as configuration before
	 * attaching the adapter, and keeps its own reference so getAdapter returns exactly the adapter
	 * it was built with.
	 */
	private class ContentsView extends CustomizableLoadMorePullToRefreshListView {

		private final ListAdapter _adapter;

		public ContentsView(final ListAdapter adapter) {
			super(getActivity());

			_adapter = adapter;

			setConfiguration(getArguments());
			setAdapter(adapter);
		}

		public ListAdapter getAdapter() {

			return _adapter;
		}
	}

	/**
	 * Album adapter for the pager item layout. The first two constructors query by target album id
	 * and data type through a new MusicData; the last two build from an existing
	 * MusicAlbumsAdapter with a chosen row layout.
	 */
	public class AlbumPagerAdapter extends MusicAlbumsAdapter {

		AlbumPagerAdapter(final long targetAlbumId, final int dataType) {
			super(DiscographyFragment.this, new MusicData(getActivity()), R.layout.contents_discography_album_pager_item, true, targetAlbumId, dataType, null);
		}

		protected AlbumPagerAdapter(final long targetAlbumId, final int resourceId, final int dataType) {
			super(DiscographyFragment.this, new MusicData(getActivity()), resourceId, true, targetAlbumId, dataType, null);
		}

		AlbumPagerAdapter(final MusicAlbumsAdapter adapter) {
			super(adapter, R.layout.contents_discography_album_pager_item, true);
		}

		protected AlbumPagerAdapter(final MusicAlbumsAdapter adapter, final int resourceId) {
			super(adapter, resourceId, true);
		}

		@Override
		public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {

			// The superclass inflates the row; this override then restyles the tracks and
			// description labels, their frames, and the header and description panels from the
			// fragment's fields, so every layout given to this adapter must contain those ids.
			final View root = super.newView(context, cursor, parent);

			((CustomizableBabelView) root.findViewById(R.id.discography_tracks_frame)).setConfiguration(getArguments());
			final TextView tracksTextView = (TextView) root.findViewById(R.id.discography_tracks);
			tracksTextView.setBackgroundDrawable(DiscographyFragment.this._albumPagerTracksBackground);
			tracksTextView.setText(DiscographyFragment.this._albumPagerTracksText);
			tracksTextView.setTextColor(DiscographyFragment.this._albumPagerTracksTextColor);

			((CustomizableBabelView) root.findViewById(R.id.discography_description_frame)).setConfiguration(getArguments());
			final TextView descriptionTextView = (TextView) root.findViewById(R.id.discography_description);
			descriptionTextView.setBackgroundDrawable(DiscographyFragment.this._albumPagerDescriptionBackground);
			descriptionTextView.setText(DiscographyFragment.this._albumPagerDescriptionText);
			descriptionTextView.setTextColor(DiscographyFragment.this._albumPagerDescriptionTextColor);

			root.findViewById(R.id.discography_header).setBackgroundDrawable(DiscographyFragment.this._albumPagerHeaderBackground);
			root.findViewById(R.id.music_album_description).setBackgroundDrawable(DiscographyFragment.this._albumPagerDescriptionContentBackground);

			return root;
		}
	}

	/**
	 * Track tab: lists tracks with no album filter (-1) and pull-to-refresh turned off; tapping a
	 * track opens an album pager built for that track's album_id with data type 255.
	 */
	protected class TrackListView extends ContentsView {

		public TrackListView() {
			super(new MusicTracksAdapter(DiscographyFragment.this, R.layout.contents_discography_track_list_item, -1, null));

			setMode(PullToRefreshBase.Mode.DISABLED);
			setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

					final Cursor cursor = (Cursor) getRefreshableView().getAdapter().getItem(position);
					final long albumId = cursor.getLong(cursor.getColumnIndex(MusicData.TrackField.album_id.getName()));

					final DiscographyAlbumPagerFragment fragment = new DiscographyAlbumPagerFragment();
					// The new pager receives this fragment's own argument Bundle, so it sees the
					// same configuration.
					fragment.setArguments(getArguments());
					fragment.setAdapter(null, new AlbumPagerAdapter(albumId, 255));

					((BaseActivity) getActivity()).setContent(fragment, BaseActivity.DEFAULT_COMPONENTS);
				}
			});
		}
	}

	/**
	 * Factory hooks used by the tab content factory; subclasses can override them to supply their
	 * own list views.
	 */
	protected AlbumListView createAlbumListView(final int dataType) {

		return new AlbumListView(dataType);
	}

	protected TrackListView createTrackListView() {

		return new TrackListView();
	}

	/**
	 * Album-style tab: lists albums of one data type (2 for album, 1 for single, 16 for video and
	 * 32 for other, as chosen in onActivityCreated) and opens a detail fragment when a row is
	 * tapped.
	 */
	public class AlbumListView extends ContentsView {

		AlbumListView(final int dataType) {
			this(R.layout.contents_discography_album_list_item, dataType);
		}

		protected AlbumListView(final int resourceId, final int dataType) {
			super(createMusicAlbumsAdapter(resourceId, false, -1, dataType, null));

			setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

					// The album id comes from the cursor, but the title and custom label are read
					// from the tapped row's text views, so they carry whatever text the adapter
					// rendered into music_album_name and custom_list_label.
					final Cursor cursor = (Cursor) getRefreshableView().getAdapter().getItem(position);
					final long albumId = cursor.getLong(cursor.getColumnIndex(MusicData.AlbumField._id.getName()));
					final String labelName = ((TextView) view.findViewById(R.id.music_album_name)).getText().toString();
					final String customLabel = ((TextView) view.findViewById(R.id.custom_list_label)).getText().toString();

					final DiscographyDetailFragment fragment = onCreateDiscographyDetailFragment(albumId, labelName, customLabel, getArguments());
					((BaseActivity) getActivity()).setContent(fragment, BaseActivity.DEFAULT_COMPONENTS);
				}
			});
		}

		/**
		 * Overridable hook for the detail screen; the default builds a DiscographyDetailFragment
		 * with a new MusicData and passes the arguments Bundle through.
		 */
		protected DiscographyDetailFragment onCreateDiscographyDetailFragment(final long albumId, final String overrideTitle, final String customLabel, final Bundle arguments) {
			return DiscographyDetailFragment.newFragment(albumId, overrideTitle, customLabel, new MusicData(getContext()), arguments);
		}
	}

	/**
	 * Builds the adapter behind each album list from a new MusicData over this fragment's
	 * activity; subclasses can override it to supply another adapter.
	 */
	protected MusicAlbumsAdapter createMusicAlbumsAdapter(final int itemLayoutId, final boolean showAll, final long labelId, final int dataType, final String selection) {

		return new MusicAlbumsAdapter(this, new MusicData(getActivity()), itemLayoutId, false, -1L, dataType, null);
	}

	/**
	 * Builds a pager adapter from an existing albums adapter, using the default pager item layout.
	 */
	protected AlbumPagerAdapter createAlbumPagerAdapter(final MusicAlbumsAdapter adapter) {

		return new AlbumPagerAdapter(adapter);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		final ConfigurationManager configurationManager = ConfigurationManager.getInstance(getActivity());
		final Bundle configuration = getArguments();

		// When a key is absent, each value falls back to a ConfigurationManager default. No
		// default drawable is given here, colours default to opaque black (0xFF000000), and the
		// labels default to "Tracks" and "About".
		_albumPagerHeaderBackground = configurationManager.getDrawable(configuration, "contents_discography_header_background");
		_albumPagerTracksBackground = configurationManager.getDrawable(configuration, "contents_discography_tracks_background");
		_albumPagerTracksTextColor = configurationManager.getColor(configuration, "contents_discography_tracks_text_color", 0xFF000000);
		_albumPagerTracksText = configurationManager.getString(configuration, "contents_discography_tracks_text", "Tracks");
		_albumPagerDescriptionBackground = configurationManager.getDrawable(configuration, "contents_discography_description_background");
		_albumPagerDescriptionTextColor = configurationManager.getColor(configuration, "contents_discography_description_text_color", 0xFF000000);
		_albumPagerDescriptionText = configurationManager.getString(configuration, "contents_discography_description_text", "About");
		_albumPagerDescriptionContentBackground = configurationManager.getDrawable(configuration, "contents_discography_description_content_background");

		Bundle itemConfiguration;
		int tabNum = 0;
		// Items are stored under indexed keys built by JSONConverter.parseArrayKey. The loop stops
		// at the first index with no Bundle, so a gap in the numbering ends the tab list there;
		// the arguments must not be null.
		for (int counter = 0; (itemConfiguration = configuration.getBundle(JSONConverter.parseArrayKey("items", counter))) != null; counter++) {

			// This copy is needed because itemConfiguration is reassigned on each pass, and the
			// anonymous factory must capture this item's own Bundle.
			final Bundle finalItemConfiguration = itemConfiguration;

			final TabIndicatorView tab = new TabIndicatorView(getActivity());
			tab.setConfiguration(itemConfiguration);

			addTab(tab, new TabHost.TabContentFactory() {

				@Override
				@SuppressWarnings("synthetic-access")
				public View createTabContent(final String tag) {

					// Content is built only when the tab host asks for it; a missing or
					// unrecognised type gives an empty View instead of failing.
					final String type = finalItemConfiguration.getString("contents_discography_item_type");

					if ((type != null) && type.equals("album")) {
						return createAlbumListView(2);
					}
					else if ((type != null) && type.equals("single")) {
						return createAlbumListView(1);
					}
					else if ((type != null) && type.equals("track")) {
						return createTrackListView();
					}
					else if ((type != null) && type.equals("video")) {
						return createAlbumListView(16);
					}
					else if ((type != null) && type.equals("other")) {
						return createAlbumListView(32);
					}
					else {
						return new View(getActivity());
					}
				}
			});

			tabNum++;
		}

		// With zero or one item there is nothing to switch between, so the tab bar is hidden; for
		// example, a single "album" item leaves just the album list.
		if (tabNum < 2) {
			setTabVisibility(false);
		}

		showTab(_currentTab);
	}

	@Override
	public void onResume() {

		super.onResume();

		showTab(_currentTab);
	}

	@Override
	public void onPause() {

		super.onPause();

		// The tab is read here, before the fragment leaves the screen, so the next onResume
		// returns to the same tab.
		_currentTab = getCurrentTab();
	}
}
