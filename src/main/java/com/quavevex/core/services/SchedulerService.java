package com.quavevex.core.services;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.taskScheduler.AutoBackupTask;
import com.quavevex.taskScheduler.ClientUpdateTask;
import com.quavevex.taskScheduler.MigrationTask;
import com.quavevex.taskScheduler.SubscriptionTask;
import com.quavevex.taskScheduler.TaskBase;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.QuaveVexIntents;

public class SchedulerService extends BaseWSService {
	private static final String TAG = "SchedularService"; 
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	protected void handleRequest(Intent intent) {
		DebugUtils.DebugLog(TAG, "Intent = " + QuaveVexIntents.getIntent(intent.getAction().toString()));
		switch (QuaveVexIntents.getIntent(intent.getAction())) {
			case CLIENT_UPDATE_TASK:
				ClientUpdateTask clu = new ClientUpdateTask(getApplicationContext(), this);
				executeTask(intent, clu);
				break;
			case AUTO_BACKUP_TASK:
				PolicyManager policyManager = PolicyManager.getInstance(getApplicationContext());
				if(policyManager.isAutoBackupEnabled()){
					AutoBackupTask autoBackupTask = new AutoBackupTask(getApplicationContext(), this);
					executeTask(intent, autoBackupTask);
				}
				break;
				
			case SUBSCRIPTION_CHECKING_TASK:
				executeTask(intent, new SubscriptionTask(getApplicationContext()));
				break;
			case MIGRATION_TASK:
				MigrationTask migrationTask = new MigrationTask(getApplicationContext());
				executeTask(intent, migrationTask);
				break;
		}
	}

	protected void executeTask(Intent intent, final TaskBase task) {
		new Thread() {
			public void run() {
				task.execute();
			}
		}.start();
	}


	public static void setupScheduledTasks(Context context){
		PolicyManager policyManager = PolicyManager.getInstance(context);
		if(policyManager.isActivated()){		
			ConfigManager configManager = ConfigManager.getInstance(context);
			
			if(configManager.getBooleanConfig(ConfigManager.Configuration.CLU_ENABLED)){
				Intent cluIntent = QuaveVexIntents.CLIENT_UPDATE_TASK.getIntentObj();
				context.startService(cluIntent);			
			}
			
			Intent subIntent = QuaveVexIntents.SUBSCRIPTION_CHECKING_TASK.getIntentObj();
			context.startService(subIntent);
		}
	}
}
