/*
 * Drives one launch the way Host.launchApp does, but prints what is shown at each stage instead of
 * asserting. The stages are the splash with its terms dialog, the splash after it starts
 * BaseActivity, and BaseActivity after its background work. print walks each view tree depth
 * first, skips hidden subtrees, and prints every non-empty TextView, Buttons included, with the
 * screen's name.
 */
package com.ixvabex.android.reagepro.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/**
 * The program's start, with Robolectric as its host: {@code mvn test -Dtest=Start}. It starts the
 * content server, launches SplashActivity with the launcher intent, lets the loopers run and prints
 * what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Host.start();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		print(splash);
		// The terms dialog is printed before it is accepted, and only while it is showing.
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		if (terms != null && terms.isShowing()) {
			print("dialog", terms.getWindow().getDecorView());
			terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		final ShadowActivity shadowSplash = shadowOf(splash);
		// The result is ignored, so the run goes on even if the splash never starts an activity.
		Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowSplash.peekNextStartedActivity() != null;
			}
		});
		print(splash);
		final BaseActivity base = Robolectric.buildActivity(BaseActivity.class, shadowSplash.getNextStartedActivity()).setup().get();
		// The condition is always false, so all 200 rounds run: 10 s of looper time and at least
		// 10 s of real sleep before BaseActivity is printed.
		Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return false;
			}
		});
		print(base);
	}

	private static void print(Activity activity) {
		print(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
	}

	private static void print(String screen, View view) {
		// Invisible and gone views are skipped together with all of their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons are TextViews too, so their labels print, while empty texts are skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("[" + screen + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(screen, ((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
