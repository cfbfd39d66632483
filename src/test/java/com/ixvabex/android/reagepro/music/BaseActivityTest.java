/*
 * Checks that an "applink" extra on a splash launch ends with BaseActivity showing a WebFragment.
 */
package com.ixvabex.android.reagepro.music;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.ixvabex.android.reagepro.music.contents.web.WebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	@Test
	public void anApplinkOpensTheScreenItNames() throws Exception {
		// A full first launch that accepts the terms runs before this second splash launch.
		Host.launchApp();
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("applink", "jpcomk_groupmkportal://html_content/1");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		final org.robolectric.shadows.ShadowActivity shadowSplash = shadowOf(splash);
		// Polls the main looper through Host.runUntil, for up to 10 s, until the splash has
		// started its next activity.
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowSplash.peekNextStartedActivity() != null;
			}
		}));
		// BaseActivity is built from the exact intent the splash started, as the system would
		// deliver it.
		final BaseActivity base = Robolectric.buildActivity(BaseActivity.class, shadowSplash.getNextStartedActivity()).setup().get();
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				Fragment shown = Host.content(base);
				return shown instanceof WebFragment;
			}
		}));
	}
}
