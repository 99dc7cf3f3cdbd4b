package com.quavevex.core;

import android.content.Context;

import com.quavevex.commands.CommandParser;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.network.NetworkManager;
import com.quavevex.utils.DebugUtils;

import java.util.Iterator;
import java.util.Vector;

/**
 * Process-wide singleton. Queued command strings are stored through PolicyManager and posted to
 * the server together in one request.
 */
public class CommandQueue {

	private static String TAG = "CommandQueue";
	private static CommandQueue instance = null;
	private NetworkManager netManager;
	private PolicyManager mPolicyManager;
	private Context mContext;
	
	private CommandQueue(Context context)
	{
		netManager = new NetworkManager(context, new CancelObj());
		mPolicyManager = PolicyManager.getInstance(context); 
		// Keeps the application context so the singleton does not hold on to an Activity.
		mContext = context.getApplicationContext();
	}
	/**
	 * Synchronized so concurrent first calls create only one instance. Only the first caller's
	 * context is used.
	 */
	public static synchronized CommandQueue getInstance(Context context)	{
		if(instance == null)
		{
			instance = new CommandQueue(context);
		}
		return instance;
	}
	
	public void push(String command)	{
		mPolicyManager.addCommand(command); 
		Vector<String> cmdURLQueue = mPolicyManager.getCommandQueue();
		
		DebugUtils.DebugLog(TAG, "Queue size = " + cmdURLQueue.size());
	}
	
	/**
	 * Returns true when nothing is left to send. Returns false when the post fails, and in that
	 * case the commands stay stored for a later attempt.
	 */
	public boolean clearQueue()	{
		
		// Check if the command queue is empty
		if (mPolicyManager.isCommandQueueEmpty()) {
			DebugUtils.DebugLog(TAG, "Command queue is empty");
			return true;
		}

		DebugUtils.DebugLog(TAG, "Clearing the ACK queue");
		// Get all the commands from ACK queue and append them to each
		// other. Use this string to make a command to the server
		Vector<String> cmdQueue = mPolicyManager.getCommandQueue();
		Iterator<String> itr = cmdQueue.iterator();
		
		String strAllCommands = "";
		while (itr.hasNext()) {
			strAllCommands = CommandParser.appendCommandToCommandString(
					strAllCommands, itr.next().toString());
		}

		if(strAllCommands.equals(""))	{
			// This is ideally not possible
			// But if it happens log it as ERROR
			DebugUtils.ErrorLog(TAG, "Commands are empty!!!!",
					new Exception());
			// The queue yielded nothing sendable, so the stored entries are dropped rather than
			// retried.
			mPolicyManager.deleteAllCommand();

			return true;
		}	else	{
			// Send the complete ACK string to the server
			try	{
				String proceedCommandURL = WSServerInterface.getCommandURL(
						mContext, strAllCommands, true);
				netManager.sendHttpPost(proceedCommandURL);
			} catch (Exception e)	{
				DebugUtils.ErrorLog(TAG, "Clearing queue failed", e);
				return false;
			}
			// Entries are deleted only after the post returns without an exception.
			mPolicyManager.deleteAllCommand();
			return true;
		}
		
	}
	
}
