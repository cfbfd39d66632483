/*
 * Follows a whole first launch. The terms dialog must appear, and accepting it must make the
 * splash write configuration_en.json and start BaseActivity. BaseActivity must then show
 * HomeFragment in the content container and ListMenuFragment in the menu overlay.
 */
package com.ixvabex.android.reagepro.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.ixvabex.android.reagepro.music.contents.home.HomeFragment;
import com.ixvabex.android.reagepro.music.menu.ListMenuFragment;

import java.io.File;
import java.util.concurrent.Callable;

import jp.co.mk_group.mkportal.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {


	@Test
	public void firstLaunchDownloadsTheContentAndOpensTheFirstAction() throws Exception {
		Host.start();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
		AlertDialog terms = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// A first launch must show the terms.
		assertNotNull(terms);
		terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final ShadowActivity shadowSplash = shadowOf(splash.get());
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowSplash.peekNextStartedActivity() != null;
			}
		}));
		Intent next = shadowSplash.getNextStartedActivity();
		assertEquals(BaseActivity.class.getName(), next.getComponent().getClassName());
		// The "en" name expects the test locale to choose English.
		assertTrue(new File(splash.get().getFilesDir(), "configuration_en.json").isFile());


		final BaseActivity base = Robolectric.buildActivity(BaseActivity.class, next).setup().get();
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return base.getSupportFragmentManager().findFragmentById(R.id.content) instanceof HomeFragment;
			}
		}));
		// Checked once, without waiting, right after the home screen is shown.
		assertTrue(base.getSupportFragmentManager().findFragmentById(R.id.menu_overlay) instanceof ListMenuFragment);
	}
}
