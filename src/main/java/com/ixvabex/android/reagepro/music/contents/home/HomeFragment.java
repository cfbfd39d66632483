/*
 * Builds a home screen with a square image slideshow and page dots, a column of banner images, and
 * a list of the five newest news and schedule RSS entries read from a local SQLite database. On
 * view creation it first removes database rows for feeds that are no longer configured. When the
 * current action is "home", it then walks the configured actions to collect feed URLs, start their
 * refresh, and build an RssAdapter whose observer rebuilds the list when data changes. Tapping a
 * row opens a schedule detail, a news detail or a link, and swipes ask the activity to move to a
 * neighbouring screen.
 */
package com.ixvabex.android.reagepro.music.contents.home;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.rss.RssAdapter;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.rss.RssDatabaseOpenHelper;
import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.lib.widget.SlideShowViewPager;
import com.ixvabex.android.reagepro.music.ActionManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.UnreadManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.info.NewsDetailFragment;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomRssAdapter;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.AvexScheduleConfiguration;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.AvexScheduleDetailFragment;
import com.ixvabex.android.reagepro.music.drawable.DrawableAdapter;
import com.ixvabex.android.reagepro.music.drawable.DrawablePagerAdapter;
import com.ixvabex.android.reagepro.music.drawable.LinkableDrawableList;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;

import java.util.ArrayList;
import java.util.List;

