package com.quavevex.taskScheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.quavevex.core.services.SchedulerService;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.QuaveVexIntents;

/**
 * Base for scheduled tasks: execute does the work, and scheduleNextTask sets the alarm that runs
 * it again through SchedulerService.
 */
public abstract class TaskBase {

    protected long defaultGapInterval;
	protected Context mContext;
	
	public TaskBase(Context context)
	{
		mContext = context;
	}
	
	/**
	 * interval is in milliseconds from now; for example 86,400,000 runs the task one day later,
	 * replacing any pending alarm for the same intent.
	 */
	public void setupAlarmForNextTask(Intent triggerIntent, long interval)
	{
		long current = System.currentTimeMillis();
		setInexactServiceAlarm(mContext, triggerIntent, SchedulerService.class,AlarmManager.RTC, current + interval,true);
	}

	public static void setInexactServiceAlarm(Context application, QuaveVexIntents intentTask, Class<?> obj,int type, long triggerAtTime, boolean updateExisting){
		setInexactServiceAlarm(application,intentTask.getIntentObj(),obj,type,triggerAtTime,updateExisting);
	}
	
	public static void setInexactServiceAlarm(Context application, Intent intentTask, Class<?> obj, int type, long triggerAtTime, boolean updateExisting){

		PendingIntent operation;
		// The class is set before the PendingIntent lookup because matching compares the
		// component; with request code 0 everywhere, intents that differ only in extras share one
		// PendingIntent.
		intentTask.setClass(application, obj);
		if(updateExisting) {
			operation = PendingIntent.getService(application, 0, intentTask, PendingIntent.FLAG_UPDATE_CURRENT);
		}else {
			// Only create the alarm if no matching pending intent exists yet
			operation = PendingIntent.getService(application, 0, intentTask, PendingIntent.FLAG_NO_CREATE);
			if(operation == null) {
				operation = PendingIntent.getService(application, 0, intentTask, PendingIntent.FLAG_UPDATE_CURRENT);
			}else{
				operation = null;
			}
			
		}
		if(operation!=null)
		{		
			DebugUtils.DebugLog(obj.toString(), "Pending intent is not null and update existing is " + updateExisting);
			AlarmManager alarmManager= (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
			// RTC does not wake the device; set cancels any earlier alarm for the same
			// PendingIntent first.
			alarmManager.set(type, triggerAtTime, operation);
		}
		else
		{
			DebugUtils.DebugLog(obj.toString(), "Pending intent is null and update existing is " + updateExisting);
		}
	}

	public abstract void execute();
	
	public abstract void scheduleNextTask();
}
