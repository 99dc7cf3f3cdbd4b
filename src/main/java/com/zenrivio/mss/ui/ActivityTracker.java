/*
 * A static PIN gate that the base activities call from onCreate, onResume and onPause. It asks
 * ComponentInfo to authenticate the user on create when this app has at most one activity in the
 * running tasks or a PIN activity is present. It also asks on resume when more than five seconds
 * have passed since the last stamp. startingNonTrackedActivity and setLastComponent let callers
 * skip the resume check across a launch into another component.
 */
package com.zenrivio.mss.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.zenrivio.lib.ComponentInfo;
import com.zenrivio.mss.MSSComponentManager;
import com.zenrivio.utils.Logger;

import java.util.List;

/**
 * Tracks the app's activities and asks the user for the PIN when needed.
 */
public class ActivityTracker {
	private static final String TAG = "ActivityTracker";
	/**
	 * This starts at 0, so the first tracked onResume always prompts. After a pause at 100000 ms,
	 * a resume at 106000 prompts because 105000 < 106000, while a resume at 103000 does not.
	 */
	private static long sLastPauseTime = 0;
	private static boolean trackingOn = true;
	private static ComponentInfo mmsCompInfo = null;
	private static int lastComponent = 0;
	// threshold in milli seconds
	private static long ALLOW_LAUNCH_THRESHOLD = 5 * 1000;
	
	public static void onCreate(Activity pActivity) {
		// With no ComponentInfo, tracking is turned off, so the later calls that use mmsCompInfo
		// are skipped.
		mmsCompInfo = MSSComponentManager.getComponentInfo(pActivity.getApplicationContext());
		if ( mmsCompInfo == null )
			trackingOn = false;
		
		if ( trackingOn ) {
			if ( !areThereMoreActivities( pActivity.getApplicationContext() ) || isPINActivityPresent() ) {
				Logger.log(4, TAG, "onCreate: No activity in the stack or PIN activity is present. Ask for PIN first.");
				showPINPrompt(pActivity);
				return;
			}
			
			Logger.log(4, TAG, "onCreate: There are already activities in stack");
		}
	}
	
	private static boolean isPINActivityPresent() {
		return mmsCompInfo.isPINActivityPresent();
	}
	
	@SuppressWarnings("deprecation")
	public static boolean areThereMoreActivities(Context pContext) {
		ActivityManager am = (ActivityManager)pContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Activity counts are summed over up to ten tasks, stopping at the first task whose base
		// activity belongs to another package. A single task holding only the activity being
		// created gives 1, so this returns false and onCreate prompts.
		List<ActivityManager.RunningTaskInfo> taskLists =  am.getRunningTasks(10);
		int count = 0;
		for (ActivityManager.RunningTaskInfo runningTaskInfo : taskLists) {
			if ( runningTaskInfo.baseActivity.getPackageName().equalsIgnoreCase(pContext.getPackageName())) {
				count += runningTaskInfo.numActivities;
			} else {
				break;
			}
		}
		
		
		if ( count <= 1 ) {
			return false;
		}
		
		return true;
	}	
	
	private static void showPINPrompt(Activity pActivity) {
		// A device that is not activated gets no prompt.
		if (mmsCompInfo.isActivated()){
			Logger.log(4, TAG, "showPINPrompt: Asking for PIN");
			mmsCompInfo.authenticateUser(pActivity);
		}
		
	}
	
	public static void onResume(Activity pActivity) {
		// When tracking is off, this check is skipped once.
		if ( trackingOn && sLastPauseTime + ALLOW_LAUNCH_THRESHOLD < System.currentTimeMillis() ) {
			Logger.log(4, TAG, "onResume: Passed threshold. Asking for PIN");
			showPINPrompt(pActivity);
		}
		
		// With no pending component, tracking is re-enabled and the time is stamped again.
		// Otherwise only the marker is cleared, so tracking stays as it was and the old stamp
		// remains.
		if(lastComponent == 0){
			if ( mmsCompInfo != null )
				trackingOn = true;
			
			sLastPauseTime = System.currentTimeMillis();
		}else{
			lastComponent = 0;//reset here
		}
	}
	
	public static void onPause(Context pContext) {
		sLastPauseTime = System.currentTimeMillis();
	}
	//Turns PIN tracking off before an activity of another component is started
	public static void startingNonTrackedActivity(){
		trackingOn = false;
	}
	
	/**
	 * @param componentId component of the activity being launched; cleared in onResume
	 */
	public static void setLastComponent(int componentId) {
		lastComponent = componentId;
	}
}
