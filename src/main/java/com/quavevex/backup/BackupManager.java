package com.quavevex.backup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.quavevex.R;
import com.quavevex.activities.MainMenuPINActivity;
import com.quavevex.activities.ProgessDisplayer;
import com.quavevex.dataStorage.WSFeatureConfig;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.StringUtils;
import com.quavevex.utils.QuaveVexIntents;

import java.util.Hashtable;

/**
 * Process-wide single instance holding one backup object per data type. Work on a type is
 * serialized by locking that type's object.
 */
public class BackupManager {

	private static final String TAG = "BackupManager";
	public static final int AUTO_BACKUP_BATTERY_MIN_SDK = 4 ; // "DONUT" SDK Version
	SMSBackup smsBackup = null;
	CallsBackup callsBackup = null;
	ContactsBackup contactsBackup = null;
	Hashtable<DataTypes,BaseBackup> backupObjHash = null;

	private static BackupManager mInstance = null;
	
	Context mContext = null;
	
	private BackupManager(Context context,ProgessDisplayer keepStatAt){
		
		// Sized for the three registered types: SMS, call logs and contacts.
		backupObjHash = new Hashtable<DataTypes,BaseBackup>(3);
		
		// Keeps the application context, not the caller's, because the instance outlives any one
		// screen.
		mContext= context.getApplicationContext();
		smsBackup = new SMSBackup(mContext,keepStatAt);
		backupObjHash.put(smsBackup.mBackupType, smsBackup);
		
		callsBackup = new CallsBackup(mContext,keepStatAt);
		backupObjHash.put(callsBackup.mBackupType, callsBackup);
		
		// newer SDKs use the Contacts2 backup implementation
		if(PhoneUtils.getSDKVersion(context) > 4){
			contactsBackup = new Contacts2Backup(mContext,keepStatAt);
			backupObjHash.put(DataTypes.CONTACTS, contactsBackup);
		}
		else
		{
			contactsBackup = new ContactsBackup(mContext,keepStatAt);
			backupObjHash.put(DataTypes.CONTACTS, contactsBackup);
		}
	}
	
	/**
	 * Only the first call builds the instance and uses context. Later calls only swap in
	 * keepStatAt.
	 */
	public static synchronized BackupManager getInstance(Context context,ProgessDisplayer keepStatAt){
		if (mInstance == null) {
			mInstance = new BackupManager(context,keepStatAt);
		} else {
			mInstance.setProgressDisplayer(keepStatAt);
		}
		return mInstance;
	}

	/**
	 * The next getInstance builds a fresh instance with the context and displayer it is given.
	 */
	public static void setInstanceToNull()
	{
		mInstance = null;
	}

	private void setProgressDisplayer(ProgessDisplayer displayer)
	{
		// A null displayer leaves the current displayers in place.
		if(displayer != null){
			smsBackup.setProgressDisplayer(displayer);
			callsBackup.setProgressDisplayer(displayer);
			contactsBackup.setProgressDisplayer(displayer);
		}
	}
	
	/**
	 * Only the three registered types map to an object. Any other type gets null here and throws
	 * NullPointerException, as in the other per-type methods.
	 */
	public String getBackupStatus(DataTypes typeOfData){
		return backupObjHash.get(typeOfData).getBackupStatus();
	}

	public boolean resetIfPossible(){
		boolean bSuccess = false;
		// All or nothing: no type is reset unless all three can reset.
		if( smsBackup.canReset() && contactsBackup.canReset() && callsBackup.canReset()  ){
			smsBackup.reset();
			contactsBackup.reset();
			callsBackup.reset();
			bSuccess = true;
		}
		else
			bSuccess = false;
		return bSuccess;
	}
	
	public void resetIfPossible(DataTypes typeOfData){
		BaseBackup base = backupObjHash.get(typeOfData);
		if(base.canReset())
			base.reset();
	}
	
	public void getCountAndBackupDataInUI(final DataTypes typeOfData){	    
			Thread thread = new Thread(){
				public void run(){
					// Locking on the per-type object serializes work on one type while other types
					// run in parallel.
					synchronized (backupObjHash.get(typeOfData)) {
						BaseBackup base = backupObjHash.get(typeOfData);
						base.getRequiredToUploadCount();
						// Skips the upload if counting was cancelled.
						if(!base.isCancelled())
							backupObjHash.get(typeOfData).backupData(true);
					}
				}
			};
			thread.start();
	}
	
	public void getRequiredToUploadCount(final DataTypes typeOfData){	    
		Thread thread = new Thread(){
			public void run(){
				synchronized (backupObjHash.get(typeOfData)) {
					backupObjHash.get(typeOfData).getRequiredToUploadCount();
				}
			}
		};
		thread.start();
	}
	
	public void backupData(final DataTypes typeOfData,final boolean bShowAlert){
	    
		Thread thread = new Thread(){
			public void run(){
				synchronized (backupObjHash.get(typeOfData)) {
					backupObjHash.get(typeOfData).backupData(bShowAlert);
				}
			}
		};
		thread.start();
		
	}
	
