package com.quavevex.commands;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.CallLog;
import android.provider.Contacts;
import android.provider.MediaStore;

import com.quavevex.activities.MainMenuActivity;
import com.quavevex.backup.Contact2;
import com.quavevex.core.WSServerInterface;
import com.quavevex.network.SMSManager;
import com.quavevex.R;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.StringUtils;
import com.quavevex.utils.QuaveVexIntents;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Wipe command. Each key in Keys selects one data category, and a category is wiped only when its
 * value is "1".
 */
public class WipeCommand extends WSBaseCommand {
	
	private static final String TAG = "WipeCommand";
	/**
	 * Set while internalCommandExecution runs and cleared only after the completion report is
	 * sent. It is volatile so other threads see the current value.
	 */
	public static volatile boolean bWipeInProgress = false;
	
	public enum Keys {
		c, // contacts 
		a, // apps
		cl, // call logs
		m, // messages
		mc, // media card
		p, // photos
		v, // videos
	}

	
	protected WipeCommand(String commandId, Context context) {
		super(commandId, context);
	}
	
	@Override
	protected void internalCommandExecution() {
		bWipeInProgress = true;
		
	    PowerManager pm = (PowerManager)
	      mContext.getSystemService(Context.POWER_SERVICE);
	    
	    // A partial wake lock keeps the CPU running with the screen off, so a long series of
	    // deletes is not suspended partway.
	    PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
	      "BaseService");
	    
	    mWakeLock.acquire();
		
		// Only the exact string "1" enables a category. Any other value leaves that data
		// untouched.
		boolean bWipeSMS = getValue(Keys.m.toString()).equals("1");
		boolean bWipeCallLogs = getValue(Keys.cl.toString()).equals("1");
		boolean bWipeContact = getValue(Keys.c.toString()).equals("1");
		boolean bWipeVideo = getValue(Keys.v.toString()).equals("1");
		// Apps are read but not wiped
		getValue(Keys.a.toString()).equals("1");
		boolean bWipePhotos = getValue(Keys.p.toString()).equals("1");
		boolean bWipeStorage = getValue(Keys.mc.toString()).equals("1");
		
		if(bWipeSMS)
		{
			// Delete SMS
			PhoneUtils.deleteAllFromURI(mContext, Uri.parse("content://sms"), "_id");
			PhoneUtils.deleteAllFromURI(mContext, Uri.parse("content://mms"), "_id");
		}
		
		if(bWipeCallLogs)
		{
			// Delete call logs
			PhoneUtils.deleteAllFromURI(mContext, CallLog.Calls.CONTENT_URI, "_id");
		    
		}
		
		if(bWipeContact)
		{
			// SDK levels above 4 delete through Contact2. Level 4 and below use the older People
			// URI.
			if (PhoneUtils.getSDKVersion(mContext) > 4) 
				Contact2.deleteContacts(mContext);
			else
			{
				// Delete contacts
				PhoneUtils.deleteAllFromURI(mContext, Contacts.People.CONTENT_URI, "_id");
			}
		    	
		}
		
