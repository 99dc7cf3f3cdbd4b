package com.quavevex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryUtils {
	protected static final String TAG = "BatteryUtils";

	/**
	 * Defaults used until the first broadcast arrives. The level becomes -1 if the broadcast lacks
	 * EXTRA_LEVEL.
	 */
	public static int batteryLevel = 100;
	public static boolean batteryChargingFlag = false;
	
	public static void updateBatteryStatus(Context context) {
		// Register for battery changed events
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the latest state right away.
		// Each call registers a new one-shot receiver.
		context.registerReceiver(new BroadcastReceiver() {
			public boolean unregistered = false;

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {
					int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					BatteryUtils.batteryLevel = level;
					// EXTRA_PLUGGED is 0 on battery. Any nonzero power source counts as charging.
					batteryChargingFlag = (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0) ? false
							: true;
					DebugUtils.DebugLog(TAG, "Battery level = " + batteryLevel + " batteryChargedFlag = "
							+ batteryChargingFlag);
					// One-shot read: unregister after the first update
					synchronized (this) {
						if (!unregistered) {
							context.unregisterReceiver(this);
						}
						unregistered = true;
					}
				}
			}
		}, filter);
	}
}
