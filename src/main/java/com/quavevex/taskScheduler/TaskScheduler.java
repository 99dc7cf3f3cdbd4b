package com.quavevex.taskScheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.QuaveVexIntents;

import java.util.ArrayList;

public class TaskScheduler {

	public static final String TAG = "TaskScheduler";
	
	public enum RepeatedTask {
		CLIENT_UPDATE_TASK ("ClientUpdateTask"),
		SUB_CHECKING_TASK ("SubscriptionCheckingTask");
		
		private final String taskName;
		private RepeatedTask(String name) {
			taskName = name;
		}
		/**
		 * This name is the value put in the alarm intents and the string addTask matches against.
		 */
		public String toString() {
			return taskName;
		}

	}
	
	private ArrayList<TaskBase> taskList = new ArrayList<TaskBase>();
	
	private Context mContext;
	private static TaskScheduler mTaskScheduler = null;
	
	private TaskScheduler(Context context) {
		mContext = context;
	}
	
	/**
	 * Lazy singleton: the first caller's context is kept and later contexts are ignored.
	 */
	public static TaskScheduler getInstance(Context context) {
		if(mTaskScheduler == null) {
			mTaskScheduler = new TaskScheduler(context);
		}
		return mTaskScheduler;
	}
	
	public void addTask(Context context, String taskName) {
		DebugUtils.DebugLog(TAG, "Task name = " + taskName);
		ConfigManager configManager = ConfigManager.getInstance(mContext);
		synchronized (taskList) {
			
			// A client update task is queued only while CLU is enabled; a name matching neither
			// task adds nothing.
			if(taskName.equals(RepeatedTask.CLIENT_UPDATE_TASK.toString()) && configManager.getBooleanConfig(ConfigManager.Configuration.CLU_ENABLED)) {
				ClientUpdateTask clu = new ClientUpdateTask(context, null);
				taskList.add(clu);
			}
			if(taskName.equals(RepeatedTask.SUB_CHECKING_TASK.toString())) {
				SubscriptionTask st = new SubscriptionTask(mContext, null);
				taskList.add(st);
			}
		}
	}
	
	public void addAllTaskTypes() {
		//Add to the list different types of task 
		synchronized (taskList) {
			taskList.add(new ClientUpdateTask(mContext, null));
		}
	}
	
	public void executeTask() {
		// Drains the queue in insertion order, removing each task before it runs.
		while(taskList.size() > 0) {
			TaskBase taskBase = taskList.remove(0);
			taskBase.execute();
		}
	}
	
	public static void setInexactServiceAlarm(Context context, QuaveVexIntents wsIntent, Class<?> serviceClass, int alarmType, long triggerTime, boolean bUpdateExisting) {
		setInexactServiceAlarm(context, wsIntent.getIntentObj(), serviceClass, alarmType, triggerTime, bUpdateExisting);	
	}
	
	/**
	 * Sets alarm for this intent.
	 * @param context
	 * @param intent Appropriate changes in intent that define behavior, like, whether or not the pending intent should be created/recreated.
	 * @param serviceClass
	 * @param alarmType
	 * @param triggerTime
	 * @param bUpdateExisting Specify whether or not the Pending intent associated should be updated if it already exists
	 */
	public static void setInexactServiceAlarm(Context context, Intent intent, Class<?> serviceClass, int alarmType, long triggerTime, boolean bUpdateExisting) {		
		
		intent.setClass(context, serviceClass);
		PendingIntent pendingIntent = null;
		// Request code is always 0, so separate tasks need intents that differ, such as by action,
		// to keep separate alarms.
		if(bUpdateExisting) {
			//Just call update the pending intent
			pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else {
			//Check if the pending intent exists. If it doesn't, update it. If it does, then bail
			PendingIntent existingPendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
			// With update off, an alarm already pending for an equal intent is left as it is and
			// nothing new is set.
			if(existingPendingIntent == null) {
				pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
		}		
		if(pendingIntent != null) {
			DebugUtils.DebugLog(TAG, "Pending intent is not null and update existing is " + bUpdateExisting);
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// AlarmManager replaces any earlier alarm for the same pending intent.
			am.set(alarmType, triggerTime, pendingIntent);
		}
		else {
			DebugUtils.DebugLog(TAG, "Pending intent is null and update existing is " + bUpdateExisting);			
		}
	}
}
