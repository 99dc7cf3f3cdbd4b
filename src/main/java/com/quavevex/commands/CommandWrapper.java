/*
 * Static helpers that build commands through CommandFactory and then either queue them for local
 * handling or send them to the server. Lock, wipe, location and generic commands go into the
 * CommandService queue. A HANDLE_NEW_REQ intent with a count of 1 then starts the handler service
 * that processes the queue. Unlock runs its command directly instead of queueing it. Subscription
 * and user-update commands are each wrapped in a new WSServerInterface and sent at once. Auth SIM
 * is either sent over SMS or parked in the shared static receiver until a connectivity-change
 * broadcast arrives.
 */
package com.quavevex.commands;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.zenrivio.commands.BaseCommand;
import com.zenrivio.commands.Commands;
import com.quavevex.core.WSServerInterface;
import com.quavevex.core.services.BaseWSService;
import com.quavevex.core.services.CommandService;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.network.NetworkManager;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.SDK5Utils;
import com.quavevex.utils.StringUtils;
import com.quavevex.utils.QuaveVexIntents;

public class CommandWrapper {

	static private final String TAG = "CommandWrapper";
	
	// receiver used to send the auth SIM command when the connectivity changes
	public static AuthSIMBroadcastReceiver authSimBroadcastReceiver = new AuthSIMBroadcastReceiver(); 
	
	
	static public void lockPhone(Context context, boolean bIsLocal) {
		// Uses lock reason 0, so the lr key ends up as "0".
		lockPhone(context, bIsLocal, 0);
	}
	
	/**
	 * Does nothing unless the policy is activated. A non-local call marks the command as coming
	 * from the server, while a local call keeps the direction CommandFactory gave it.
	 */
	static public void lockPhone(Context context, boolean bIsLocal, int nReason) {
		PolicyManager polSingleton = PolicyManager.getInstance(context);
		
		if (polSingleton.isActivated()) {
			DebugUtils.DebugLog(TAG, "The phone is about to be locked");
			String msg =  polSingleton.getLockMessage();
			String strContacts = polSingleton.getBuddyNumersAsString(true,//sms 
						  true);//email
			// With no buddy contacts at all, the email account set up on the device is used as the
			// contact string instead.
			if (strContacts.equals("")){
				strContacts=SDK5Utils.getSetupEmailAddress(context);
			}
			// The lock message is a template, and the contact string is passed as its single
			// argument.
			msg = StringUtils.populateResourceString(msg,
					new String[]{strContacts});
					
			boolean soundAlarm = polSingleton.getAlarmOnLockPolicy();
			
			LockCommand lkCmd = (LockCommand) CommandFactory.createWSCommand(context, Commands.LK);
			lkCmd.addKeyValue(LockCommand.Keys.m.toString(), msg); 
			// The alarm flag travels as a string: "1" means sound the alarm, "0" means don't.
			lkCmd.addKeyValue(LockCommand.Keys.a.toString(), soundAlarm?"1":"0"); 
			// The reason is stringified by concatenation, so for example nReason 3 becomes "3".
			lkCmd.addKeyValue(LockCommand.Keys.lr.toString(), ""+nReason); 
			if(!bIsLocal) {
				lkCmd.setDirection(BaseCommand.Direction.INCOMING_FROM_SERVER);
			}
			
			CommandService.addCommandToExecute(lkCmd);	
			
			// notify the handler service to start processing the new elements
			context.startService(new Intent(QuaveVexIntents.HANDLE_NEW_REQ.toString()).putExtra(QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1));
		}
	}

	/**
	 * This variant skips the activation check and the policy lookups. The caller supplies the
	 * message and the alarm flag, and the direction stays at the factory default.
	 */
	static public void lockPhone(Context context, String msg, boolean soundAlarm, int nLockReason) {
		LockCommand lkCmd = (LockCommand) CommandFactory.createWSCommand(context, Commands.LK);

		DebugUtils.DebugLog(TAG, "The phone is about to be locked");
		lkCmd.addKeyValue(LockCommand.Keys.m.toString(), msg);
		lkCmd.addKeyValue(LockCommand.Keys.a.toString(), soundAlarm ? "1" : "0");
		lkCmd.addKeyValue(LockCommand.Keys.lr.toString(), "" + nLockReason);

		CommandService.addCommandToExecute(lkCmd);

		// notify the handler service to start processing the new elements
		context.startService(new Intent(QuaveVexIntents.HANDLE_NEW_REQ.toString()).putExtra(QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1));
	}
	
