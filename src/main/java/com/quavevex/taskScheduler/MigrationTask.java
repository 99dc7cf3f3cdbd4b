package com.quavevex.taskScheduler;

import android.app.AlarmManager;
import android.content.Context;

import com.zenrivio.commands.BaseCommand;
import com.zenrivio.commands.Commands;
import com.zenrivio.network.NetworkError;
import com.quavevex.commands.CommandFactory;
import com.quavevex.commands.MActivateCommand;
import com.quavevex.core.services.SchedulerService;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.encryption.AESEncryption;
import com.quavevex.exceptions.UseConfigSpecificMethod;
import com.quavevex.network.NetworkManager;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.NumberUtils;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.QuaveVexIntents;

/**
 * Posts an encrypted activation command flagged as a migration directly over HTTP and retries
 * every six hours until activation succeeds.
 */
public class MigrationTask extends ClientServerTask {

	private static final String TAG = "MigrationTask";
	
	MActivateCommand mactivate;
	/**
	 * Field initializers run after super(context), so mContext is already set here.
	 */
	PolicyManager policyManager = PolicyManager.getInstance(mContext);
	ConfigManager configManager = ConfigManager.getInstance(mContext);
	
	public MigrationTask(Context context) {
		super(context);
	}

	
	/*
	 * Handles the decoded migration reply. The mactivate command is posted directly in execute()
	 * and not through the regular server command manager, so this is called from handleServerResponse.
	 */
	@Override
	public boolean executeAfterServerResponds(Context context,
			String strReply, BaseCommand[] cmds) {

		// mactivate is created in execute, so this must only run after execute has built it.
		if ( cmds != null && cmds.length >= 1 && cmds[0] instanceof MActivateCommand )
		{
			mactivate.populateKeysFromCommand(cmds[0]);
		}
		else
		{
			mactivate.addKeyValue(MActivateCommand.Keys.su, "0");
		}


		// On failure a retry is scheduled; on success the migration flag is cleared so the task is
		// not needed again.
		if ( mactivate.isActivationSuccess() == false )
		{
			// Failure to activate, schedule the next task
			scheduleNextTask();
		}
		else
		{
			DebugUtils.DebugLog(TAG, "Migration task is successful");
			// Success, do not start the task again, migration is complete
			policyManager.setMigrationRequiredment(false);
			
			// Apply the new token as the build tag
			try {
				String strSessionToken = configManager.getConfig(ConfigManager.Configuration.MIGRATION_V4_NEW_TOKEN).toString();
				configManager.setConfig(ConfigManager.Configuration.BUILD_TAG, strSessionToken);
			} catch (UseConfigSpecificMethod e) { 
				e.printStackTrace();
			}
			// The PIN added in execute is taken out before the command is executed locally.
			mactivate.removeKey(MActivateCommand.Keys.p.toString());
		
			mactivate.executeCommand();
		}
		
		
		return true;
	}

