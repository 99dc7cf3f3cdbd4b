package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the C2DM client library's receiver: hands the push service's broadcasts to the
 * app's C2DMReceiver service.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".C2DMReceiver");
		context.startService(intent);
		setResult(android.app.Activity.RESULT_OK, null, null);
	}
}