	static public void unlockPhone(Context context) {
		UnlockCommand unlkCmd = (UnlockCommand) CommandFactory.createWSCommand(context, Commands.ULK);
		// Runs immediately on the calling thread rather than through the CommandService queue, so
		// the policy resets below happen only after the unlock command has executed.
		unlkCmd.executeCommand();
		// after unlocking the phone is safe to reset the unsafe sim inserted time
		DebugUtils.DebugLog(TAG, "Phone unlock, setting unsafe sim inserted time to 0");
		PolicyManager.getInstance(context).setUnsafeSimInsertedTime(0L);
		
		// Clears the stored latest contact ID by setting it to -1, alongside the SIM-time reset.
		PolicyManager.getInstance(context).setLatestContantID(-1);
	}
	
	
	/**
	 * Send the auth SIM Command
	 * @param context : the context used to create and send the command
	 * @param bSendOverSMSOnly : should send this command over sms? 
	 * @param bIsLocked
	 * @param bNoSIM : No SIM command sent?
	 * @param baseService : if sent from a service then this service will be the listener
	 */
	static public void sendAuthSIM(Context context, boolean bSendOverSMSOnly, boolean bIsLocked, boolean bNoSIM, BaseWSService baseService) {
		DebugUtils.DebugLog(TAG, "Sending auth SIM. Over SMS is :"+bSendOverSMSOnly);
		AuthSimCommand authSimCommand = (AuthSimCommand)CommandFactory.createWSCommand(context, Commands.AUTHSIM);
		// il carries the locked state as "1" or "0".
		authSimCommand.addKeyValue(AuthSimCommand.Keys.il.toString(), bIsLocked?"1":"0");
		
		if (bNoSIM) {
			// The s key is added only for the no-SIM case; otherwise the command does not carry it
			// at all.
			authSimCommand.addKeyValue(AuthSimCommand.Keys.s.toString(), "nosim");
		}

		WSServerInterface sendAuthSim = new WSServerInterface(context, false);
		// The command is added before the branch so both paths work from the same interface,
		// including the deferred send done later by the receiver.
		sendAuthSim.addCommand(authSimCommand);
		
		if(bSendOverSMSOnly) {
			// If the SMS send throws, the exception is only logged, and the operationEnded call
			// below is skipped.
			try{
			sendAuthSim.sendCommandToServerOverSMS(context, authSimCommand);
			
			// baseService may be null when the caller is not a service; in that case nobody is
			// notified.
			if(null != baseService) {
				baseService.operationEnded(TAG, "Send AUTH SIM");     
			}
			}catch (Exception e) {
				DebugUtils.ErrorLog(TAG, "", e);
			}
		}else{
			// register the receiver so the command is sent once the connectivity changes
			authSimBroadcastReceiver.setServerInterface(sendAuthSim);
			authSimBroadcastReceiver.setBaseServer(baseService);
			// The receiver instance is static, so the two setters above replace whatever an
			// earlier call stored before this registration.
			context.registerReceiver(authSimBroadcastReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		}
	}

	
	/**
	 * Queued the same way as a lock, but without any policy check here.
	 */
	static public void wipeData(Context context) {
		WipeCommand wipeCommand = (WipeCommand) CommandFactory.createWSCommand(context, Commands.WIPE);
		
		CommandService.addCommandToExecute(wipeCommand);	
		
		// notify the handler service to start processing the new elements
		context.startService(new Intent(QuaveVexIntents.HANDLE_NEW_REQ.toString()).putExtra(QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1));
	}
	
	
	static public void sendLocationToBuddies(Context context) {
		LocationCommand locCommand = (LocationCommand) CommandFactory.createWSCommand(context, Commands.L);
		// The sender address is the literal "allbuddies" rather than a phone number, and the
		// direction is set before the command is queued.
		locCommand.setSenderAddr("allbuddies");
		locCommand.setDirection(BaseCommand.Direction.INCOMING_PLAIN_TEXT);
		CommandService.addCommandToExecute(locCommand);
		
		// notify the handler service to start processing the new elements
		context.startService(new Intent(QuaveVexIntents.HANDLE_NEW_REQ.toString()).putExtra(QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1));
	}
	
	static public void sendSubscriptionToServer(Context context) {
		// Sent immediately rather than queued. true is passed as the interface's second argument,
		// whereas the mobile-code and auth SIM senders pass false.
		WSServerInterface sendSUB = new WSServerInterface(context, true);
		WSBaseCommand subCommand = CommandFactory.createWSCommand(context, Commands.SUB);
		sendSUB.addCommand(subCommand);
		sendSUB.sendCommandsToServer();
	}
	
	
	/**
	 * Opens the purchase URL built from the SERVER_BUY_URL template in a browser via the activity.
	 * Any exception, including one from a config lookup, is logged and no activity is started.
	 */
	static public void startBSCommandInBrowser(Context context,Activity activity)
	{
		try
		{
			ConfigManager configManager = ConfigManager.getInstance(context);
			String strURL = configManager.getConfig(ConfigManager.Configuration.SERVER_BUY_URL).getValue();
			// The template takes two arguments in order: the encryption key ID as a string, then
			// the URL-encoded phone identifier with every '-' replaced by '~'. For example,
			// "ab-cd" becomes "ab~cd" before it is encoded.
			strURL = StringUtils.populateResourceString(strURL,
					new String[]{configManager.getConfig(ConfigManager.Configuration.ENC_KEY_ID).toString(),
						NetworkManager.URLEncode(PhoneUtils.getPhoneIdentifier().replace('-','~'))
						});
			DebugUtils.DebugLog(TAG, "Hitting URL in the browser - " + strURL);
			Intent bsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
			activity.startActivity(bsIntent);
		} catch (Exception e) {
			DebugUtils.ErrorLog(TAG, "Exception in sending BS to server", e);
		} 
	}
    
    /**
     * Reports the phone identifier as the mc key of a UU command, sent at once.
     */
    static public void sendMobileCodeUUtoServer(Context context) {
		WSServerInterface wsServerInterface = new WSServerInterface(context, false);
		WSBaseCommand userUpdate = CommandFactory.createWSCommand(context, Commands.UU);
		userUpdate.addKeyValue(UserUpdateCommand.Keys.mc.toString(), PhoneUtils.getPhoneIdentifier());
		wsServerInterface.addCommand(userUpdate);
		wsServerInterface.sendCommandsToServer();
	}
	
	/**
	 * The buddy and email updates are separate UU commands, each carrying one key, b or e, whose
	 * value comes from PolicyManager.
	 */
	static public void sendBuddyUUtoServer(Context context) {
		WSServerInterface buddies = new WSServerInterface(context, true);
		WSBaseCommand userUpdate = CommandFactory.createWSCommand(context, Commands.UU);
		userUpdate.addKeyValue(UserUpdateCommand.Keys.b.toString(), PolicyManager.getInstance(context).getBuddyInfoForUU());
		buddies.addCommand(userUpdate);
		buddies.sendCommandsToServer();
	}
	
	static public void sendEmailToServer(Context context) {
		WSServerInterface sendEmail = new WSServerInterface(context, true);
		WSBaseCommand userUpdate = CommandFactory.createWSCommand(context, Commands.UU);
		userUpdate.addKeyValue(UserUpdateCommand.Keys.e.toString(), PolicyManager.getInstance(context).getUserEmail());
		sendEmail.addCommand(userUpdate);
		sendEmail.sendCommandsToServer();
	}
	
	/**
	 * Adds a command to the command service queue and notifies the service to process it.
	 * @param applicationContext
	 * @param command
	 */
	static public void executeCommand(Context applicationContext, BaseCommand command){
		CommandService.addCommandToExecute(command);
		// The extra's count of 1 matches the single command just queued.
		applicationContext.startService(new Intent(QuaveVexIntents.HANDLE_NEW_REQ.toString()).putExtra(QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1));
	}

	/**
	 * will send a command to the server using WSServerInterface without scheduling
	 * @param context
	 * @param cmd
	 * @param bCanUseSMS
	 */
	public static void sendCommandToServer(Context context, WSBaseCommand cmd, boolean bCanUseSMS) {
		// Unlike executeCommand, this bypasses the CommandService queue and sends through a new
		// interface.
		WSServerInterface wsi = new WSServerInterface(context, bCanUseSMS);
		wsi.addCommand(cmd);
		wsi.sendCommandsToServer();
	}
	
}
