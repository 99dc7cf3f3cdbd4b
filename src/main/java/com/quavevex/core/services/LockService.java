package com.quavevex.core.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.quavevex.R;
import com.quavevex.activities.LockPhone;
import com.quavevex.network.DeleteSMS;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.ManageKeyguard;
import com.quavevex.utils.PhoneUtils;

import java.lang.reflect.Method;
import java.util.List;

/*
 * This is used for starting the secure screen (LockPhone activity)
 * when it is accidentally unlocked. 
 */
public class LockService extends Service {
	final private int SHOW_TOAST = 1;
	private final String TAG = "LockService";
	/**
	 * Must be set through setIntent before a showlockagain request. ShowLockAgainThread sets flags
	 * on it and starts it without a null check.
	 */
	static Intent intent = null; // last intent to pass to lock activity
	public static ShowLockAgainThread lockThread = null;
	boolean mCallEstablished = false;
	private Toast mToast = null;
	private final String mStrLockActivityname = "LockPhone";
	private final String mStrEmergencyCallActivityName = "EmergencyDialer";
	final String HOME_ACTIVITY = "HomeActivity";
	final String LAUNCHER_ACTIVITY = "Launcher";

	
	public LockService() {
	}

	@Override
	public IBinder onBind(Intent arg0) {

		return null;
	}

	public static void setIntent(Intent i) {
		intent = i;
	}

	@Override
	public void onStart(Intent localIntent, int startId) {
		if (localIntent != null) {
			super.onStart(localIntent, startId);

			DebugUtils .DebugLog(TAG, "Received intent - " + localIntent.getAction());

			// "delsms" hands the intent to DeleteSMS and stops the service. "showlockagain"
			// replaces any running relaunch thread.
			if (localIntent.getAction().compareTo("com.quavevex.lockservice_delsms") == 0) {
				DeleteSMS delSMS = new DeleteSMS(getApplicationContext(),localIntent);
				delSMS.start();
				stopSelf();
			}
			
			else if (localIntent.getAction().compareTo("com.quavevex.lockservice_showlockagain") == 0) {

				// The old toast is cancelled and the previous thread is asked to stop, so only one
				// loop relaunches the lock activity.
				hideToast();
				stopLockThread();

				lockThread = new ShowLockAgainThread(getApplicationContext());
				lockThread.start();

			}
		}
	}

