package com.quavevex.activities;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.quavevex.network.DeleteSMS;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.ManageKeyguard;
import com.quavevex.utils.PhoneUtils;

import java.lang.reflect.Method;

public class LockService extends Service {
	
	private final String TAG = "LockService";
	static Intent intent = null;
	public static ShowLockAgainThread lockThread = null; 
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	public static void setIntent(Intent i)
	{
		intent = i;
	}
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);

		DebugUtils.DebugLog(TAG, "Received intent - " + intent.getAction());
		
		if (intent.getAction().compareTo("com.quavevex.lockservice_delsms") == 0)
		{
			DeleteSMS delSMS = new DeleteSMS(getApplicationContext(), intent);
            delSMS.start();
		}
		else if (intent.getAction().compareTo("com.quavevex.lockservice_showlockagain") == 0)
		{
			stopLockThread();			
			
            lockThread = new ShowLockAgainThread(getApplicationContext());
            lockThread.start();
		}
	}
	
	public static void stopLockThread()
	{
		if (lockThread != null)
		lockThread.stopThread();
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        
    }
    
    class ShowLockAgainThread extends Thread
    {
		private static final String TAG = "ShowLockAgainThread";
		Context mContext = null;
		boolean bStop = false;
		
		public ShowLockAgainThread(Context context)
		{
			mContext = context;
		}
		
		public void stopThread()
		{
			bStop = true;
		}
		
		public void run()
		{
			PowerManager pManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			
			// isScreenOn is looked up by reflection
			Method method = null;
			if (PhoneUtils.getSDKVersion(mContext) >= 7)
			{
				try
				{
					method = PowerManager.class.getMethod("isScreenOn");
				}
				catch(Exception e)
				{
					DebugUtils.ErrorLog(TAG, "Error in getMethod on isScreenOn", e);
				}				
			}		
			
			bStop = false;
			int nJIC = 50;	// Exponential delay with a maximum of 1 sec
			boolean bFallback = true;
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);	
            
			while (bStop == false)
			{				
				DebugUtils.DebugLog(TAG, "Going to enter sync section");

				synchronized (LockPhone.syncObject)
				{				
					// If there is a reference to lockPhoneActivity then stop thread as we are already visible
					if (LockPhone.lockPhoneActivity.get() == null)
					{
						if (PhoneUtils.getSDKVersion(mContext) >= 7 && method != null)
						{
							try
							{
								if ((Boolean) method.invoke(pManager))
								{
									DebugUtils.DebugLog(TAG, "Screen is on -> Show lock!");
									mContext.startActivity(intent);
								}
								
								bFallback = false;
							}
							catch(Exception e)
							{
								DebugUtils.ErrorLog(TAG, "Error in calling isScreenOn", e);
							}
						}
						
						if (bFallback && 
							!ManageKeyguard.inKeyguardRestrictedInputMode())
						{					
							DebugUtils.DebugLog(TAG, "Starting lock screen again");
							mContext.startActivity(intent);
						}
					}
					else
					{
						DebugUtils.DebugLog(TAG, "Lock Activity found - stop");
						bStop = true;
					}
				}
				
				if (bStop == false)
				{
					nJIC *= 2;	// Slow down as time spent on lock screen increases
					
					if (nJIC > 1000)
					{
						nJIC = 1000;
					}
					
					try 
					{
						DebugUtils.DebugLog(TAG, "Sleeping for " + nJIC + " ms");
						
						sleep(nJIC);
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}				
				}
			}				
		}		
    }
}
