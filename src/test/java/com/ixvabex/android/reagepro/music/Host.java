package com.ixvabex.android.reagepro.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.ixvabex.android.reagepro.music.setting.CheckinService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.mk_group.mkportal.R;
import stubs.StubServer;

/** The host's part that Android would do and Robolectric leaves to the test. */
public final class Host {

	private Host() {
	}

	/**
	 * Starts the content server and points the JVM's HTTP proxy at it, for the hosts the code names
	 * outright; a bind to the check-in service that nobody started does not connect, as on a device.
	 */
	public static void start() throws Exception {
		// Runs first, so tasks and singletons of an earlier test do not leak into this one.
		newProcess();
		StubServer.start();
		// Sends plain http requests for any host to the stub server; http.proxyHost does not apply
		// to https.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(StubServer.DEFAULT_PORT));
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, CheckinService.class));
	}

	/**
	 * Each launch is a new process on a device: the threads of the one before have ended, nothing they
	 * posted runs, and the app's singletons start empty.
	 */
	private static void newProcess() throws Exception {
		// The latch counts down only after every task queued earlier on the serial executor has
		// run; the wait gives up after 10 s without failing.
		CountDownLatch queuedTasksDone = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(queuedTasksDone::countDown);
		queuedTasksDone.await(10, TimeUnit.SECONDS);
		// Then waits up to 100 × 50 ms = 5 s for other threads to leave app code.
		for (int i = 0; i < 100 && runsAppCode(); i++) {
			Thread.sleep(50);
		}
		// Drops messages the previous launch posted to the main looper, so they never run.
		Shadow.<ShadowPausedMessageQueue>extract(Looper.getMainLooper().getQueue()).reset();
		// A root may be found in several classpath directories; each must be a directory, since
		// new File(URI) cannot open a jar entry.
		for (String root : new String[] { "com/ixvabex", "jp/co/garvebex" }) {
			for (URL dir : Collections.list(Host.class.getClassLoader().getResources(root))) {
				resetSingletons(new File(dir.toURI()), root.replace('/', '.'));
			}
		}
	}

	private static void resetSingletons(File dir, String pkg) throws Exception {
		for (File f : dir.listFiles()) {
			String name = f.getName();
			if (f.isDirectory()) {
				resetSingletons(f, pkg + "." + name);
			} else if (name.endsWith(".class")) {
				// Loads without initializing, so no static initializer runs just to be reset; the
				// 6 characters stripped are ".class".
				Class<?> c = Class.forName(pkg + "." + name.substring(0, name.length() - 6), false, Host.class.getClassLoader());
				for (Field field : c.getDeclaredFields()) {
					int mod = field.getModifiers();
					// A static field of the class's own type, or named like instance, instances,
					// _instance, mInstance or sInstances, counts as a singleton.
					if (Modifier.isStatic(mod) && (field.getType() == c || field.getName().toLowerCase().matches("[_ms]?instances?"))) {
						field.setAccessible(true);
						// Maps are cleared even when final; other final fields are left as they
						// are.
						if (field.get(null) instanceof Map) {
							((Map<?, ?>) field.get(null)).clear();
						} else if (!Modifier.isFinal(mod)) {
							field.set(null, null);
						}
					}
				}
			}
		}
	}

	private static boolean runsAppCode() {
		// True while any thread but this one has a frame of app code on its stack.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey() != Thread.currentThread()) {
				for (StackTraceElement frame : thread.getValue()) {
					if (frame.getClassName().startsWith("com.ixvabex.") || frame.getClassName().startsWith("jp.co.garvebex.")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** Launches the app as its launcher icon would, accepts the terms, and returns the BaseActivity it opens. */
	public static BaseActivity launchApp() throws Exception {
		start();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		AlertDialog terms = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The terms are shown only when they have not been accepted yet.
		if (terms != null && terms.isShowing()) {
			terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		final ShadowActivity shadowSplash = shadowOf(splash);
		runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowSplash.peekNextStartedActivity() != null;
			}
		});
		// Robolectric does not start the activity the splash asked for, so it is built here from
		// the intent.
		final BaseActivity base = Robolectric.buildActivity(BaseActivity.class, shadowSplash.getNextStartedActivity()).setup().get();
		runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return content(base) != null;
			}
		});
		return base;
	}

	/** Chooses the action as its menu row does, and returns the screen it shows once shown. */
	public static Fragment show(final BaseActivity base, String actionName) throws Exception {
		final Fragment before = content(base);
		base.fireAction(actionName, true);
		runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Compared by identity: only a new fragment instance counts as the next screen;
				// after 10 s whatever is shown is returned.
				return content(base) != before;
			}
		});
		return content(base);
	}

	public static Fragment content(BaseActivity base) {
		return base.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/** Runs the main looper as time passes, letting background work finish, until the condition holds (or 10 s pass). */
	public static boolean runUntil(Callable<Boolean> condition) throws Exception {
		// 200 rounds of 50 ms looper time plus a 50 ms real sleep, so about 10 s; the sleep lets
		// background threads progress between checks.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
