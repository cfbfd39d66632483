package com.ixvabex.android.reagepro.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.ixvabex.android.reagepro.music.setting.CheckinService;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import stubs.StubServer;

/** The host's part that Android would do and Robolectric leaves to the test. */
public final class Host {

	private Host() {
	}

	/** Starts the content server; a bind to the check-in service that nobody started does not connect, as on a device. */
	public static void start() throws Exception {
		StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, CheckinService.class));
	}

	/** Runs the main looper, letting background work finish, until the condition holds (or 10 s pass). */
	public static boolean runUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
