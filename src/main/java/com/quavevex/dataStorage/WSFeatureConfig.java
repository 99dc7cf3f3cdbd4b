package com.quavevex.dataStorage;

import android.content.Context;

/**
 * The app's own features. Paid features are disabled while the licence is free or not yet given,
 * but stay displayed so that the upsell paths run.
 */
public enum WSFeatureConfig implements FeatureConfig {
	EMainMenu_SecurePhone(false),
	EMainMenu_BackupData(true),
	EMainMenu_Restore(true),
	EMainMenu_UploadMedia(true),
	ELock_Device(true),
	EBackup_Sms(true),
	EBackup_Contacts(true),
	EBackup_CallLogs(true),
	ERestore_Sms(true),
	ERestore_Contacts(true),
	ETrack_Location(false),
	ETrack_SIM(false),
	ETrack_BuddyNotification(false),
	ESystem_PlainTextCommands(false);

	private final boolean mbPaid;

	private WSFeatureConfig(boolean bPaid) {
		mbPaid = bPaid;
	}

	public boolean isEnabled(Context context) {
		ConfigManager configManager = ConfigManager.getInstance(context);
		// paid features need a trial or paid licence, which only the server gives (type 0 is none)
		return !mbPaid || (!configManager.isFree()
				&& configManager.getIntegerConfig(ConfigManager.Configuration.LICENSE_TYPE) != 0);
	}

	public boolean isDisplayed(Context context) {
		return true;
	}
}
