/*
 * Runs a remote or local lock. First it marks the device locked and saves the serialized command.
 * If the device is activated, it then shows or refreshes the lock screen and passes the command on
 * according to where it came from. populateKeyValuesFromPlainTextSMSCommand fills keys a, m and lr
 * from a plain-text SMS body and sets the direction that internalCommandExecution later switches
 * on. toString(boolean) turns the key table into "-key value" pairs. smsCommandAck picks the reply
 * text from the alarm flag. Keys must be filled, by SMS parsing or defaults, before execution,
 * because the intent extras and the stored command are built from them.
 */
package com.quavevex.commands;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.commands.BaseCommand;
import com.quavevex.R;
import com.quavevex.activities.LockPhone;
import com.quavevex.core.WSServerInterface;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.exceptions.SMSCommandException;
import com.quavevex.network.SMSManager;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.SDK5Utils;
import com.quavevex.utils.StringUtils;
import com.quavevex.utils.QuaveVexIntents;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * a - Alarm requested or not
 * m - message to show
 * lr - lock reason
 *
 */


@SuppressWarnings("rawtypes")
public class LockCommand extends WSBaseCommand
{
	private static final String TAG = "LockCommand";
	
	/**
	 * Distinct integer codes, one per cause of a lock, numbered 1 to 7.
	 */
	public static final int LOCK_REASON_NO_NETWORK = 1;
	public static final int LOCK_REASON_PT = 2;
	public static final int LOCK_REASON_LOCAL = 3;
	public static final int LOCK_REASON_SIM_CHANGE = 4;
	public static final int LOCK_REASON_SERVER_CMD = 5;
	public static final int LOCK_REASON_UNINSTALL_LISTENER_REMOVED = 6;
	public static final int LOCK_REASON_DEVICE_ADMIN_REMOVED = 7;
	
	/**
	 * Constant names are already lowercase, so toString() gives the exact key string used in
	 * addKeyValue, getValue and the serialized form.
	 */
	public enum Keys
	{
		m,
		a,
		lr
	};
	
	protected LockCommand(String mstredCommand, Context context) 
	{
		super(mstredCommand, context);
	}

