package com.quavevex.commands;

import android.content.Context;

import com.zenrivio.commands.BaseCommand;
import com.zenrivio.lib.ComponentInfo;
import com.zenrivio.network.NetworkError;
import com.zenrivio.network.ServerResponseListener;
import com.quavevex.core.HeartBeatScheduler;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.exceptions.SMSCommandException;
import com.quavevex.utils.DateUtils;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.PhoneUtils;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * A command is a name plus a key/value table, serialised as "name -key value -key value".
 * The table, the direction, the ack keys and the key/value forms are those of the zenrivio
 * BaseCommand; this class adds execution, the plain-text SMS forms and the ack footer.
 */
public abstract class WSBaseCommand extends BaseCommand implements ServerResponseListener {
	private enum FooterHTTPKeys {
		bat, tsp
	}// bat -> battery status // tsp -> timestamp

	// Constants
	public static final String INTENT_EXTRA_COMMAND = "com.quavevex.command";
	public static final String INTENT_EXTRA_WHOLE_COMMAND = "com.quavevex.command_str";

	// Command Counters
	public static Integer commandCounter = new Integer(0);

	boolean bIsPlainText = false; // True if the command was received as a plain text sms

	String mstrSenderAddress = null; // object to hold the sender address

	boolean bRunInSeparateThread = false; // True if Command is set to run in
											// separate thread

	boolean mbAddToCommandQueue = true;

	protected PolicyManager mPolicyManager;

	public WSBaseCommand(String strCommand, Context c) {
		super(strCommand, ComponentInfo.COMPONENT_WS, c);
		mPolicyManager = PolicyManager.getInstance(mContext);

		populateKeysWithDefaultValuesBase();
	}

