package com.quavevex.network;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.quavevex.core.QuaveVexReceiver;
import com.quavevex.core.services.LockService;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.QuaveVexIntents;

import java.util.Vector;

/**
 * Rewrites numbers into dialable form and sends SMS on background threads, one at a time.
 */
public class SMSManager
{
	static final String TAG = "SMSManager";

	/**
	 * Every send holds this lock, including its 6s sleep, so sends through it are spaced at least
	 * 6s apart.
	 */
	public static Object syncObj = new Object();
	
	public static void sendSMS(String strBody, String strToAddress, Context context, boolean bDelete)
	{
		// Null or one-character addresses are dropped silently. "allbuddies" is a keyword, not a
		// number.
		if(strToAddress != null && strToAddress.length() >= 2)
		{
			if(strToAddress.equals("allbuddies"))
			{
				//send message to all buddies list
				PhoneUtils.sendMessageToAllBuddies(context, strBody);
			}
			else
			{
				DebugUtils.DebugLog(TAG, "SMS being sent to before prefixes - " + strToAddress);
				String strCC = PhoneUtils.getCountryCode(context);
				DebugUtils.DebugLog(TAG, "Country code is " + strCC);
				
				// Only '+' numbers are rewritten. strCC must itself start with '+' to match.
				if(strToAddress.charAt(0) == '+')
				{
					//it is an international number
					//check whether it in the local country code or it international number from other country
					if(strToAddress.startsWith(strCC))
					{
						//actually local number
						//change the country code with local prefix
						strToAddress = addLocalPrefix(context, strToAddress, strCC);
					}
					else//international number outside this country being sent
					{
						//change country code with 1st level International Prefix
						strToAddress = addInternationalPrefix(context, strToAddress);
					}
				}
				Intent smsIntent = new Intent("com.quavevex.send_sms");
				smsIntent.putExtra("com.quavevex.sms.address", strToAddress);
				smsIntent.putExtra("com.quavevex.sms.body", strBody);
				smsIntent.putExtra("com.quavevex.sms.delete", bDelete);
				//set the retry count as 1
				smsIntent.putExtra("com.quavevex.sms.retries", 1);
				smsIntent.setClass(context, QuaveVexReceiver.class);
				sendSMS(context, smsIntent);
			}
		}
	}
	
	/**
	 * CC "+44" and local prefix "0" turn "+44123" into "0123".
	 */
	private static String addLocalPrefix(Context context, String strToAddress, String strCC)
	{
		String strPhoneNumber = strToAddress.substring(strCC.length());
		String strLocalPrefix = PhoneUtils.getLocalPrefix(context, strCC);//get local prefix corresponding to CC
		return (strLocalPrefix + strPhoneNumber);
	}
	
	/**
	 * Prefix "00" turns "+49123" into "0049123".
	 */
	private static String addInternationalPrefix(Context context, String strToAddress)
	{
		String strPhoneNumber = strToAddress.substring(1);//chop off the +
		String strIntlPrefix = PhoneUtils.getInternationalPrefix(context);
		return (strIntlPrefix + strPhoneNumber);
	}

	
	/**
	 * Returns at once. The send runs on its own thread under a partial wake lock, which is held
	 * while waiting for syncObj too.
	 */
	public static void sendSMS(final Context context, final Intent smsIntent)
	{
		// code for sending the sms
		Thread smsThread = new Thread()
		{
			public void run()
			{
				// acquire a wake lock blocking cpu down
				PowerManager pw = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				android.os.PowerManager.WakeLock wl = pw.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				wl.acquire();

				synchronized (syncObj)
				{
					String strToAddress = smsIntent.getStringExtra("com.quavevex.sms.address");
					String strBody = smsIntent.getStringExtra("com.quavevex.sms.body");
					boolean bDelete = smsIntent.getBooleanExtra("com.quavevex.sms.delete", false);
					int nRetries = smsIntent.getIntExtra("com.quavevex.sms.retries", 1);
					boolean bIsStoredSMS = smsIntent.getBooleanExtra(QuaveVexIntents.RESEND_STORED_SMS.toString(), false);
					DebugUtils.DebugLog(TAG, "retry " + nRetries + " SMS " + strToAddress + ":" + strBody);

					AndroidSmsManagerWrapper sms = AndroidSmsManagerWrapper.getDefault();
					PendingIntent pi = null;
					
					//increase the retry count
					nRetries++;
					//set up the pending intent
					Intent resendSMSIntent = new Intent("com.quavevex.resend_sms");
					resendSMSIntent.putExtra("com.quavevex.sms.address", strToAddress);
					resendSMSIntent.putExtra("com.quavevex.sms.body", strBody);
					resendSMSIntent.putExtra("com.quavevex.sms.delete", bDelete);
					resendSMSIntent.putExtra("com.quavevex.sms.retries", nRetries);
					resendSMSIntent.putExtra(QuaveVexIntents.RESEND_STORED_SMS.toString(), bIsStoredSMS);
					pi = PendingIntent.getBroadcast(context, 0, resendSMSIntent.setClass(context, QuaveVexReceiver.class), PendingIntent.FLAG_ONE_SHOT);
					try
					{
						sms.sendTextMessage(strToAddress, null, strBody, pi, null);
						if (bDelete == true)
						{
							/* delete the message from the sent sms folder
							 * only delete the message if a request for deleting was sent
							 */
							Intent delIntent = new Intent("com.quavevex.lockservice_delsms");
							// LockService expects arrays, here with a single entry each.
							String[] strArrAddress = new String[1];
							String[] strArrSMSBody = new String[1];
							strArrAddress[0] = strToAddress;
							strArrSMSBody[0] = strBody;
							delIntent.putExtra("com.quavevex.sms.address", strArrAddress);
							delIntent.putExtra("com.quavevex.sms.body", strArrSMSBody);
							context.startService(delIntent.setClass(context, LockService.class));
						}
						// Keeps the lock held so that the next queued send waits.
						Thread.sleep(6000);
					}
					catch (Exception e)
					{
						DebugUtils.ErrorLog(TAG, "", e);
					}
				}

				wl.release();
			}
		};
		smsThread.start();

	}
	
	/**
	 * The store is cleared before resending, so a send that stores the message again is not lost
	 * or duplicated. The sends run asynchronously and serialize on syncObj.
	 */
	public static void resendStoredSMS(Context context)
	{
		try
		{
			Vector<Intent> storedSMSIntents = PolicyManager.getInstance(context).getStoredSMS();
			//reset the SMS stored
			PolicyManager.getInstance(context).resetStoredSMS();
			for(int i=0;i<storedSMSIntents.size(); i++)
				sendSMS(context, storedSMSIntents.elementAt(i));
		}
		catch (Exception e)
		{
			//reset the stored messages to avoid the infinite loop
			PolicyManager.getInstance(context).resetStoredSMS();
			DebugUtils.ErrorLog(TAG, "Error in resending stored SMS", e);
		}
		
	}
}
