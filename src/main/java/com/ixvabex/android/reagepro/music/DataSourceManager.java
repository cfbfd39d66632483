/*
 * Builds a process-wide registry of named data sources from the "data_source" array in the
 * configuration, creating one info object per entry, chosen by its data_source_type. Each
 * DataSourceInfo subclass holds the feed URLs or query parsed from its argument bundle and
 * implements update, which in most subclasses runs a download task and returns the number of
 * updated items. updateSafely runs updates on AsyncTasks and skips a source that is already marked
 * as updating; update runs them on the calling thread and collects UpdateResult records.
 * SyncService, scheduled through AlarmManager by init, calls the blocking update and turns the
 * counts into a notification.
 */
package com.ixvabex.android.reagepro.music;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.ixvabex.android.lib.icalendar.ICalendarDowloadTask;
import com.ixvabex.android.lib.rss.RssDownloadTask;
import com.ixvabex.android.lib.twitter.TwitterDownloadTask;
import com.ixvabex.android.lib.twitter.TwitterQuery;
import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.data.goods.avex.AvexGoods2DownloadTask;
import com.ixvabex.android.reagepro.music.data.goods.avex.AvexGoodsDownloadTask;
import com.ixvabex.android.reagepro.music.data.music.AvexDiscListDownloadTask;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicData;
import com.ixvabex.android.reagepro.music.setting.NotificationSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.mk_group.mkportal.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSourceManager {
	
	
	
	/**
	 * The context passed to the first getInstance call after start or refresh is kept for the life
	 * of the instance; contexts passed in later calls are ignored.
	 */
	private static DataSourceManager _instance;
	private final Context _context;
	
	
	/**
	 * Insertion order drives iteration, so bulk updates and the joined notification text follow
	 * configuration order. In the constructor a duplicate name replaces the earlier info but keeps
	 * its original position; registerNewDataSource skips names that are already present.
	 */
	private final LinkedHashMap<String,DataSourceInfo> _dataSourceInfos = new LinkedHashMap<String, DataSourceInfo>();
	
	/**
	 * Marks sources with a background update in progress; an absent key counts as not updating.
	 * Keys are info instances compared by identity, since DataSourceInfo does not override equals.
	 */
	private HashMap<DataSourceInfo,Boolean> _isUpdating = new HashMap<DataSourceInfo, Boolean>();
	
	public static DataSourceManager getInstance(Context context) {
		if(_instance == null) {
			_instance = new DataSourceManager(context);
		}
		return _instance;
	}

	/**
	 * Only drops the reference: the next getInstance builds a new instance and rereads the
	 * configuration, while holders of the old instance keep using it.
	 */
	public static void refresh() {
		_instance = null;
	}

	private DataSourceManager(Context context) {
		// The inner info constructors read _context through ConfigurationManager and
		// ApplicationStateManager, so it must be set before the parsing below.
		_context = context;
		
		JSONArray array = ConfigurationManager.getInstance(context).getJSONArray("data_source");
		
		// A missing array leaves the registry empty.
		if(array != null) {
			for(int i = 0, l = array.length(); i < l; i++) {
				// Each entry is parsed on its own. A JSONException, such as a missing name, type
				// or data_source_arg, skips only that entry, and an unrecognized type is ignored
				// without a log.
				try {
					JSONObject info = array.getJSONObject(i);
					String dataSourceName = info.getString("data_source_name");
					String dataSourceType = info.getString("data_source_type");
					// Only the exact string "true" enables notification; any other value, or no
					// key at all, disables it.
					boolean isNotificationEnable = info.has("data_source_notification_enable") && info.getString("data_source_notification_enable").equals("true");
					String notificationText = info.optString("data_source_notification_text");
					Bundle args = JSONConverter.toBundle(info.getJSONObject("data_source_arg"));
					if(dataSourceType.equals("rss")) {
						_dataSourceInfos.put(dataSourceName, new RssDataSourceInfo(isNotificationEnable,notificationText,args));
					}
					else if(dataSourceType.equals("avex_music")) {
						String[] downloadSiteNames = AvexMusicData.getDownloadSiteNames(context);
						_dataSourceInfos.put(dataSourceName, new AvexMusicDataSourceInfo(isNotificationEnable,notificationText,args,downloadSiteNames));
					}
					else if(dataSourceType.equals("avex_goods")) {
						_dataSourceInfos.put(dataSourceName, new AvexGoodsDataSourceInfo(isNotificationEnable,notificationText,args));
					}
					else if(dataSourceType.equals("avex_goods2")) {
						_dataSourceInfos.put(dataSourceName, new AvexGoods2DataSourceInfo(isNotificationEnable,notificationText,args));
					}
					else if(dataSourceType.equals("twitter")) {
						_dataSourceInfos.put(dataSourceName, new TwitterDataSourceInfo(isNotificationEnable,notificationText,args));
					}
					else if(dataSourceType.equals("icalendar")) {
						_dataSourceInfos.put(dataSourceName, new ICalendarDataSourceInfo(isNotificationEnable,notificationText,args));
					}
					else if(dataSourceType.equals("avex_group_profile")) {
						_dataSourceInfos.put(dataSourceName, new AvexGroupProfileDataSourceInfo(isNotificationEnable,notificationText,args));
					}
					else if(dataSourceType.equals("avex_ranking")) {
						_dataSourceInfos.put(dataSourceName, new AvexRankingDataSourceInfo(isNotificationEnable,notificationText,args));
					}
				} catch (JSONException e) {
					// 初期のデータにエラーは含まれないはずなので特に処理は行わない
				}
			}
		}
	}
	
	public DataSourceInfo getDataSourceInfo(String dataSourceName) {
		return _dataSourceInfos.get(dataSourceName);
	}
	
	/**
	 * Non-static, so it is created from a manager instance; its package-visible fields are read by
	 * SyncService.
	 */
	public class UpdateResult {
		DataSourceInfo dataSourceInfo;
		int updateCount;
	}

	/**
	 * The check and the mark both happen under the lock, so two callers cannot start two tasks for
	 * one info. The info must be non-null, because doInBackground calls update on it.
	 */
	public void updateSafely(final Context context,final DataSourceInfo info) {
		synchronized (_isUpdating) {
			if(!_isUpdating.containsKey(info) || !_isUpdating.get(info)) {
				Log.d("DataSourceManager", "start updating");
				AsyncTask<Void,Void,Integer> task = new AsyncTask<Void, Void, Integer>() {
					@Override
					protected Integer doInBackground(Void... params) {
						return info.update(context);
					}
					
					@Override
					protected void onPostExecute(Integer result) {
						_isUpdating.put(info,false);
					}
					
				};
				task.execute();
				// AsyncTask.execute runs on the main thread, and onPostExecute is posted to that
				// same thread, so the reset cannot happen before this put completes.
				_isUpdating.put(info,true);
			}
		}
		
	}
	
	/**
	 * The name must be registered; an unknown name passes a null info to the method above.
	 */
	public void updateSafely(Context context,String dataSourceName) {
		updateSafely(context, _dataSourceInfos.get(dataSourceName));
	}
	
	public void updateSafely(Context context) {
		for(DataSourceInfo i : _dataSourceInfos.values()) {
			updateSafely(context,i);
		}
	}
	
	/**
	 * Blocks the calling thread for the whole download. For an unknown name the result has a null
	 * dataSourceInfo and an updateCount of 0.
	 */
	public UpdateResult update(Context context,String dataSourceName) {
		UpdateResult ur = new UpdateResult();
		DataSourceInfo info = _dataSourceInfos.get(dataSourceName);
		if(info != null) {
			ur.dataSourceInfo = info;
			ur.updateCount = info.update(context);
		}
		return ur;
	}
	
	public UpdateResult update(Context context,DataSourceInfo dataSourceInfo) {
		UpdateResult ur = new UpdateResult();
		if(dataSourceInfo != null) {
			ur.dataSourceInfo = dataSourceInfo;
			ur.updateCount = dataSourceInfo.update(context);
		}
		return ur;
	}
	
	/**
	 * Updates every source one after another, in registry order, on the calling thread, without
	 * consulting _isUpdating.
	 */
	public List<UpdateResult> update(Context context) {
		List<UpdateResult> retList = new ArrayList<UpdateResult>();
		for(DataSourceInfo i : _dataSourceInfos.values()) {
			UpdateResult result = new UpdateResult();
			result.dataSourceInfo = i;
			result.updateCount = i.update(context);
			retList.add(result);
		}
		return retList;
	}
	
	/**
	 * Base for every source. It holds the notification flag and text from the configuration, plus
	 * a type string that changes only through setDataSourceType; RssDataSourceInfo passes this
	 * type to its download task.
	 */
	public abstract class DataSourceInfo {
		private boolean _notificationEnable;
		private String _notificationText;
		private String _dataSourceType = "";
		
		protected DataSourceInfo(boolean notificationEnable,String notificationText) {
			_notificationEnable = notificationEnable;
			_notificationText = notificationText;
		}
		
		protected DataSourceInfo(boolean notificationEnable,String notificationText,String dataSourceType) {
			_notificationEnable = notificationEnable;
			_notificationText = notificationText;
		}
		
		public void setDataSourceType(String dataSourceType) {
			_dataSourceType = dataSourceType;
		}
		
		public String getDataSourceType() {
			return _dataSourceType;
		}
		
		/**
		 * 更新件数を返す.
		 */
		protected abstract int update(Context context);

		public boolean isNotificationEnable() {
			return _notificationEnable;
		}
		
		public String getNotificationText() {
			return _notificationText;
		}
	}
	
	public final class RssDataSourceInfo extends DataSourceInfo {
		private String[] _feedUrls;
		private boolean _thumbnailRoundRect;
		private RssDataSourceInfo(boolean isNotificationEnable,String notificationText,Bundle bundle) {
			super(isNotificationEnable,notificationText);
			ConfigurationManager config = ConfigurationManager.getInstance(_context);
			
			// With custom lists enabled, rss_feed_url_label is preferred when present. Either
			// value is a comma-separated list, so "a,b" gives two feed URLs.
			if(ApplicationStateManager.getInstance(_context).isEnableCustomList()) {
				String urlLabel = bundle.getString("rss_feed_url_label");
				if(urlLabel != null) {
					_feedUrls = urlLabel.split(",");
				}
				else {
					_feedUrls = bundle.getString("rss_feed_url").split(",");
				}
			}
			else {
				_feedUrls = bundle.getString("rss_feed_url").split(",");
			}
			// Rounded thumbnails default to false when the key is absent.
			_thumbnailRoundRect = config.getBoolean(bundle, "rss_thumbnail_round_rect", false);
		}
		@Override
		protected int update(Context context) {
			int count = new RssDownloadTask(context,getDataSourceType()).execute(_feedUrls,_thumbnailRoundRect);
			return count;
		}
		
		public String[] getFeedUrls() {
			return _feedUrls;
		}
	}
	
	public final class AvexMusicDataSourceInfo extends DataSourceInfo {
		
		private String _discListUrl;
		private String[] _downloadSiteNames;
		private AvexMusicDataSourceInfo(boolean isNotificationEnable,String notificationText,Bundle bundle,String[] downloadSiteNames) {
			super(isNotificationEnable,notificationText);
			_discListUrl = bundle.getString("avex_music_feed_url");
			_downloadSiteNames = downloadSiteNames;
		}
		@Override
		protected int update(Context context) {
			int count = new AvexDiscListDownloadTask(context,_downloadSiteNames).execute(_discListUrl);
			return count;
		}
		
		public String getFeedUrl() {
			return _discListUrl;
		}
		
		/**
		 * The last path segment is replaced by disc/<id>.xml, so a/b/list.xml with id 12 becomes
		 * a/b/disc/12.xml. String.replace changes every occurrence of that segment's text, and the
		 * context argument is not read.
		 */
		public String getDetailFeedUrl(Context context,String id) {
			String[] urls = _discListUrl.split("/");
			String prev = urls[urls.length-1];
			return _discListUrl.replace(prev, "disc/" + id + ".xml");
		}
		
		/**
		 * Delegates to Util.createMusicURL with the list URL and id; the context argument is not
		 * read.
		 */
		public String getMusicListFeedUrl(Context context,String id) {
			_discListUrl.split("/");
			return Util.createMusicURL(_discListUrl, id);
		}
		

		
	}
	/**
	 * Reads avex_goods_feed_url and the same rss_thumbnail_round_rect flag as the RSS source.
	 */
	public final class AvexGoodsDataSourceInfo extends DataSourceInfo {
		
		private String _feedUrl;
		private boolean _thumbnailRoundRect;
		private AvexGoodsDataSourceInfo(boolean isNotificationEnable,String notificationText,Bundle bundle) {
			super(isNotificationEnable,notificationText);
			ConfigurationManager config = ConfigurationManager.getInstance(_context);
			_feedUrl = bundle.getString("avex_goods_feed_url");
			_thumbnailRoundRect = config.getBoolean(bundle, "rss_thumbnail_round_rect", false);
		}
		@Override
		protected int update(Context context) {
			int count = new AvexGoodsDownloadTask(context).execute(_feedUrl,_thumbnailRoundRect);
			return count;
		}
		
		public String getFeedUrl() {
			return _feedUrl;
		}
		

		
	}

	/**
	 * Reads the same keys as AvexGoodsDataSourceInfo; the only difference is that update runs
	 * AvexGoods2DownloadTask.
	 */
	public final class AvexGoods2DataSourceInfo extends DataSourceInfo {

		private String _feedUrl;
		private boolean _thumbnailRoundRect;
		private AvexGoods2DataSourceInfo(boolean isNotificationEnable,String notificationText,Bundle bundle) {
			super(isNotificationEnable,notificationText);
			ConfigurationManager config = ConfigurationManager.getInstance(_context);
			_feedUrl = bundle.getString("avex_goods_feed_url");
			_thumbnailRoundRect = config.getBoolean(bundle, "rss_thumbnail_round_rect", false);
		}
		@Override
		protected int update(Context context) {
			int count = new AvexGoods2DownloadTask(context).execute(_feedUrl,_thumbnailRoundRect);
			return count;
		}

		public String getFeedUrl() {
			return _feedUrl;
		}



	}


	
	public final class TwitterDataSourceInfo extends DataSourceInfo {

		private TwitterQuery _query;
		private boolean _userImageRoundRect;
		private TwitterDataSourceInfo(boolean isNotificationEnable,String notificationText,Bundle bundle) {
			super(isNotificationEnable,notificationText);
			ConfigurationManager config = ConfigurationManager.getInstance(_context);
			
			// twitter_mode must be present, because equals is called on it. The hashtag, list and
			// favorite modes each fall back to fixed defaults when their keys are missing, and any
			// other mode builds a user timeline.
			String mode = bundle.getString("twitter_mode");
			if(mode.equals("hashtag")) {
				String hashTag = bundle.getString("twitter_hashtag");
				if(hashTag != null) {
					_query = TwitterQuery.HashTag(hashTag);
				}
				else {
					_query = TwitterQuery.HashTag("#twitter");
				}
			}
			else if(mode.equals("list")) {
				String screenName = bundle.getString("twitter_screen_name");
				String listName = bundle.getString("twitter_list_name");
				// Both names are required; if either one is missing, the fixed list is used.
				if(screenName != null & listName != null) {
					_query = TwitterQuery.UserList(screenName,listName);
				}
				else {
					_query = TwitterQuery.UserList("twitter","team");
				}
			}
			else if(mode.equals("favorite")) {
				String screenName = bundle.getString("twitter_screen_name");
				if(screenName  == null) {
					_query = TwitterQuery.UserFavorite("twitter");
				}
				else {
					_query = TwitterQuery.UserFavorite(screenName);
				}
			}
			else {
				// Only this branch assigns the screenName field that getScreenName returns; in the
				// other three modes the field stays null.
				screenName = bundle.getString("twitter_screen_name");
				if(screenName  == null) {
					_query = TwitterQuery.UserTimeline("twitter");
				}
				else {
					_query = TwitterQuery.UserTimeline(screenName);
				}
			}
			
			
			
			// Rounded user images default to false.
			_userImageRoundRect = config.getBoolean(bundle, "twitter_user_image_round_rect", false);
		}
		@Override
		protected int update(Context context) {
			int count = new TwitterDownloadTask(context).execute(_query,_userImageRoundRect);
			return count;
		}
		
		public TwitterQuery getQuery() {
			return _query;
		}
		public String getScreenName() {
			return screenName;
		}
		
		private String screenName;
		
	}
	
	
	
	public final class ICalendarDataSourceInfo extends DataSourceInfo {
		
		private String _url;
		private ICalendarDataSourceInfo(boolean isNotificationEnable,String notificationText,Bundle args) {
			super(isNotificationEnable,notificationText);
			// Only this URL is kept; update passes it to the calendar download task.
			_url = args.getString("icalendar_url");
		}
		@Override
		protected int update(Context context) {
			int count = new ICalendarDowloadTask(context).execute(_url);
			return count;
		}
		
		public String getUrl() {
			return _url;
		}
	}
	
	public final class AvexGroupProfileDataSourceInfo extends DataSourceInfo {
		
		private String _feedUrl;
		private AvexGroupProfileDataSourceInfo(boolean isNotificationEnable,String notificationText,Bundle bundle) {
			super(isNotificationEnable,notificationText);
			// Custom-list handling matches RssDataSourceInfo, but the chosen value is kept whole
			// rather than split on commas.
			if(ApplicationStateManager.getInstance(_context).isEnableCustomList()) {
				String urlLabel = bundle.getString("avex_group_profile_feed_url_label");
				if(urlLabel != null) {
					_feedUrl = urlLabel;
				}
				else {
					_feedUrl = bundle.getString("avex_group_profile_feed_url");
				}
			}
			else {
				_feedUrl = bundle.getString("avex_group_profile_feed_url");
			}
			
		}
		@Override
		protected int update(Context context) {
			// No download runs here, so this source never adds to the notification; it only
			// supplies its feed URL.
			return 0;
		}
		
		public String getFeedUrl() {
			return _feedUrl;
		}
	}
	
	public final class AvexRankingDataSourceInfo extends DataSourceInfo {
		
		private String _feedUrl;
		/**
		 * Like the group profile source, this keeps only the feed URL, and update always reports
		 * 0.
		 */
		private AvexRankingDataSourceInfo(boolean isNotificationEnable,String notificationText,Bundle bundle) {
			super(isNotificationEnable,notificationText);
			_feedUrl = bundle.getString("avex_ranking_feed_url");
			
		}
		@Override
		protected int update(Context context) {
			return 0;
		}
		
		public String getFeedUrl() {
			return _feedUrl;
		}
	}
	
	/**
	 * An IntentService handles each intent on its worker thread, so the blocking update in
	 * onHandleIntent runs off the main thread.
	 */
	public static class SyncService extends IntentService {
		private static final String TAG = "SyncService";
		
		/**
		 * When notifications are enabled, this replaces any existing alarm with an inexact
		 * repeating RTC alarm. The first one fires delayTime milliseconds from now, and later ones
		 * repeat at the setting's distance. cancel matches the earlier alarm because the
		 * PendingIntent uses the same request code and target. When notifications are disabled, no
		 * alarm is set and a single background update runs instead.
		 */
		public static void init(Context context,long delayTime) {
			NotificationSetting setting = new NotificationSetting(context);
			if(setting.getEnable()) {
				PendingIntent pending = PendingIntent.getService(context, 0, new Intent(context,SyncService.class), PendingIntent.FLAG_UPDATE_CURRENT);
				
				AlarmManager am = (AlarmManager)context.getSystemService(ALARM_SERVICE);
				am.cancel(pending);
				// RTC alarms take a wall-clock trigger time
				am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + delayTime, setting.getDistance(), pending);
			}
			else {
				DataSourceManager.getInstance(context).updateSafely(context);
			}
		}
		
		public static void clearNotification(Context context) {
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Removes only the "updated" notification; the "updating" one is cancelled in
			// onHandleIntent.
			nm.cancel(R.id.notification_datasource_updated);
		}
		
		
		public SyncService() {
			// The name is used for the worker thread.
			super("SyncService");
			
		}
		
		@Override
		protected void onHandleIntent(Intent intent) {
			
			Context context = getApplicationContext();
			
			NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			
			// While the app is in the foreground, a non-clearable "updating" notification is shown
			// for the length of the update.
			if(((CustomApplication)getApplication()).isForegraund()) {
				String UPDATING_MESSAGE = getResources().getString(R.string.notification_updating_message);
				Notification updatingNotification = new Notification(R.drawable.notification_updating, UPDATING_MESSAGE, System.currentTimeMillis());
				updatingNotification.flags |= Notification.FLAG_NO_CLEAR;
				nm.notify(R.id.notification_datasource_updating, updatingNotification);
			}
			
			
			List<UpdateResult> result;
			// The finally block removes the updating notification even when update throws, and the
			// exception still propagates.
			try {
				result = DataSourceManager.getInstance(context).update(context);
			}
			finally {
				nm.cancel(R.id.notification_datasource_updating);
			}
			
			
			Log.d(TAG, "data source updated");
			String updateContentName = null;
			// Texts of sources with at least one update and notifications enabled are joined
			// pairwise with the "and" format in registry order: for texts A, B and C the result is
			// and(and(A, B), C).
			for(UpdateResult i : result){
				
				if(i.updateCount > 0 && i.dataSourceInfo.isNotificationEnable()) {
					String notificationText = i.dataSourceInfo.getNotificationText();
					if(notificationText != null) {
						if(updateContentName == null) {
							updateContentName = notificationText;
						}
						else {
							updateContentName = String.format(getResources().getString(R.string.notification_updated_message_and), updateContentName,notificationText);
						}
					}
				}
			}
			
			// When no qualifying source was updated, no notification is posted.
			if(updateContentName != null) {
				NotificationSetting setting = new NotificationSetting(context);
				String CONTENT_TEXT = String.format(getResources().getString(R.string.notification_updated_message), updateContentName);
				Notification notification = new Notification(R.drawable.icon, CONTENT_TEXT, System.currentTimeMillis());
				
				if(setting.withLED()) {
					notification.flags |= Notification.FLAG_SHOW_LIGHTS;
					// A green LED, on for 300 ms and off for 1000 ms.
					notification.ledARGB = 0xff00ff00;
					notification.ledOnMS = 300; //Set led blink
					notification.ledOffMS = 1000; //Set led blink
				}
				
				if(setting.withViblation()) {
					notification.defaults |= Notification.DEFAULT_VIBRATE;
				}
				
				nm.notify(R.id.notification_datasource_updated, notification);
				
				// In the foreground the updated notification is posted and then cleared about 1 ms
				// later on the main looper, so it does not stay while the app is in front.
				if(((CustomApplication)getApplication()).isForegraund()) {
					Handler handler = new Handler(getApplication().getMainLooper());
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							clearNotification(getApplicationContext());
						}
					}, 1);
				}
				
				
			}
		}
	}
	
	/**
	 * Calls init with the configured interval as the initial delay, so the first sync comes one
	 * interval after this broadcast.
	 */
	public static class BootCompletedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			SyncService.init(context, new NotificationSetting(context).getDistance());
		}
	}
	
	/**
	 * Starts the intent from createLaunchIntent, which targets the last resumed activity's class
	 * or SplashActivity, and then finishes itself.
	 */
	public static class NotificationLaunchActivity extends Activity {
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			startActivity(((CustomApplication)getApplication()).createLaunchIntent());
			finish();
		}
		
	}
	
	/**
	 * Adds entries from a JSON object's data_source array and keeps any name already registered; a
	 * null json does nothing. Only the rss, avex_music, avex_goods, twitter and icalendar types
	 * are recognized, and other types are skipped. Unlike the constructor, a single JSONException
	 * is logged and stops the remaining entries, although entries already added stay.
	 */
	public void registerNewDataSource(String json) {
		if(json != null) {
			try {
				JSONArray array = new JSONObject(json).getJSONArray("data_source");
				for(int i = 0, l = array.length(); i < l; i++) {
					JSONObject info = array.getJSONObject(i);
					String dataSourceName = info.getString("data_source_name");
					if(_dataSourceInfos.containsKey(dataSourceName)) continue ;
					String dataSourceType = info.getString("data_source_type");
					Bundle args = JSONConverter.toBundle(info.getJSONObject("data_source_arg"));
					boolean isNotificationEnable = info.has("data_source_notification_enable") && info.getString("data_source_notification_enable").equals("true");
					String notificationText = info.optString("data_source_notification_text");
					if(dataSourceType.equals("rss")) {
						_dataSourceInfos.put(dataSourceName, new RssDataSourceInfo(isNotificationEnable,notificationText,args));
					}
					else if(dataSourceType.equals("avex_music")) {
						String[] downloadSiteNames = AvexMusicData.getDownloadSiteNames(_context);
						_dataSourceInfos.put(dataSourceName, new AvexMusicDataSourceInfo(isNotificationEnable,notificationText,args,downloadSiteNames));
					}
					else if(dataSourceType.equals("avex_goods")) {
						_dataSourceInfos.put(dataSourceName, new AvexGoodsDataSourceInfo(isNotificationEnable,notificationText,args));
					}
					else if(dataSourceType.equals("twitter")) {
						_dataSourceInfos.put(dataSourceName, new TwitterDataSourceInfo(isNotificationEnable,notificationText,args));
					}
					else if(dataSourceType.equals("icalendar")) {
						_dataSourceInfos.put(dataSourceName, new ICalendarDataSourceInfo(isNotificationEnable,notificationText,args));
					}
				}
			} catch (JSONException e) {
				Log.e("DataSourceManager", "error while parse datasource json.", e);
			}
		}
	}
}
