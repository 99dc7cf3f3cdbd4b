package com.quavevex.taskScheduler;

import android.content.Context;

import com.zenrivio.commands.BaseCommand;
import com.zenrivio.commands.Commands;
import com.quavevex.commands.CommandFactory;
import com.quavevex.commands.StateQueryCommand;
import com.quavevex.managers.StateListener;
import com.quavevex.utils.DebugUtils;

/**
 * Sends a state query to the server; the reply, if it is a state query, is executed and the task
 * does not repeat.
 */
public class SubscriptionTask extends ClientServerTask 
{
	public static final String TAG = "SubscriptionTask";
	
	public static final int SUB_STATE_IDLE = 10;
	public static final int SUB_STATE_CHECKING_FOR_UPDATE = 11;
	public static final int SUB_STATE_NETWORK_ERROR = 12;
	public static final int SUB_STATE_AVAILABLE = 13;
	
	StateListener mListener;
	/**
	 * States run from 10 to 13; this class itself only ever moves to
	 * SUB_STATE_CHECKING_FOR_UPDATE.
	 */
	int mState = SUB_STATE_IDLE;

	public SubscriptionTask(Context context) {
		super(context);
	}

	public SubscriptionTask(Context context, StateListener listener)
	{
		super(context);
		this.mListener = listener;
	}
	@Override
	public boolean executeAfterServerResponds(Context context,
			String strServerResponse, BaseCommand[] cmds) {
		DebugUtils.DebugLog(TAG, "Reply from server = " + strServerResponse);
		// A missing or empty reply, or one whose first command is not a state query, is ignored;
		// the method always returns true.
		if ( cmds != null && cmds.length > 0 && cmds[0] != null )
		{
			BaseCommand sqCmd = cmds[0];
			if ( sqCmd instanceof StateQueryCommand )
			{
				StateQueryCommand sq = (StateQueryCommand)sqCmd;
				sq.executeCommand();
			}
		}
		return true;
	}

	@Override
	public void execute() 
	{
		/* Need to notify the listener that we are checking for updates */
		mState = SUB_STATE_CHECKING_FOR_UPDATE;
		// The listener is told before the query is sent; without a listener nothing is reported.
		informListener();

		StateQueryCommand sqCommand = (StateQueryCommand)CommandFactory.createWSCommand(mContext, Commands.SQ);
		sqCommand.addKeyValue(StateQueryCommand.Keys.gs.toString(), "1");
		
		DebugUtils.DebugLog(TAG, "Sending SQ command to server");
		mSCM.sendCommandToServer(sqCommand, false);
		
		// scheduleNextTask does nothing, so no further query is scheduled.
		scheduleNextTask();
	}

	@Override
	public void scheduleNextTask() {
		// Nothing to schedule
		
	}

	public void informListener()
	{
		if ( mListener != null )
		{
			mListener.newState(mState);
		}
	}
}
