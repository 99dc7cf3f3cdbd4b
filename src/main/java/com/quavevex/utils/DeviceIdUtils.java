package com.quavevex.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * The device id sent to the server: the stored or phone id (PhoneUtils.getDeviceId), or the
 * Android ID when Constants.USE_ANDROID_ID_AS_DEVICE_ID is set.
 */
public class DeviceIdUtils {

	public static String getDeviceId(Context context) {
		if (Constants.USE_ANDROID_ID_AS_DEVICE_ID) {
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return PhoneUtils.getDeviceId(context);
	}
}
