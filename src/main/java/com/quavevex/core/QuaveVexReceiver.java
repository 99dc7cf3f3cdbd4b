package com.quavevex.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.quavevex.R;
import com.quavevex.activities.MainMenuPINActivity;
import com.quavevex.commands.CommandParser;
import com.quavevex.commands.CommandWrapper;
import com.quavevex.core.services.BootService;
import com.quavevex.core.services.SMSAndConnectionService;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.network.AndroidSmsMessageWrapper;
import com.quavevex.network.SMSManager;
import com.quavevex.taskScheduler.AutoBackupTask;
import com.quavevex.utils.ApplicationUtils;
import com.quavevex.utils.BatteryUtils;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.StringUtils;
import com.quavevex.utils.UninstallerUtils;
import com.quavevex.utils.QuaveVexIntents;

public class QuaveVexReceiver extends BroadcastReceiver {
	private static final String TAG = "QuaveVexReceiver";
	
	PolicyManager mPolManager;
	public static void setupAutoBackup(Context cxt) {
		// Before scheduling auto back task, we need to find out
		// whether auto backup is enabled or not by querying policy manager.
		PolicyManager policyManager = PolicyManager.getInstance(cxt);
		if ( policyManager.isAutoBackupEnabled() && 
				PhoneUtils.getSDKVersion(cxt) < 4 ) { 
			AutoBackupTask.scheduleNextAutoBackupTask(cxt);
			AutoBackupTask.startServiceForAutoBackupIfRequired(cxt);
		}
	}
	
	// Reset the alarm for HeartBeat.
	public static void rescheduleHeartBeat(Context cxt) {
		HeartBeatScheduler.rescheduleHB(cxt.getApplicationContext());
	}
	
