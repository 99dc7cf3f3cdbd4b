/*
 * Handles an update-notice command. It reads the packet size sz, and when that is nonzero it picks
 * an update URL: the configured CLU_URL, or the command's url key as a fallback. It saves that URL
 * through the policy manager and posts a notification that opens the URL when tapped. Before the
 * command is sent, populateKeysWithDefaultValues fills key asp from tablet or phone config.
 */
package com.quavevex.commands;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.commands.BaseCommand;
import com.quavevex.R;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.utils.ApplicationUtils;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.DisplayUtils;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.StringUtils;

public class CluCommand extends WSBaseCommand
{
      public static final String TAG = "CluCommand";
	//command keys
	public enum Keys{ver, sz, sv, url, asp};

	public CluCommand(String commandId, Context context) 
	{
		super(commandId, context);
		// Marks the command as outgoing to the server; CommandParser.parseOneCommandString
		// overrides this with INCOMING_FROM_SERVER when it builds a command from server text.
		mDirection = BaseCommand.Direction.OUTGOING_SERVER_CMD;
	}
	
	protected void internalCommandExecution() {
		
		DebugUtils.DebugLog(TAG, "Dispaly updated verions message...");
		
		int packetSize = 0;
		
		try {
			// A missing or non-numeric sz throws here, and the command ends without posting any
			// notification.
			packetSize =Integer.parseInt(getValue(Keys.sz.toString()));
		}
		catch(Exception exception){
			DebugUtils.ErrorLog(TAG, "Exception catched while parsing packet size integer", exception);
			return;
		}
		
		// Only exactly 0 means no update; for example, sz 512 proceeds, and so does a negative
		// size.
		if (packetSize == 0){
			DebugUtils.DebugLog(TAG, "No update. Quiting...");
			return;
		}
		
		// Clears a previously set updated state before the new update is announced.
		if (mPolicyManager.isAppUpdated()){
			// reset if it was already set earlier
			mPolicyManager.setUpdatedAppState(false);
		}
		
		String updateURL = ConfigManager.getInstance(mContext).getStringConfig(ConfigManager.Configuration.CLU_URL);

		/*Fall back to the url sent with the command if none is configured or the market app is missing*/
		if(updateURL.equals("") || (updateURL.toLowerCase().contains("market") && !ApplicationUtils.isAppExist(mContext, "com.android.vending")))
			updateURL = getValue(Keys.url.toString());			
		
		// The chosen URL is stored and then read back below, so the notification opens the stored
		// value.
		mPolicyManager.setCLU_URL(updateURL);
		
		String mAppName = mContext.getString(R.string.ws_app_name);
		String msg = StringUtils.populateResourceString(mContext.getString(R.string.ws_update_notification),  new String[]{mAppName});
		Intent openURLIntent = PhoneUtils.getOpenURLIntent(mContext, mPolicyManager.getCLU_Url() );  
		// The same 15 is used as the request code here and is also passed to displayNotification.
		// FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take this intent's extras.
		PendingIntent pendingIntent =  PendingIntent.getActivity(
								mContext,
				                 15, 
				                 openURLIntent,
				                 PendingIntent.FLAG_UPDATE_CURRENT);
		
		DisplayUtils.displayNotification(mContext,msg,15,pendingIntent);
		
		DebugUtils.DebugLog(TAG, "Update URL = "+updateURL);
	}
	/**
	 * Sets key asp from AFFID_SKU_PAIR_TAB when the policy manager reports a tablet, and from
	 * AFFID_SKU_PAIR otherwise.
	 */
	public void populateKeysWithDefaultValues() {		
		boolean isTablet =mPolicyManager.isTablet();
		
		ConfigManager configManager=ConfigManager.getInstance(mContext);
		if(isTablet) {	
			addKeyValue(Keys.asp.toString(), configManager.getStringConfig(ConfigManager.Configuration.AFFID_SKU_PAIR_TAB));
		} else {			
			addKeyValue(Keys.asp.toString(), configManager.getStringConfig(ConfigManager.Configuration.AFFID_SKU_PAIR));
		}
	}

	/**
	 * Returns null, so this command supplies no SMS acknowledgement text.
	 */
	protected String smsCommandAck() {
		return null;
	}
}
