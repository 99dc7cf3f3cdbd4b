package com.quavevex;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowServiceManager;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.android.internal.telephony.ISms;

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

	/**
	 * The app targets SDK 8, where Android starts a service from an intent that names only its
	 * action (CommandWrapper does so); Robolectric refuses such intents whatever the target.
	 */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class TargetSdk8ContextImpl extends ShadowContextImpl {
		@Implementation
		@Override
		protected void validateServiceIntent(Intent service) {
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
				super.validateServiceIntent(service);
			}
		}
	}

	/** Robolectric has no SMS service, which SmsManager asks before it splits a text. */
	static void addSmsService() {
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
			@Override
			public IBinder asBinder() {
				return new Binder();
			}
		});
	}

	/** A GSM SMS-DELIVER PDU with the body in UCS-2, as the radio hands an incoming SMS over. */
	static byte[] deliverPdu(String from, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		String digits = from.substring(1);
		pdu.write(0); // no service centre address
		pdu.write(0x04); // SMS-DELIVER
		pdu.write(digits.length());
		pdu.write(0x91); // international number
		for (int i = 0; i < digits.length(); i += 2)
			pdu.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4 | (digits.charAt(i) - '0'));
		pdu.write(0); // protocol id
		pdu.write(0x08); // UCS-2
		pdu.writeBytes(new byte[] { 0x11, 0x70, 0x70, 0x21, 0, 0, 0 }); // 2011-07-07 12:00:00
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(text.length);
		pdu.writeBytes(text);
		return pdu.toByteArray();
	}
}
