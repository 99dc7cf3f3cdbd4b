package com.quavevex.core.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.utils.DebugUtils;

/**
 * Counts running operations and stops the service only when the count is back to zero and onStart
 * is not in the middle of handling a request.
 */
public abstract class BaseWSService extends Service {
	private static final String TAG = "BaseWSService";
	Object syncObject = new Object();
	private int nOperationCount = 0;
	protected volatile boolean mbNewServiceReq = false;
	static PowerManager.WakeLock mWakeLock;
	protected PolicyManager mPolicyManager = null;
	static int lockCounter = 0;
	
	public void operationStart(String strCallerTag, String strOperation) {
		operationStart(strCallerTag, strOperation, 1);
	}
	
	/**
	 * Each unit added here must be matched by one operationEnded call, or the count never returns
	 * to zero and the service is never stopped by this class.
	 */
	public void operationStart(String strCallerTag, String strOperation, int nNumOperations) {
		synchronized(syncObject) {
			if (nOperationCount == 0) {
			}
			
			nOperationCount += nNumOperations;
			DebugUtils.DebugLog(strCallerTag, "Starting Operations " + strOperation + 
					" " + nNumOperations + ". Total Operations = " + nOperationCount); 
			setForeground(true);

		}
	}
	
	public void operationEnded(String strCallerTag, String strOperation) {
		synchronized(syncObject) {
			nOperationCount--;
			DebugUtils.DebugLog(strCallerTag, "Ending Operation " + strOperation + ". Remaining Operations = " + 
					nOperationCount);
			if (nOperationCount < 0) {
				DebugUtils.DebugLog(strCallerTag, 
						"nOperationCount = " + nOperationCount + 
						"Something wrong !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			}
		}
		
		// Called after the lock is released; checkForStopConditionAndStop takes syncObject again
		// itself.
		checkForStopConditionAndStop(strCallerTag);
	}
	
	protected void checkForStopConditionAndStop(String strCallerTag) {
		synchronized(syncObject) {
			if (nOperationCount == 0) {
				// mbNewServiceReq is true while onStart runs handleRequest, so an operation ending
				// on another thread then does not stop a service that has just taken a new
				// request.
				if (mbNewServiceReq == false) {
					setForeground(false);
					DebugUtils.DebugLog(strCallerTag, "Stopping Service after all Operations ended");
					stopSelf();
				}
				else {
					DebugUtils.DebugLog(strCallerTag, "NOT STOPPING SERVICE. New service Operation req has come in!");
				}
			}
		}
	}	
	
	public void onStart(Intent intent, int startId) {
		if (intent != null) {
			PowerManager.WakeLock wl = null;
			DebugUtils.DebugLog(TAG, "Handling request " + intent.getAction());
			try {
			      PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			      // This lock covers only the synchronous part of handleRequest; work handed to
			      // other threads must hold the shared lock from acquireWakeLock instead.
			      wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Initial BaseService");
			      DebugUtils.DebugLog(TAG, "Acquire onStart wakelock");
			      wl.acquire();
				mPolicyManager = PolicyManager.getInstance(getApplicationContext());
				synchronized(syncObject) {
					mbNewServiceReq = true;
				}
	
				handleRequest(intent);
				synchronized(syncObject) {
					mbNewServiceReq = false;
				}
				// The flag is cleared before this check, so a request that started no operations
				// lets the service stop here.
				checkForStopConditionAndStop(TAG);
			} finally {
				// Released in finally so the CPU lock is dropped even if handleRequest throws.
				if (wl != null && wl.isHeld()) {
					wl.release();
				}
				DebugUtils.DebugLog(TAG, "Release onStart wakelock");
			}
		}
	}
	
	protected abstract void handleRequest(Intent intent); 
	
	public static synchronized void acquireWakeLock(Context context) {
		DebugUtils.DebugLog(TAG, "Acquired wake lock");
		
		// A new lock is created and counted only when none is held; while one is held, further
		// calls change nothing.
		if (mWakeLock == null || mWakeLock.isHeld() == false) {
			PowerManager mgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

	        mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BaseService");
	        mWakeLock.acquire(); 
	        lockCounter++;
		}
	}
	   
	   public static synchronized void releaseWakeLock() {
		   DebugUtils.DebugLog(TAG, "Releasing wake lock");
			
		   if (mWakeLock != null && mWakeLock.isHeld()) {
			   DebugUtils.DebugLog(TAG, "Released wake lock");
			   
	           lockCounter--;
	           // The shared lock is released only when the counter reaches zero.
	           if (lockCounter == 0) {
	        	   mWakeLock.release();
	           } else if (lockCounter < 0) {
	        	   DebugUtils.ErrorLog(TAG, "lockCounter is negative !!!! lockCounter = " + lockCounter, new Exception());
	           }
		   }
	   }
}
