package com.ixvabex.android.reagepro.music.contents.event;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.contents.event.adapter.CategoryAdapter;
import com.ixvabex.android.reagepro.music.contents.event.adapter.CursorRecycleAdapter;
import com.ixvabex.android.reagepro.music.contents.event.util.CustomItemDecoration;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;

import java.util.ArrayList;

import jp.co.mk_group.mkportal.R;

/**
 * List of the events (action_type <code>event_schedule</code>).
 * <p>
 * Arguments: <code>data_source</code> (an RSS data source whose items carry
 * subtitle (venue), location, price, tel, businessHour, fromDate, toDate and
 * geo:Point). A row of category chips filters the list; a tap opens
 * {@link EventScheduleDetailFragment}.
 */
public class EventScheduleFragment extends CustomizableFragment {

	/** data source type of the event feeds */
	private static final String DATA_SOURCE_TYPE = "event_schedule";

	private ConfigurationManager _configurationManager;
	private MultipleLanguagesManager _multipleLanguagesManager;
	private DataSourceManager.DataSourceInfo _dataSourceInfo;
	private RssData _rssData;
	private String _allString;
	private String _selectCategory;
	private ArrayList<String> _categories = new ArrayList<String>();
	private CategoryAdapter _categoryAdapter;
	private CursorRecycleAdapter _listAdapter;
	private UpdateTask mUpdateTask;