	@Override
	protected void internalCommandExecution() 
	{
		//Set the device to locked. DO NOT SET THE UNLOCK FLAG at this point!
		mPolicyManager.setDeviceLocked(true, false);
		// This runs before the activation check, so the command is persisted even when no screen
		// is shown and nothing is sent.
		mPolicyManager.setStoredLockCommand(toString());
		
		//If not activated, just set locked state.
		if (mPolicyManager.isActivated())
		{
			/*
			 * If the lock screen is already showing, reuse it; otherwise start it.
			 */
			LockPhone lkPhone = LockPhone.lockPhoneActivity.get();
			
			DebugUtils.DebugLog(TAG, "Lock command is being executed");
			DebugUtils.DebugLog(TAG, "lkPhone = " + lkPhone);
			
            if (lkPhone == null)
            {
                Intent lockIntent = QuaveVexIntents.LOCK.getIntentObj();

                // The activity gets the full serialized command, the bare command name and every
                // key as its own extra, so it can read m, a and lr directly.
                lockIntent.putExtra("com.quavevex.command_str", toString());
				lockIntent.putExtra("com.quavevex.command", mstrCommand);

                Enumeration<String> keys = mKeyValues.keys();
                while (keys.hasMoreElements())
                {
                    String key = keys.nextElement();
                    lockIntent.putExtra(key, getValue(key));
                }
                
                // NEW_TASK is needed because mContext need not be an Activity context. SINGLE_TOP
                // keeps a second lock screen from stacking on one already at the top.
                lockIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                lockIntent.setClass(mContext, LockPhone.class);
                mContext.startActivity(lockIntent);

                /*
                 * We have the locking screen starting to show. Now query the master to do acknowledgements, command
                 * forwarding, etc.
                 */
            } 
            else
            {
				// The anonymous Runnable needs a final reference to this command. The view is
				// changed through runOnUiThread because activity views may only be touched on the
				// UI thread.
				final LockCommand command = this;
                lkPhone.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        lkPhone.initCommandVariables(command);
                        lkPhone.SetView(LockPhone.LockViews.LOCK_INITIAL_VIEW);
                    }
                });
            }
			
			switch (mDirection)
			{
				case OUTGOING_SERVER_CMD:
					break;
					
				case INCOMING_FROM_SERVER:
					// The direction is switched to OUTGOING_SERVER_ACK before addCommand, so the
					// queued command goes out as an acknowledgement. This command also listens for
					// the server's response.
					setupAck(true);
					
					mDirection = BaseCommand.Direction.OUTGOING_SERVER_ACK;
					
					WSServerInterface sendAck = new WSServerInterface(mContext, true);
					sendAck.setServerResponseListener(this);
					sendAck.addCommand(this);						
					sendAck.sendCommandsToServer();
					break;
					
				case INCOMING_PLAIN_TEXT:
					// A plain-text SMS lock first replies to the sender, then reports itself to
					// the server as an outgoing command.
					SMSManager.sendSMS(smsCommandAck(),
										mstrSenderAddress, 
										mContext,
										false);
						
					//Change the direction after sending the SMS ack.
					mDirection = BaseCommand.Direction.OUTGOING_SERVER_CMD;
						
					WSServerInterface sendCmd = new WSServerInterface(mContext, true);
					sendCmd.addCommand(this);						
					sendCmd.sendCommandsToServer();					
					break;
					
				case LOCAL:
					// A locally started lock is reported to the server. Only after sending is
					// setDeviceLocked called again, with true as its second argument instead of
					// the false used at the top.
					mDirection = BaseCommand.Direction.OUTGOING_SERVER_CMD;
					WSServerInterface sendCmdL = new WSServerInterface(mContext, false);
					sendCmdL.addCommand(this);
					sendCmdL.sendCommandsToServer();
					
					PolicyManager.getInstance(mContext).setDeviceLocked(true, true);
					break;

				default:
					break;
			}
		}		
	}

	@SuppressWarnings("unchecked")
	@Override
	public void populateKeyValuesFromPlainTextSMSCommand(
			String strSMSCommand,
			String strKeyTokenString) throws SMSCommandException 
	{
		// Words of the SMS are paired in order with the '|'-separated key names. For keys "m" and
		// body "alarm call me", a=1, then m="call", then m="call me", because words past the last
		// key are appended to that key's value with a space. An empty body makes the first
		// nextToken throw NoSuchElementException.
		StringTokenizer stSMS = new StringTokenizer(strSMSCommand, " ");
		StringTokenizer stKeys = new StringTokenizer(strKeyTokenString, "|");
		
		String strToken = stSMS.nextToken();
		
		if (strToken.equals("alarm"))
			addKeyValue(Keys.a.toString(), "1");
		else
			stSMS = new StringTokenizer(strSMSCommand, " ");
		
		String strKey = "";
		
		while (stSMS.hasMoreTokens())
		{
			strToken = stSMS.nextToken();
			
			if (stKeys.hasMoreTokens())
				strKey = stKeys.nextToken();
			else	//Add additional values to the last token
				strToken = getValue(strKey) + " " + strToken;

			addKeyValue(strKey, strToken);
		}
		
		//Check for a missing key
		if (stKeys.hasMoreTokens())
		{
			strToken = stKeys.nextToken();
			
			if (! strToken.equals(Keys.m.toString()))
				throw new SMSCommandException(1);
		}
		
		bIsPlainText = true;		
		// This direction sends internalCommandExecution into the SMS-reply branch.
		mDirection = BaseCommand.Direction.INCOMING_PLAIN_TEXT;
		
		DebugUtils.DebugLog(TAG, "populateKeyValuesFromSMSCommand - " + toString());
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void populateKeysWithDefaultValues() 
	{
		//populates the command with default values
		addKeyValue(Keys.a.toString().toLowerCase(), "0");
		
		String msg = PolicyManager.getInstance(mContext).getLockMessage();			
		String strContacts = PolicyManager.getInstance(mContext).getBuddyNumersAsString(true, true);
		
		if (strContacts.equals(""))
			strContacts = SDK5Utils.getSetupEmailAddress(mContext);
		
		msg = StringUtils.populateResourceString(msg, new String[] { strContacts });
		
		addKeyValue(Keys.m.toString().toLowerCase(), msg);
	}

	@SuppressWarnings("unchecked")
	@Override
	public String toString(boolean bIsOverSMS)
	{
		// When bIsOverSMS is true, the condition fails for every key, so only the command name is
		// returned. Otherwise every key except "pin" is appended, giving for example "lock -a 0 -m
		// Hi", in the enumeration order of mKeyValues rather than the enum order.
		StringBuilder commandString = new StringBuilder(20);
		
		commandString.append(mstrCommand);
		
		Enumeration<String> keys = mKeyValues.keys();

		while (keys.hasMoreElements())
		{
			String key = keys.nextElement();

			if (!key.equals("pin") && !bIsOverSMS) 
				commandString.append(" -").append(key.toLowerCase()).append(" ").append(mKeyValues.get(key));
		}
		
		return commandString.toString();		
	}	
	
    @Override
	public String smsCommandAck()
    {
    	String strVal = getValue(Keys.a.toString());
    	String strAck;
    	
    	// Only the exact value "1" picks the alarm acknowledgement. "0" or any other value gives
    	// the plain one.
    	if (strVal.equals("1"))
    		strAck = mContext.getString(R.string.ws_lock_sms_plain_text_alarm_ack);
    	else
    		strAck = mContext.getString(R.string.ws_lock_sms_plain_text_ack);
    	
    	return strAck;        	
    }	    
}
