package com.quavevex.taskScheduler;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.PowerManager;

import com.quavevex.R;
import com.quavevex.activities.MainMenuPINActivity;
import com.quavevex.backup.BackupManager;
import com.quavevex.backup.DataTypes;
import com.quavevex.core.services.BaseWSService;
import com.quavevex.core.services.SchedulerService;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.dataStorage.WSFeatureConfig;
import com.quavevex.network.NetworkManager;
import com.quavevex.utils.DateUtils;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.StringUtils;
import com.quavevex.utils.QuaveVexIntents;

/**
 * Runs the scheduled auto backup of contacts, SMS and call logs under a partial wake lock, then
 * sets the next alarm as long as auto backup stays enabled.
 */
public class AutoBackupTask extends TaskBase 
{
	private static final String TAG = "AutoBackupTask";
	
	BaseWSService baseService;
	
	/* Put in the context when initializing it */
	private Context context;
	
	private BackupManager mBackupManager;
	
	/**
	 * Static, so startServiceForAutoBackupIfRequired and execute share one lock; acquireWakeLock
	 * keeps an already held lock instead of taking a second one.
	 */
	static PowerManager.WakeLock mWakeLock;
	
	public AutoBackupTask(Context context, BaseWSService baseService) 
	{
		super(context);
		this.context = context;
		mBackupManager = BackupManager.getInstance(context,  null);
		this.baseService = baseService;
	}


	@Override
	public void execute() 
	{
		baseService.operationStart(TAG, "Autobackup starting ....");
		// Held until releaseWakeLock below so the CPU stays awake for the whole backup and the
		// rescheduling that follows.
		acquireWakeLock(context);
		try
		{
		/* Check if auto backup is enabled, if so then perform auto backup ( this might be a good check just in case, someone changes
		 * the preferences from another app or something ) */
		PolicyManager policyManager = PolicyManager.getInstance(context);
		// The setting may have changed since the alarm was set; when it is off, nothing is backed
		// up and no next alarm is set.
		if ( policyManager.isAutoBackupEnabled() )
		{
			/* Trigger the backup */
			policyManager = PolicyManager.getInstance(context);
			backgroundBackup(context, policyManager.isAutoBackupContactsEnabled(), policyManager.isAutoBackupSMSEnabled(), policyManager.isAutoBackupCallLogsEnabled(), policyManager.isAutoBackupNotificationEnabled());
			// Stamped after the backup; startServiceForAutoBackupIfRequired measures the next due
			// time from this value.
			policyManager.setLastAutoBackupTime(System.currentTimeMillis());
			/* Trigger the next backup */
			scheduleNextTask();
		}
		}
		finally
		{
			releaseWakeLock();
		}
		baseService.operationEnded(TAG, "Autobackup starting ....");
	}


	@Override
	public void scheduleNextTask() 
	{
		scheduleNextAutoBackupTask(context);
	}
	
	public static void scheduleNextAutoBackupTask(Context context)
	{
		PolicyManager policyManager = PolicyManager.getInstance(context);
		// This method sets no alarm on SDK version 4 and above; there,
		// startServiceForAutoBackupIfRequired is what starts the backup.
		if ( policyManager.isAutoBackupEnabled() && PhoneUtils.getSDKVersion(context) < 4 )
		{
			long lNextDateTimeInAsiaPacificTime;

			/* Get the next backup date counted from the current time */
			lNextDateTimeInAsiaPacificTime = DateUtils.getNextDateAsLong(policyManager.getAutoBackupTime(), System.currentTimeMillis());
	
			// updateExisting is true, so this replaces a pending auto backup alarm rather than
			// adding another.
			TaskBase.setInexactServiceAlarm(context, QuaveVexIntents.AUTO_BACKUP_TASK, SchedulerService.class, AlarmManager.RTC, lNextDateTimeInAsiaPacificTime, true);
		}
	}