	public EventScheduleFragment() {
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		_configurationManager = ConfigurationManager.getInstance(getActivity());
		_multipleLanguagesManager = MultipleLanguagesManager.getInstance(getActivity());
		_allString = _multipleLanguagesManager.getMessageResource("all_string");
		_selectCategory = _allString;

		String defaultThumbnail = _configurationManager.getString("default_thumbnail", null);
		if (defaultThumbnail != null) {
			arguments.putString("default_thumbnail", defaultThumbnail);
		}

		String dataSourceName = arguments.getString("data_source");
		if (dataSourceName != null) {
			_dataSourceInfo = DataSourceManager.getInstance(getActivity()).getDataSourceInfo(dataSourceName);
		}
		if (_dataSourceInfo instanceof DataSourceManager.RssDataSourceInfo) {
			_dataSourceInfo.setDataSourceType(DATA_SOURCE_TYPE);
			String[] feedUrls = ((DataSourceManager.RssDataSourceInfo) _dataSourceInfo).getFeedUrls();
			_rssData = RssData.getInstance(getActivity().getApplicationContext(), feedUrls,
					new String[] { DATA_SOURCE_TYPE });
			_listAdapter = new CursorRecycleAdapter(getActivity(), R.layout.contents_event_schedule_vertical_list_item,
					_rssData, arguments, feedUrls, _rssData.SelectAllCategory(), CursorRecycleAdapter.TYPE_EVENT_SCHEDULE) {
				@Override
				protected void onVersionClicked(@NonNull int position) {
					super.onVersionClicked(position);
					goToDetailFragment(position);
				}
			};
			runUpdateTask();
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contents_sight_seeing, container, false);

		LinearLayout categoryHeader = (LinearLayout) view.findViewById(R.id.category_header);
		categoryHeader.setBackgroundColor(_configurationManager.getColor("default_navi_background2_color", 0xFF00FFFF));

		// category chips
		loadCategories();
		RecyclerView categoryView = (RecyclerView) view.findViewById(R.id.horizontal_recycler_view);
		categoryView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
		categoryView.setItemAnimator(new DefaultItemAnimator());
		_categoryAdapter = new CategoryAdapter(getActivity(), R.layout.contents_sight_seeing_category_item, _selectCategory, _categories) {
			@Override
			protected void onVersionClicked(@NonNull String category) {
				super.onVersionClicked(category);
				choiceCategory(category);
			}
		};
		categoryView.setAdapter(_categoryAdapter);

		// events
		RecyclerView listView = (RecyclerView) view.findViewById(R.id.vertical_list_view);
		listView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));
		listView.setItemAnimator(new DefaultItemAnimator());
		if (_listAdapter != null) {
			listView.setAdapter(_listAdapter);
		}
		listView.addItemDecoration(CustomItemDecoration.createDefaultDecoration(getActivity(),
				(int) getActivity().getResources().getDisplayMetrics().density * 8));
		if (Build.VERSION.SDK_INT > 20) {
			listView.setNestedScrollingEnabled(true);
		}

		final String actionName = getArguments().getString("__action_name");
		listView.setOnTouchListener(new OnSwipeTouchListener(getActivity().getApplicationContext()) {
			@Override
			public void onSwipeLeft() {
				((BaseActivity) getActivity()).performSwipeLeft(actionName);
			}

			@Override
			public void onSwipeRight() {
				if (actionName == null) {
					((BaseActivity) getActivity()).performSwipeRightPopBack();
				} else {
					((BaseActivity) getActivity()).performSwipeRight(actionName);
				}
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (_listAdapter != null) {
			choiceCategory(_selectCategory);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		((BaseActivity) getActivity()).disableShareMenu(true);
		((BaseActivity) getActivity()).disableSubMenu(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mUpdateTask != null) {
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}
	}

	/**
	 * Read the categories of the events; the first chip is "all"
	 */
	private void loadCategories() {
		_categories.clear();
		_categories.add(_allString);
		if (_rssData == null) {
			return;
		}
		Cursor c = _rssData.SelectCategoriesUnique(null);
		if (c == null) {
			return;
		}
		try {
			while (c.moveToNext()) {
				String category = c.getString(0);
				if (category != null && !category.equals("") && !category.equals(_allString)
						&& !_categories.contains(category)) {
					_categories.add(category);
				}
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Show the events of a category
	 *
	 * @param category category, or the "all" label
	 */
	private void choiceCategory(String category) {
		if (_rssData == null || _listAdapter == null) {
			return;
		}
		_selectCategory = category;
		Cursor cursor;
		if (_allString.equals(category)) {
			cursor = _rssData.SelectAllCategory();
		} else {
			cursor = _rssData.SelectCategory(category);
		}
		_listAdapter.changeCursor(cursor);
		_listAdapter.notifyDataSetChanged();
		if (_categoryAdapter != null) {
			_categoryAdapter.setCategory(category);
			_categoryAdapter.notifyDataSetChanged();
		}
	}

	private void runUpdateTask() {
		if (mUpdateTask != null) {
			mUpdateTask.cancel(false);
		}
		mUpdateTask = new UpdateTask(getActivity().getApplicationContext());
		mUpdateTask.execute((Void) null);
	}

	/**
	 * Download the event feeds, then refresh the categories and the list
	 */
	private class UpdateTask extends AsyncTask<Void, Void, DataSourceManager.UpdateResult> {
		private final Context mContext;

		UpdateTask(Context context) {
			mContext = context;
		}

		@Override
		protected DataSourceManager.UpdateResult doInBackground(Void... params) {
			if (isCancelled()) {
				return null;
			}
			return DataSourceManager.getInstance(mContext).update(mContext, _dataSourceInfo);
		}

		@Override
		protected void onPostExecute(DataSourceManager.UpdateResult result) {
			if (isCancelled() || getActivity() == null || isDetached()) {
				return;
			}
			loadCategories();
			if (!_categories.contains(_selectCategory)) {
				_selectCategory = _allString;
			}
			if (_categoryAdapter != null) {
				_categoryAdapter.setCategries(_categories);
			}
			choiceCategory(_selectCategory);
		}
	}

	/**
	 * Open the detail of the event at the given position
	 *
	 * @param position position in the list
	 */
	private void goToDetailFragment(int position) {
		Cursor cursor = _listAdapter.getCursor();
		if (cursor == null || !cursor.moveToPosition(position)) {
			return;
		}
		Bundle arguments = getArguments();
		arguments.putString("_guid", getString(cursor, RssData.Field.guid.name()));
		arguments.putString("_title", getString(cursor, RssData.Field.title.name()));
		arguments.putString("_subtitle", getString(cursor, RssData.Field.subtitle.name()));
		arguments.putString("_location", getString(cursor, RssData.Field.location.name()));
		arguments.putString("_geo_lat", getString(cursor, RssData.Field.geo_lat.name()));
		arguments.putString("_geo_lon", getString(cursor, RssData.Field.geo_lon.name()));
		arguments.putString("_price", getString(cursor, RssData.Field.price.name()));
		arguments.putString("_tel", getString(cursor, RssData.Field.tel.name()));
		arguments.putString("_businessHour", getString(cursor, RssData.Field.businessHour.name()));
		arguments.putString("_link", getString(cursor, RssData.Field.link.name()));
		arguments.putString("_description", getString(cursor, RssData.Field.description.name()));
		arguments.putString("_image_url", getString(cursor, RssData.Field.image_url.name()));

		// period of the event; the first day is the one added to the calendar
		long fromDate = getLong(cursor, RssData.Field.fromDate.name());
		long toDate = getLong(cursor, RssData.Field.toDate.name());
		arguments.putLong("_pubDate", fromDate);
		arguments.putLong("_endDay", toDate);
		arguments.putLong("_selectDay", fromDate);

		EventScheduleDetailFragment detailFragment = new EventScheduleDetailFragment();
		detailFragment.setArguments(arguments);
		((BaseActivity) getActivity()).setContent(detailFragment, BaseActivity.DEFAULT_COMPONENTS, 3);
	}

	private static String getString(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return (index >= 0 ? cursor.getString(index) : null);
	}

	private static long getLong(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return (index >= 0 && !cursor.isNull(index) ? cursor.getLong(index) : 0L);
	}
}
