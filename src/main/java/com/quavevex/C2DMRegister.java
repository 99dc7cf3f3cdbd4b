package com.quavevex;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Asks the push (C2DM) service to register this app. The answer comes to C2DMReceiver
 * (onRegistrered / onError); where no push service answers, C2DMManager's timeout reports it.
 */
public class C2DMRegister {
	private static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";

	public static void register(Context context) {
		Intent registrationIntent = new Intent(REQUEST_REGISTRATION_INTENT);
		registrationIntent.setPackage("com.google.android.gsf");
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", context.getPackageName());
		context.startService(registrationIntent);
	}
}
