package com.quavevex.dataStorage;

import android.content.Context;

/**
 * The components of the security suite. Each one is a bit of the MSS_*_ENUM masks that the
 * server sends (free, trial, paid, display); EEnabled stands for "always on".
 */
public enum MSSComponentConfig implements FeatureConfig {
	EEnabled(0),
	EWS(1),
	EVSM(2),
	ECSF(4),
	EAppAlert(8),
	ESiteAdvisor(16);

	private final int mnBit;

	private MSSComponentConfig(int nBit) {
		mnBit = nBit;
	}

	public boolean isEnabled(Context context) {
		if (mnBit == 0) {
			return true;
		}
		ConfigManager configManager = ConfigManager.getInstance(context);
		ConfigManager.Configuration mask = ConfigManager.Configuration.MSS_PAID_ENUM;
		if (configManager.isFree() || configManager.getIntegerConfig(ConfigManager.Configuration.LICENSE_TYPE) == 0) {
			mask = ConfigManager.Configuration.MSS_FREE_ENUM;
		} else if (configManager.isTrial()) {
			mask = ConfigManager.Configuration.MSS_TRIAL_ENUM;
		}
		return (configManager.getIntegerConfig(mask) & mnBit) != 0;
	}

	public boolean isDisplayed(Context context) {
		return mnBit == 0
				|| (ConfigManager.getInstance(context).getIntegerConfig(ConfigManager.Configuration.MSS_DISPLAY_ENUM) & mnBit) != 0;
	}
}
