package com.quavevex;

import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

/**
 * Lets the app run between the steps of a test as Android would: runs what is posted to the main
 * looper, starts each service the app asked for (resolved through the manifest) and gives the
 * app's background threads time.
 */
final class AppLoop {
	private AppLoop() {
	}

	/** Runs the app until done holds or ms have passed; returns done. */
	static boolean until(long ms, BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			step();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	@SuppressWarnings("unchecked")
	private static void step() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			ResolveInfo info = app.getPackageManager().resolveService(service, 0);
			if (info == null) {
				// another app's service, such as the store's billing service bound by the app
				continue;
			}
			String name = info.serviceInfo.name;
			Robolectric.buildService((Class<? extends Service>) Class.forName(name), service).create().startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
