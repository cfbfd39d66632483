/*
 * Exercises SplashActivity's launch dialogs and download checks. Each test starts with Host.start.
 * A test of a later launch first runs launchApp, then calls Host.start again, which waits out
 * background work and clears singletons like a new process while the files directory stays.
 * messageOfLaunch launches again and returns the text of the first alert that differs from the
 * last one shown.
 */
package com.ixvabex.android.reagepro.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	private Context _context;

	@Before
	public void setUp() throws Exception {
		Host.start();
		_context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void decliningTheTermsClosesTheApp() {
		SplashActivity splash = launch();
		// Declines the terms dialog of a first launch.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void withoutNetworkTheFirstLaunchShowsTheNetworkAlert() {
		// No active network is reported from here on.
		shadowOf((ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		launch();
		// Accepts the terms first; only then is the network alert expected.
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Cannot connect to the network. Check your connection.", shownMessage());
	}

	@Test
	public void aLaterLaunchWithTheSameSignatureDownloadsNothingAgain() throws Exception {
		Host.launchApp();
		File home = new File(_context.getFilesDir(), "home_image1.png");
		// Writes four bytes ("kept"). A length of 4 after the second launch shows that the file
		// was not downloaded again.
		write(home, "kept");
		Host.start();
		waitForBaseActivity(launch());
		assertEquals(4, home.length());
	}

	@Test
	public void aFileOfTheListThatCannotBeHadBringsTheMissingFileAlert() throws Exception {
		Host.launchApp();
		// The saved file list now names a file the server does not have.
		ApplicationStateManager.getInstance(_context).saveFullFileList(new String[] { Util.getDownloadRootUrl(_context) + "gone.png" });
		Host.start();
		assertEquals(_context.getString(jp.co.mk_group.mkportal.R.string.alert_message_content_missing), messageOfLaunch());
	}

	@Test
	public void aTargetVersionAboveTheAppsBringsTheUpdatePrompt() throws Exception {
		Host.launchApp();
		File configuration = new File(_context.getFilesDir(), "configuration_en.json");
		// Sets the target version to 99 in the downloaded configuration. The pattern accepts
		// quoted and unquoted numbers, so "default_android_target_version": "5" becomes
		// "default_android_target_version": 99.
		write(configuration, new String(java.nio.file.Files.readAllBytes(configuration.toPath()), "UTF-8")
				.replaceFirst("\"default_android_target_version\": *\"?\\d+\"?", "\"default_android_target_version\": 99"));
		Host.start();
		assertEquals("A new version is available. Please update the app.", messageOfLaunch());
	}

	private SplashActivity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
	}

	private void waitForBaseActivity(final SplashActivity splash) throws Exception {
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(splash).peekNextStartedActivity() != null;
			}
		}));
	}

	private String messageOfLaunch() throws Exception {
		// Taken before launching, so the earlier launch's dialog does not count as the new one.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		launch();
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != before;
			}
		}));
		return shownMessage();
	}

	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idles the main looper so that work the click posts runs before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String shownMessage() {
		// Reads the dialog's standard message view.
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private static void write(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}
