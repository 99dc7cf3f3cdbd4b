package com.quavevex.core;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavevex.commands.CommandWrapper;

/**
 * The device administrator that DeviceManager activates, so the app may lock the phone and set
 * its password (policies in res/xml/device_admin.xml).
 */
public class WSDeviceReceiver extends DeviceAdminReceiver {
	/** Turning the administration off locks an activated phone, with the lock reason 7. */
	@Override
	public void onDisabled(Context context, Intent intent) {
		CommandWrapper.lockPhone(context, true, 7);
	}
}
