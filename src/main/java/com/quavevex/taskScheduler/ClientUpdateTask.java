package com.quavevex.taskScheduler;

import android.content.Context;

import com.zenrivio.commands.BaseCommand;
import com.zenrivio.commands.Commands;
import com.quavevex.commands.CluCommand;
import com.quavevex.commands.CommandFactory;
import com.quavevex.core.services.BaseWSService;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.QuaveVexIntents;

/**
 * Sends the application version to the server in a CLU command and reschedules itself once the
 * reply has been handled.
 */
public class ClientUpdateTask extends ClientServerTask 
{	
	public static final String TAG = "ClientUpdateTask";
	
	private BaseWSService baseService;

	public ClientUpdateTask(Context context, BaseWSService baseService) 
	{
		super(context);
		this.baseService = baseService;
	}

	@Override
	public void execute() 
	{ 
		baseService.operationStart(TAG, "ClientUpdateTask is starting .... ");
		/*
		 * This task sends the CLU to the server. First create the CLU command, then add the version to it. Then send
		 * the command to the server through ServerCommandManager
		 */
		
		/* Get the version of the application */
		CluCommand clus = (CluCommand)CommandFactory.createWSCommand(mContext, Commands.CLU);
		String version = PhoneUtils.getApplicationVersion(mContext);
		clus.addKeyValue(CluCommand.Keys.ver.toString(), version);
		
		/* Send to the server */
		DebugUtils.DebugLog(TAG, "Sending command to server.....");
		DebugUtils.DebugLog(TAG, "Command = " + clus);
		
		// Rescheduling and operationEnded happen in executeAfterServerResponds, not after this
		// call.
		mSCM.sendCommandToServer(clus, false);

	}

	@Override
	public void scheduleNextTask()
	{
		/*
		 * we retrieve alarm time and repeat from configfile and appConfig.
		 */
		ConfigManager configManager = ConfigManager.getInstance(mContext);
		// When CLU is disabled no alarm is set, so the repeating updates stop here.
		if(configManager.getBooleanConfig(ConfigManager.Configuration.CLU_ENABLED)) 
		{
			long interval = configManager.getLongConfig(ConfigManager.Configuration.CLIENT_UPDATE_INTERVAL);
			setupAlarmForNextTask(QuaveVexIntents.CLIENT_UPDATE_TASK.getIntentObj(),interval);
		}
	}


	@Override
	public boolean executeAfterServerResponds(Context context, String strServerResponse, BaseCommand[] cmds) 
	{
		DebugUtils.DebugLog(TAG, "Reply from server = " + strServerResponse);
		// Only a CLU command at the head of the reply is executed; any other reply still
		// reschedules and ends the operation.
		if ( cmds != null && cmds.length > 0 && cmds[0] instanceof CluCommand )
		{
			CluCommand clu = (CluCommand)cmds[0];
			clu.executeCommand();
		}
		scheduleNextTask();
		baseService.operationEnded(TAG, "ClientUpdateTask ended");
		return true;
	}
	
}
