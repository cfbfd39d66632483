/*
 * Loads the app's configured actions into one shared instance, keyed by action name, and turns an
 * action into the fragment that shows it. The constructor reads the "action" array from
 * configuration and wraps each entry in an ActionInfo; the entry at index 0 becomes the root
 * action. ActionInfo.createFragment picks a fragment class from the action type, and for some
 * types from the action name. For web actions it may open an external view intent instead. It then
 * looks up the action's menu entry and may start a background point check before attaching the
 * argument bundle. The outer fragment field is shared by every ActionInfo: createFragment writes
 * it, and userInformationChecked reads it. setActivity must be called before createFragment,
 * because the web branch and the point lookup use that activity.
 */
package com.ixvabex.android.reagepro.music;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.contents.discography.avex.AvexDiscographyFragment;
import com.ixvabex.android.reagepro.music.contents.discography.avex.AvexDiscographyListFragment;
import com.ixvabex.android.reagepro.music.contents.discography.avex.NewAvexDiscographyFragment;
import com.ixvabex.android.reagepro.music.contents.event.EventScheduleFragment;
import com.ixvabex.android.reagepro.music.contents.event.SightSeeingFragment;
import com.ixvabex.android.reagepro.music.contents.framecamera.FrameCameraWebFragment;
import com.ixvabex.android.reagepro.music.contents.goods.Goods2Fragment;
import com.ixvabex.android.reagepro.music.contents.goods.GoodsFragment;
import com.ixvabex.android.reagepro.music.contents.groupprofile.avex.AvexGroupProfileDetailFragment;
import com.ixvabex.android.reagepro.music.contents.groupprofile.avex.AvexProfileListFragment;
import com.ixvabex.android.reagepro.music.contents.home.HomeFragment;
import com.ixvabex.android.reagepro.music.contents.home.NewHomeFragment;
import com.ixvabex.android.reagepro.music.contents.info.BlogContentFragment;
import com.ixvabex.android.reagepro.music.contents.info.BlogListFragment;
import com.ixvabex.android.reagepro.music.contents.info.InfoTabFragment;
import com.ixvabex.android.reagepro.music.contents.info.MovieListFragment;
import com.ixvabex.android.reagepro.music.contents.info.NewsContentFragment;
import com.ixvabex.android.reagepro.music.contents.info.NewsListFragment;
import com.ixvabex.android.reagepro.music.contents.link.LinkFragment;
import com.ixvabex.android.reagepro.music.contents.photo.PhotoCategoryListFragment;
import com.ixvabex.android.reagepro.music.contents.photo.PhotoThumbnailFragment;
import com.ixvabex.android.reagepro.music.contents.photomap.PhotoMapFragment;
import com.ixvabex.android.reagepro.music.contents.point.PointAPIClient;
import com.ixvabex.android.reagepro.music.contents.point.PointJsonBean;
import com.ixvabex.android.reagepro.music.contents.point.PointManager;
import com.ixvabex.android.reagepro.music.contents.ranking.avex.AvexRankingFragment;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.AvexScheduleStickyListFragment;
import com.ixvabex.android.reagepro.music.contents.setting.SettingFragment;
import com.ixvabex.android.reagepro.music.contents.sns.SnsServiceListFragment;
import com.ixvabex.android.reagepro.music.contents.store.StoreFragment;
import com.ixvabex.android.reagepro.music.contents.web.WebFragment;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.setting.SettingsMenuFragment;