	/**
	 * Runs on the caller's thread. backgroundBackup relies on this so the types run one after
	 * another and the completion notice comes after all of them.
	 */
	public void getCountAndBackupData(final DataTypes typeOfData,final boolean bShowAlert)
	{
		synchronized (backupObjHash.get(typeOfData)) {
			backupObjHash.get(typeOfData).getRequiredToUploadCount();
			backupObjHash.get(typeOfData).backupData(bShowAlert);
		}
	}
	
	
	public boolean showProgressBar(DataTypes typeOfData){
		return backupObjHash.get(typeOfData).showProgressBar();
	}
	
	public void deleteIndex(final DataTypes typeOfData){
		Thread thread = new Thread(){
			public void run(){
				synchronized (backupObjHash.get(typeOfData)) {
					backupObjHash.get(typeOfData).deleteHashIndex();
				}
			}
		};
		thread.start();
	}
	
	public void cancel(DataTypes typeOfData){
		backupObjHash.get(typeOfData).cancel();
	}
	public void backgroundBackup(Context context,final boolean bBackupContacts,final boolean bBackupSMS,final boolean bBackupLogs, final boolean bShowAlert){
		
		String strABStarted = mContext.getString(R.string.ws_auto_backup_notification_start);
		String strAppName = mContext.getString(R.string.ws_app_name);
		String strABCompleted = mContext.getString(R.string.ws_auto_backup_notification_ended);
		NotificationManager notManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification backupNotification = new Notification(R.drawable.ws_icon,"",System.currentTimeMillis());
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext,0,QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.getIntentObj().setClass(mContext,MainMenuPINActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		// The notification is dismissed when tapped.
		backupNotification.flags = Notification.FLAG_AUTO_CANCEL;
		boolean bContacts = bBackupContacts;
		boolean bSMS = bBackupSMS;
		boolean bLogs = bBackupLogs;
		
		// Disabled features override what the caller asked for.
		if(!WSFeatureConfig.EBackup_CallLogs.isEnabled(mContext))
			bLogs = false;
		if(!WSFeatureConfig.EBackup_Sms.isEnabled(mContext))
			bSMS = false;
		if(!WSFeatureConfig.EBackup_Contacts.isEnabled(mContext))
			bContacts = false;
			
		if(bContacts){
			// show alert if toggle is ON
			if(bShowAlert){
				// show the notification
				 String strText = StringUtils.populateResourceString(strABStarted, new String[] {DataTypes.CONTACTS.toString(mContext)});
				 // Capitalizes the first letter. A string of length 0 or 1 is left as is.
				 if(strText.length() > 1)
				 strText = strText.substring(0, 1).toUpperCase() + strText.substring(1, strText.length());
				 backupNotification.tickerText = strText;
				 backupNotification.setLatestEventInfo(mContext, strAppName, strText, pendingIntent);
				 // Every notice uses id 11, so each one replaces the previous.
				 notManager.notify(11, backupNotification);
			}
			getCountAndBackupData(DataTypes.CONTACTS,bShowAlert);
		}
		
		if(bSMS){
			
			// show alert if toggle is ON
			if(bShowAlert){
				// show the notification
				String strText = StringUtils.populateResourceString(strABStarted, new String[] {DataTypes.SMS.toString(mContext)});
				if(strText.length() > 1)
					strText = strText.substring(0, 1).toUpperCase() + strText.substring(1, strText.length());
				backupNotification.tickerText = strText;
				backupNotification.setLatestEventInfo(mContext, strAppName, strText, pendingIntent);
				notManager.notify(11, backupNotification);
			}
			getCountAndBackupData(DataTypes.SMS,bShowAlert);
		}
		
		if(bLogs){
			
			// show alert if toggle is ON
			if(bShowAlert){
				// show the notification
				String strText = StringUtils.populateResourceString(strABStarted, new String[] {DataTypes.CALL_LOGS.toString(mContext)});
				if(strText.length() > 1)
					strText = strText.substring(0, 1).toUpperCase() + strText.substring(1, strText.length());
				backupNotification.tickerText = strText;
				backupNotification.setLatestEventInfo(mContext, strAppName, strText, pendingIntent);
				notManager.notify(11, backupNotification);
			}
			getCountAndBackupData(DataTypes.CALL_LOGS,bShowAlert);
		}
		
		// show alert if toggle is ON
		if(bShowAlert){
			// show the notification
			backupNotification.tickerText = strABCompleted;
			backupNotification.setLatestEventInfo(mContext, strAppName, strABCompleted, pendingIntent);
			notManager.notify(11, backupNotification);
		}
		
	}
	public BaseBackup getBackup(DataTypes typeOfData){
		return backupObjHash.get(typeOfData);
	}

	
}
