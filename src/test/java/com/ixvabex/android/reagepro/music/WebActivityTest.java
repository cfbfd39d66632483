/*
 * Checks the in-app browser opened through WebActivity.openWithUrl from the launched main screen.
 * It covers the first URL the page loads, the user-agent suffix, and the point parameters added
 * for point users. It also covers how the page's WebViewClient handles each kind of link. browse
 * replays the intent openWithUrl started into a fresh WebActivity, page finds its WebView, and
 * follow asks that view's client whether a link is taken over. pointParameters rebuilds the
 * expected query from the IDs the state manager holds at the time of the call.
 */
package com.ixvabex.android.reagepro.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import jp.co.mk_group.mkportal.R;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	private BaseActivity base;

	/** The in-app browser as openWithUrl starts it from the main screen. */
	private WebActivity browse(String url, Boolean point) {
		// A null point uses the three-argument overload and true or false use the four-argument
		// one, so both entry points are exercised.
		if (point == null) {
			WebActivity.openWithUrl(base, url, "MK");
		} else {
			WebActivity.openWithUrl(base, url, "MK", point);
		}
		// getNextStartedActivity pops the intent openWithUrl just started from the main screen,
		// and setup runs it through a full activity lifecycle.
		return Robolectric.buildActivity(WebActivity.class, shadowOf(base).getNextStartedActivity()).setup().get();
	}

	private static WebView page(WebActivity browser) {
		return (WebView) browser.findViewById(R.id.webview);
	}

	private static boolean follow(WebActivity browser, String link) {
		WebView page = page(browser);
		// true means the client handled the link itself, false leaves it to the WebView to load.
		return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
	}

	/** The point user's IDs as the app holds them now (the product ID is the point API URL's last segment). */
	private String pointParameters() {
		ApplicationStateManager state = ApplicationStateManager.getInstance(base);
		// The parameter order is fixed because the tests compare whole URLs as strings.
		return "appcms_product_id=1001&appcms_user_id=" + state.getPointUserId() + "&appcms_uuid=" + state.getPointUuid()
				+ "&appcms_access_token=" + state.getPointAccessToken();
	}

	@Test
	public void opensTheUrlAndAddsThePointParametersForPointUsers() throws Exception {
		base = Host.launchApp();
		String official = "http://127.0.0.1:18089/pages/mk_official.html";
		WebView page = page(browse(official, null));
		assertEquals(official, shadowOf(page).getLastLoadedUrl());
		assertTrue(page.getSettings().getUserAgentString().endsWith(" sirius-platform-app"));
		// A plain http link to another page is not taken over.
		assertFalse(follow(browse(official, null), "http://127.0.0.1:18089/pages/shop.html"));

		ApplicationStateManager state = ApplicationStateManager.getInstance(base);
		state.savePointUserId("70000002");
		state.savePointUuid("uuid-browser");
		state.savePointAccessToken("token-browser");
		page = page(browse(official, true));
		// With no query in the URL the parameters follow "?"; with "?lang=en" already present they
		// are joined with "&".
		assertEquals(official + "?" + pointParameters(), shadowOf(page).getLastLoadedUrl());
		page = page(browse(official + "?lang=en", true));
		assertEquals(official + "?lang=en&" + pointParameters(), shadowOf(page).getLastLoadedUrl());
		// A false flag adds nothing, even though point IDs are saved at this point.
		assertEquals(official, shadowOf(page(browse(official, false))).getLastLoadedUrl());
	}

	@Test
	public void otherSchemesGoWhereTheCodeSendsThem() throws Exception {
		base = Host.launchApp();
		String official = "http://127.0.0.1:18089/pages/mk_official.html";

		WebActivity browser = browse(official, null);
		// A market link is handed on unchanged as the next started activity's data, and the
		// browser finishes.
		assertTrue(follow(browser, "market://details?id=jp.example.player"));
		assertEquals("market://details?id=jp.example.player", shadowOf(browser).getNextStartedActivity().getDataString());
		assertTrue(browser.isFinishing());

		browser = browse(official, null);
		// An intent URL naming a package opens that package's market details page with
		// ACTION_VIEW.
		assertTrue(follow(browser, "intent://play/#Intent;scheme=mkplayer;package=jp.example.player;end"));
		Intent store = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=jp.example.player", store.getDataString());
		assertTrue(browser.isFinishing());

		browser = browse(official, null);
		// The photomap scheme only sets the photo-map flag in the app state and closes the
		// browser.
		assertTrue(follow(browser, "photomap://open"));
		assertTrue(ApplicationStateManager.getInstance(base).isPhotoMap());
		assertTrue(browser.isFinishing());

		browser = browse(official, null);
		assertTrue(follow(browser, "qrcamera://scan"));
		ShadowActivity.IntentForResult scan = shadowOf(browser).getNextStartedActivityForResult();
		assertEquals(QrCodeReadInViewActivity.class.getName(), scan.intent.getComponent().getClassName());
		// The scanner's result is simulated with a barcode_url extra, and the browser loads that
		// URL in its own page.
		shadowOf(browser).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("barcode_url", "https://www.avex.jp/mk"));
		assertEquals("https://www.avex.jp/mk", shadowOf(page(browser)).getLastLoadedUrl());

		// open_with_browser=1 makes the link open outside the app; the parameter is removed and
		// the rest of the query is kept, e.g. "?open_with_browser=1&item=7" becomes "?item=7".
		assertTrue(follow(browser, "http://127.0.0.1:18089/pages/shop.html?open_with_browser=1&item=7"));
		Intent outside = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("http://127.0.0.1:18089/pages/shop.html?item=7", outside.getDataString());
		// Unlike the scheme links above, opening a link outside does not finish the browser.
		assertFalse(browser.isFinishing());
	}
}
