/*
 * Robolectric tests of the app's web content screens. One screen shows a page copied into the
 * app's files directory, and its WebViewClient routes each link by its scheme; another screen has
 * no local page, so it loads the remote URL and hands a custom-scheme action to the system. Each
 * test launches the app through Host and shows a screen by its action name. It then drives the
 * shadowed WebView or fires an action, and reads back the intents the activity started in the
 * order they were queued.
 */
package com.ixvabex.android.reagepro.music.contents.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.Host;
import com.ixvabex.android.reagepro.music.QrCodeReadInViewActivity;
import com.ixvabex.android.reagepro.music.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class WebTest {

	@Test
	public void theLocalPageLoadsAndItsLinksGoWhereTheCodeSendsThem() throws Exception {
		final BaseActivity base = Host.launchApp();
		final Fragment screen = Host.show(base, "html_content");
		WebView page = (WebView) screen.getView();
		File local = new File(base.getFilesDir(), "mk_profile.html");
		// The screen must have loaded the local file's file: URL, not a remote one;
		// toURI().toURL() builds the same form the WebView is expected to have received.
		assertEquals(local.toURI().toURL().toString(), shadowOf(page).getLastLoadedUrl());
		// The \A delimiter makes the Scanner return the whole file as one token, so the check sees
		// the page's full text.
		assertTrue(new Scanner(local, "UTF-8").useDelimiter("\\A").next().contains("MK is a pop unit"));

		String official = "http://127.0.0.1:18089/pages/mk_official.html";
		// An http link returns true, so the WebView does not load it itself; instead a WebActivity
		// is started that carries the URL and a title.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, official));
		Intent browser = shadowOf(base).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals(official, browser.getStringExtra("url"));
		assertEquals("About MK", browser.getStringExtra("title"));

		// The qrcamera scheme starts the QR reader for a result, and the test expects the result
		// under request code 9001.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "qrcamera://scan");
		ShadowActivity.IntentForResult scan = shadowOf(base).getNextStartedActivityForResult();
		assertEquals(QrCodeReadInViewActivity.class.getName(), scan.intent.getComponent().getClassName());
		assertEquals(9001, scan.requestCode);

		// The applink scheme switches the activity's content fragment. The main looper is advanced
		// 100 ms so the posted switch can run, and the test then waits until the shown fragment is
		// no longer the web screen.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "applink://frame");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Host.content(base) != screen;
			}
		}));
		// The new fragment carries the link's host part, frame, as its __action_name argument.
		assertEquals("frame", Host.content(base).getArguments().getString("__action_name"));
	}

	@Test
	public void withoutALocalPageTheRemotePageLoadsAndASchemeLeavesTheApp() throws Exception {
		BaseActivity base = Host.launchApp();
		WebView page = (WebView) Host.show(base, "web_official").getView();
		// With no local page for web_official, the WebView loads the remote URL directly.
		assertEquals("http://127.0.0.1:18089/pages/mk_official.html", shadowOf(page).getLastLoadedUrl());

		Fragment shown = Host.content(base);
		// Firing web_store_app must start one ACTION_VIEW intent for the custom-scheme URL. The
		// shown fragment stays, no second activity is queued and the activity keeps running.
		base.fireAction("web_store_app", true);
		Intent app = shadowOf(base).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, app.getAction());
		assertEquals("mkstore://top", app.getDataString());
		assertSame(shown, Host.content(base));
		assertNull(shadowOf(base).getNextStartedActivity());
		assertFalse(base.isFinishing());
	}
}
