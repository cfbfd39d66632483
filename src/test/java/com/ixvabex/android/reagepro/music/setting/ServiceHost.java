package com.ixvabex.android.reagepro.music.setting;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.ixvabex.android.reagepro.music.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.Collections;

/** The device's part in running the check-in service, which Robolectric leaves to the test. */
public final class ServiceHost {

	private ServiceHost() {
	}

	/** Location permission granted and location turned on. */
	public static void allowLocation() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** Runs the check-in service the app asked to start (it must have), as a running foreground service. */
	public static ServiceController<CheckinService> runStartedService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final Intent[] started = new Intent[1];
		boolean found = Host.runUntil(() -> {
			for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
				if (new ComponentName(app, CheckinService.class).equals(next.getComponent())) { // the push registration names a package only
					started[0] = next;
				}
			}
			return started[0] != null;
		});
		if (!found) {
			throw new AssertionError("the check-in service was not started");
		}
		FusedLocationProviderClient.setLocation(null);
		ServiceController<CheckinService> service = Robolectric.buildService(CheckinService.class, started[0]).create().startCommand(0, 1);
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, CheckinService.class);
		running.foreground = true;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		return service;
	}

	/** Moves the device. */
	public static void moveTo(double latitude, double longitude) {
		Location location = new Location("fused");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		FusedLocationProviderClient.setLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Ends the service and, as the end of the process would, its status thread. */
	public static void end(ServiceController<CheckinService> service) throws Exception {
		Field thread = CheckinService.class.getDeclaredField("mCheckStatusThread");
		thread.setAccessible(true);
		((CheckinService.CheckStatusThread) thread.get(service.get())).halt();
		service.destroy();
		FusedLocationProviderClient.setLocation(null);
	}
}