import java.util.EnumSet;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionManager {

	/**
	 * Bundle key under which each action's own name is stored in its argument bundle.
	 * getActionInfo(Fragment) and ActionInfo.equals use it to map a fragment back to its action.
	 */
	private static final String ARGUMENT_KEY_ACTION_NAME = "__action_name";

	/**
	 * Names that choose information sub-screens. Names starting with "news" and "youtube_movie"
	 * match by prefix, so "news_2" takes the news path. "blog" and "movie" must match exactly.
	 */
	private static final String ACTION_NAME_NEWS = "news";
	private static final String ACTION_NAME_BLOG = "blog";
	private static final String ACTION_NAME_MOVIE = "movie";
	private static final String ACTION_NAME_YOUTUBE_MOVIE = "youtube_movie";

	/**
	 * Keys read both from the configuration and from the token passed to parseActionArg.
	 */
	private static final String CONFIGURATION_KEY_ACTION = "action";
	private static final String CONFIGURATION_KEY_ACTION_NAME = "action_name";
	private static final String CONFIGURATION_KEY_ACTION_TYPE = "action_type";
	private static final String CONFIGURATION_KEY_ACTION_ARG = "action_arg";

	/**
	 * Created lazily by getInstance and cleared by refresh.
	 */
	private static ActionManager _instance;

	/**
	 * Replacement argument bundles per action. ActionInfo does not override Object.equals or
	 * hashCode, so entries are found by object identity.
	 */
	private HashMap<ActionInfo, Bundle> _argumentCache = new HashMap<ActionInfo, Bundle>();
	/**
	 * If two entries share a name, the later one replaces the earlier. If it replaces the index-0
	 * entry, no action is left as root.
	 */
	private final HashMap<String, ActionInfo> _actionInfos = new HashMap<String, ActionInfo>();

	private ConfigurationManager _configurationManager;
	
	/**
	 * The fragment most recently built by any ActionInfo.createFragment. userInformationChecked
	 * takes its activity from here, so it must be set first.
	 */
	private CustomizableFragment fragment;
	/**
	 * Set on the background thread when the point branch runs, and read in onPostExecute to decide
	 * whether to show the toast.
	 */
	private boolean isToast;

	/**
	 * Any entry missing its name, type or action_arg object throws JSONException and is skipped
	 * without notice. If index 0 is skipped, no entry becomes root.
	 */
	private ActionManager(Context context) {
		_configurationManager = ConfigurationManager.getInstance(context);
		JSONArray actionInformations = _configurationManager.getJSONArray(CONFIGURATION_KEY_ACTION);
		if(actionInformations != null) {
			for(int i = 0; i < actionInformations.length(); i++) {
				try {
					JSONObject jo = actionInformations.getJSONObject(i);
					String name = jo.getString(CONFIGURATION_KEY_ACTION_NAME);
					String type = jo.getString(CONFIGURATION_KEY_ACTION_TYPE);
					Bundle arg = JSONConverter.toBundle(jo.getJSONObject(CONFIGURATION_KEY_ACTION_ARG));
					EnumSet<BaseActivity.Component> visibleComponents = BaseActivity.Component.parse(_configurationManager.getString(jo, "action_visible_component", null));
					// Only the entry at array position 0 is marked root.
					ActionInfo actionInfo = new ActionInfo(name, type, visibleComponents, arg, (i==0));
					_actionInfos.put(name, actionInfo);
				} catch(JSONException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Not synchronized. The context is used only when the instance is first built; later calls
	 * ignore it.
	 */
	public static ActionManager getInstance(Context context) {
		if(_instance == null) {
			_instance = new ActionManager(context);
		}
		return _instance;
	}
	
	/**
	 * The next getInstance call rebuilds everything from configuration, and the argument cache
	 * starts empty. References already held to the old instance keep working on the old data.
	 */
	public static void refresh() {
		_instance = null;
	}

	public ActionInfo getActionInfo(String actionName) {
		return _actionInfos.get(actionName);
	}

	/**
	 * Returns null when the fragment, its arguments or the stored action name is missing, or when
	 * the name is not configured.
	 */
	public ActionInfo getActionInfo(Fragment f) {
		if(f != null) {
			Bundle args = f.getArguments();
			if(args != null) {
				String actionName = args.getString(ARGUMENT_KEY_ACTION_NAME);
				if(actionName != null) {
					return getActionInfo(actionName);
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first ActionInfo flagged root. At most one can be flagged, or null if the first
	 * entry was skipped or replaced.
	 */
	public ActionInfo getRootActionInfo() {
		for(ActionInfo ai : _actionInfos.values()) {
			if(ai.isRoot()) {
				return ai;
			}
		}
		return null;
	}

	public Bundle parseActionArg(Context context, String token, Fragment f) {
		return parseActionArg(context, token, getActionInfo(f));
	}

	/**
	 * Parses a token shaped like the configuration ("action" array) and returns the action_arg
	 * bundle of the first entry whose name and type both match actionInfo. Returns null for a null
	 * token, for malformed JSON or when nothing matches. actionInfo must be non-null once the
	 * token parses.
	 */
	public Bundle parseActionArg(Context context, String token, ActionInfo actionInfo) {
		if(token == null) {
			return null;
		} else {
			try {
				JSONObject jo = new JSONObject(token);
				JSONArray actionInformations = jo.getJSONArray(CONFIGURATION_KEY_ACTION);
				for(int i = 0; i < actionInformations.length(); i++) {
					JSONObject actionInformation = actionInformations.getJSONObject(i);
					String actionName = actionInformation.getString(CONFIGURATION_KEY_ACTION_NAME);
					String actionType = actionInformation.getString(CONFIGURATION_KEY_ACTION_TYPE);
					if(actionInfo._name.equals(actionName) && actionInfo._type.equals(actionType)) {
						return JSONConverter.toBundle(actionInformation.getJSONObject(CONFIGURATION_KEY_ACTION_ARG));
					}
				}
			} catch (JSONException e) {
				return null;
			}
		}
		return null;
	}

	public Bundle getCachedArgument(Fragment f, Bundle refresh) {
		return getCachedArgument(getActionInfo(f), refresh);
	}
	
	/**
	 * A non-null refresh replaces the stored bundle and is returned. A null refresh only reads,
	 * giving null if nothing was ever stored.
	 */
	public Bundle getCachedArgument(ActionInfo actionInfo, Bundle refresh) {
		if(refresh != null) {
			_argumentCache.put(actionInfo, refresh);
		}
		return _argumentCache.get(actionInfo);
	}
	

	 /**
     * ユーザー情報チェック.
     * @param actionName アクション名
     */
	private void userInformationChecked(String actionName) {
		// Captures the action name and managers for the background task. The task runs the point
		// integrity check and, unless it reports "EA0000002", fetches the user's point
		// information. It registers the user if needed and awards points when the item is worth
		// points and "default_use_point" is enabled.
		final String actionName_inner = actionName;
		final ApplicationStateManager 	applicationStateManager = ApplicationStateManager.getInstance(fragment.getActivity());
		final MultipleLanguagesManager _multipleLanguagesManager = MultipleLanguagesManager.getInstance(fragment.getActivity());
		final PointManager pointManager = PointManager.getInstance(fragment.getActivity());
		final PointAPIClient client = new PointAPIClient(fragment.getActivity());
		// Reset before each run. Because the field is shared, overlapping runs see each other's
		// value.
		isToast = false;

		new AsyncTask<String, Void, PointJsonBean>() {
			@Override
			protected PointJsonBean doInBackground(String... uuid) {
				HashMap<String, String> params = new HashMap<String, String>();
				int pointNum;
				
				// A result of "EA0000002" skips all point handling, and isToast stays false, so no
				// toast appears.
				if (pointManager.pointIntegrityCheck(actionName_inner).equals("EA0000002")) {

				} else {
					
					isToast = true;
					pointNum = pointManager.getMenuItemPoint(actionName_inner);
					
					PointJsonBean bean = new PointJsonBean();
					// The freshly constructed bean is immediately replaced by the request result.
					bean = client.methodGet(client.getPointInformationReferenceURL(applicationStateManager.getPointUuid()), params);
					// A null response still awards points locally when the item has points and
					// "default_use_point" is set.
					if (bean == null) {// network error
						if (pointNum != 0) {
							if (_configurationManager.getBoolean("default_use_point", false)) {
								pointManager.getPoint(actionName_inner);
							}
						}
					} else if (bean.getCode().endsWith("500")) {// user information doesn't exist
						pointManager.userInformationRegistration();
						pointManager.getContentClear();
						if (pointNum != 0) {
							if (_configurationManager.getBoolean("default_use_point", false)) {
								pointManager.getPoint(actionName_inner);
							}
						}
					} else {// success user exist
						if (pointNum != 0) {
							if (_configurationManager.getBoolean("default_use_point", false)) {
								pointManager.getPoint(actionName_inner);	
							}
						}
					}
				}
				
				// Repeats a request to the URL passed to execute, which is the same
				// point-reference URL. onPostExecute receives this bean but does not use it.
				return client.methodGet(uuid[0], params);
			}

			@Override
			protected void onPostExecute(PointJsonBean bean) {
				// The toast needs both the point manager's toast setting and the point branch
				// having run.
				if(pointManager.isPointGetToast() && isToast) {
					// The message is shown on the activity of the outer fragment field as it is at
					// post-execute time. That may be a newer fragment if createFragment ran again
					// meanwhile.
					Toast.makeText(fragment.activity, _multipleLanguagesManager.getMessageResource("point_get_point"), Toast.LENGTH_SHORT).show();	
				}
			}
		}.execute(client.getPointInformationReferenceURL(applicationStateManager.getPointUuid()));
	}



	/**
	 * Non-static inner class, so it can read the outer configuration manager and write the shared
	 * fragment field.
	 */
	public class ActionInfo {

		private String _name;
		private String _type;
		private EnumSet<BaseActivity.Component> _visibleComponents;
		private Bundle _argument;
		private boolean _isRoot;
		private BaseActivity _activity;

		/**
		 * The argument bundle must be non-null. It is stamped with the action name and later
		 * handed to the fragment, so createFragment's extra keys land in this same bundle.
		 */
		ActionInfo(String name, String type, EnumSet<BaseActivity.Component> visibleComponents, Bundle argument, boolean isRoot) {
			_name = name;
			_type = type;
			_visibleComponents = visibleComponents;
			_argument = argument;
			_isRoot = isRoot;

			_argument.putString(ARGUMENT_KEY_ACTION_NAME, name);
		}

		Fragment createFragment() {
			String actionName = _argument.getString(ARGUMENT_KEY_ACTION_NAME);


			boolean isAllList = false;

			// Exact string comparison on the type. An unknown type returns null before any point
			// handling.
			if(_type.equals("home")) {
				fragment = new HomeFragment();
			} else if(_type.equals("new_home")) {
				fragment = new NewHomeFragment();
			} else if(_type.equals("web")) {
				// If "contents_and_scheme" is present, the action tries to open it externally. On
				// success it adjusts the selection and returns null, so no fragment is shown. If
				// startActivity throws, or there is no URL, the previous fragment is removed and
				// an in-app WebFragment is used instead.
				String url = _argument.getString("contents_and_scheme");
				if(url != null) {
					try {
						Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
						_activity.startActivity(intent);
						_activity.ajustSelection();
						return null;
					} catch(Exception e) {
						_activity.deletePreviousFragment();
						fragment = new WebFragment();
					}
				} else {
					_activity.deletePreviousFragment();
					fragment = new WebFragment();
				}
			} else if(_type.equals("information")) {

				if(ACTION_NAME_BLOG.equals(actionName)) {
					// Counts consecutive "items" bundles and stops at the first gap. For example,
					// items[0], items[1] and items[3] give i = 2.
					int i = 0;
					while(_argument.getBundle(JSONConverter.parseArrayKey("items", i)) != null) {
						i++;
					}
					// With exactly one item, its content opens directly. Zero or several items go
					// to the list logic.
					if( i == 1 ) {
						_argument.putString("_target_item", "items[0]");
						fragment = new BlogContentFragment(true);
					} else {
						String[] detailUrls = new String[i];
						for(int j=0; j < detailUrls.length; j++){
							String detailUrl = _argument.getBundle(JSONConverter.parseArrayKey("items", j)).getString("data_source");
							detailUrls[j] = detailUrl;
						}

						//全件リストか判断
						isAllList = isAllList(actionName);
						// The menu's "menu_item_show_all_list" setting decides between the
						// all-items content view and the list view. The choice is also recorded as
						// "is_all_list".
						if(isAllList) {
							_argument.putBoolean("is_all_list", true);
							fragment = new BlogContentFragment(true);
						} else {
							_argument.putBoolean("is_all_list", false);
							fragment = new BlogListFragment();
						}

					}
				} else if(actionName.equals(ACTION_NAME_MOVIE)
						||actionName.startsWith(ACTION_NAME_YOUTUBE_MOVIE)) {
					// "movie" turns sharing off. Any name starting with "youtube_movie" turns it
					// on.
					if(actionName.equals(ACTION_NAME_MOVIE)) {
						_argument.putBoolean("is_share", false);
					}else {
						_argument.putBoolean("is_share", true);
					}
					fragment = new MovieListFragment();
				} else if(actionName.startsWith(ACTION_NAME_NEWS)) {
					int i = 0;
					while(_argument.getBundle(JSONConverter.parseArrayKey("items", i)) != null) {
						i++;
					}
					// Same counting as the blog branch: one item opens directly, otherwise the
					// all-list setting chooses the screen.
					if( i == 1 ) {
						_argument.putString("_target_item", "items[0]");
						fragment = new NewsContentFragment(true);
					} else {
						String[] detailUrls = new String[i];
						for(int j=0; j < detailUrls.length; j++){
							String detailUrl = _argument.getBundle(JSONConverter.parseArrayKey("items", j)).getString("data_source");
							detailUrls[j] = detailUrl;
						}

						//全件リストか判断
						isAllList = isAllList(actionName);
						if(isAllList) {
							_argument.putBoolean("is_all_list", true);
							fragment = new NewsContentFragment(true);
						} else {
							_argument.putBoolean("is_all_list", false);
							fragment = new NewsListFragment();
						}

					}
				} else {
					// Any other information action name falls back to the tab screen.
					fragment = new InfoTabFragment();
				}

			} else if(_type.equals("store")) {
				fragment = new StoreFragment();
			} else if(_type.equals("discography")) {
				fragment = new AvexDiscographyListFragment("ALL");
			} else if(_type.equals("new_discography")) {
				fragment = new NewAvexDiscographyFragment();
			} else if(_type.equals("avex_discography")) {
				fragment = new AvexDiscographyFragment();
			} else if(_type.equals("photo_category")) {
				fragment = new PhotoCategoryListFragment();
			} else if(_type.equals("photo_thumbnail")) {
				fragment = new PhotoThumbnailFragment();
			} else if(_type.equals("link")) {
				// Marks the link screen as opened from the menu.
				_argument.putBoolean("from_menu", true);
				fragment = new LinkFragment();
			} else if(_type.equals("avex_goods")) {
				fragment = new GoodsFragment();
			} else if(_type.equals("avex_goods2")) {
				fragment = new Goods2Fragment();
			} else if(_type.equals("sns")) {
				fragment = new SnsServiceListFragment();
			} else if(_type.equals("schedule")) {
				fragment = new AvexScheduleStickyListFragment();
			} else if(_type.equals("setting")) {
				fragment = new SettingFragment();
			} else if(_type.equals("setting2")) {
				fragment = new SettingsMenuFragment();
			} else if(_type.equals("framecamera")) {
				fragment = new FrameCameraWebFragment();
			} else if(_type.equals("avex_group_profile")) {
					final String isArtist = _argument.getString("avex_group_profile_artist");

					// Only the exact string "true" selects the detail screen. Null or any other
					// value shows the list.
					if(isArtist != null && isArtist.equals("true")){
						fragment = new AvexGroupProfileDetailFragment();
					}else{
						fragment = new AvexProfileListFragment();
					}
			} else if(_type.equals("ranking")) {
				fragment = new AvexRankingFragment();
			} else if(_type.equals("sight_seeing")) {
				fragment = new SightSeeingFragment();
			} else if(_type.equals("event_schedule")) {
				fragment = new EventScheduleFragment();
			} else if(_type.equals("photo_map")) {
				fragment = new PhotoMapFragment();
			} else {
				return null;
			}
			
            //ポイント使用に関して
            PointManager pointManager = PointManager.getInstance(_activity);
            
            //メニュー設定を読み込む
            JSONObject jsonObject = _configurationManager.getJSONObject("menu");
            String masterShareAction = null;
            // Finds the menu item whose "menu_item_action" equals this action and reads its
            // "menu_item_action_master". If there is no match or a key is missing,
            // masterShareAction stays null.
            try {
				JSONArray items = jsonObject.getJSONArray("items");
				
				for(int ii = 0 ; ii < items.length() ; ii++){
					JSONObject jo = items.getJSONObject(ii);
					
					if(jo.getString("menu_item_action").equals(actionName)){
				        masterShareAction = jo.getString("menu_item_action_master");
				        break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
            
            // The background point check starts only if the master action is worth points and the
            // user takes part in points. It runs alongside the fragment being returned.
            if(pointManager.getMenuItemPoint(masterShareAction) != 0 && pointManager.isPointUser()){
				userInformationChecked(masterShareAction);
			}
			
			// The same bundle object is attached on every call, so repeated calls reuse and keep
			// modifying it.
			fragment.setArguments(_argument);
			return fragment;
		}

		/**
		 * An overload, not Object.equals. It returns true only when the fragment carries this
		 * action's name and is a CustomizableFragment that does not ask to fire again on the same
		 * action.
		 */
		boolean equals(Fragment f) {
			if(f != null) {
				Bundle args = f.getArguments();
				if(args != null) {
					String actionName = args.getString(ARGUMENT_KEY_ACTION_NAME);
					if(actionName != null && actionName.equals(_name)) {
						if(f instanceof CustomizableFragment) {
							return !((CustomizableFragment)f).isFireActionOnSameAction();
						} else {
							return false;
						}
					}
				}
			}
			return false;
		}

		EnumSet<BaseActivity.Component> getVisibleComponents() {
			return _visibleComponents;
		}

		boolean isRoot() {
			return _isRoot;
		}

		public String getName() {
			return _name;
		}

		public Bundle getArgument() {
			return _argument;
		}

		public void setActivity(BaseActivity activity) {
			_activity = activity;
		}
		
		/**
		 * The first menu item matching the action decides the result: true only when its
		 * "menu_item_show_all_list" is exactly "yes". No match or a JSON error gives false.
		 */
		private boolean isAllList(String actionName) {
			JSONObject jsonObject = _configurationManager.getJSONObject("menu");
			try {
				JSONArray items = jsonObject.getJSONArray("items");
				for(int ii = 0 ; ii < items.length() ; ii++){
					JSONObject jo = items.getJSONObject(ii);
					if(jo.getString("menu_item_action").equals(actionName)){
						if("yes".equals(jo.getString("menu_item_show_all_list"))) {
							return true;
						} else {
							break;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}
	}
}