	/**
	 * Only sets a flag. The thread ends at its next loop check, after at most one sleep of up to
	 * 200 ms.
	 */
	public static void stopLockThread() {
		if (lockThread != null) {
			lockThread.stopThread();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	class ShowLockAgainThread extends Thread {

		private static final String TAG="ShowLockAgainThread";
		Context mContext = null;
		boolean bStop = false;
		boolean bSleepBeforeStart = false;
		
		public ShowLockAgainThread (Context context) {
			mContext = context;
		}
		
		public ShowLockAgainThread (Context context, boolean sleepBeforeStart) {
			mContext = context;
			bSleepBeforeStart = sleepBeforeStart;
		}

		public void stopThread() {
			bStop = true;
		}

		
		@Override
		public void run() {
			
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			
			
			boolean bFallback = true;
			Method isScreenOn = null;
			// isScreenOn is looked up by reflection and only from SDK 7 on. Otherwise the keyguard
			// check below is used.
			if (PhoneUtils.getSDKVersion(mContext) >= 7) {
				try {
					isScreenOn = PowerManager.class.getMethod("isScreenOn");					
				} catch (Exception ex) {
					DebugUtils.ErrorLog(TAG, "Error in getMethod on isScreenOn", ex);
				}
			}
			
     		bStop = false;   
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// Sleep a little bit before starting in order to give it a chance to be shown already
			if (bSleepBeforeStart) {
		    	try {
		    		sleep (2 * 1000);
		    	} catch (Exception ex) {
		    		ex.printStackTrace();
		    	}			
		    	bSleepBeforeStart = false;
			}	

			// The sleep doubles after each pass and is capped at 200, so the waits go 100, 200,
			// 200 ms and so on.
			int nCount = 50; // sleep time in the loop below
			
			while (bStop == false) {				
			    /**
			     * Synchronized, so that we don't send an intent in the timeslot
			     * between lock activity created and lock activity started
			     */
				DebugUtils.DebugLog(TAG, "Going to enter sync section");
				
				// Kept outside the synchronized block because it queries running processes and may
				// post a toast.
				boolean showAgain = shouldShowLockAgain(mContext, mContext.getPackageName());								
				
				
				synchronized (LockPhone.syncObject) {
					// An empty reference means no lock activity is alive. Once one exists the
					// thread stops.
					if (LockPhone.lockPhoneActivity.get() == null) {		    		
						if ((PhoneUtils.getSDKVersion(mContext) >= 7) && (isScreenOn != null)) {
							try {
								if ((Boolean) isScreenOn.invoke(pm)){
									DebugUtils.DebugLog(TAG, "Screen is on -> Show lock!");
									// The lock is not relaunched over itself or over the emergency
									// dialer, so emergency calls stay possible.
									if (showAgain && isLockorEmergencyDialerinFront() == false){
										DebugUtils.DebugLog(TAG, "***** Show Activity callEstablished" + mCallEstablished);
										intent.putExtra("ShowEndCallButton",mCallEstablished);
										intent.putExtra("dialCall", false);
										mContext.startActivity(intent);
									}
								}
								
								// Set only after isScreenOn was invoked without an exception. From
								// then on the keyguard fallback is skipped on every later pass.
								bFallback = false;
							} catch (Exception ex) {	
								DebugUtils.ErrorLog(TAG, "Error in calling isScreenOn", ex);
							}
						}
						if (bFallback) {
						    if(ManageKeyguard.inKeyguardRestrictedInputMode()==false) {

    							DebugUtils.DebugLog(TAG, "Starting lock screen again");
    							if (showAgain)
    								mContext.startActivity(intent);
    						}
						}
					} else {
						DebugUtils.DebugLog(TAG, "Lock Activity found - stop");
					    bStop = true;
					}
				}

				if (!bStop) {
					try {
						nCount *= 2;
						if (nCount > 200)
							nCount = 200;
						DebugUtils.DebugLog(TAG, "Sleeping for " + nCount);
						sleep(nCount);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		private boolean checkForHome(){
			ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
	        // getRunningTasks(1) returns only the top task, read at index 0.
	        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
	        String sTopActivityName=taskInfo.get(0).topActivity.getClassName();
	        
	        if(sTopActivityName !=null && sTopActivityName.contains(HOME_ACTIVITY) ||
	        	sTopActivityName.contains(LAUNCHER_ACTIVITY))
	        	return true;
	        return false;
		}
		private boolean isLockorEmergencyDialerinFront(){
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
	        String sTopActivityName=taskInfo.get(0).topActivity.getClassName();
	        
	        if((sTopActivityName !=null && sTopActivityName.contains(mStrLockActivityname)) || (sTopActivityName !=null && sTopActivityName.contains(mStrEmergencyCallActivityName)))
	        	return true;
	        return false;
		}
		
		/**
		 * A toast is wanted when a home or launcher activity is on top, or when neither the lock
		 * nor the emergency dialer is.
		 */
		private boolean needToShowToast() {
	        if(checkForHome() || isLockorEmergencyDialerinFront() == false){
	        	return true;
	        }
			return false;
		}
		
		/**
		 * Among foreground processes starting with "com.quavevex", the case-insensitively
		 * smallest name wins. The lock is shown only if that name is this package, so with
		 * "com.quavevex" and "com.quavevex.x" both in front only the first relaunches. If the
		 * process list is null, the result is true.
		 */
		private boolean shouldShowLockAgain (Context context, String packageName) {
			boolean showIt = true;
			String wsPrefix = "com.quavevex";
			ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> listProcess = activityManager.getRunningAppProcesses();
			if (listProcess != null) {
				String smallestPackageName = null;
				for (ActivityManager.RunningAppProcessInfo rti : listProcess) {
					if ((rti.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)) {
						if(rti.processName.startsWith(wsPrefix))
						{
							if (smallestPackageName == null) {
								smallestPackageName = rti.processName;
							}
							if (smallestPackageName.compareToIgnoreCase(rti.processName) > 0)
								smallestPackageName = rti.processName;
						}
						// Checked once per foreground process, so one pass can post several
						// SHOW_TOAST messages.
						if(needToShowToast())
						{
							Message myMessage = new Message();
				        	myMessage.what=SHOW_TOAST;
				        	handler.sendMessage(myMessage);
						}
					}
				}
				
				if (smallestPackageName != null && !smallestPackageName.equalsIgnoreCase(packageName))
					showIt = false;				
			}

			return showIt;
		}
		
	}
	/**
	 * Created on the service's main thread so toasts posted from ShowLockAgainThread are shown on
	 * a looper thread. An existing toast is shown again instead of being inflated anew.
	 */
	private Handler handler = new Handler() { 
		@Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	        case SHOW_TOAST:
	        	if(mToast == null){
	        		 LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	        		 View view = li.inflate(R.layout.intermediate_lock_screen, null);
	        		 view.cancelLongPress();
	        		 
	        		 mToast = new Toast(getApplicationContext());
		        	 mToast.setGravity(Gravity.FILL, 0, 0);
	        		mToast.setDuration(Toast.LENGTH_LONG);
	        		mToast.setView(view);
	        		mToast.show();
	        	}
	        	else {
	        		
	        		mToast.show();
	        	}
	        	break;
	        }
	    }
	};
	
	private void hideToast() {
		if (mToast!=null) {
			mToast.cancel(); 
			// Cleared so that the next SHOW_TOAST inflates a fresh toast.
			mToast=null;
		}
		
	}

}