		if( bWipePhotos )
		{
			// Both the external and internal media tables are cleared, so images on either volume
			// are removed.
			PhoneUtils.deleteAllFromURI(mContext, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id");
			PhoneUtils.deleteAllFromURI(mContext, MediaStore.Images.Media.INTERNAL_CONTENT_URI, "_id");
		}
		
		if( bWipeVideo )
		{
			PhoneUtils.deleteAllFromURI(mContext, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id");
			PhoneUtils.deleteAllFromURI(mContext, MediaStore.Video.Media.INTERNAL_CONTENT_URI, "_id");
		}
		
		if( bWipeStorage )
		{
			wipeExternalStorage();
		}
		
		// How completion is reported depends on where the command came from: a local wipe shows a
		// notification, a server command gets an acknowledgement, and a plain-text SMS gets an SMS
		// reply to the sender.
		switch (mDirection) {
		case LOCAL:
			NotificationManager notManager = (NotificationManager) mContext
			.getSystemService(Context.NOTIFICATION_SERVICE);
	
			String strText = mContext
					.getString(R.string.ws_menu_wipe_data_notification);
	
			String strAppName = mContext
					.getString(R.string.ws_app_name);
			strText = StringUtils.populateResourceString(strText,
					new String[] { strAppName });
			Notification wipeCompleted = new Notification(R.drawable.ws_icon,
					strText, System.currentTimeMillis());
			wipeCompleted.setLatestEventInfo(
					mContext,
					strAppName,
					mContext
							.getString(R.string.ws_menu_wipe_data_notification_small),
					PendingIntent.getActivity(mContext, 0, QuaveVexIntents.SHOW_MAIN_MENU
							.getIntentObj().setClass(mContext, MainMenuActivity.class),
							Intent.FLAG_ACTIVITY_NEW_TASK));
			wipeCompleted.defaults = Notification.DEFAULT_SOUND
					| Notification.DEFAULT_VIBRATE;

			// The fixed id 100 makes a later wipe notification replace this one instead of adding
			// another.
			notManager.notify(100, wipeCompleted);
			break;
		case INCOMING_FROM_SERVER:
			setupAck(true);
			// The direction changes before the command is queued, so this same object goes to the
			// server as the acknowledgement.
			mDirection = Direction.OUTGOING_SERVER_ACK;
			WSServerInterface sendAck = new WSServerInterface(mContext, true);
			sendAck.setServerResponseListener(this);
			sendAck.addCommand(this);
			sendAck.sendCommandsToServer();
			break;
		case INCOMING_PLAIN_TEXT:
			SMSManager.sendSMS(smsCommandAck(),
					mstrSenderAddress, mContext, false);	
			break;
		default:
			break;
		}

		
		bWipeInProgress = false;
		if((mWakeLock != null) && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	
	@Override
	public void populateKeysWithDefaultValues()
	{
		// The defaults enable every category, so a command without explicit keys wipes everything
		// listed in Keys.
		for (Keys key : Keys.values()) {
			addKeyValue(key.toString(), "1");
		}		
	}
	
	@Override
	protected String smsCommandAck() {
		return mContext.getString(R.string.ws_wipe_ack);
	}
	
	/**
	 * Deletes everything under the external storage root. The root directory itself stays.
	 */
	public void wipeExternalStorage() {
		
		File root = Environment.getExternalStorageDirectory();
	    deleteDirectoryRecursively(root); 	   
	
	}
	
	/**
	 * Depth-first: a directory's contents are removed before its own delete, because File.delete
	 * only removes empty directories. A null dir or a null listing from listFiles returns without
	 * action. Failed deletes are ignored.
	 */
	public void deleteDirectoryRecursively(File dir)
	{
		if(dir != null)
		{
			File[] fileList = dir.listFiles();
			if(fileList == null)
				return;
		    for (File eachFile : fileList) 
		    {
		    	if(eachFile != null)
		    	{
		    		if(eachFile.isDirectory())
		    		{
		    			deleteDirectoryRecursively(eachFile);
		    			eachFile.delete(); 
		    		}
		    		else
		    			eachFile.delete(); 
		    	}
		    }
		}
	}
	
	/**
	 * Writes 1000-byte zero blocks to temp.tmp under root until a write throws IOException,
	 * normally when the volume is full. For example, 2,000,000 loops write about 2 GB. The file is
	 * left in place afterward.
	 */
	public void createMassiveFile(File root)
	{
		int bytes_written = 1000;
		byte[] bytes = new byte[bytes_written];
		FileOutputStream fileOutputStream = null;
		try{
			for( int i = 0; i < bytes_written; i++ )
			{
				bytes[i] = 0;
			}
			File newFile = new File(root, "temp.tmp");
			try{
				newFile.createNewFile();
				fileOutputStream = new FileOutputStream(newFile);
				// Keeps writing until the write fails
				while( true )
				{
					fileOutputStream.write(bytes);
					fileOutputStream.flush();
				}
			}catch( IOException e )
			{
				DebugUtils.ErrorLog(TAG, "", e);
			}
		}finally{
			if(fileOutputStream != null ){
				try
				{
					// Flush and close are attempted separately, so a failed flush still lets close
					// run.
					fileOutputStream.flush();
				}catch( IOException e )
				{
					DebugUtils.ErrorLog(TAG, "", e);
				}
				try
				{
					fileOutputStream.close();
				}catch( IOException e )
				{
					DebugUtils.ErrorLog(TAG, "", e);
				}
			}
		}
		
	}
}