	@Override
	public void onReceive(Context cxt, Intent intent) {
		if ( intent == null ) {
			return;
		}
		mPolManager = PolicyManager.getInstance(cxt.getApplicationContext());

		if (mPolManager.isActivated()) {
		
			rescheduleHeartBeat(cxt);			
			setupAutoBackup(cxt);
			
			CheckSubscriptionThread.scheduleRepeatingCheck(cxt, false);
		}
		
		DebugUtils.DebugLog(TAG, "Received " + intent.getAction());

		DebugUtils.DebugLog(TAG, "Intent gets action = " + intent.getAction());

		switch ( QuaveVexIntents.getIntent(intent.getAction()) ) {

		case SYS_SMS_RECEIVED:
			invokeServerToHandleSMSReceived(cxt, intent);
			break;

		case SYS_BOOT_COMPLETED:
		case SYS_QUICK_BOOT_COMPLETE:
			DebugUtils.DebugLog(TAG, "Receieved android.intent.action.BOOT_COMPLETED");
			Intent bootIntent = QuaveVexIntents.BOOT_COMPLETED.getIntentObj();
			bootIntent.setClass(cxt, BootService.class);
			
			// Start Boot Service
			cxt.startService(bootIntent);

			break;

		case SEND_SMS:
			DebugUtils.DebugLog(TAG, "Received com.quavevex.send_sms");
			resendSMS(cxt, intent, -1);
			break;

		case RESEND_SMS:
			DebugUtils.DebugLog(TAG, "Received com.quavevex.resend_sms" + " For " +
					intent.getStringExtra("com.quavevex.sms.address") +
					" : " + intent.getStringExtra("com.quavevex.sms.body"));

			int nResultCode = getResultCode();
			DebugUtils.DebugLog(TAG, "Result code - " + nResultCode);
			// If the resultCode is not Ok (-1), then we need to send the SMS.
			if ( nResultCode != -1 ) {
				resendSMS(cxt, intent, nResultCode);
			}
			else {
				// The SMS was sent successfully.
				DebugUtils.DebugLog(TAG, "Sent msg successfully");
			}
			break;

		case ACTION_AIRPLANE_MODE_CHANGED:
			DebugUtils.DebugLog(TAG, "Airplane mode changed");
			Intent airPlaneIntent = QuaveVexIntents.AIRPLANE_MODE_CHANGE.getIntentObj();
			airPlaneIntent.setClass(cxt, SMSAndConnectionService.class);
			cxt.startService(airPlaneIntent);
			break;

		case PACKAGE_REMOVED:
			String strPkgRemovedData = intent.getDataString();
			if ( UninstallerUtils.isUninstallerPackage(strPkgRemovedData) ) {
				if ( !intent.getBooleanExtra(QuaveVexIntents.PACKAGE_EXTRA_REPLACING.toString(), false) ) {
					PolicyManager policyManager = PolicyManager.getInstance(cxt);
					if (policyManager.isActivated()) {
						CommandWrapper.lockPhone(cxt, true, 6);
					}
				}
			}
			DebugUtils.DebugLog(TAG, "strPkgRemovedData = " + strPkgRemovedData);
			break;				

		case PACKAGE_DATA_CLEARED:
			onPackageChange(intent, cxt, false);
			break;

		case PACKAGE_ADDED:				
			onPackageAdded(intent, cxt);
			// no break here because we call onPackageChange from both these 
			// cases.

		case PACKAGE_REPLACED:
			onPackageChange(intent, cxt, true);
			
			break;

		case ACTION_BATTERY_CHANGED:
		case ACTION_POWER_CONNECTED:
			if (PhoneUtils.getSDKVersion(cxt) >= 4) {
				AutoBackupTask.startServiceForAutoBackupIfRequired(cxt);
			}
			
			break;
		case ACTION_BATTERY_DISCONNECTED:
			BatteryUtils.batteryChargingFlag = false;
			break;
		
			case CONNECTIVITY_CHANGE:
				Intent bootComplete = intent;
	
				boolean status_flag = bootComplete.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
						Boolean.FALSE);
				
				if (!status_flag) {
					Intent conChangeIntent = QuaveVexIntents.CONNECTIVITY_CHANGE.getIntentObj();
					conChangeIntent.setClass(cxt, SMSAndConnectionService.class);
					cxt.startService(conChangeIntent);
				}
				break;				
		}
	}

	/**
	 * Pass a received SMS to SMSAndConnectionService, hiding it from other
	 * receivers if it contains a WS command.
	 * 
	 * @param cxt
	 * @param intent
	 */
	private void invokeServerToHandleSMSReceived(Context cxt, Intent intent) {
		DebugUtils.DebugLog(TAG, "invokeServerToHandleSMSReceived called");

		if ( PhoneUtils.getSDKVersion(cxt) > 3 ) {
			intent.getExtras();

			// Get all the pdus from the intent
			Object pdus[] = (Object[])intent.getSerializableExtra("pdus");

			AndroidSmsMessageWrapper msg = AndroidSmsMessageWrapper.createFromPdu((byte[])pdus[0]);
			String strBody = msg.getMessageBody();

			// If the message contains WS command, then we need to abort the broadcast so that
			// the message is hidden.
			if ( CommandParser.isWSCommand(cxt, strBody) ) {
				abortBroadcast();
			}
		}

		cxt.startService(intent.setClass(cxt, SMSAndConnectionService.class));
	}

	private void resendSMS(Context cxt, Intent smsIntent, int nError) {
		int numTries = smsIntent.getIntExtra("com.quavevex.sms.retries", 0);

		// Store the SMS and resend it once the phone is back in service.
		if ( numTries > 1 && numTries <= 3 ) {
			String address = smsIntent.getStringExtra("com.quavevex.sms.address");
			String body = smsIntent.getStringExtra("com.quavevex.sms.body");
			
			final PolicyManager policyManager = PolicyManager.getInstance(cxt);
			policyManager.addSMSForResending(address, body, numTries);
			
			final TelephonyManager telephonyManager = (TelephonyManager)cxt.getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(new PhoneStateListener() {
				@Override
				public void onServiceStateChanged(ServiceState serviceState){
					
					DebugUtils.DebugLog(TAG, "onServiceStateChanged called with state as " + serviceState.getState());

					if ( serviceState.getState() == ServiceState.STATE_IN_SERVICE ) {
						DebugUtils.DebugLog(TAG, "Resending stored SMS ");
						Intent resendIntent = QuaveVexIntents.RESEND_STORED_SMS.getIntentObj();
						cxt.startService(resendIntent);
						telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
					}
				}
			}, PhoneStateListener.LISTEN_SERVICE_STATE);
		}
		else if ( numTries <= 3 ) {
			SMSManager.sendSMS(cxt, smsIntent);
		}
	}
	
	// This function is called for any package change (data cleared / install /
	// replace / remover / etc). Currently it checks for WS UPA app. If found, 
	// a notification is shown in Notification manager.
	public void onPackageChange(Intent intent, Context cxt, boolean bReInstall) {
		String strPkgInstalledData = intent.getDataString();
    	DebugUtils.DebugLog(TAG, "Package data string = " + strPkgInstalledData);
    	if (UninstallerUtils.isUninstallerPackage(strPkgInstalledData)) {
	    	  // Raise alert
                String appName = cxt.getString(R.string.ws_app_name);
				String strText = StringUtils.populateResourceString(cxt
								.getString(R.string.ws_upa_notifcation),
						new String[] { appName });
				
	    	  NotificationManager notManager = (NotificationManager)cxt.getSystemService(Context.NOTIFICATION_SERVICE);
	    	  Notification upaNotification = new Notification(R.drawable.ws_icon, strText, System.currentTimeMillis());
	    	  
			  PendingIntent pendingIntent = PendingIntent.getActivity(cxt, 0, 
					  QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.getIntentObj().setClass(cxt, MainMenuPINActivity.class), 
					  PendingIntent.FLAG_UPDATE_CURRENT);
			  
			  upaNotification.defaults = Notification.DEFAULT_VIBRATE;        
			  upaNotification.flags = Notification.FLAG_AUTO_CANCEL;

			  // Set the actual message string (strText)
			  upaNotification.setLatestEventInfo(cxt, cxt.getString(R.string.ws_app_name), strText, pendingIntent);

              notManager.notify(12, upaNotification);
              
              UninstallerUtils.setupUninstallListenerApp(cxt);
	      }
	
	      // If this app itself was installed or replaced and ReInstall parameter is true,
	      // mark the app as updated.
	      if ( bReInstall && strPkgInstalledData.equals("package:" + cxt.getPackageName()) ) {
	          DebugUtils.DebugLog(TAG, "Setting updated app state to TRUE");
	          PolicyManager.getInstance(cxt).setUpdatedAppState(true);
	      }
	}
	
	public void onPackageAdded(Intent intent, Context cxt) {
		onPackageChange(intent, cxt, true);
		
		  if ( ConfigManager.getInstance(cxt).getBooleanConfig(ConfigManager.Configuration.CONFLICTING_APP_CHECK) ) {
			  ApplicationUtils.checkBlackListAppInstall(intent, cxt);
		  }
	}
}
