package com.quavevex.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Calls that need SDK 8 (Froyo) or later: hardware features reported by the package manager.
 */
public class SDK8Utils {

	public static boolean hasTelephonyHardware(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	public static boolean hasGPSChipset(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
	}
}