	private void backgroundBackup(Context context,boolean bBackupContacts, boolean bBackupSMS, boolean bBackupCallLogs, boolean bShowNotification) 
	{		
		String strABStarted = mContext.getString(R.string.ws_auto_backup_notification_start);
		String szAppNameTitle = mContext.getString(R.string.ws_app_name);
		String strABCompleted = mContext.getString(R.string.ws_auto_backup_notification_ended);
		NotificationManager notManager = ((NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE));
		Notification backupNotification = new Notification(R.drawable.ws_icon, "", System.currentTimeMillis());
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, 
				QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.getIntentObj().setClass(mContext, MainMenuPINActivity.class), 
                PendingIntent.FLAG_UPDATE_CURRENT);
		backupNotification.flags = Notification.FLAG_AUTO_CANCEL; // so that the notification is cancelled when clicked
		// The feature configuration overrides the user's choices: a data type switched off here is
		// skipped even when the policy enables it.
		if ( ! WSFeatureConfig.EBackup_CallLogs.isEnabled(mContext) )
		{
			bBackupCallLogs = false;
		}
		if ( ! WSFeatureConfig.EBackup_Sms.isEnabled(mContext) )
		{
			bBackupSMS = false;
		}
		if ( ! WSFeatureConfig.EBackup_Contacts.isEnabled(mContext) )
		{
			bBackupContacts = false;
		}
		if ( bBackupContacts )
		{
			if ( bShowNotification )
			{
				String strText = StringUtils.populateResourceString(strABStarted, new String[]{DataTypes.CONTACTS.toString(mContext)});
				// Capitalises the first character; a string of length 0 or 1 is left unchanged.
				if(strText.length()>1)
					strText = strText.substring(0, 1).toUpperCase() + strText.substring(1,strText.length());
				
				backupNotification.tickerText = strText;
				backupNotification.setLatestEventInfo(mContext, szAppNameTitle, strText, pendingIntent);
				// Every stage uses notification id 11, so each new message replaces the previous
				// one instead of stacking.
				notManager.notify(11, backupNotification);
			}
			mBackupManager.getCountAndBackupData(DataTypes.CONTACTS, bShowNotification);
		}
		if ( bBackupSMS )
		{
			if ( bShowNotification )
			{
				String strText = StringUtils.populateResourceString(strABStarted, new String[]{DataTypes.SMS.toString(mContext)});
				if(strText.length()>1)
					strText = strText.substring(0, 1).toUpperCase() + strText.substring(1,strText.length());
				
				backupNotification.tickerText = strText;
				backupNotification.setLatestEventInfo(mContext, szAppNameTitle, strText, pendingIntent);
				notManager.notify(11, backupNotification);
			}
			mBackupManager.getCountAndBackupData(DataTypes.SMS, bShowNotification);
		}
		if ( bBackupCallLogs )
		{
			if ( bShowNotification )
			{
				String strText = StringUtils.populateResourceString(strABStarted, new String[]{DataTypes.CALL_LOGS.toString(mContext)});
				if(strText.length()>1)
					strText = strText.substring(0, 1).toUpperCase() + strText.substring(1,strText.length());
				
				backupNotification.tickerText = strText;
				backupNotification.setLatestEventInfo(mContext, szAppNameTitle, strText, pendingIntent);
				notManager.notify(11, backupNotification);
			}
			mBackupManager.getCountAndBackupData(DataTypes.CALL_LOGS, bShowNotification);
		}
		
		// The completion message is shown only if at least one data type was actually backed up.
		if (bShowNotification && (bBackupContacts || bBackupCallLogs || bBackupSMS) )
		{	
			backupNotification.tickerText = strABCompleted;
			backupNotification.setLatestEventInfo(mContext, szAppNameTitle, strABCompleted, pendingIntent);
			notManager.notify(11, backupNotification);
		}
	}

	/**
	 * Starts the auto backup service if auto backup is enabled, a network is connected
	 * and the next scheduled backup time has passed.
	 * @param context
	 */
	public static synchronized void startServiceForAutoBackupIfRequired(Context context)
	{
		/* Check two things, first if auto backup is enabled AND whether a network is available ( only if auto backup is set )*/
		PolicyManager policyManager = PolicyManager.getInstance(context);
		// Synchronized, so a second caller sees the last backup time written below and cannot
		// start a second backup.
		if ( policyManager.isAutoBackupEnabled() )
		{
			if ( NetworkManager.isConnected(context) )
			{
				long lLastBackup = policyManager.getLastAutoBackupTime();
				// Due time is counted from the last backup, not from now.
				long lNextDate = DateUtils.getNextDateAsLong(policyManager.getAutoBackupTime(), lLastBackup);
				/* This is the comparison - and if it passes then we trigger the backup */
				if ( System.currentTimeMillis() > lNextDate )
				{
					
					acquireWakeLock(context);
					DebugUtils.DebugLog(TAG, "Starting auto backup");
					// Written before the service starts so a repeated call does not pass the due
					// check again; execute stamps it once more when the backup finishes.
					policyManager.setLastAutoBackupTime(System.currentTimeMillis());
					
					context.startService(QuaveVexIntents.AUTO_BACKUP_TASK.getIntentObj().setClass(context, SchedulerService.class));
				}
			}
		}
	}
	
	public static void acquireWakeLock(Context context)
	{
		// If the previous lock is still held, no new one is created, so one release always frees
		// it.
		if (mWakeLock != null && mWakeLock.isHeld()) 
		{
			DebugUtils.DebugLog(TAG, "backup wake lock already held");
			return;
	    }
		DebugUtils.DebugLog(TAG, "Acquired backup wake lock");
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Backup");
        mWakeLock.acquire();    
	}
	
	public static void releaseWakeLock()
	{
		DebugUtils.DebugLog(TAG, "Releasing backup wake lock");
        // Safe to call with no lock or an already released lock; it then does nothing.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            DebugUtils.DebugLog(TAG, "Released backup wake lock");
		    mWakeLock.release();
        }
	}
}
