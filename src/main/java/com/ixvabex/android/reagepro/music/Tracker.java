package com.ixvabex.android.reagepro.music;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixvabex.android.lib.utils.Log;

/**
 * Analytics facade: the screens report what the user does through {@link #getSession()}, and the
 * session records it with the application's Google Analytics tracker
 * ({@link CustomApplication#getDefaultTracker()}) and Firebase Analytics
 * ({@link CustomApplication#getFirebaseAnalytics()}).
 */
public class Tracker {

	private static final String TAG = "Tracker";

	/** Firebase limits parameter values to 100 characters. */
	private static final int MAX_PARAM_LENGTH = 100;

	public enum MusicType {
		Album, Track
	}

	public enum MusicEvent {
		Buy, Download, JumpMarket, SamplePlay
	}

	public enum GoodsEvent {
		Buy
	}

	private static Session _session;

	/** Starts recording for the application (CustomApplication.onCreate). */
	public static synchronized void startSession(Context context) {
		final Context application = context.getApplicationContext();
		if (application instanceof CustomApplication) {
			_session = new Session((CustomApplication) application);
		} else {
			Log.d(TAG, "no analytics outside CustomApplication");
			_session = new Session(null);
		}
	}

	/** Stops recording (CustomApplication.onTerminate). */
	public static synchronized void endSession() {
		_session = null;
	}

	/**
	 * The current session. Outside a session (before startSession or after endSession) it is one that
	 * records nothing, so that callers need not check.
	 */
	public static synchronized Session getSession() {
		if (_session == null) {
			return new Session(null);
		}
		return _session;
	}

	/**
	 * Records the app's events. Google Analytics gets screen views and events (category, action, label);
	 * Firebase gets events of the same names as the methods' subjects.
	 */
	public static class Session {

		private final CustomApplication _application;

		private Session(CustomApplication application) {
			_application = application;
		}

		/** First launch after install. */
		public void trackAppInstalledEvent() {
			final String version = versionName();
			sendEvent("App", "Installed", version);
			final Bundle params = new Bundle();
			params.putString("version", version);
			logEvent("app_installed", params);
		}

		/** Every launch (Splash handing over to the main screen). */
		public void trackAppLaunchedEvent() {
			final String version = versionName();
			sendEvent("App", "Launched", version);
			final Bundle params = new Bundle();
			params.putString("version", version);
			logEvent("app_launched", params);
		}

		/** A content screen (action) was opened: a screen view named after the action. */
		public void trackNavigation(ActionManager.ActionInfo actionInfo) {
			if (actionInfo == null || _application == null) {
				return;
			}
			final String name = actionInfo.getName();
			try {
				final com.google.android.gms.analytics.Tracker tracker = _application.getDefaultTracker();
				tracker.setScreenName(name);
				tracker.send(new HitBuilders.ScreenViewBuilder().build());
			} catch (RuntimeException e) {
				Log.e(TAG, "screen view not recorded", e);
			}
			final Bundle params = new Bundle();
			params.putString("action_name", limit(name));
			logEvent("navigation", params);
		}

		/**
		 * A URL was opened from a screen.
		 *
		 * @param url the URL
		 * @param screen where it was opened from (e.g. "webview", "RSS_Android", "Banner_Android")
		 */
		public void trackPageView(String url, String screen) {
			sendEvent("PageView", screen, url);
			final Bundle params = new Bundle();
			params.putString("screen", limit(screen));
			params.putString("url", limit(url));
			logEvent("page_view", params);
		}

		/** Something was done with an album or a track (bought, downloaded, store opened, sample played). */
		public void trackMusicEvent(MusicType type, MusicEvent event, String name) {
			sendEvent("Music_" + type.name(), event.name(), name);
			final Bundle params = new Bundle();
			params.putString("type", type.name());
			params.putString("event", event.name());
			params.putString("name", limit(name));
			logEvent("music_event", params);
		}

		/** Something was done with a goods item (goods screens). */
		public void trackGoodsEvent(GoodsEvent event, String name) {
			trackGoods("Goods", "goods_event", event, name);
		}

		/** Something was done with a goods item (goods 2 screens). */
		public void trackGoods2Event(GoodsEvent event, String name) {
			trackGoods("Goods2", "goods2_event", event, name);
		}

		private void trackGoods(String category, String firebaseEvent, GoodsEvent event, String name) {
			sendEvent(category, event.name(), name);
			final Bundle params = new Bundle();
			params.putString("event", event.name());
			params.putString("name", limit(name));
			logEvent(firebaseEvent, params);
		}

		private void sendEvent(String category, String action, String label) {
			if (_application == null) {
				return;
			}
			try {
				final HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
						.setCategory(category)
						.setAction(action);
				if (label != null) {
					builder.setLabel(label);
				}
				_application.getDefaultTracker().send(builder.build());
			} catch (RuntimeException e) {
				Log.e(TAG, "event not recorded", e);
			}
		}

		private void logEvent(String name, Bundle params) {
			if (_application == null) {
				return;
			}
			try {
				final FirebaseAnalytics analytics = _application.getFirebaseAnalytics();
				analytics.logEvent(name, params);
			} catch (RuntimeException e) {
				Log.e(TAG, "event not logged", e);
			}
		}

		private String versionName() {
			return _application == null ? "" : Util.getVersionName(_application);
		}

		private static String limit(String value) {
			if (value == null || value.length() <= MAX_PARAM_LENGTH) {
				return value;
			}
			return value.substring(0, MAX_PARAM_LENGTH);
		}
	}
}
