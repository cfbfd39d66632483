/*
 * Turns a search hit or app-link item, given as a menu id plus a key id, into the matching detail
 * screen of the hosting BaseActivity. handleOpenDetailFragment picks a branch by menu id prefix
 * and finds the configured action in the "action" JSON array. From it, it fills the shared fields
 * _bundle, _dataSource and _rssData, then checks the local cache for the key. On a cache hit a
 * show method opens the detail through setContent. On a miss, a refresh runs either through
 * DataSourceManager.updateSafely, with _dataSetObserver reacting to the adapter, or through
 * UpdateTask, whose onPostExecute calls the same show method. Every path reads _item and _bundle,
 * so handleOpenDetailFragment must run first, and failures end in the not-found toast.
 */
package com.ixvabex.android.reagepro.music.contents.search;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.ixvabex.android.lib.rss.RssAdapter;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.rss.RssData.CategoryField;
import com.ixvabex.android.lib.rss.RssData.Field;
import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.ConfigurationManager.CustomListStyle;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.DataSourceManager.AvexGroupProfileDataSourceInfo;
import com.ixvabex.android.reagepro.music.DataSourceManager.DataSourceInfo;
import com.ixvabex.android.reagepro.music.DataSourceManager.RssDataSourceInfo;
import com.ixvabex.android.reagepro.music.DataSourceManager.UpdateResult;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.UnreadManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.WebActivity;
import com.ixvabex.android.reagepro.music.contents.discography.avex.AvexDiscographyListDetailFragment;
import com.ixvabex.android.reagepro.music.contents.event.EventScheduleFragment;
import com.ixvabex.android.reagepro.music.contents.event.SightSeeingDetailFragment;
import com.ixvabex.android.reagepro.music.contents.event.SightSeeingFragment;
import com.ixvabex.android.reagepro.music.contents.framecamera.FrameCameraWebFragment;
import com.ixvabex.android.reagepro.music.contents.goods.Goods2DetailFragment;
import com.ixvabex.android.reagepro.music.contents.goods.GoodsDetailFragment;
import com.ixvabex.android.reagepro.music.contents.goods.GoodsFragment;
import com.ixvabex.android.reagepro.music.contents.groupprofile.avex.AvexGroupProfileDetailFragment;
import com.ixvabex.android.reagepro.music.contents.info.BlogDetailFragment;
import com.ixvabex.android.reagepro.music.contents.info.NewsDetailFragment;
import com.ixvabex.android.reagepro.music.contents.info.YoutubeDetailLinkFragment;
import com.ixvabex.android.reagepro.music.contents.info.adapter.BlogRssAdapter;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomRssAdapter;
import com.ixvabex.android.reagepro.music.contents.info.adapter.MovieRssAdapter;
import com.ixvabex.android.reagepro.music.contents.info.adapter.NewsRssAdapter;
import com.ixvabex.android.reagepro.music.contents.photomap.PhotoMapFragment;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.AvexScheduleConfiguration;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.AvexScheduleDetailFragment;
import com.ixvabex.android.reagepro.music.contents.web.WebFragment;
import com.ixvabex.android.reagepro.music.data.goods.GoodsData;
import com.ixvabex.android.reagepro.music.data.goods.avex.AvexGoods2Data;
import com.ixvabex.android.reagepro.music.data.goods.avex.AvexGoodsData;
import com.ixvabex.android.reagepro.music.data.groupprofile.avex.AvexGroupProfileData;
import com.ixvabex.android.reagepro.music.data.groupprofile.avex.AvexGroupProfileData.AvexGroupProfileItem;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicData;
import com.ixvabex.android.reagepro.music.header.CustomizableHeader;
import com.ixvabex.android.reagepro.music.header.HeaderFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.mk_group.mkportal.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewSearchAppLinkHelper {

	/**
	 * Bundle key holding the action name handed to the web, event schedule, frame camera and sight
	 * seeing list fragments.
	 */
	private static final String ARGUMENT_KEY_ACTION_NAME  = "__action_name";
	/**
	 * Configuration key for the JSON array of action objects; each object carries an "action_name"
	 * string and an "action_arg" object.
	 */
	private static final String CONFIGURATION_KEY_ACTION = "action";		// メニュー名
	private static final String CONFIGURATION_KEY_ACTION_ARG = "action_arg";		// 引数
	private static final String CONFIGURATION_KEY_ACTION_NAME = "action_name";
	private static final String CONFIGURATION_KEY_ACTION_TYPE = "action_type";
	/**
	 * Key of the array inside "action_arg" that lists data source entries, read by the movie and
	 * information paths.
	 */
	private static final String CONFIGURATION_KEY_ITEMS = "items";
	
	/**
	 * Static, so every constructor call reassigns it and all instances share the latest manager.
	 */
	private static ConfigurationManager _configurationManager;
		
	/**
	 * Looked up once in the constructor; its title is only set when it is a HeaderFragment.
	 */
	private CustomizableHeader _header;
	/**
	 * Set by the goods2, discography and group profile show methods just before showDetailFragment
	 * reads it.
	 */
	private Fragment  _launchFragment = null;
	/**
	 * Built from the matched action's "action_arg" object; show methods add detail keys such as
	 * "_title" to it and pass it as fragment arguments.
	 */
	private Bundle _bundle = null;
	private RssData _rssData = null;
	private RssAdapter _rssAdapter;
	private DataSourceInfo _dataSource;
	private ProgressDialog _progressDialog = null;
	private Fragment _fragment;
	/**
	 * Set by the progress dialog cancel listeners; once true, _dataSetObserver.onChanged returns
	 * before opening any screen.
	 */
	private boolean _cancelled = false;
	private Context _context;
	private MultipleLanguagesManager _multipleLanguagesManager;
	/**
	 * Parsed from _bundle by the show methods right before searchCustomListRow, which reads it.
	 */
	private CustomListStyle[] _customLists = null;
	/**
	 * Memo of title to matching custom list style, filled by searchCustomListRow.
	 */
	private Map<String, CustomListStyle> _customListRows =  new HashMap<String, CustomListStyle>();
	/**
	 * GUID of the information item, of the form "<feed source id>/<key id>", chosen by trying each
	 * feed in turn.
	 */
	private String _infomationGuid		= null;
	private int _infomationOnChanges	= 0;
	/**
	 * Flat list of every feed URL of the matched information action; _rssItemView holds the view
	 * type for the same index.
	 */
	private String[] _feedUrls = null;
	/**
	 * Counts onChanged calls in the news and blog paths; the detail opens when it reaches
	 * _dataSourceCount.
	 */
	private int _infoDataSourceCounter = 0;
	private int _dataSourceCount = 0;
	/**
	 * Set to "movie" or "youtube_movie" in the movie branch; showMovieDetailFragment uses it to
	 * set "is_share".
	 */
	private String _actionName = null;
	
	private List<String> _rssItemView = null; 
	
	
	private AvexGoodsData _avexGoodsData;
	
	/**
	 * Values of SearchResultItem.whereFrom; only the blog branch tells them apart.
	 */
	public static final int FROM_APP_LINK = 0;
	public static final int FROM_SEARCH = 1;
	
	/**
	 * At most one update task is tracked; runUpdateTask cancels the previous one before starting a
	 * new one.
	 */
	private UpdateTask mUpdateTask;
	
	private String _titleText = "";
	/**
	 * True only when the group profile bundle's solo-artist setting is the string "true".
	 */
	private Boolean _isSolo = false;
	
	/**
	 * Needs an attached fragment, because getActivity() must be non-null, and a header fragment
	 * registered under R.id.header that is a CustomizableHeader.
	 */
	public NewSearchAppLinkHelper(Fragment fragment){		
		_fragment = fragment;
		_context = _fragment.getActivity().getApplicationContext();
		_configurationManager = ConfigurationManager.getInstance(_context);
		_header = (CustomizableHeader) _fragment.getFragmentManager().findFragmentById(R.id.header);
		_multipleLanguagesManager = MultipleLanguagesManager.getInstance(_context);
	}

	/**
	 * Input record read by the helper through its package-private fields. title, when non-empty,
	 * overrides the title looked up from cached data. Only the id, key and origin have accessors.
	 */
	public class SearchResultItem{
		String menu_id = "";
		String menu_name = "";
		String key_id = "";
		String weight = "";
		String title = "";	
		String pubDate = "";
		String caption = "";
		String type = "";
		int whereFrom = FROM_APP_LINK;
		
		public String getMenu_id() {
			return menu_id;
		}
		public void setMenu_id(String menu_id) {
			this.menu_id = menu_id;
		}

		public String getKey_id() {
			return key_id;
		}
		public void setKey_id(String key_id) {
			this.key_id = key_id;
		}
		public int getWhereFrom() {
			return whereFrom;
		}
		public void setWhereFrom(int whereFrom) {
			this.whereFrom = whereFrom;
		}
	}

	private SearchResultItem _item;
	
	/**
	 * Inner, non-static class, so callers get instances through this factory on a helper instance.
	 */
	public  SearchResultItem getSearchResultItem(){
		return new SearchResultItem();
	}
	
	/**
	 * Dispatches on menu id prefix, so check order matters: "goods2" must be tested before
	 * "goods", because every goods2 id also starts with "goods". Branches for schedule, movie and
	 * information refresh RSS feeds; those for goods, goods2, discography and group profile use
	 * UpdateTask. Any exception escaping a branch ends in handleURLCheck(""), which shows the
	 * not-found toast.
	 */
	public void handleOpenDetailFragment(SearchResultItem item) {
		try {
			// Stored for the show methods, the observer and UpdateTask. A second call before an
			// update finishes replaces it, and the older update then opens the newer item.
			_item = item;
			((BaseActivity) _fragment.getActivity()).setCurrentAction("");
			// Schedule: takes the first action whose name starts with the schedule prefix, not an
			// exact match, and treats its data source as an RSS source.
			if (_item.menu_id.startsWith("avex_schedule")) { //--------------
				// スケジュール
				JSONArray actions = _configurationManager.getJSONArray(CONFIGURATION_KEY_ACTION);
				
				if (actions != null) {
					for (int i = 0;i < actions.length(); i++) {

						JSONObject action = null;
						
						try {
							action = actions.getJSONObject(i);
							
							String actionName = action.getString(CONFIGURATION_KEY_ACTION_NAME);
							
							if (!actionName.startsWith("avex_schedule")) {
								continue;
							}
							
							_bundle = JSONConverter.toBundle(action.getJSONObject(CONFIGURATION_KEY_ACTION_ARG));
							_titleText = _configurationManager.getString(_bundle, "contents_title_text", null);
							_dataSource = DataSourceManager.getInstance(_fragment.getActivity()).getDataSourceInfo(action.getJSONObject(CONFIGURATION_KEY_ACTION_ARG).getString("data_source"));
							
							// The cast to RssDataSourceInfo throws ClassCastException for other
							// source types; the outer catch turns that into the not-found toast.
							_rssData = RssData.getInstance(_context, ((RssDataSourceInfo)_dataSource).getFeedUrls());
						} catch (JSONException e) {
							e.printStackTrace();
							continue;
						}
						// Reached only after a successful match; a JSONException skips to the next
						// action instead.
						break;
					}
					// RssData derives the stored GUID from the key id, so lookups must go through
					// createUniqueString rather than the raw key.
					String uniqueString = _rssData.createUniqueString(_item.key_id);
					
					Cursor cursor = _rssData.selectWithGUID(uniqueString);					
					
					try {
						// A cached row opens the detail at once. Otherwise the source is marked
						// "schedule", a progress dialog is shown, and the feed is refreshed;
						// _dataSetObserver then opens the detail.
						if(cursor != null && cursor.getCount() != 0) {
							showScheduleDetailFragment();
						} else {
							// 未取得のため更新してから表示する
							
							_dataSource.setDataSourceType("schedule");
		
							_progressDialog = new ProgressDialog(_fragment.getActivity());
							_progressDialog.setMessage("Loading...");
							_progressDialog.setCancelable(false);
		
							_progressDialog.setOnCancelListener(new OnCancelListener() {
		
								@Override
								public void onCancel(DialogInterface dialog) {
		
									_cancelled = true;
									dialog.dismiss();
									_rssAdapter.unregisterDataSetObserver(_dataSetObserver);
								}
							});
		
							_progressDialog.show();

							runScheduleUpdateTask();
						}
					} catch(Exception e){
						// Errors here are only logged; the finally block still closes the cursor.
						e.printStackTrace();					
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}

			} else if (_item.menu_id.startsWith("news")) { //--------------
				// ニュース（RSS）				
				showInformationFragment();	
			} else if (_item.menu_id.startsWith("blog")) { //--------------
				// ブログ（RSS）
				if (_item.whereFrom == FROM_APP_LINK) {
					// アプリリンク
					showInformationFragment();	
				} else if (_item.whereFrom == FROM_SEARCH) {
					// 検索
					Pattern pattern = Pattern.compile("^https?://");
					Matcher matcher = pattern.matcher(_item.key_id);
					if (matcher.find() == true) {
						handleURLCheck(_item.key_id);
					} else {
						showInformationFragment();	
					}
				}
			} else if(_item.menu_id.startsWith("html_content") || //--------------
					_item.menu_id.startsWith("profile") || 
					_item.menu_id.startsWith("fan_club") || 
					_item.menu_id.startsWith("magazine") ||
					_item.menu_id.startsWith("point_content")){
				// Web content: requires an action whose name equals the menu id exactly, then
				// reads "contents_web_local_url" from its arguments.
				JSONArray actions = _configurationManager.getJSONArray(CONFIGURATION_KEY_ACTION);
				String URL = null;
				if (actions != null) {
					for (int i = 0;i < actions.length(); i++) {

						JSONObject action = null;
						
						try {
							action = actions.getJSONObject(i);
							
							String actionName = action.getString(CONFIGURATION_KEY_ACTION_NAME);
							
							if (!_item.menu_id.equals(actionName)) {
								continue;
							}
							
							_bundle = JSONConverter.toBundle(action.getJSONObject(CONFIGURATION_KEY_ACTION_ARG));
							
							URL = _configurationManager.getString(_bundle, "contents_web_local_url", null);
						} catch (JSONException e) {
							e.printStackTrace();
							// Unlike the other branches, a malformed action aborts the whole
							// lookup with the not-found toast instead of trying the next action.
							handleURLCheck("");
							return;
						}
						break;
					}
					
					// URLがない場合は見つからない旨を表示する
					if (URL == null) {
						
						handleURLCheck("");
					} else {
						WebFragment webFragment = new WebFragment();
						
						// The action name passed on is the menu id with "applink" appended, for
						// example "profile_1" becomes "profile_1applink".
						_bundle.putString(ARGUMENT_KEY_ACTION_NAME, _item.menu_id + "applink");
						
						webFragment.setArguments(_bundle);

						((BaseActivity) _fragment.getActivity()).setExitOnBack(false);
						((BaseActivity) _fragment.getActivity()).setContent(webFragment,BaseActivity.DEFAULT_COMPONENTS);
					}
				} else {
					// URLがない場合は見つからない旨を表示する
					handleURLCheck("");
				}
			} else if(_item.menu_id.startsWith("photo_map")) {

				// Photo map opens directly, with no configuration lookup or use of the key id.
				PhotoMapFragment photoMapFragment = new PhotoMapFragment();
				
				((BaseActivity) _fragment.getActivity()).setExitOnBack(false);
				((BaseActivity) _fragment.getActivity()).setContent(photoMapFragment,BaseActivity.DEFAULT_COMPONENTS);
				
			} else if (_item.menu_id.startsWith("contact")){ //--------------
				
				// Contact treats the key id itself as the URL; a key that is not a valid URL shows
				// the not-found toast.
				handleURLCheck(_item.key_id);
							
			} else if (_item.menu_id.startsWith("avex_group_profile")){ //--------------			

				// Group profile: exact name match. Reads the title, the solo flag and the data
				// source, which must be a group profile source for the cast below.
				JSONArray actions = _configurationManager.getJSONArray(CONFIGURATION_KEY_ACTION);
				
				if (actions != null) {
					for (int i = 0;i < actions.length(); i++) {

						JSONObject action = null;
						
						try {
							action = actions.getJSONObject(i);
							
							String actionName = action.getString(CONFIGURATION_KEY_ACTION_NAME);
							
							if (!_item.menu_id.equals(actionName)) {
								continue;
							}
							
							_bundle = JSONConverter.toBundle(action.getJSONObject(CONFIGURATION_KEY_ACTION_ARG));
							_titleText = _configurationManager.getString(_bundle, "contents_title_text", null);
							
							String isSolo = _configurationManager.getString(_bundle, "avex_group_profile_artist", null);
							
							if (isSolo != null && isSolo.equals("true")) {
								_isSolo = true;
							} else {
								_isSolo = false;
							}
							
							_dataSource = DataSourceManager.getInstance(_fragment.getActivity()).getDataSourceInfo(_bundle.getString("data_source"));
							
						} catch (JSONException e) {
							e.printStackTrace();
							continue;
						}
						break;
					}

					AvexGroupProfileData avexGroupProfileData = AvexGroupProfileData.getInstance(_fragment.getActivity(), ((AvexGroupProfileDataSourceInfo) _dataSource).getFeedUrl());
					
					// Cached items open with isUpdate true. With no items, a solo setup that still
					// has groups opens too. Otherwise UpdateTask downloads the profile and then
					// calls showGroupProfileDetailFragment(false).
					if (avexGroupProfileData.getItemCount() > 0) {
						showGroupProfileDetailFragment(true);
					} else {
						if (_isSolo) {
							if (avexGroupProfileData.getGroupCount() > 0) {
								showGroupProfileDetailFragment(true);
							} else {
								runUpdateTask("avex_group_profile");
							}
						} else {
							runUpdateTask("avex_group_profile");
						}
					}
				}
			} else if (_item.menu_id.startsWith("goods2")){ //--------------				
				// goods2: takes the first action whose name starts with "goods2".
				JSONArray actions = _configurationManager.getJSONArray(CONFIGURATION_KEY_ACTION);
				
				if (actions != null) {
					for (int i = 0;i < actions.length(); i++) {

						JSONObject action = null;
						
						try {
							action = actions.getJSONObject(i);
							
							String actionName = action.getString(CONFIGURATION_KEY_ACTION_NAME);
							
							if (!actionName.startsWith("goods2")) {
								continue;
							}
							
							_bundle = JSONConverter.toBundle(action.getJSONObject(CONFIGURATION_KEY_ACTION_ARG));
							_titleText = _configurationManager.getString(_bundle, "contents_title_text", null);
							
							_dataSource = DataSourceManager.getInstance(_fragment.getActivity()).getDataSourceInfo(_bundle.getString("data_source"));							
						} catch (JSONException e) {
							e.printStackTrace();
							continue;
						}
						break;
					}
					
					// On a fresh helper _bundle stays null unless an action matched, so nothing
					// opens when none did.
					if (_bundle != null) {
						AvexGoods2Data avexGoods2Data = AvexGoods2Data.getInstance(_fragment.getActivity());
						Cursor cursor = avexGoods2Data.selectGoods2Item(_item.key_id);
						// A null cursor is treated like a hit and handed to
						// showGoods2DetailFragment, which queries again and shows the toast
						// itself. An empty cursor starts a refresh.
						if (cursor == null || cursor.getCount() > 0) {
							try {
								showGoods2DetailFragment();
							} finally {
								if (cursor != null) {
									cursor.close();
									cursor = null;
								}
							}

						} else {
							runUpdateTask("goods2");
							cursor.close();
							cursor = null;
						}
					}
				}
			} else if(_item.menu_id.startsWith("goods")){ //--------------
				JSONArray actions = _configurationManager.getJSONArray(CONFIGURATION_KEY_ACTION);
				
				if (actions != null) {
					for (int i = 0;i < actions.length(); i++) {

						JSONObject action = null;
						
						try {
							action = actions.getJSONObject(i);
							
							String actionName = action.getString(CONFIGURATION_KEY_ACTION_NAME);
							
							// Skips goods2 actions so that a plain goods action is chosen.
							if (!actionName.startsWith("goods") || actionName.startsWith("goods2")) {
								continue;
							}
							
							_bundle = JSONConverter.toBundle(action.getJSONObject(CONFIGURATION_KEY_ACTION_ARG));
							_dataSource = DataSourceManager.getInstance(_fragment.getActivity()).getDataSourceInfo(_bundle.getString("data_source"));	
						} catch (JSONException e) {
							e.printStackTrace();
							continue;
						}
						break;
					}

					// Kept in a field because showGoodsDetailFragment reads it again after
					// UpdateTask finishes.
					_avexGoodsData = AvexGoodsData.getInstance(_fragment.getActivity());
					Cursor cursor = _avexGoodsData.getGoodsDetail(_item.key_id);

					if(cursor != null && cursor.getCount() != 0){
						cursor.close();
						cursor = null;
						showGoodsDetailFragment();
					} else {
						cursor.close();
						cursor = null;
						runUpdateTask("goods");
					}
				}
			} else if(_item.menu_id.startsWith("movie") || _item.menu_id.startsWith("youtube_movie")) { //--------------
			     // Yotube動画（RSS）
				if (_item.menu_id.startsWith("movie")) {
				
					// Remembered for showMovieDetailFragment, which enables sharing only for
					// "youtube_movie".
					_actionName = "movie";
				} else if (_item.menu_id.startsWith("youtube_movie")) {
					
					_actionName = "youtube_movie";
				}
				
				// Movie: exact name match. The data source comes from the first entry of the
				// "items" array inside "action_arg".
				JSONArray actions = _configurationManager.getJSONArray(CONFIGURATION_KEY_ACTION);
				
				if (actions != null) {
					for (int i = 0;i < actions.length(); i++) {

						JSONObject action = null;
						
						try {
							action = actions.getJSONObject(i);
							
							String actionName = action.getString(CONFIGURATION_KEY_ACTION_NAME);
							
							if (!actionName.equals(_item.menu_id)) {
								continue;
							}
							
							_bundle = JSONConverter.toBundle(action.getJSONObject(CONFIGURATION_KEY_ACTION_ARG));
							_titleText = _configurationManager.getString(_bundle, "contents_title_text", null);
							
							_dataSource = DataSourceManager.getInstance(_fragment.getActivity()).getDataSourceInfo(((JSONObject) action.getJSONObject(CONFIGURATION_KEY_ACTION_ARG).getJSONArray(CONFIGURATION_KEY_ITEMS).get(0)).getString("data_source"));

							_rssData = RssData.getInstance(_context, ((RssDataSourceInfo)_dataSource).getFeedUrls());

								
						} catch (JSONException e) {
							e.printStackTrace();
							continue;
						}
						break;
					}

					String uniqueString = _rssData.createUniqueString(_item.key_id);
					Cursor cursor = _rssData.selectWithGUID(uniqueString);

					// On a miss the adapter is registered before updateSafely runs, so
					// _dataSetObserver can open the detail once the adapter reports a change.
					if(cursor != null && cursor.getCount() != 0){
						cursor.close();
						showMovieDetailFragment();
					} else {
						cursor.close();
						
						_progressDialog = new ProgressDialog(_fragment.getActivity());
						_progressDialog.setMessage("Loading...");
						_progressDialog.setCancelable(false);
						
						_progressDialog.setOnCancelListener(new OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								
								_cancelled = true;
								dialog.dismiss();
								_rssAdapter.unregisterDataSetObserver(_dataSetObserver);								
							}
						});
						
						_progressDialog.show();
						
						_rssAdapter = new MovieRssAdapter(_fragment.getActivity(), (RssDataSourceInfo) _dataSource, _bundle, 20, 0);
						_rssAdapter.registerDataSetObserver(_dataSetObserver);
						
						DataSourceManager.getInstance(_fragment.getActivity()).updateSafely(_fragment.getActivity(), _dataSource);
					}
				}
			} else if(_item.menu_id.startsWith("avex_discography")){ //--------------
				// Discography: first action whose name starts with the discography prefix; the
				// cache check below follows the goods2 pattern.
				JSONArray actions = _configurationManager.getJSONArray(CONFIGURATION_KEY_ACTION);
				
				if (actions != null) {
					for (int i = 0;i < actions.length(); i++) {
						
						JSONObject action = null;
						
						try {
							action = actions.getJSONObject(i);
							
							String actionName = action.getString(CONFIGURATION_KEY_ACTION_NAME);
							
							if (!actionName.startsWith("avex_discography")) {
								continue;
							}
							
							_bundle = JSONConverter.toBundle(action.getJSONObject(CONFIGURATION_KEY_ACTION_ARG));
							_titleText = _configurationManager.getString(_bundle, "contents_title_text", null);
							_dataSource = DataSourceManager.getInstance(_fragment.getActivity()).getDataSourceInfo(_bundle.getString("data_source"));							
						} catch (JSONException e) {
							e.printStackTrace();
							continue;
						}
						break;
					}
					
					if (_bundle != null) {
						AvexMusicData avexMusicData = AvexMusicData.getInstance(_context);
						Cursor cursor = avexMusicData.selectDiscographyPackage(_item.key_id);
						// As in goods2, a null cursor goes straight to the show method and an
						// empty one triggers UpdateTask.
						if (cursor == null || cursor.getCount() > 0) {
							try {
								showDiscoGraphyDetailFragment();
							} finally {
								if (cursor != null) {
									cursor.close();
									cursor = null;
								}
							}
							
						} else {						
							runUpdateTask("avex_discography");
							cursor.close();
							cursor = null;
						}
					}
				}
			} else if(_item.menu_id.startsWith("sight_seeing")){ //--------------
				// Sight seeing: same flow as schedule, but the source type is "sight_seeing".
				// After a refresh the observer opens the sight seeing list rather than the detail.
				JSONArray actions = _configurationManager.getJSONArray(CONFIGURATION_KEY_ACTION);
				
				if (actions != null) {
					for (int i = 0;i < actions.length(); i++) {

						JSONObject action = null;
						
						try {
							action = actions.getJSONObject(i);
							
							String actionName = action.getString(CONFIGURATION_KEY_ACTION_NAME);
							
							if (!actionName.startsWith("sight_seeing")) {
								continue;
							}
							
							_bundle = JSONConverter.toBundle(action.getJSONObject(CONFIGURATION_KEY_ACTION_ARG));
							_titleText = _configurationManager.getString(_bundle, "contents_title_text", null);
							
							_dataSource = DataSourceManager.getInstance(_fragment.getActivity()).getDataSourceInfo(action.getJSONObject("action_arg").getString("data_source"));
							_rssData = RssData.getInstance(_context, ((RssDataSourceInfo)_dataSource).getFeedUrls());
						} catch (JSONException e) {
							e.printStackTrace();
							continue;
						}
						break;
					}
					String uniqueString = _rssData.createUniqueString(_item.key_id);
					
					Cursor cursor = _rssData.selectWithGUID(uniqueString);
					
					try {
						if(cursor != null && cursor.getCount() != 0) {

							// The unique string is passed on, so the detail method queries the
							// same GUID.
							showSightSeeingDetailFragment(uniqueString);
						} else {
							
							_dataSource.setDataSourceType("sight_seeing");
		
							_progressDialog = new ProgressDialog(_fragment.getActivity());
							_progressDialog.setMessage("Loading...");
							_progressDialog.setCancelable(false);
		
							_progressDialog.setOnCancelListener(new OnCancelListener() {
		
								@Override
								public void onCancel(DialogInterface dialog) {
		
									_cancelled = true;
									dialog.dismiss();
									_rssAdapter.unregisterDataSetObserver(_dataSetObserver);
								}
							});
		
							_progressDialog.show();

							runScheduleUpdateTask();						
						}
						
					} catch(Exception e){
						e.printStackTrace();					
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
			} else if(_item.menu_id.startsWith("event_schedule")){ //--------------
				
				// Event schedule: first action whose name starts with the prefix. The list screen
				// opens without using the key id.
				JSONArray actions = _configurationManager.getJSONArray(CONFIGURATION_KEY_ACTION);
				
				if (actions != null) {
					for (int i = 0;i < actions.length(); i++) {

						JSONObject action = null;
						
						try {
							action = actions.getJSONObject(i);
							
							String actionName = action.getString(CONFIGURATION_KEY_ACTION_NAME);
							
							if (!actionName.startsWith("event_schedule")) {
								continue;
							}
							
							_bundle = JSONConverter.toBundle(action.getJSONObject(CONFIGURATION_KEY_ACTION_ARG));
						} catch (JSONException e) {
							// Here a JSONException falls through to break, so the loop stops at
							// the first matching action even when parsing it failed.
							e.printStackTrace();
						}
						break;
					}
				}
				
				EventScheduleFragment eventScheduleFragment = new EventScheduleFragment();
				
				_bundle.putString(ARGUMENT_KEY_ACTION_NAME, _item.menu_id);
				
				eventScheduleFragment.setArguments(_bundle);

				((BaseActivity) _fragment.getActivity()).setExitOnBack(false);
				((BaseActivity) _fragment.getActivity()).setContent(eventScheduleFragment,BaseActivity.DEFAULT_COMPONENTS);
				
			} else if(_item.menu_id.startsWith("frame")){ //--------------
				
				// Frame camera: same shape as event schedule; the first matching action's
				// arguments go to the camera web fragment.
				JSONArray actions = _configurationManager.getJSONArray(CONFIGURATION_KEY_ACTION);
				
				if (actions != null) {
					for (int i = 0;i < actions.length(); i++) {

						JSONObject action = null;
						
						try {
							action = actions.getJSONObject(i);
							
							String actionName = action.getString(CONFIGURATION_KEY_ACTION_NAME);
							
							if (!actionName.startsWith("frame")) {
								continue;
							}
							
							_bundle = JSONConverter.toBundle(action.getJSONObject(CONFIGURATION_KEY_ACTION_ARG));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					}
				}
				
				FrameCameraWebFragment frameCameraWebFragment = new FrameCameraWebFragment();
				
				_bundle.putString(ARGUMENT_KEY_ACTION_NAME, _item.menu_id);
				
				frameCameraWebFragment.setArguments(_bundle);

				((BaseActivity) _fragment.getActivity()).setExitOnBack(false);
				((BaseActivity) _fragment.getActivity()).setContent(frameCameraWebFragment,BaseActivity.DEFAULT_COMPONENTS);
			}
		} catch (Exception e) {
			// Catch-all for every branch: logs the error and shows the not-found toast.
			e.printStackTrace();
			handleURLCheck("");
		}
	}

	 /**
	  * Queries the goods2 item again, then scans all groups from select(0, 0) for a group_cd equal
	  * to the key id. That row supplies a fallback title and the share link. The title is then
	  * stripped of any custom list keyword before the detail fragment opens.
	  */
	 private void showGoods2DetailFragment() {
		 AvexGoods2Data avexGoods2Data = AvexGoods2Data.getInstance(_fragment.getActivity());
		 Cursor cursor = avexGoods2Data.selectGoods2Item(_item.key_id);
		 try {
			 if (cursor != null && cursor.getCount() > 0) {
				 String title = _item.title;
				 Cursor cursor2 = avexGoods2Data.select(0, 0);
				 cursor2.moveToFirst();
				 do  {
					 String groupCode = cursor2.getString(cursor2.getColumnIndex("group_cd"));
					 
					 if (groupCode.equals(_item.key_id)) {
						 // An empty item title is replaced by the group's stored name.
						 if (title.length() == 0) {
							 title = cursor2.getString(cursor2.getColumnIndex("group_name"));
						 }
						 _customLists = ConfigurationManager.parseCustomLists(_fragment.getActivity(), _bundle);

						 CustomListStyle keyword = searchCustomListRow(title);

						 if (keyword != null) {

							 // キーワードライン
							 title = title.replaceAll(java.util.regex.Pattern.quote(keyword.getKeyword()), "");
						 }
						 // Share name is the key id itself; the share link comes from the matched
						 // group row.
						 _bundle.putString("_share_name", _item.key_id);
						 _bundle.putString("_share_link", cursor2.getString(cursor2.getColumnIndex("link")));
						 _launchFragment = new Goods2DetailFragment(_item.key_id, title, _dataSource, _bundle);
						 _launchFragment.setArguments(_bundle);
						 showDetailFragment();
						 break;
					 }
					 
				 } while (cursor2.moveToNext());

				 // Closed after the loop, so the break on a match still reaches this cleanup.
				 if (cursor2 != null) {
					 cursor2.close();
					 cursor2 = null;
				 }
			 } else {
				 handleURLCheck("");
			 }
		 } finally {
			 if (cursor != null) {
				 cursor.close();
			 }
		 }
	}

	/**
	 * Same flow as goods2: confirms the package exists for the key id, takes the title from the
	 * item or from the matching discography group, strips any custom list keyword, and opens the
	 * list detail.
	 */
	private void showDiscoGraphyDetailFragment() {
		
		AvexMusicData avexMusicData = AvexMusicData.getInstance(_context);
		Cursor cursor = avexMusicData.selectDiscographyPackage(_item.key_id);
				
		try {
			if (cursor != null && cursor.getCount() > 0) {

				String title = _item.title;

				// Group names are looked up only when the item carries no title.
				if (title.length() == 0) {

					AvexMusicData _avexMusicData  = AvexMusicData.getInstance(_fragment.getActivity().getApplicationContext());
					Cursor cursor2 = _avexMusicData.selectDiscographyGroup();
					cursor2.moveToFirst();

					do  {

						String groupCode = cursor2.getString(cursor2.getColumnIndex("group_cd"));

						if (groupCode.equals(_item.key_id)) {
							title = cursor2.getString(cursor2.getColumnIndex("group_name"));
							break;
						}

					} while (cursor2.moveToNext());

					if (cursor2 != null) {
						cursor2.close();
						cursor2 = null;
					}
				}
				_customLists = ConfigurationManager.parseCustomLists(_fragment.getActivity(), _bundle);

				CustomListStyle keyword = searchCustomListRow(title);

				if (keyword != null) {

					// キーワードライン
					title = title.replaceAll(java.util.regex.Pattern.quote(keyword.getKeyword()), "");
				}
				// The fragment gets the key id, the cleaned title and the music data instance,
				// plus the bundle both as constructor argument and as arguments.
				_launchFragment = new AvexDiscographyListDetailFragment(_item.key_id, title, AvexMusicData.getInstance(_context), _bundle);
				_launchFragment.setArguments(_bundle);
				showDetailFragment();
			} else {
				handleURLCheck("");
			}
				
		} finally {
			
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	// isUpdate: 該当データがない場合に更新を行うかどうか
	private void showGroupProfileDetailFragment(boolean isUpdate) {

		// Resolves the profile entry for the key id. When groups carry codes, it searches each
		// group's item list. Otherwise it searches the group list itself, and on a miss either
		// refreshes once (isUpdate true) or falls back to the first group. A solo setup with no
		// items shows the first group.
		AvexGroupProfileDataSourceInfo _groupProfileDataSourceInfo = (AvexGroupProfileDataSourceInfo) _dataSource;

		AvexGroupProfileData avexGroupProfileData = AvexGroupProfileData.getInstance(_fragment.getActivity(), _groupProfileDataSourceInfo.getFeedUrl());
		
		if (avexGroupProfileData.getItemCount() > 0) {
			
			List<AvexGroupProfileItem> groupList = avexGroupProfileData.getGroupList();

			AvexGroupProfileItem item = null;
			// The first group's code decides the layout: a non-null code means groups hold nested
			// item lists keyed by that code.
			if(groupList.get(0).getCode() != null){
				for(AvexGroupProfileItem _groupItem : groupList){
					List<AvexGroupProfileItem> avexGroupProfileItem = avexGroupProfileData.getItemList(_groupItem.getCode());
					item = getGroupListItem(avexGroupProfileItem);
					// Stops at the first group whose item list contains the key id.
					if(item != null) break;
				}
			}else{
				item = getGroupListItem(groupList);
				if (item == null) {
					if (isUpdate) {
						// 一度のみ行う
						runUpdateTask("avex_group_profile");
						return;
					} else {
						// After a refresh that still finds no match, the first group is shown
						// instead of an error.
						item = groupList.get(0);
					}
				}
			}
				
			if(item != null){
				_launchFragment = new AvexGroupProfileDetailFragment();
				_titleText = _configurationManager.getString(_bundle, "contents_title_text", null);
				// The detail fragment receives only the entry's name and content through the
				// bundle.
				_bundle.putString("_name", item.getName());
				_bundle.putString("_content", item.getContent());
				
				_launchFragment.setArguments(_bundle);
				showDetailFragment();
	
			} else {
				handleURLCheck("");
			}
		} else {
			// Solo 
			if (_isSolo) {
				
				if (avexGroupProfileData.getGroupCount() > 0) {
				
					List<AvexGroupProfileItem> groupList = avexGroupProfileData.getGroupList();
					
					// The first group is shown only when it has a code; otherwise the not-found
					// toast appears.
					if(groupList.get(0).getCode() != null) {
						_launchFragment = new AvexGroupProfileDetailFragment();
						_titleText = _configurationManager.getString(_bundle, "contents_title_text", null);
						_bundle.putString("_name", groupList.get(0).getName());
						_bundle.putString("_content", groupList.get(0).getContent());
							
						_launchFragment.setArguments(_bundle);
						showDetailFragment();
					} else {
						handleURLCheck("");
					}
				} else {
					handleURLCheck("");
				}
				
				
			} else {
				handleURLCheck("");
			}
			
		}
		
	}
	
	
	/**
	 * Resolves a news or blog item. It gathers the feeds of every data source listed under the
	 * exact-matching action and finds the feed whose GUID "<source id>/<key id>" is valid. It then
	 * opens the detail, or refreshes all sources and lets _dataSetObserver open it.
	 */
	private void showInformationFragment() {

		List<DataSourceInfo> targetDataSourceInfo = new ArrayList<DataSourceInfo>();
		List<String> targetDataSources = new ArrayList<String>();
		List<String> _feedUrlList = new ArrayList<String>();
		
		JSONArray actions = _configurationManager.getJSONArray(CONFIGURATION_KEY_ACTION);
		
		DataSourceManager _dataSourceManager = null;
		
		if (actions != null) {
			for (int i = 0;i < actions.length(); i++) {
				JSONObject action = null;
				
				try {
					action = actions.getJSONObject(i);
					
					String actionName = action.getString(CONFIGURATION_KEY_ACTION_NAME);
					
					if (!actionName.equals(_item.menu_id)) {
						continue;
					}
					// Each feed gets its entry's "rss_item_view" value. For entry A with feeds a1
					// and a2 set to "link", and entry B with feed b1 set to "description", the
					// lists become [a1, a2, b1] and [link, link, description].
					_rssItemView = new ArrayList<String>();
					JSONObject actionArg = action.getJSONObject(CONFIGURATION_KEY_ACTION_ARG);
					_bundle = JSONConverter.toBundle(actionArg);

					JSONArray datasourceList = actionArg.getJSONArray("items");
					
					String[] dataSources = new String[datasourceList.length()];
					
					for (int j = 0;j < datasourceList.length(); j++) {
			
						String dataSource = ((JSONObject) datasourceList.get(j)).getString("data_source");
						_dataSourceManager = DataSourceManager.getInstance(_fragment.getActivity());
						
						targetDataSources.add(dataSource);
						
						DataSourceInfo _dataSourceinfo = _dataSourceManager.getDataSourceInfo(dataSource);
						targetDataSourceInfo.add(_dataSourceinfo);
						String[] feedUrls = ((RssDataSourceInfo) _dataSourceinfo).getFeedUrls();
			
						String rssItemView = ((JSONObject) datasourceList.get(j)).getString("rss_item_view");
						for (String feedUrl : feedUrls) {
							_feedUrlList.add(feedUrl);
							_rssItemView.add(rssItemView);
						}
					}
					
					break;
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}

			}
			
	        // No matching action or no feeds means there is nothing to look up, so only the toast
	        // appears.
	        if(_feedUrlList.size() == 0){
				
				MultipleLanguagesManager _multipleLanguagesManager = MultipleLanguagesManager.getInstance(_context);
				Toast.makeText(_context, _multipleLanguagesManager.getMessageResource("search_item_not_found"), Toast.LENGTH_SHORT).show();
				return;
			}
			
			_feedUrls = new String[_feedUrlList.size()];
			_feedUrls = _feedUrlList.toArray(_feedUrls);
			_rssData = RssData.getInstance(_context, _feedUrls);
										
			boolean isValid = false;		
			// Tries each feed in order. Feed source id 12 with key "abc" gives GUID "12/abc". News
			// marks every candidate GUID as read, even one that turns out invalid, and the loop
			// stops at the first valid GUID.
			for (String feedUrl : _feedUrls) { // 指定のGUID	
				Long _feedsourceId = _rssData.getFeedSourceId(feedUrl);
				if (_feedsourceId != null) {
					_infomationGuid = String.format("%d/%s", _feedsourceId, _item.key_id);
					if (_item.menu_id.startsWith("news")) {
						UnreadManager.getInstance(_fragment.getActivity()).setNewsAlreadyRead(_infomationGuid);
					}
					isValid = _rssData.isCorrectGUID(_infomationGuid);
					if(isValid == true){
						break;
					}
				}
			}
			
			// No feed knows the GUID yet. A refresh of every data source is started, and the
			// observer opens the detail after _dataSourceCount change notifications.
			if(!isValid){
				_progressDialog = new ProgressDialog(_fragment.getActivity());
				_progressDialog.setMessage("Loading...");
				_progressDialog.setCancelable(false);

				_progressDialog.setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						_cancelled = true;
						dialog.dismiss();
						_rssAdapter.unregisterDataSetObserver(_dataSetObserver);
					}
				});

				_progressDialog.show();
				
				// Only news and blog reach this method, so one of the two adapters is always
				// chosen.
				if (_item.menu_id.startsWith("news")){

					_rssAdapter = new NewsRssAdapter(_fragment.getActivity(), _feedUrlList, _bundle);
				}else if(_item.menu_id.startsWith("blog")){

					_rssAdapter = new BlogRssAdapter(_fragment.getActivity(), _feedUrlList, _bundle);
				}
				
				_rssAdapter.registerDataSetObserver(_dataSetObserver);
				// One update per data source, not per feed: two sources with three feeds need two
				// notifications.
				_dataSourceCount = targetDataSourceInfo.size();
				_infoDataSourceCounter = 0;
				for (DataSourceManager.DataSourceInfo dataSource : targetDataSourceInfo) {
					
					DataSourceManager.getInstance(_fragment.getActivity()).updateSafely(_fragment.getActivity(), dataSource);
				}
				
				return;
			}
			
			// The GUID is valid but its row is missing, so the sources are refreshed again, this
			// time addressed by name.
			Cursor cursor = _rssData.selectWithGUID(_infomationGuid);
			
			if(cursor != null && cursor.getCount() != 0) {
				cursor.close();
				showInfoDetailFragment();
			} else {
				cursor.close();
				
				_progressDialog = new ProgressDialog(_fragment.getActivity());
				_progressDialog.setMessage("Loading..."); 
				_progressDialog.setCancelable(false);

				_progressDialog.setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						_cancelled = true;
						dialog.dismiss();
						_rssAdapter.unregisterDataSetObserver(_dataSetObserver);
					}
				});

				_progressDialog.show();
				
				if (_item.menu_id.startsWith("news")){
					_rssAdapter = new NewsRssAdapter(_fragment.getActivity(), _feedUrlList, _bundle);
				}else if(_item.menu_id.startsWith("blog")){
					_rssAdapter = new BlogRssAdapter(_fragment.getActivity(), _feedUrlList, _bundle);
				}
				
				_rssAdapter.registerDataSetObserver(_dataSetObserver);
				
				_dataSourceCount = targetDataSources.size();
				_infoDataSourceCounter = 0;
				for (String dataSource : targetDataSources) {
					
					// _dataSourceManager was assigned inside the items loop above.
					_dataSourceManager.updateSafely(_fragment.getActivity(), dataSource);

				}
			}
		}
	
	}

	
	/**
	 * Opens a valid URL in WebActivity and records a page view under the key id. Anything else,
	 * including the empty string callers pass on failure, shows the localized not-found toast.
	 */
	private void handleURLCheck(String URL){
		
		boolean bool = URLUtil.isValidUrl(URL);
		
		if(bool == true){
			
			WebActivity.openWithUrl(_fragment.getActivity(), URL, _item.menu_id);
			Tracker.getSession().trackPageView(_item.key_id, "handleURLCheck");
		} else {

			Toast.makeText(_context, _multipleLanguagesManager.getMessageResource("search_item_not_found"), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Linear search for the first entry whose code equals the key id; entries with a null code are
	 * skipped, and null is returned when none match.
	 */
	private AvexGroupProfileItem getGroupListItem(List<AvexGroupProfileItem> groupList) {
		
		for(AvexGroupProfileItem _groupItem : groupList){
			String _code = _groupItem.getCode();
			if(_code != null){
				if(_code.equals(_item.key_id)){					
					return _groupItem;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Shared callback for every RSS refresh started here. Outside news and blog, the first change
	 * dismisses the dialog and unregisters, so later changes are ignored. News and blog instead
	 * count one change per data source before opening the detail.
	 */
	private final DataSetObserver _dataSetObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			
			if(_progressDialog != null && _progressDialog.isShowing() 
					&& !_item.menu_id.startsWith("news") 
					&& !_item.menu_id.startsWith("blog")){
				_rssAdapter.unregisterDataSetObserver(_dataSetObserver);
				_progressDialog.dismiss();
				
			}
			
			// A cancelled dialog stops here, so no screen opens after the user cancelled.
			if(_cancelled)
	    		return;
			
			if(_item.menu_id.startsWith("avex_schedule")){
				showScheduleDetailFragment(); 

			} else if(_item.menu_id.startsWith("news") || _item.menu_id.startsWith("blog")){
				_infoDataSourceCounter++;
				// With two sources, the second onChanged call unregisters, dismisses the dialog
				// and opens the detail.
				if (_dataSourceCount == _infoDataSourceCounter) {
					_rssAdapter.unregisterDataSetObserver(_dataSetObserver);
					_progressDialog.dismiss();
					showInfoDetailFragment(); 
				}
				
			}else if(_item.menu_id.startsWith("movie") || _item.menu_id.startsWith("youtube_movie")){ //--------------
				// Yotube動画（RSS）
				showMovieDetailFragment(); 

			} else if(_item.menu_id.startsWith("sight_seeing")){
				// Sight seeing opens the list after a refresh, not the detail shown on a cache
				// hit.
				SightSeeingFragment sightSeeingFragment = new SightSeeingFragment();
				_bundle.putString(ARGUMENT_KEY_ACTION_NAME, _item.menu_id);
				sightSeeingFragment.setArguments(_bundle);
				((BaseActivity) _fragment.getActivity()).setExitOnBack(false);
				((BaseActivity) _fragment.getActivity()).setContent(sightSeeingFragment, BaseActivity.DEFAULT_COMPONENTS);
			}
		
		}
		
	};
	


	/**
	 * Builds a plain RssAdapter over the source's feeds with type "schedule", used for both
	 * schedule and sight seeing. It registers the observer and marks the DataSourceInfo named in
	 * the bundle as "schedule". Only RSS sources are then refreshed.
	 */
	private void runScheduleUpdateTask() {
		String[] type = new String[] { "schedule" };
		_rssAdapter = new RssAdapter(_fragment.getActivity().getBaseContext(), 0, ((RssDataSourceInfo) _dataSource).getFeedUrls(), type, CustomRssAdapter._dateFormat);

		_rssAdapter.registerDataSetObserver(_dataSetObserver);

		DataSourceManager.getInstance((BaseActivity) _fragment.getActivity()).getDataSourceInfo(_bundle.getString("data_source")).setDataSourceType(type[0]);
		if (_dataSource instanceof RssDataSourceInfo) {
			DataSourceManager.getInstance(_fragment.getActivity()).updateSafely(_fragment.getActivity(), _dataSource);
	    }
	}
	
	
	/**
	 * Loads the cached schedule row, picks its first category other than "ALL", and requires a
	 * non-empty description. It strips any custom list keyword from the title and passes link,
	 * text, date and display category to the schedule detail fragment.
	 */
	private void showScheduleDetailFragment() {
		
		String uniqueString = _rssData.createUniqueString(_item.key_id);  
		
		Cursor cursor = _rssData.selectWithGUID(uniqueString);		
		try{
			
			if(cursor == null || cursor.getCount() <= 0) {
				handleURLCheck("");
			} else {	
				cursor.moveToFirst();
				long rowID = cursor.getLong(cursor.getColumnIndex(Field._id.name()));
				String _category = null;
				Cursor _cateCursor = _rssData.selectCategoryForItem(rowID);
				
				try{

					// Categories ["ALL", "LIVE"] give "LIVE"; a row tagged only "ALL" leaves
					// _category null for getDispCategory.
					for (int i = 0; i < _cateCursor.getCount(); i++) {
						
						_cateCursor.moveToPosition(i);

						String tempCategory = _cateCursor.getString(_cateCursor.getColumnIndex(CategoryField.name.name()));

						// "ALL" is skipped because it is a catch-all tag, not a category worth
						// showing.
						if (!tempCategory.equals("ALL")) {
							_category = tempCategory;
							break;

						}
					}
				} finally{
					
					if(_cateCursor != null){
						_cateCursor.close();
					}
				}
					
				String mDescription = cursor.getString(cursor.getColumnIndex(Field.description.name()));
				
				// A row without a description has nothing for the detail screen, so the not-found
				// toast is shown.
				if(mDescription == null || mDescription.length() <= 0) {
					
					handleURLCheck("");
				} else {
					
					String mTitle = cursor.getString(cursor.getColumnIndex(Field.title.name()));
					_customLists = ConfigurationManager.parseCustomLists(_fragment.getActivity(), _bundle);

					CustomListStyle keyword = searchCustomListRow(mTitle);

					if (keyword != null) {

						// キーワードライン
						mTitle = mTitle.replaceAll(java.util.regex.Pattern.quote(keyword.getKeyword()), "");
					}


					String mLink = cursor.getString(cursor.getColumnIndex(Field.link.name()));
					String mDescriptionPlain = cursor.getString(cursor.getColumnIndex(Field.description_plane.name()));
					
					long pubDate = cursor.getLong(cursor.getColumnIndex(Field.pubDate.name()));
					
					AvexScheduleConfiguration _scheduleConfig = AvexScheduleConfiguration.getInstance(_context, _bundle);
					
					_bundle.putString("_url", mLink);
					_bundle.putString("_title", mTitle);
					_bundle.putString("_description", mDescription);
					_bundle.putString("_description_plain", mDescriptionPlain);
					_bundle.putLong("_pubDate", pubDate);
					// The stored category is mapped to its display text by the schedule
					// configuration built from the same bundle.
					_bundle.putString("_category", _scheduleConfig.getDispCategory(_category));

					AvexScheduleDetailFragment _launchFragment = new AvexScheduleDetailFragment();

					_launchFragment.setArguments(_bundle);

					
					// Title text comes from the matched action's "contents_title_text", not from
					// the item.
					if (_header != null && _header instanceof HeaderFragment) {
						_header.setTitleText(_titleText);
					}
					
					((BaseActivity) _fragment.getActivity()).setExitOnBack(false);
					((BaseActivity) _fragment.getActivity()).setContent(_launchFragment, BaseActivity.DEFAULT_COMPONENTS, 3);
					
				}
			}
			
		} finally {
			if (cursor != null) {
				cursor.close();
			}		
				
		}
	}
	
	
	/**
	 * Walks _feedUrls with an index into _rssItemView. The index also advances for feeds without a
	 * source id, so the two lists stay aligned. The first feed whose GUID is valid decides the
	 * view type: "link" opens the item's URL, "description" opens an in-app news or blog detail.
	 */
	private void showInfoDetailFragment() {
		int counter = 0;
		
		String detalType = null;
		for (String feedUrl : _feedUrls) {
			Long feedSourceId = _rssData.getFeedSourceId(feedUrl);
			if (feedSourceId != null) {
				_infomationGuid = String.format("%d/%s", feedSourceId, _item.key_id);
				
				boolean isGuid = _rssData.isCorrectGUID(_infomationGuid);
				if (isGuid) {
					detalType = _rssItemView.get(counter);
					break;
				}
			}
			counter++;
		}
		
		// No feed recognises the GUID, even after a refresh, so only the toast is shown.
		if(detalType == null){
			Toast.makeText(_context, _multipleLanguagesManager.getMessageResource("search_item_not_found"), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Uses the GUID left in _infomationGuid by the loop above, which belongs to the matched
		// feed.
		Cursor cursor = _rssData.selectWithGUID(_infomationGuid);
		
		if(cursor == null || cursor.getCount() == 0) {

			cursor.close();
			Toast.makeText(_context, _multipleLanguagesManager.getMessageResource("search_item_not_found"), Toast.LENGTH_SHORT).show();
			return;
		} else {
			cursor.moveToFirst();
			String link = cursor.getString(cursor.getColumnIndex(Field.link.name()));
			String title = cursor.getString(cursor.getColumnIndex(Field.title.name()));
			

			if 	("link".equals(detalType)) {
				if(link == null || link.length() <= 0){
					Toast.makeText(_context, _multipleLanguagesManager.getMessageResource("search_item_not_found"), Toast.LENGTH_SHORT).show();
				} else {
					ConfigurationManager configurationManager = ConfigurationManager.getInstance(_fragment.getActivity());
					
					// The last argument tells the URL opener whether this menu awards read points
					// for news.
					Util.handleUrlOpen(_fragment.getActivity(), link, title, Boolean.valueOf(configurationManager.isNewsReadPoint(_item.menu_id)));
					
					// Page views for external links are recorded under the link itself.
					Tracker.getSession().trackPageView(link, "RSS_Android");
				}
			} else if ("description".equals(detalType)) {
				Fragment detailFragment = null;
				_bundle.putString("_url", link);
				_bundle.putString("_title", title);
				String description = cursor.getString(cursor.getColumnIndex(Field.description.name()));
				_bundle.putString("_description", description);
				long pubDate = cursor.getLong(cursor.getColumnIndex(Field.pubDate.name()));
				_bundle.putLong("_pubDate", pubDate);
				
				// Both prefixes pass the thumbnail URL; the prefix only chooses which detail
				// fragment class is used.
				if (_item.menu_id.startsWith("news")) {
					_bundle.putString("_image_url", cursor.getString(cursor.getColumnIndex(Field.thumbnail_url.name())));
					detailFragment = new NewsDetailFragment();
				} else if (_item.menu_id.startsWith("blog")) {
					_bundle.putString("_image_url", cursor.getString(cursor.getColumnIndex(Field.thumbnail_url.name())));
					detailFragment = new BlogDetailFragment();
				}
				
				detailFragment.setArguments(_bundle);
				((BaseActivity) _fragment.getActivity()).setExitOnBack(false);
				((BaseActivity) _fragment.getActivity()).setContent(detailFragment, BaseActivity.DEFAULT_COMPONENTS, 3);
			}
			cursor.close();
		}
	}
	
	/**
	 * Builds the video detail from the cached row. Thumbnail preference is the stored image bytes,
	 * then thumbnail_url, then image_url. The title comes from the item, not the feed.
	 */
	private void showMovieDetailFragment() {
		String uniqueString = _rssData.createUniqueString(_item.key_id);
		Cursor cursor = _rssData.selectWithGUID(uniqueString);
		
		if(cursor == null || cursor.getCount() == 0) {

			cursor.close();
			Toast.makeText(_context, _multipleLanguagesManager.getMessageResource("search_item_not_found"), Toast.LENGTH_SHORT).show();
			return;
		} else {
			cursor.moveToFirst();
			String link = cursor.getString(cursor.getColumnIndex(Field.link.name()));
			String description = cursor.getString(cursor.getColumnIndex(Field.description.name()));
			long pubDate = cursor.getLong(cursor.getColumnIndex(Field.pubDate.name()));
			byte[] thumb = cursor.getBlob(cursor.getColumnIndex(Field.thumbnail.name()));
			String thumbnailUrl = cursor.getString(cursor.getColumnIndex(Field.thumbnail_url.name()));
			
			// An empty thumbnail URL falls back to the row's image_url column.
			if(TextUtils.isEmpty(thumbnailUrl)){
				thumbnailUrl = cursor.getString(cursor.getColumnIndex(Field.image_url.name()));
			}

			// Closed before the fragment is built, since every needed value has already been
			// copied out.
			cursor.close();
			
			YoutubeDetailLinkFragment youtubeDetailLinkFragment = new YoutubeDetailLinkFragment();
			
			_bundle.putString("_url", link);
			_bundle.putString("_title", _item.title);
			_bundle.putString("_description", description);
			_bundle.putLong("_pubDate", pubDate);

			
			if (thumb != null) {
				_bundle.putByteArray("_thumbnail", thumb);
			} else if (thumbnailUrl != null) {
				_bundle.putString("_imageUrl", thumbnailUrl);
			}
			
			// Sharing is enabled only when the branch came from a "youtube_movie" menu.
			if ("youtube_movie".equals(_actionName)) {
				
				_bundle.putBoolean("is_share", true);
			} else {

				_bundle.putBoolean("is_share", false);
			}
			
			youtubeDetailLinkFragment.setArguments(_bundle);
			((BaseActivity) _fragment.getActivity()).setExitOnBack(false);
			((BaseActivity) _fragment.getActivity()).setContent(youtubeDetailLinkFragment, BaseActivity.DEFAULT_COMPONENTS);
		}
	}

	/**
	 * Reads the product row id for the key id and opens the goods detail created by
	 * GoodsDetailFragment.newInstance, passing a new GoodsFragment to setContent alongside it.
	 */
	private void showGoodsDetailFragment() {
		Cursor cursor = _avexGoodsData.getGoodsDetail(_item.key_id);
		if (cursor == null || cursor.getCount() == 0) {
			
			cursor.close();
			Toast.makeText(_context, _multipleLanguagesManager.getMessageResource("search_item_not_found"), Toast.LENGTH_SHORT).show();
		} else {

			 cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(GoodsData.ProductField._id.getName());
			long _id = cursor.getLong(columnIndex);
			cursor.close();
			
			GoodsDetailFragment f =  GoodsDetailFragment.newInstance(_bundle, _id, null, null);
			
			((BaseActivity) _fragment.getActivity()).setExitOnBack(false);

			((BaseActivity) _fragment.getActivity()).setContent(f, new GoodsFragment());
		}
	}
	
	/**
	 * Copies the cached sight seeing row, with its location, coordinates, price, phone, hours,
	 * link, description and image, into the bundle for the detail fragment.
	 */
	private void showSightSeeingDetailFragment(String uniqueString) {
		
		Cursor cursor = _rssData.selectWithGUID(uniqueString);
		String _title;
		
		if(cursor == null || cursor.getCount() == 0){

			cursor.close();
			Toast.makeText(_context, _multipleLanguagesManager.getMessageResource("search_item_not_found"), Toast.LENGTH_SHORT).show();
		} else {
			
			cursor.moveToFirst();
			_title = cursor.getString(cursor.getColumnIndex(Field.title.name()));
			_bundle.putString("_title", _title);                                
			_bundle.putString("_guid", cursor.getString(cursor.getColumnIndex(Field.guid.name())));				
			_bundle.putString("_subtitle", cursor.getString(cursor.getColumnIndex(Field.subtitle.name())));				
			_bundle.putString("_location", cursor.getString(cursor.getColumnIndex(Field.location.name())));				
			_bundle.putString("_geo_lat", cursor.getString(cursor.getColumnIndex(Field.geo_lat.name())));		
			_bundle.putString("_geo_lon", cursor.getString(cursor.getColumnIndex(Field.geo_lon.name())));					
			_bundle.putString("_price", cursor.getString(cursor.getColumnIndex(Field.price.name())));				
			_bundle.putString("_tel", cursor.getString(cursor.getColumnIndex(Field.tel.name())));				
			_bundle.putString("_businessHour", cursor.getString(cursor.getColumnIndex(Field.businessHour.name())));		
			_bundle.putString("_link", cursor.getString(cursor.getColumnIndex(Field.link.name())));				
			_bundle.putString("_description", cursor.getString(cursor.getColumnIndex(Field.description.name())));				
			_bundle.putString("_image_url", cursor.getString(cursor.getColumnIndex(Field.image_url.name())));		
			
			SightSeeingDetailFragment sightSeeingDetailFragment = new SightSeeingDetailFragment();
			
			sightSeeingDetailFragment.setArguments(_bundle);
			((BaseActivity) _fragment.getActivity()).setExitOnBack(false);
			((BaseActivity) _fragment.getActivity()).setContent(sightSeeingDetailFragment, BaseActivity.DEFAULT_COMPONENTS, 3);
			cursor.close();
		}
	}
	
	/**
	 * Shared tail for the goods2, discography and group profile details. It does nothing when no
	 * action bundle was found, and sets the header title only when a fragment was prepared.
	 */
	private void showDetailFragment() {
		
		if(_bundle != null){
			
			if(_launchFragment != null){
				
	            if(_header != null && _header instanceof HeaderFragment){
	            	_header.setTitleText(_titleText);
				}
			}
			((BaseActivity) _fragment.getActivity()).setExitOnBack(false);
			
			((BaseActivity) _fragment.getActivity()).setContent(_launchFragment, BaseActivity.DEFAULT_COMPONENTS, 3);
		}
	}
	
	/**
	 * cancel(false) does not interrupt a running download, but AsyncTask then skips onPostExecute
	 * for the old task, so only the newest task opens a screen.
	 */
	private void runUpdateTask(String type) {
		 
		if (mUpdateTask != null) {
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}
		
		mUpdateTask = new UpdateTask(type);
		mUpdateTask.execute((Void) null);
		
	}
	
	/**
	 * Refreshes one data source off the main thread behind a progress dialog, then reopens the
	 * detail path named by mType.
	 */
	private class UpdateTask extends AsyncTask<Void, Void, UpdateResult> {
		
		private ProgressDialog mProgressDialog = null;
		private String mType = "";
		
		public UpdateTask(String type) {
			mType = type;
		}
		
		@Override
		protected void onPreExecute() {

			mProgressDialog = new ProgressDialog(_fragment.getActivity());
			mProgressDialog.setMessage("Loading...");
			mProgressDialog.setCancelable(false);

			mProgressDialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(false);
					dialog.dismiss();
				}
			});

			mProgressDialog.show();
			
		}
		
		@Override
		protected UpdateResult doInBackground(Void... params) {
			// Cancellation is checked only once, before the download starts.
			if (isCancelled()) {
				
				return null;
			}
			
			// Group profile sources are refreshed by downloading their XML and rebuilding the
			// cache; the result value is not needed here.
			if(_dataSource != null && _dataSource instanceof AvexGroupProfileDataSourceInfo) {
				AvexGroupProfileData avexGroupProfileData = AvexGroupProfileData.getInstance(_fragment.getActivity(), ((AvexGroupProfileDataSourceInfo) _dataSource).getFeedUrl());
				avexGroupProfileData.downloadXmlAndRebuildCache();
				return null;
			}
		
	
			return DataSourceManager.getInstance(_fragment.getActivity()).update(_fragment.getActivity(), _dataSource);
		}
		
		@Override
		protected void onPostExecute(UpdateResult result) {
			
			// The dialog is dismissed before the cancel check, so it never stays on screen.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			// A detached fragment has no valid host to place a new screen on, so nothing opens.
			if (isCancelled() || _fragment.isDetached()) {
				return;
			}
			
			// Group profile is reopened with isUpdate false, which prevents another refresh loop.
			if(mType.equals("avex_group_profile")){
				// プロフィール
				showGroupProfileDetailFragment(false); 
			}else if(mType.equals("goods")){
				// グッズ
				showGoodsDetailFragment();
			}else if(mType.equals("goods2")){
				showGoods2DetailFragment();
			}else if(mType.equals("avex_discography")){
				showDiscoGraphyDetailFragment();
			}
		}
	}

	/**
	 * Returns the first custom list style, in _customLists order, whose keyword appears in the
	 * text, and memoizes it per text. With keywords ["★", "LIVE"], the text "LIVE ★ show" matches
	 * "★". A null text or no match gives null.
	 */
	private CustomListStyle searchCustomListRow(String text) {

		if (text == null) {

			return null;
		}

		// Only hits are cached; a text with no match is searched again on each call.
		if (_customListRows.containsKey(text)) {

			return _customListRows.get(text);
		}

		for (int i = 0; i < _customLists.length; i++) {

			if (text.contains(_customLists[i].getKeyword())) {
				_customListRows.put(text, _customLists[i]);
				return _customLists[i];
			}
		}

		return null;
	}
}
