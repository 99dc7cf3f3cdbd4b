package com.quavevex.commands;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.msslib.WSComponentManager;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.UninstallerUtils;
import com.quavevex.utils.QuaveVexIntents;

/**
 * DisconnectCommand command is a command that
 * 1- Disconnects the device and sets up the uninstall listener
 * 2- Unlocks the phone if it is locked
 * 3- Restarts the application if it is visible
 *
 */
public class DisconnectCommand extends WSBaseCommand {

	private static final String TAG = "DisconnectCommand";

	protected DisconnectCommand(String strID, Context context) {
		super(strID, context);
	}

	@Override
	protected void internalCommandExecution() {
		DebugUtils.DebugLog(TAG, "Executing disconnect commands");

		// Both flags are read before disconnecting, because the steps below may change the lock
		// state and config.
		final boolean isLocked = mPolicyManager.isDeviceLocked();

		final boolean isAppVisible = ConfigManager
				.getInstance(mContext)
				.getBooleanConfig(
						ConfigManager.Configuration.APP_VISIBLE);
		// 1- disconnect the device and set up the uninstall listener
		WSComponentManager.disconnectDevice(mContext);

		UninstallerUtils.setupUninstallListenerApp(mContext);

		// 2- unlock phone is locked
		if (isLocked) {
			CommandWrapper.unlockPhone(mContext);
		}

		// 3- Restart application if it is visible
		if (isAppVisible) {

			DebugUtils.DebugLog(TAG, "restart application after 10 sec");
			// Runs on its own thread so execution returns. It waits 2 s when the phone was locked
			// (and just unlocked above), otherwise 10 s. An interrupt only cuts the wait short.
			new Thread() {
				@Override
				public void run() {
					try {
						if (!isLocked)
							sleep(10000);// wait 10 sec
						else
							sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					restartAPP(mContext);
				};
			}.start();

		}		
	}

	/**
	 * Schedules the splash screen to be shown and exits the process
	 * 
	 * @param context
	 */
	private void restartAPP(Context context) {
		// The alarm shows the splash 1 s later, and System.exit(2) ends the process, so nothing
		// after restartAPP runs.
		PendingIntent restart_Intent = PendingIntent
				.getActivity(
						context,
						0,
						QuaveVexIntents.SHOW_SPLASH.getIntentObj(),
						Intent.FLAG_ACTIVITY_NEW_TASK);
		AlarmManager mgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake the device; if asleep, the splash fires once it wakes.
		mgr.set(AlarmManager.RTC,System.currentTimeMillis() + 1000, restart_Intent);
		System.exit(2);
	}

	@Override
	public void populateKeysWithDefaultValues() {
		
	}

	@Override
	protected String smsCommandAck() {
		return null;
	}

}
