package com.quavevex.utils;

/**
 * One battery reading. mBatteryLevel is a percentage.
 */
class BatteryInfo {
	// battery level in percentage
	public int mBatteryLevel;
}