import jp.co.mk_group.mkportal.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends CustomizableFragment
{
	private String TAG = "HomeFragment";
	
	/**
	 * Cached in onCreate, before onCreateView reads it; supplies colors, drawables and the JSON
	 * configuration arrays.
	 */
	private ConfigurationManager	_configurationManager;
	
	private ListView _homeListView;
	/**
	 * Both parameter sets are built from the display width for both sides, so the slideshow is
	 * square.
	 */
	private FrameLayout.LayoutParams _pagerImageParams;
	private LinearLayout.LayoutParams _pagerParams;
	private SlideShowViewPager _pagerImage;
	private DrawablePagerAdapter _pagerAdapter;
	/**
	 * Created in getHomeData; it is only kept here so _dataSetObserver can be registered on it and
	 * later unregistered.
	 */
	private RssAdapter _rssAdapter;
	
	/**
	 * Holds one indicator ImageView per slideshow page, and child index equals page index.
	 */
	private LinearLayout	_viewPageMarks; 
	private LinearLayout	_viewBannerList;
	
	LinearLayout    _loadingFrame;
	
	/**
	 * Index of the enabled indicator dot, kept in the range 0 to _imagePageCount-1 by the modulo
	 * in onPageSelected.
	 */
	private int	_currentPosition = 0;

	private int	_imagePageCount = 0;

	/**
	 * Filled in step with _dataSrcTypeList by updateDatabase, so entry i of both lists describes
	 * the same feed URL and its type.
	 */
	private ArrayList<String> _dataSrcList = new ArrayList<String>();
	private ArrayList<String> _dataSrcTypeList = new ArrayList<String>();
	
	private DataSourceManager.DataSourceInfo _dataSource;
	private HomeCustomListAdapter	_homeListAdapter;
	
	private DataSourceManager.RssDataSourceInfo _dataSourceInfo = null;
	
	/**
	 * action_arg of the avex_schedule action as a Bundle; passed to the list adapter and to
	 * AvexScheduleConfiguration when a schedule row is opened.
	 */
	private Bundle _scheduleArgument;
	
	private String _scheduleContentsTitleText;
	private String _newsContentsTitleText;
	/**
	 * Saved in onPause and restored in onResume so the slideshow returns to the same page.
	 */
	private int _currentViewPagerPosition = 0;
	
	/**
	 * Set as a side effect of getRssItemView and passed to isNewsReadPoint when a link is opened.
	 */
	private String _newsActionName;
	private String _visibleComponents;
	private FrameLayout _parentFrame;
	/**
	 * True once getHomeData finds a news or schedule action; setLoading shows the loading view
	 * only when this is true and the list is still empty.
	 */
	private boolean _isLoading;
	private Drawable _nextArrow;

	/**
	 * Tracks whether _dataSetObserver is currently registered, so it is unregistered at most once.
	 */
	private boolean _isObserver = false;

	/**
	 * Argument key holding this screen's action name, which the swipe helpers pass to the
	 * activity.
	 */
	private static final String ARGUMENT_KEY_ACTION_NAME = "__action_name";
	private static final String CONFIGURATION_KEY_ACTION = "action";
	private static final String CONFIGURATION_KEY_ACTION_TYPE = "action_type";
	private static final String CONFIGURATION_KEY_ACTION_ARG = "action_arg";
	private static final String CONFIGURATION_KEY_DATA_SOURCE = "data_source";
	private static final String CONFIGURATION_KEY_DATA_SOURCE_ARG = "data_source_arg";
	private static final String CONFIGURATION_KEY_ITEMS = "items";
	private static final String CONFIGURATION_KEY_ACTION_NAME = "action_name";
	
	private Cursor _listViewCursorPrev;
	/**
	 * Cursor currently backing the list; createHomeListAdapter closes it only after the new
	 * adapter is installed.
	 */
	private Cursor _homeListCursor;
	private Bundle _arguments;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		_configurationManager = ConfigurationManager.getInstance(getActivity());
		_arguments = getArguments();
		_listViewCursorPrev = null;
	}

	/**
	 * Fires when the RssAdapter reports new feed data: it re-queries the database into a fresh
	 * adapter and hides the loading frame.
	 */
	private final DataSetObserver _dataSetObserver = new DataSetObserver(){

		@Override
		public void onChanged()
		{
			createHomeListAdapter();
			_loadingFrame.setVisibility(View.GONE);
		}	
	};

	/**
	 * Resolves the named data source, tags it with the given type, and for RSS sources requests a
	 * refresh and appends each feed URL with that same type. For example, a source with two feed
	 * URLs and type "news" adds two entries to each list, which keeps the lists parallel.
	 */
	private void updateDatabase(String dataSource, String type)
	{
		if(Util._DEBUG)Log.v(TAG,"UpdateDB   dataSource:"+dataSource);
		if(Util._DEBUG)Log.v(TAG,"UpdateDB  dataSourceType :"+type);
		_dataSource = DataSourceManager.getInstance(getActivity()).getDataSourceInfo(dataSource);
		_dataSource.setDataSourceType(type);
		if(_dataSource instanceof DataSourceManager.RssDataSourceInfo)
		{
			DataSourceManager.getInstance(getActivity()).updateSafely(getActivity(), _dataSource);
			for(String url : ((DataSourceManager.RssDataSourceInfo)_dataSource).getFeedUrls())
			{
				_dataSrcList.add(url);
				_dataSrcTypeList.add(type);
			}
		}	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Pruning runs before getHomeData, so stale feeds are gone before new data is requested.
		initRssDatabase();
		View header = inflater.inflate(R.layout.contents_home_header, null);
		_loadingFrame = (LinearLayout)header.findViewById(R.id.loading);
		// Feed loading and the adapter setup happen only when the activity's current action is
		// exactly "home".
		if(((BaseActivity)getActivity()).currentAction().equals("home"))
		{
			getHomeData();
		}
        
        // The base_activity layout is inflated only to reach its content frame; the returned view
        // is contentView.
        LinearLayout parentLayout = (LinearLayout)inflater.inflate(R.layout.base_activity, container, false);
        _parentFrame = (FrameLayout) parentLayout.findViewById(android.support.design.R.id.content);
        if(_parentFrame != null)
        {
            _parentFrame.setPadding(0,0,0,0);
        }

        int color = _configurationManager.getColor("default_contents_base_background_color",Color.WHITE);
    	_parentFrame.setBackgroundColor(color);

    	
    	ListView contentView = (ListView)inflater.inflate(R.layout.contents_home, container, false);

		contentView.setBackgroundColor(color);
		header.setBackgroundColor(color);
		// The header is added as a non-selectable list header, which shifts every row position by
		// one; handleOnListItemClick corrects for this.
		contentView.addHeaderView(header,null,false);
		
		// On a 1080 px wide display, for example, both parameter sets become 1080 x 1080.
		int displayWidth = ((WindowManager)getActivity().getSystemService(BaseActivity.WINDOW_SERVICE)).getDefaultDisplay().getWidth(); 
        _pagerParams = new LinearLayout.LayoutParams( displayWidth, displayWidth );
        _pagerImageParams = new FrameLayout.LayoutParams( displayWidth, displayWidth );
		
		_pagerImage = (SlideShowViewPager) contentView.findViewById(jp.co.garvebex.sdk.push.R.id.image);
		_pagerImage.setLayoutParams(_pagerImageParams);
		
		_viewPageMarks = (LinearLayout) contentView.findViewById(R.id.home_pagemark_frame);
		_viewPageMarks.setBackgroundColor(color);
		// The slideshow advances every 10000 ms, starts on its own and wraps from the last page to
		// the first.
		_pagerImage.setFlipInterval( 10000 );
		_pagerImage.setBackgroundColor(color);
		_pagerImage.setAutoStart(true);
		_pagerImage.setLoop(true);
		
    	_viewBannerList = (LinearLayout) contentView.findViewById(R.id.home_banner_frame);
    	
    	((BaseActivity) getActivity()).disableShareMenu(true);
    	((BaseActivity) getActivity()).disableSubMenu(true);
    	
    	// Swipes anywhere on the list are forwarded to the activity together with this screen's
    	// action name.
    	contentView.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext())
		{
        	public void onSwipeRight()
			{
        		if(Util._DEBUG)
        			Log.d(TAG, "Swipe Right");
        		swipeRightTopFragment();
			}
			
			public void onSwipeLeft()
			{
				if(Util._DEBUG)
					Log.d(TAG, "Swipe Left");
				swipeLeftTopFragment();
			}
		});
    	setRootView(contentView);
		return contentView;
	}

	/**
	 * Runs after onCreateView, so _pagerImage, _viewPageMarks and _viewBannerList already exist.
	 * It fills the slideshow and banners from argument bundles, then wires the RSS list.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		ConfigurationManager configurationManager = ConfigurationManager.getInstance(getActivity());
		Bundle arguments = getArguments();
		
		int width = ((WindowManager)getActivity().getSystemService(BaseActivity.WINDOW_SERVICE)).getDefaultDisplay().getWidth(); 
		// Slideshow entries come from argument bundles under the "images" array keys, and each
		// image is sized to width x width.
		LinkableDrawableList contentDrawables = createLinkableDrawableList("images", width);
		_pagerAdapter = new DrawablePagerAdapter(contentDrawables, false);
		
		_pagerImage.setAdapter(_pagerAdapter);
		_imagePageCount = contentDrawables.size();
		
		// Indicator dots and the page listener are only set up when there are at least two pages.
		if(_imagePageCount > 1)
		{
		    ViewGroup.LayoutParams pageMarkParams = 
		    		new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
			for(int i=0;i<_imagePageCount;i++)
			{
				ImageView imageView = new ImageView(getActivity());
				imageView.setLayoutParams(pageMarkParams);
				imageView.setPadding(10, 0, 10, 10);
				imageView.setImageDrawable(
					configurationManager.getStateListDrawable(arguments
											, "contents_page_indicator"
											, new int[]{ android.R.attr.state_enabled } ));
				
				// Only the dot at _currentPosition, initially 0, starts enabled; the state-list
				// drawable for state_enabled gives it the selected look.
				imageView.setEnabled(i == _currentPosition);
				_viewPageMarks.addView(imageView);
			}
			
			_pagerImage.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
				
				@Override
				public void onPageSelected(int position)
				{
					// The modulo maps any pager position onto a dot; with 3 pages, position 7
					// gives dot 1.
					int indicatePosition = position % _imagePageCount;
					
					// Disabling the old dot before enabling the new one leaves the dot enabled
					// when both indexes are equal.
					_viewPageMarks.getChildAt(_currentPosition).setEnabled(false);
					_viewPageMarks.getChildAt(indicatePosition).setEnabled(true);
				
					_currentPosition = indicatePosition;
				}
				
				public void onPageScrolled(int arg0, float arg1, int arg2)
				{
					
				}
				
				public void onPageScrollStateChanged(int arg0)
				{
					
				}
			});
		}
		
		// Banners are read the same way as images, under the "bannars" array keys.
		LinkableDrawableList bannarDrawables = createLinkableDrawableList("bannars", width);
		
		DrawableAdapter bannerAdapter = new DrawableAdapter(bannarDrawables);
		for(int i=0;i<bannarDrawables.size();i++)
		{
			ImageView view = (ImageView)bannerAdapter.getViewBanner(i, null, null);
			view.setPadding((int)getResources().getDimension(R.dimen.content_fragment_left),
            		0,
            		(int)getResources().getDimension(R.dimen.content_fragment_right),
            		0);
			// Each banner gets its own swipe listener, so a swipe that starts on a banner still
			// navigates.
			view.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext())
			{
	        	public void onSwipeRight()
				{
	        		if(Util._DEBUG)
	        			Log.d(TAG, "Swipe Right Banner");
	        		swipeRightTopFragment();
				}
				
				public void onSwipeLeft()
				{
					if(Util._DEBUG)
						Log.d(TAG, "Swipe Left Banner");
					swipeLeftTopFragment();
				}
			});
			_viewBannerList.addView((view));
		}	
		
		int color = _configurationManager.getColor("default_contents_base_background_color",Color.WHITE);
		_homeListView = (ListView)getView().findViewById(R.id.home_rss_list_view);
		_homeListView.setBackgroundColor(color);
		
		_homeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{		
				// Clicks are ignored while the activity reports a swipe in progress, so a swipe
				// does not also open an item.
				if(BaseActivity.isSwipeInProgress()) 
					return;
				if(Util._DEBUG)Log.d(TAG,"position :"+position+ "  ID  :"+id);
				handleOnListItemClick(parent, view, position, id);
			}		
		});
		
		// Must follow the lookup of _homeListView, which createHomeListAdapter uses directly.
		createHomeListAdapter();
		_pagerImage.setAdapter(_pagerAdapter);
	}

	private void swipeLeftTopFragment()
	{
		((BaseActivity)getActivity()).performSwipeLeft(_arguments.getString(ARGUMENT_KEY_ACTION_NAME));
	}
	
	private void swipeRightTopFragment()
	{
		((BaseActivity)getActivity()).performSwipeRight(_arguments.getString(ARGUMENT_KEY_ACTION_NAME));
	}
	
	
	/**
	 * Reads the tapped row from the adapter cursor, marks its guid as read, and copies its fields
	 * into this fragment's own argument Bundle, so the keys stay there for later reads. It then
	 * picks a target: schedule rows open a schedule detail, and other rows go by the feed's
	 * configured rss_item_view.
	 */
	private void handleOnListItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// position 0 is the list header
		Cursor cursor = (Cursor)_homeListAdapter.getItem(position-1);
		String	urlStr,title,content,contentPlain;
		long 	dateInstant;

		cursor.getLong(cursor.getColumnIndex(RssData.Field._id.name()));
		title = cursor.getString(cursor.getColumnIndex(RssData.Field.title.name()));
		urlStr = cursor.getString(cursor.getColumnIndex(RssData.Field.link.name()));
		content	= cursor.getString(cursor.getColumnIndex(RssData.Field.description.name()));
		dateInstant = cursor.getLong(cursor.getColumnIndex(RssData.Field.pubDate.name()));
		cursor.getBlob(cursor.getColumnIndex(RssData.Field.thumbnail.name()));
		contentPlain = cursor.getString(cursor.getColumnIndex(RssData.Field.description_plane.name()));
		String guid = cursor.getString(cursor.getColumnIndex(RssData.Field.guid.name()));

		UnreadManager.getInstance(getActivity()).setNewsAlreadyRead(guid);
		// The title and label shown in the row view are used; a non-empty on-screen title replaces
		// the database title.
		String customTitle = ((TextView) view.findViewById(R.id.rss_title)).getText().toString();
		String customTitleLabel = ((TextView) view.findViewById(R.id.custom_list_label)).getText().toString();
		if(customTitle.length() > 0)
		{
			title = customTitle;
		}

        Bundle arguments = getArguments();

        arguments.putString("_url", urlStr);
        arguments.putString("_title", title);
        arguments.putString("_title_override", customTitle);
        arguments.putString("_custom_label", customTitleLabel);
        arguments.putString("_description", content);
        arguments.putLong("_pubDate", dateInstant);
        
        // feed_type comes from the joined rss_source table; getColumnIndexOrThrow throws if the
        // column is absent.
        String feedType = cursor.getString(cursor.getColumnIndexOrThrow("feed_type"));
        if(feedType.equals("schedule"))
        {
        	// Category name from the left-joined rss_category, mapped to a display category
        	// through the schedule configuration.
        	String scheduleCategory = cursor.getString(cursor.getColumnIndex(RssData.CategoryField.name.name()));
        	String actionName = AvexScheduleConfiguration.getInstance(getActivity().getApplicationContext(),_scheduleArgument).getDispCategory(scheduleCategory);
        	arguments.putString("_category", actionName);
        	arguments.putString("_description_plain", contentPlain);
        	arguments.putString("contents_title_text_from_home",_scheduleContentsTitleText);
        	
        	AvexScheduleDetailFragment newFragment = new AvexScheduleDetailFragment();
            newFragment.setArguments(arguments);

            ((BaseActivity) getActivity()).setContent(newFragment, BaseActivity.DEFAULT_COMPONENTS);
        }
        else
        {
        	 // "link" with a non-empty URL opens the URL and records a page view, and
        	 // "description" opens the news detail. Any other value, including null, opens
        	 // nothing.
        	 String item_view = getRssItemView(cursor.getString(cursor.getColumnIndex("feed_url")));
        	 if("link".equals(item_view) && urlStr != null && urlStr.length() > 0)
             {
                Util.handleUrlOpen(getActivity(), urlStr,title, _configurationManager.isNewsReadPoint(_newsActionName));
                Tracker.getSession().trackPageView(urlStr, "RSS_Android");
             }
             else if("description".equals(item_view))
	         {	 	
        	 	NewsDetailFragment newFragment = new NewsDetailFragment();
        	 	arguments.putString("contents_title_text_from_home",_newsContentsTitleText);
                newFragment.setArguments(arguments);

	    		((BaseActivity) getActivity()).setContent(newFragment, BaseActivity.DEFAULT_COMPONENTS);
	         }
        }      
        ((BaseActivity)getActivity()).setExitOnBack(false);
	}

	/**
	 * Runs two subqueries that each keep five rows: news ordered by pubdate, and schedule ordered
	 * by schedulePubdate. The schedule part excludes the category ALL and pubdate equal to
	 * Long.MAX_VALUE. Both expose a common sortKey, and the union is cut to the five newest. For
	 * example, 5 news and 3 schedule rows merge to 8, and the five with the largest sortKey
	 * remain. In SQL a null category fails != 'ALL', so schedule rows without a category are left
	 * out.
	 */
	private void createHomeListAdapter()
	{
		SQLiteDatabase db = RssDatabaseOpenHelper.getInstance(getActivity().getApplicationContext()).getReadableDatabase();
		Cursor _listViewCursor = db.rawQuery(
					"\t" +
					"select * from (" +
					"select *,rss.pubdate as sortKey from rss " +
					"inner join rss_source on (rss.rss_source_id = rss_source._id) " +
					"left outer join rss_category_association on (rss._id = rss_category_association.item_id) " +
					"left outer join rss_category on (rss_category_association.category_id = rss_category._id)" +
					" where rss_source.feed_type='news' " +
					"order by rss.pubdate desc limit 5) " +
					"union " +
					"select * from (" +
					"select *,rss.schedulePubdate as sortKey from rss inner join rss_source on (rss.rss_source_id = rss_source._id) " +
					"left outer join rss_category_association on (rss._id = rss_category_association.item_id) " +
					"left outer join rss_category on (rss_category_association.category_id = rss_category._id)" +
					" where (rss_source.feed_type='schedule' and rss_category.name != 'ALL' and rss.pubdate != "+ Long.MAX_VALUE + ") " +
					"order by rss.schedulePubDate desc limit 5) " +
					"order by sortKey desc limit 5",
					null);
		
		if(Util._DEBUG)Log.d(TAG, "Cursor count = " + _listViewCursor.getCount());
		
		int color = _configurationManager.getColor("default_contents_base_background_color", Color.WHITE);
		
		// The adapter receives the feed URL list as an array together with the arrow drawable and
		// schedule arguments set by getHomeData.
		_homeListAdapter = new HomeCustomListAdapter(this,
					_listViewCursor, 
					_nextArrow,
					_dataSrcList.toArray(new String[_dataSrcList.size()]),
					_scheduleArgument);
		_homeListView.setDivider(new ColorDrawable(color));
		_homeListView.setDividerHeight(1);
		_homeListView.setAdapter(_homeListAdapter);
		// The new adapter is installed before the old cursor is closed, so the list never points
		// at a closed cursor.
		if(_homeListCursor != null) _homeListCursor.close();
		_homeListCursor = _listViewCursor;
	}
	
	/**
	 * Reads argument bundles under JSONConverter.parseArrayKey(baseKey, i) for i = 0, 1, 2 and so
	 * on, stopping at the first missing key. Entries without an image are skipped but do not stop
	 * the loop. A non-empty URL takes precedence over an action, and with neither the image is
	 * added without a link.
	 */
	private LinkableDrawableList createLinkableDrawableList(String baseKey, int size)
	{
		LinkableDrawableList list = new LinkableDrawableList((BaseActivity)getActivity(), size, size, this);
		
		for(int i=0;;i++)
		{
			String key = JSONConverter.parseArrayKey(baseKey, i);
			Bundle item = getArguments().getBundle(key);
			if(item == null) break;
			
			String image_file = item.getString("contents_home_item_image");
			// A missing trim value defaults to "true"; any other string except a case-insensitive
			// "true" gives false under Boolean.parseBoolean.
			boolean image_crop = Boolean.parseBoolean(item.getString("contents_home_item_image_trim") == null ? "true" : item.getString("contents_home_item_image_trim"));
			String url = item.getString("contents_home_item_url");
			String action = item.getString("contents_home_item_action");
			
			if(image_file != null)
			{
				if(url != null && url.length() > 0)
				{
					list.addWithUrl(image_file, url, image_crop);
				}
				else if(action != null && action.length() > 0)
				{
					list.addWithAction(image_file, action, image_crop);
				}
				else
				{
					list.add(image_file, image_crop);
				}
			}
		}
		return list;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		if(Util._DEBUG) Log.d(TAG, "onPause");
		_listViewCursorPrev = null;
		// Remembers the slideshow page so onResume can restore it.
		_currentViewPagerPosition = _pagerImage.getCurrentItem();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Stops the adapter from calling back into this fragment once it is destroyed.
		if(_isObserver) {
			_rssAdapter.unregisterDataSetObserver(_dataSetObserver);
			_isObserver = false;
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Records the navigation to this screen with the tracker each time the fragment resumes.
		ActionManager.ActionInfo actionInfo = ActionManager.getInstance(getActivity()).getActionInfo(this);
		Tracker.getSession().trackNavigation(actionInfo);
		
		if(Util._DEBUG) Log.d(TAG, "onResume");
		_listViewCursorPrev = null;
		
		// Each resume reattaches the pager adapter and re-queries the list, so rows reflect any
		// database change made while paused.
		_pagerImage.setAdapter(_pagerAdapter);
		createHomeListAdapter();
		
		if(_parentFrame != null) _parentFrame.setPadding(0,0,0,0);
		_pagerImage.setCurrentItem(_currentViewPagerPosition);
		setLoading();
	}
	
	/**
	 * 取得したいDatasourceに設定されているrss_item_viewを取得する
	 */
	private String getRssItemView(String feedUrl)
	{
		// First finds the data source whose data_source_arg.rss_feed_url equals feedUrl. It then
		// scans actions whose names start with "news" for an item naming that data source, and
		// returns the item's rss_item_view. It returns null when configuration is missing, nothing
		// matches, or JSON parsing fails. Because each try wraps a whole loop, one malformed entry
		// ends that search.
		ConfigurationManager config = ConfigurationManager.getInstance(getActivity());
		JSONArray dataSourceArray = config.getJSONArray(CONFIGURATION_KEY_DATA_SOURCE);
		if(dataSourceArray != null)
		{
			String target_data_source = null;
			try {
				// Find the data source whose data_source_arg.rss_feed_url matches feedUrl
				for(int i = 0; i < dataSourceArray.length(); i++)
				{
					JSONObject data = dataSourceArray.getJSONObject(i);
					Bundle target = JSONConverter.toBundle(data.getJSONObject(CONFIGURATION_KEY_DATA_SOURCE_ARG));
					String curUrl = target.getString("rss_feed_url");
					if(feedUrl.equals(curUrl))
					{
						target_data_source = data.getString("data_source_name");
						break;
					}
				}
		    } catch(JSONException e) {
				e.printStackTrace();
			}
			
			if(target_data_source != null)
			{
				JSONArray actionArray = config.getJSONArray(CONFIGURATION_KEY_ACTION);
				if(actionArray != null)
				{
					try {
						for(int i = 0; i < actionArray.length(); i++)
						{
							JSONObject action = actionArray.getJSONObject(i);
							String action_name = action.getString(CONFIGURATION_KEY_ACTION_NAME);
							// Any action name beginning with "news" matches, and the first
							// matching item across them wins.
							if(action_name.startsWith("news"))
							{
								_newsActionName = action_name;
								JSONObject action_arg = action.getJSONObject(CONFIGURATION_KEY_ACTION_ARG);
								JSONArray items = action_arg.getJSONArray("items");
								for(int i2 = 0; i2 < items.length(); i2++)
									if(target_data_source.equals(((JSONObject)items.get(i2)).getString(CONFIGURATION_KEY_DATA_SOURCE)))
									{
										// Stores the matching news action's title for the detail
										// screen, before returning.
										_newsContentsTitleText = action_arg.getString("contents_title_text");
										return ((JSONObject)items.get(i2)).getString("rss_item_view");
									}
							}
						}
				    }catch(JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Walks the configured actions. News actions refresh each item's data source as "news" and
	 * take the arrow drawable from the items, so the last one wins. Schedule actions store their
	 * argument bundle and refresh their data source as "schedule", and home actions record the
	 * visible components. A JSON error skips only that action. It then builds a new RssAdapter
	 * from the collected parallel arrays, with the observer moved from any earlier adapter to the
	 * new one.
	 */
	private void getHomeData() 
	{
		ConfigurationManager configurationManager = _configurationManager;
		JSONArray action_array = configurationManager.getJSONArray(CONFIGURATION_KEY_ACTION);
		_isLoading = false;
		if(action_array != null)
		{	
			for(int i = 0; i < action_array.length(); i++)
			{
				try {
					JSONObject action = action_array.getJSONObject(i);
					String action_name = action.getString(CONFIGURATION_KEY_ACTION_NAME);
					if(action_name.startsWith("news"))
					{
						_isLoading = true;
						JSONObject action_arg = action.getJSONObject(CONFIGURATION_KEY_ACTION_ARG);
						
						JSONArray items = action_arg.getJSONArray(CONFIGURATION_KEY_ITEMS);

						for(int j = 0; j < items.length(); j++)
						{
							if(items != null)
							{
								JSONObject action_type = items.getJSONObject(j);
								if(action_type != null)
								{
									updateDatabase(action_type.getString(CONFIGURATION_KEY_DATA_SOURCE), "news");
									_nextArrow = configurationManager.getDrawable(action_type, "list_item_next_arrow");
								}
							}
						}
					}
					else if(action_name.startsWith("avex_schedule"))
					{
						_isLoading = true;
						_scheduleArgument = JSONConverter.toBundle(action.getJSONObject(CONFIGURATION_KEY_ACTION_ARG));
						_scheduleContentsTitleText = _scheduleArgument.getString("contents_title_text");
						
						String dataSource = action.getJSONObject(CONFIGURATION_KEY_ACTION_ARG).getString(CONFIGURATION_KEY_DATA_SOURCE);
						updateDatabase(dataSource,"schedule");
						// Looks up the same data source name again and casts it to the RSS type.
						_dataSourceInfo = (DataSourceManager.RssDataSourceInfo)DataSourceManager.getInstance(getActivity()).getDataSourceInfo(action.getJSONObject(CONFIGURATION_KEY_ACTION_ARG).getString(CONFIGURATION_KEY_DATA_SOURCE));
					}
					else if(action_name.startsWith("home"))
					{
						_visibleComponents = action.getString("action_visible_component");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The observer is removed from the previous adapter first, so that adapter can no
			// longer trigger list rebuilds.
			if(_isObserver) {
				_rssAdapter.unregisterDataSetObserver(_dataSetObserver);
				_isObserver = false;
			}
			_rssAdapter = new RssAdapter(this.getActivity().getBaseContext(),0,_dataSrcList.toArray(new String[_dataSrcList.size()]),_dataSrcTypeList.toArray(new String[_dataSrcTypeList.size()]),CustomRssAdapter._dateFormat);
			if(!_isObserver) {
				_rssAdapter.registerDataSetObserver(_dataSetObserver);
				_isObserver = true;
			}
		}
	}

	/**
	 * コンフィグレーションファイル上に存在しないRSSのアイテムをデータベースから削除する
	 */
	private void initRssDatabase()
	{
		// Collects every configured rss_feed_url. With none configured, all five RSS tables are
		// emptied. Otherwise only sources whose URL is outside that list are deleted, along with
		// their rows. A data source entry that fails to parse is skipped.
		JSONArray dataSourceArray = _configurationManager.getJSONArray(CONFIGURATION_KEY_DATA_SOURCE);
		if(dataSourceArray == null) return;
		
		List<String> urls = new ArrayList<String>();
		for(int i = 0; i < dataSourceArray.length(); i++)
		{
			try {
				JSONObject json = dataSourceArray.getJSONObject(i);
				Bundle data = JSONConverter.toBundle(json.getJSONObject(CONFIGURATION_KEY_DATA_SOURCE_ARG));
				String url = data.getString("rss_feed_url");
				if(url != null) urls.add(url);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		RssDatabaseOpenHelper helper = RssDatabaseOpenHelper.getInstance(getActivity().getApplicationContext());
		SQLiteDatabase db = helper.getReadableDatabase();
		db.beginTransaction();
		
		if(!urls.isEmpty())
		{
			// RSSデータベースから不要なアイテムを除去する
			String urlsStr = null;
			// Each URL is escaped and quoted by sqlEscapeString before joining; two URLs give a
			// list of the form 'u1','u2'.
			for(String url : urls)
			{
				if(urlsStr == null)
					urlsStr = DatabaseUtils.sqlEscapeString(url);
				else
					urlsStr += "," + DatabaseUtils.sqlEscapeString(url);
			}
			
			Cursor cursor = db.rawQuery("select _id from rss_source where feed_url not in("+urlsStr+")",null);
			try {
				int sourceCount = cursor.getCount();
				// With no stale sources it returns early; the finally block ends the transaction,
				// and nothing had been written.
				if(sourceCount == 0) return;
				
				// Builds a comma-separated list of the stale source ids for the IN clauses below.
				String ids = null;
				while(cursor.moveToNext())
				{
					if(ids == null)
						ids = cursor.getString(cursor.getColumnIndex("_id"));
					else
						ids += "," + cursor.getString(cursor.getColumnIndex("_id"));
				}
				
				// Child rows go first: items, category associations, categories and unread
				// markers. These deletes find their rows through rss_source, so the source rows
				// must still exist until the last statement.
				String query = "delete from rss where _id in(" +
							   "select rss._id from rss " +
							   "inner join rss_source on(rss.rss_source_id = rss_source._id) " +
							   "where rss_source._id in(" + ids + "))";
				db.execSQL(query);
				
				query = "\tdelete from rss_category_association where category_id in(" +
						"select distinct " +
						"rss_category_association.category_id from rss_category_association " +
						"inner join rss_category on(rss_category_association.category_id = rss_category._id) " +
						"inner join rss_source on(rss_category.rss_source_id = rss_source._id) " +
						"where rss_source._id in(" + ids + "))";
				db.execSQL(query);
				
				query = "\tdelete from rss_category where _id in(" +
						"select rss_category._id from rss_category " +
						"inner join rss_source on(rss_category.rss_source_id = rss_source._id) " +
						"where rss_source._id in(" + ids + "))";
				db.execSQL(query);
				
				// Unread markers are matched by the stale sources' feed URLs.
				query = "delete from rss_unread where feed_url in (select feed_url from rss_source where _id in(" + ids + "))";
				db.execSQL(query);
				
				db.execSQL("delete from rss_source where _id in(" + ids + ")");
				// Only marked successful after every delete ran; an exception skips this, and
				// endTransaction then rolls back.
				db.setTransactionSuccessful();
			}
			finally {
				db.endTransaction();
				cursor.close();
			}
		}
		else
		{
			db.execSQL("delete from rss");
			db.execSQL("delete from rss_category_association");
			db.execSQL("delete from rss_category");
			db.execSQL("delete from rss_source");
			db.execSQL("delete from rss_unread");
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}
	
	/**
	 * Three cases: with no news or schedule action the frame is hidden, and with rows already
	 * listed it is hidden too. Otherwise the frame is shown with a WebView playing the bundled
	 * loading page.
	 */
	private void setLoading()
	{
		if(!_isLoading)
		{
			_loadingFrame.setVisibility(View.GONE);
		}
		else if(_homeListAdapter != null && _homeListAdapter.getCount() > 0)
		{
			_loadingFrame.setVisibility(View.GONE);
		}
		else
		{
			_loadingFrame.setVisibility(View.VISIBLE);
			WebView webView = new WebView(getActivity());
			webView.loadUrl("file:///android_asset/loading.html");
			LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			webView.setLayoutParams(webViewParams);
			
			webView.setBackgroundColor(_configurationManager.getColor("default_contents_text_background_color", Color.WHITE));
			
			// This cast holds because LinearLayout.LayoutParams extends MarginLayoutParams; the
			// side margins match the fragment's content margins.
			ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams)webView.getLayoutParams();
			margins.setMargins((int)getResources().getDimension(R.dimen.content_fragment_left),
					margins.topMargin,
					(int)getResources().getDimension(R.dimen.content_fragment_right),
					margins.bottomMargin);
			webView.setLayoutParams(margins);
			_loadingFrame.addView(webView);
		}
	}

}
