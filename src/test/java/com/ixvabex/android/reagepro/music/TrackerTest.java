/*
 * Checks that launching the app and showing a screen both reach the tracker's sent hits and the
 * analytics event log. Launch must leave an App/Launched event hit followed by a "home" screen
 * hit, with "app_launched" second to last in the event log. Showing "setting2" must then add a
 * screen view hit and a "navigation" event that carries the screen name as its action_name
 * parameter.
 */
package com.ixvabex.android.reagepro.music;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

	@Test
	public void launchesAndScreensReachBothAnalytics() throws Exception {
		BaseActivity base = Host.launchApp();
		CustomApplication app = (CustomApplication) base.getApplication();
		List<Map<String, String>> hits = app.getDefaultTracker().getSentHits();
		List<FirebaseAnalytics.Event> events = app.getFirebaseAnalytics().getLoggedEvents();
		// Hits are counted from the end, so hits sent earlier don't matter, but the launch event
		// must come directly before the home screen hit.
		Map<String, String> launched = hits.get(hits.size() - 2);
		assertEquals("App", launched.get(HitBuilders.KEY_CATEGORY));
		assertEquals("Launched", launched.get(HitBuilders.KEY_ACTION));
		assertEquals("home", hits.get(hits.size() - 1).get(com.google.android.gms.analytics.Tracker.KEY_SCREEN_NAME));
		// The launch event is second to last in the event log, so one later event follows it.
		assertEquals("app_launched", events.get(events.size() - 2).getName());

		Host.show(base, "setting2");
		// The hit list is read again after the screen is shown, and its last entry must be the new
		// screen view.
		hits = app.getDefaultTracker().getSentHits();
		Map<String, String> screen = hits.get(hits.size() - 1);
		assertEquals("screenview", screen.get(HitBuilders.KEY_HIT_TYPE));
		assertEquals("setting2", screen.get(com.google.android.gms.analytics.Tracker.KEY_SCREEN_NAME));
		events = app.getFirebaseAnalytics().getLoggedEvents();
		FirebaseAnalytics.Event navigation = events.get(events.size() - 1);
		assertEquals("navigation", navigation.getName());
		assertEquals("setting2", navigation.getParams().getString("action_name"));
	}
}