	@Override
	public void execute() {
		DebugUtils.DebugLog(TAG, "Running migration task");
		
		/* Get the MActivate command to be activated */
		mactivate = (MActivateCommand)CommandFactory.createWSCommand(mContext, policyManager.isTablet() ? Commands.MTACTIVATE : Commands.MACTIVATE);

		/* Try populating the PIN */
		mactivate.addKeyValue(MActivateCommand.Keys.p, policyManager.getUserPIN());
	
		/* Indicate that this is a migration launch */
		mactivate.addKeyValue(MActivateCommand.Keys.mig, "1");
		
		/* Put the asp */
		mactivate.addKeyValue(MActivateCommand.Keys.asp.toString(), configManager.getStringConfig(ConfigManager.Configuration.AFFID_SKU_PAIR));
		
		/* put the email address ( considering the fact that the email might have changed */
		String strEmail = policyManager.getUserEmail();
		if ( strEmail != null && strEmail.length() > 0 )
		{
			mactivate.addKeyValue(MActivateCommand.Keys.ae.toString(), strEmail);
		}
		
		/* Activate with IMSI */
		String strIMSI = PhoneUtils.getCurrentIMSI(mContext);
		if ( strIMSI != null && strIMSI.length() > 2 )
		{
			mactivate.addKeyValue(MActivateCommand.Keys.s.toString().toLowerCase(), strIMSI);
		}
		
		DebugUtils.DebugLog(TAG, "Tactivate command created");
		
		NetworkManager netM = new NetworkManager(mContext, null);
		String strURLCommands = mactivate.toString();
		
		/* Put in the template headers */
		/* For the time being, forcing options to be '0' */
		String strSessionIdentifier = "AAAA";
		
		try
		{
			// Order matters: header and commands are encrypted together, then the token and
			// session identifier are put in front, then everything is URL encoded, and the server
			// URL is added last so it stays unencoded.
			strURLCommands = NumberUtils.GetBaseNumberStringfromLong(0, 3) + strURLCommands;
			strURLCommands = AESEncryption.CBCEncryptAndBase64Encode(strURLCommands, configManager.getConfig(ConfigManager.Configuration.ENC_BASE_KEY).getValue());
			strURLCommands = configManager.getConfig(ConfigManager.Configuration.MIGRATION_V4_NEW_TOKEN).getValue() + strSessionIdentifier + strURLCommands;
			strURLCommands = NetworkManager.URLEncode(strURLCommands);
			strURLCommands = configManager.getConfig(ConfigManager.Configuration.SERVER_URL).getValue() + strURLCommands;
			DebugUtils.DebugLog(TAG, "FULL URL = " + strURLCommands);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		
		/* Send data to the server through an HTTP post */
		NetworkError error = NetworkError.NO_ERROR;
		String strReply = null;
		try
		{
		 // Any exception from the post counts as NOT_AVAILABLE, which leads to a retry.
		 strReply = netM.sendHttpPost(strURLCommands);
		}
		catch(Exception e)
		{
			error = NetworkError.NOT_AVAILABLE;
			e.printStackTrace();
		}
		handleServerResponse(strReply, error);

		
	}
	
	
	private void handleServerResponse(String strReply, NetworkError error)
	{
		String strDecResponse;
		if ( error != NetworkError.NO_ERROR )
		{
			// Something went wrong, do nothing - should schedule the next request
			scheduleNextTask();
		}
		else
		{
			
			DebugUtils.DebugLog(TAG, "Reply from the server - " + strReply + " : Error - " + error);
			/* take out the portions between <body> and </body> */
			int nIndex1 = strReply.indexOf("<body>");
			int nIndex2 = strReply.indexOf("</body>");
			DebugUtils.DebugLog(TAG, "nIndex1 = " + nIndex1 + " nIndex2 = " + nIndex2);
			
			if ( nIndex1 == -1 || nIndex2 == -1 )
			{
				/* Indicates that the server reply was wrong - schedule the next task */
				scheduleNextTask();
			}
			else
			{
				// Example: "<body>TOKENxyzCMD</body>" gives "TOKENxyzCMD".
				strDecResponse = strReply.substring(nIndex1 + "<body>".length(), nIndex2);
				
				// Replies shorter than 3 characters are treated as invalid and retried.
				if ( strDecResponse.length() < 3 )
				{
					/* The response is incorrect - schedule the next task */
					scheduleNextTask();
				}
				else
				{
					/* Strip the token and the 3-character header */
					try {
						// Removes the token, then the 3-character header; with a 5-character
						// token, "TOKENxyzCMD" becomes "CMD".
						strDecResponse = strDecResponse.substring(configManager.getConfig(ConfigManager.Configuration.MIGRATION_V4_NEW_TOKEN).getValue().length()).substring(3);
					} catch (UseConfigSpecificMethod e) {
						e.printStackTrace();
						scheduleNextTask();
						return;
					}
					DebugUtils.DebugLog(TAG, "strReply = " + strDecResponse);
					/* We have now got a complete command, we can treat it as if it was successfully posted to the server */
					executeAfterServerResponds(mContext, strDecResponse, null);
				}
			}
			
		}
	}

	@Override
	public void scheduleNextTask() {
		DebugUtils.DebugLog(TAG, "Migration failed, schedule next one");
		// 6*60*60*1000 = 21,600,000 ms, six hours from now; updateExisting replaces any earlier
		// pending retry.
		TaskBase.setInexactServiceAlarm(mContext, QuaveVexIntents.MIGRATION_TASK.getIntentObj(), SchedulerService.class, AlarmManager.RTC, System.currentTimeMillis() + 6*60*60*1000, true);
	}
	

	
}