	/**
	 * Copies every key of the given command (a server reply) into this one.
	 */
	public void populateKeysFromCommand(BaseCommand cmd) {
		Enumeration<String> keys = cmd.getAllKeys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			addKeyValue(key, cmd.getValue(key));
		}
	}

	/**
	 * This method is responsible for command execution. Default behavior
	 * subclass need to add its own implementation by overriding
	 * <code>internalCommandExecution</code>
	 */
	public void executeCommand() {
		// The counter tracks commands in flight; hasCommandRunning and the Wi-Fi check depend on
		// it.
		increaseCmdCounter();
		DebugUtils.DebugLog("BaseCommand", "Cmd = " + toString());
		internalCommandExecution();
		// Acks are decreased in ServerResponded once the server replies.
		if (mDirection != Direction.OUTGOING_SERVER_ACK) // Ack will be decreased later
															// on
			decreaseCmdCounter();
	}

	protected abstract void internalCommandExecution();

	/**
	 * Device id and footer keys go in first, so subclass defaults can overwrite them. This runs
	 * from the constructor, before subclass field initialisers.
	 */
	private void populateKeysWithDefaultValuesBase() {
		addKeyValue(FooterKeys.i.toString(), PhoneUtils.getDeviceId(mContext));
		addFooterHTTPkeys();
		populateKeysWithDefaultValues();
	}
	
	private void addFooterHTTPkeys() {
		addKeyValue(FooterHTTPKeys.tsp, DateUtils.getCurrentUTCDate());
		// The battery level is added on its own thread, so "bat" may not be present yet if the
		// command is serialised right away.
		Thread batteryThread = new Thread() {
			public void run() {
				addKeyValue(FooterHTTPKeys.bat, Integer.toString(PhoneUtils.getBatteryLevel(mContext)));	
			}
		};
		batteryThread.start();
	}

	public abstract void populateKeysWithDefaultValues();

	public void populateKeyValuesFromCommandString(String AsciiStr) {		
		// For example, "CMD -ver 2 -s x" splits into "CMD ", "ver 2 " and "s x", and the first
		// token is dropped. Every later token needs a space between key and value.
		StringTokenizer st = new StringTokenizer(AsciiStr, keyValPrefix);
		st.nextToken(); // Throw away the first token
		while (st.hasMoreElements()) {
			String keyValString = st.nextToken();
			int spaceIndex = keyValString.indexOf(" ");
			addKeyValue(keyValString.substring(0, spaceIndex).trim(), keyValString.substring(spaceIndex).trim());
		}
		// The timestamp and battery level are taken again after parsing, replacing any received
		// values.
		addFooterHTTPkeys();
	}

	/**
	 * Plain text command will have all the values without keys, separated by
	 * spaces. Keys are given separately, separated by "|".
	 * 
	 * @param strSMSCommand
	 *            Actual command
	 * @param strKeyTokenString
	 *            Keys without values
	 * @throws SMSCommandException
	 */
	protected void populateKeyValuesFromPlainTextSMSCommand(String strSMSCommand, String strKeyTokenString) throws SMSCommandException {
		StringTokenizer stSMS = new StringTokenizer(strSMSCommand, " "); // command
		StringTokenizer stKeys = new StringTokenizer(strKeyTokenString, "|"); // key
		String strKey = "";

		while (stSMS.hasMoreTokens()) {
			String strToken = stSMS.nextToken();

			if (stKeys.hasMoreTokens())
				strKey = stKeys.nextToken();
			else {
				strToken = " " + getValue(strKey);
			}
			addKeyValue(strKey, strToken);
		}

		// Fewer SMS tokens than keys is rejected with error 1.
		if (stKeys.hasMoreTokens())
			throw new SMSCommandException(1);

		bIsPlainText = true;

		mDirection = Direction.INCOMING_PLAIN_TEXT;
		DebugUtils.DebugLog(WSBaseCommand.class.getName(), "populateKeyValuesFromSMSCommand - " + toString());
	}

	public boolean isPlainTextRequest() {
		return bIsPlainText;
	}

	/**
	 * Return command string for command directed to server or when command
	 * needs to be sent back off over sms.
	 * 
	 * @return Command string to pass to server
	 */
	@Override
	public String toString(boolean bIsOverSMS) {
		StringBuilder commandString = new StringBuilder(20);

		// Append command
		commandString.append(mstrCommand);
		// Hashtable enumeration order is unspecified, so key order in the string is not fixed.
		Enumeration<String> keys = mKeyValues.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			// The pin value is never serialised.
			if (key.equals("pin")) 
				continue;
			
			if (bIsOverSMS) {
				// Over SMS, the battery, timestamp and LockCommand's m key are left out to keep
				// the message short.
				if ((key.equals(com.quavevex.commands.LockCommand.Keys.m.toString()) && this instanceof com.quavevex.commands.LockCommand) 
						|| key.equals(FooterHTTPKeys.bat.toString())
						|| key.equals(FooterHTTPKeys.tsp.toString()))
				{
					continue; // These key need not be sent over sms ack/
				}
			}

			commandString.append(" ").append(keyValPrefix).append(key.toLowerCase()).append(" ").append(mKeyValues.get(key));
		}
		return commandString.toString();
	}

	/**
	 * Builds the ack string from the ack and footer keys only, to keep the
	 * ack small. The same form goes over HTTP and SMS.
	 * 
	 * @return the ack string
	 */
	@Override
	protected String getACKString(boolean bIsOverSMS) {
		// Plain-text requests use the subclass's smsCommandAck text instead, which may be null or
		// empty.
		if (isPlainTextRequest()) {
			return smsCommandAck();
		} else {
			StringBuilder commandString = new StringBuilder(20);

			String strVal;
			// Append command
			commandString.append(mstrCommand);

			// Append result
			for (AckKeys key : AckKeys.values()) {
				strVal = getValue(key.toString());

				if (null != strVal) {
					commandString.append(" ").append(keyValPrefix).append(key.toString()).append(" ").append(strVal);
				}
			}

			for (FooterKeys key : FooterKeys.values()) {
				strVal = getValue(key.toString());

				if (null != strVal) {
					commandString.append(" ").append(keyValPrefix).append(key.toString()).append(" ").append(strVal);
				}
			}

			for (FooterHTTPKeys key : FooterHTTPKeys.values()) {
				strVal = getValue(key.toString());

				if (null != strVal)
					commandString.append(" ").append(keyValPrefix).append(key.toString()).append(" ").append(strVal);

			}

			return commandString.toString();
		}
	}

	protected abstract String smsCommandAck();

	public void setSenderAddr(String strSenderAddr) {
		mstrSenderAddress = strSenderAddr;
	}

	public boolean runThreaded() {
		return bRunInSeparateThread;
	}

	/**
	 * To make a command thread, call this function
	 * 
	 * @param bRunThreaded
	 */
	public void setThreaded(boolean bRunThreaded) {
		bRunInSeparateThread = bRunThreaded;
	}

	public void increaseCmdCounter() {
		synchronized (commandCounter) {
			commandCounter++;
		}
	}

	public void decreaseCmdCounter() {
		synchronized (commandCounter) {
			commandCounter--;
			DebugUtils.DebugLog("BaseCommand", "Decrease CMD counter, cmd = " + toString());
			DebugUtils.DebugLog("BaseCommand", "Command counter = " + commandCounter);
			// Extra decreases are clamped at zero.
			if (commandCounter < 0) {
				commandCounter = 0;
			}
		}
		// When the last non-heartbeat command finishes, the Wi-Fi disabling check runs.
		if (!(this instanceof HeartBeatCommand) && commandCounter == 0) {
			HeartBeatScheduler.checkDisablingWifi(mContext);
		}
	}

	public static boolean hasCommandRunning() {
		synchronized (commandCounter) {
			DebugUtils.DebugLog("BaseCommand", "Command counter = " + commandCounter);
			return !commandCounter.equals(0);
		}
	}

	@Override
	public void ServerResponded(BaseCommand[] cmd, String strReply, NetworkError networkError) {
		// The server reply ends the command, balancing the increase made in executeCommand.
		decreaseCmdCounter();
	}

	public boolean addToCommandQueue() {
		return mbAddToCommandQueue;
	}

	public void setAddToCommandQueue(boolean bAddToCommandQueue) {
		mbAddToCommandQueue = bAddToCommandQueue;
	}
}
