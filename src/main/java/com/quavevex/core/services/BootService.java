package com.quavevex.core.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.zenrivio.commands.BaseCommand;
import com.quavevex.C2DMRegister;
import com.quavevex.R;
import com.quavevex.activities.SplashActivity;
import com.quavevex.c2dm.C2DMManager;
import com.quavevex.commands.CommandParser;
import com.quavevex.core.CheckSubscriptionThread;
import com.quavevex.core.HeartBeatScheduler;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.managers.SIMManager;
import com.quavevex.taskScheduler.AutoBackupTask;
import com.quavevex.taskScheduler.TaskBase;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.DisplayUtils;
import com.quavevex.utils.ODTUtils;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.StringUtils;
import com.quavevex.utils.UninstallerUtils;
import com.quavevex.utils.QuaveVexIntents;

/**
 * Handles BOOT_COMPLETED by repairing corrupted settings, restoring activation-dependent state and
 * schedules, then letting the service stop once its operations end.
 */
public class BootService extends BaseWSService {

	private static String TAG = "BootService";
	
	private static final int PAYMENT_TRAIL_NOTIFICATION_MESSAGES [] = 
		{
			R.string.ws_payment_trial_notificaton_days,
			R.string.ws_payment_trial_notificaton_1day,
			R.string.ws_payment_trial_notificaton_today,
			R.string.ws_payment_trial_notificaton_expired
	};
	private static final int PAYMENT_SUBSCRIPTION_NOTIFICATION_MESSAGES [] = 
		{
			R.string.ws_payment_subscription_notificaton_days,
			R.string.ws_payment_subscription_notificaton_1day,
			R.string.ws_payment_subscription_notificaton_today,
			R.string.ws_payment_subscription_notificaton_expired
		};
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	protected void handleRequest(Intent intentStart) {
		DebugUtils.DebugLog(TAG, "Got intent - " + intentStart.getAction());
		QuaveVexIntents recCommand = QuaveVexIntents.getIntent(intentStart.getAction());
		switch(recCommand) {
		case BOOT_COMPLETED:
			// Counted before the worker thread starts, so the stop check at the end of onStart
			// does not stop the service while the thread runs.
			operationStart(TAG, "boot completed");
			
			final BootService service = this;
			// Runs on its own thread under the shared wake lock, because the onStart wake lock is
			// released as soon as handleRequest returns.
			new Thread() {
				public void run() {
					acquireWakeLock(getApplicationContext());
					
					boolean settingsChanges = false;
					
					if (mPolicyManager.areSettingsCorrupted()) {
						settingsChanges = true;
						
						DebugUtils.DebugLog(TAG, "Corrupted Settings detected. Resetting WS");
						//corrupt data in policy manager. Reset to factory defaults
						PhoneUtils.resetWaveSecure(getApplicationContext());
						UninstallerUtils.setupUninstallListenerApp(getApplicationContext());
						// Reloaded after the reset so the checks later in this thread read the
						// reset policy.
						mPolicyManager = PolicyManager.getInstance(getApplicationContext());
						
						//show notification
						NotificationManager notManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

						String strText = getString(R.string.ws_corrupt_settings);
					    Notification notification = new Notification(R.drawable.ws_icon, strText,
					            System.currentTimeMillis());
					    notification.setLatestEventInfo(getApplicationContext(), getString(R.string.ws_app_name),
					            strText, PendingIntent.getActivity(getApplicationContext(), 0,
					            QuaveVexIntents.SHOW_SPLASH.getIntentObj().setClass(getApplicationContext(), SplashActivity.class),
					            PendingIntent.FLAG_UPDATE_CURRENT));
					    
					    notification.flags = (Notification.FLAG_AUTO_CANCEL);
					    
					    // Posting again with the same id replaces an earlier notification with
					    // that id instead of adding a second one.
					    notManager.notify(13, notification);
					}

					operationStart(TAG, "boot heartbeat after sim state change");
					
					setupOnBoot(getApplicationContext());
					// Receives whether settings were reset above.
					new SIMManager().simStateChanged(service, true, settingsChanges);
					// Only now: the state query of the scheduled tasks stores the SIM as the current
					// one, so the SIM check above sees the SIM as it was before boot.
					SchedulerService.setupScheduledTasks(getApplicationContext());
					if (mPolicyManager.isActivated()) {
						// Setting the next polling time to the current elapsed time before
						// rescheduling marks the heartbeat as due now.
						mPolicyManager.setPollingNextTime(SystemClock.elapsedRealtime());
						HeartBeatScheduler.rescheduleHB(getApplicationContext());
					}
					
					if (ODTUtils.isODTEnabled(getApplicationContext())){
						ODTUtils.updateODTPaymentMethod(getApplicationContext());
					}
					
					operationEnded(TAG, "boot heartbeat after sim state change");
					
					releaseWakeLock();
					
					PhoneUtils.registerScreenOnAndStartMonitoringService(getApplicationContext(), true);
				}
			}.start();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Restores state after boot; does nothing unless the device is activated.
	 */
	public static void setupOnBoot(Context context) {
		PolicyManager policy = PolicyManager.getInstance(context);   
		ConfigManager config = ConfigManager.getInstance(context);

		if (policy.isActivated()) {
			DebugUtils.DebugLog(TAG, "Set up on boot");

			policy.resetStoredSMS();
			
			//Check for subscription info and schedule future subscription check repeatedly
			CheckSubscriptionThread.scheduleRepeatingCheck(context, true);
			
			AutoBackupTask.scheduleNextAutoBackupTask(context);
			
			//Delete all temp and apk files in the application folder
			String str[] = context.fileList();
			// Matching is case-insensitive and ".apk" may appear anywhere in the name, so "Temp1"
			// and "x.APK.old" are both deleted.
			for (String strTemp : str) {
				if (strTemp.toLowerCase().startsWith("temp")
						|| strTemp.toLowerCase().contains(".apk")) {
					context.deleteFile(strTemp);
				}
			}

			boolean bAlreadyLocked = policy.isDeviceLocked();

			if (bAlreadyLocked) {
				//Run the locking command on OS level. If not, then the device may get unlocked after boot up. The locking command here will ensure that the image,
				//message and sound will be reset correctly.
				try {
					DebugUtils.DebugLog(TAG, "handleBootComplete - Device was locked before boot up"); 
					// Any failure in parsing or queueing the stored lock command is only logged,
					// so the rest of the boot setup still runs.
					BaseCommand myNewCommand = CommandParser.parseOneCommandString(context, policy.getStoredLockCommand(),
							"");

					myNewCommand.setDirection(BaseCommand.Direction.UNKNOWN);
					CommandService.addCommandToExecute(myNewCommand);
					
					// The command is queued before the service is started, and the count of 1
					// tells CommandService to take exactly one command off the queue.
					context.startService(new Intent(
							QuaveVexIntents.HANDLE_NEW_REQ.toString()).putExtra(
							QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1));
				} catch (Exception e) {
					DebugUtils.ErrorLog(TAG, "Error in fetching locking command", e); 
				}
			}
			
			String strCmd = policy.getStoredLocationCommand();
			// Only a non-empty stored command is replayed, and a null parse result is skipped.
			if (strCmd != null && strCmd.length() > 0) {
				try {
					BaseCommand myNewCommand = CommandParser.parseOneCommandString(
							context, strCmd, "");

					if (myNewCommand != null) {
						CommandService.addCommandToExecute(myNewCommand);

						context.startService(new Intent(
								QuaveVexIntents.HANDLE_NEW_REQ.toString()).putExtra(
								QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1));
					}
				} catch (Exception e) {
					DebugUtils.ErrorLog(TAG, "Error in fetching location command", e); 
				}
			}

			// Check C2DM registration
			if (C2DMManager.isC2DMAllowed(context)) {
				boolean bIsValid = C2DMManager.checkC2DMValidity(context);
				if (bIsValid == false) {
					C2DMManager.resetC2DM(context);
				}

				if (policy.isC2DMRegistered() == false) {
					C2DMRegister.register(context);
				}
			}

			//Show payment status notifications
	        showTTPNotification(context, policy, config);
	        // At most one of these two shows: the trial/subscription warning needs a non-free
	        // build, the free-mode notice needs a free one.
	        showFreeModeNotification(context, policy, config);
			
			if(policy.getMigrationRequirement()) {
				// schedule that task
				Intent task = QuaveVexIntents.MIGRATION_TASK.getIntentObj();
				TaskBase.setInexactServiceAlarm(context, task, SchedulerService.class, 
				        1, System.currentTimeMillis(), true);
			}
		}
	}
	
    /**
     * Warns activated, non-free, non-beta installs when 7 or fewer days remain; zero or negative
     * counts also qualify. Trial installs get the trial message set.
     */
    private static void showTTPNotification(Context context, PolicyManager mPolicy, ConfigManager config) {
		 if (!config.isFree() && !config.isBeta() && mPolicy.isActivated())
         { 
             int nNumDaysLeft = mPolicy.getSubscriptionDaysLeft();
             DebugUtils.DebugLog(TAG, "Subscription days left " + nNumDaysLeft);
             
             boolean isTrial = config.isTrial();
             
             if (nNumDaysLeft <=7) {
                 String strText = StringUtils.populateExpiryString(context, 
                		 isTrial ?
                				 PAYMENT_TRAIL_NOTIFICATION_MESSAGES : PAYMENT_SUBSCRIPTION_NOTIFICATION_MESSAGES , 
                		false, 
                		nNumDaysLeft);
                 
                 DisplayUtils.displayNotification(context, strText, 
                		 14);
             }
         } 
	}       

	/**
	 * Shows the free-mode notice while the stored count is above zero and decrements it each time,
	 * so a count of 3 shows on the next three boots.
	 */
	private static void showFreeModeNotification(Context context, PolicyManager policy, ConfigManager config) {
		 if (config.isFree() && 
				 policy.isActivated() && 
				 config.getIntegerConfig(ConfigManager.Configuration.SHOW_FREE_MODE_NOTIFICATION_COUNT) > 0) {
			 String strText;
			 
			 if (policy.wasSubscriptionTrialAtExpiry()) {
				 strText = context.getString(R.string.ws_payment_trial_notificaton_expired);
			 } else {
				 strText = context.getString(R.string.ws_payment_subscription_notificaton_expired);
			 }
			 
			 // The beta text overrides the trial or subscription choice above.
			 if (config.isBeta()) {
				 strText = context.getString(R.string.ws_beta_expired);
			 }
			 
			 strText = StringUtils.populateResourceString(strText, new String [] { context.getString(R.string.ws_app_name) });
			 
			 //show the notification that we are in free mode
			 DisplayUtils.displayNotification(context, strText, 14);
			    
			 //Decrement the remaining notification count
			 config.setIntegerConfig(ConfigManager.Configuration.SHOW_FREE_MODE_NOTIFICATION_COUNT, 
					 config.getIntegerConfig(ConfigManager.Configuration.SHOW_FREE_MODE_NOTIFICATION_COUNT) - 1);
		 }
	}
}
