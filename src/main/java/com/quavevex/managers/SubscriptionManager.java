/*
 * Asks the server for subscription state by sending one StateQueryCommand with key gs set to "1",
 * and reports progress to a StateListener. The state becomes CHECKING_FOR_UPDATE first. If the
 * reply's first command is a StateQueryCommand, it is executed locally and the state becomes
 * AVAILABLE; otherwise the state becomes NETWORK_ERROR. The TimeoutThread is started after the
 * request is sent, and its expiry sets NETWORK_ERROR whatever the current state.
 */
package com.quavevex.managers;

import android.content.Context;

import com.zenrivio.commands.BaseCommand;
import com.zenrivio.commands.Commands;
import com.zenrivio.network.NetworkError;
import com.zenrivio.network.ServerResponseListener;
import com.quavevex.commands.CommandFactory;
import com.quavevex.commands.StateQueryCommand;
import com.quavevex.core.TimeoutThread;
import com.quavevex.core.WSServerInterface;
import com.quavevex.dataStorage.ConfigManager;

public class SubscriptionManager implements ServerResponseListener, TimeoutThread.TimeoutThreadCallback {

	public static final int SUB_STATE_IDLE = 10;
	public static final int SUB_STATE_CHECKING_FOR_UPDATE = 11;
	public static final int SUB_STATE_NETWORK_ERROR = 12;
	public static final int SUB_STATE_AVAILABLE = 13;

	int mState = SUB_STATE_IDLE;
	Context mContext;
	StateListener mListener;
	ConfigManager mConfigManager;
	TimeoutThread mTimeoutThread;

	public SubscriptionManager(Context context, StateListener listener) {
		mContext = context;
		mListener = listener;
		mConfigManager = ConfigManager.getInstance(mContext);
	}

	public void getServerSubscriptionInformation() {

		mState = SUB_STATE_CHECKING_FOR_UPDATE;
		informListener();

		// send the GS command to the server
		StateQueryCommand sq =
				(StateQueryCommand) CommandFactory.createWSCommand(mContext, Commands.SQ);
		// The gs key marks this as a subscription query.
		sq.addKeyValue(StateQueryCommand.Keys.gs.toString(), "1");
		WSServerInterface wsi = new WSServerInterface(mContext, false);

		wsi.addCommand(sq);
		wsi.setServerResponseListener(this);
		wsi.sendCommandsToServer(false, false, false);

		mTimeoutThread =
				new TimeoutThread(mConfigManager
						.getIntegerConfig(ConfigManager.Configuration.SERVER_TIMEOUT_SECS) * 1000, 0, this, null);
		mTimeoutThread.start();

	}

	@Override
	public void ServerResponded(BaseCommand[] cmd, String strReply, NetworkError networkError) {

		mTimeoutThread.cancelThread();

		// A null or empty reply, or a first command of another type, is reported as a network
		// error.
		if (cmd != null && cmd.length > 0 && cmd[0] != null) {
			BaseCommand sqCmd = cmd[0];

			if (sqCmd instanceof StateQueryCommand) {

				StateQueryCommand sqCmdBase = (StateQueryCommand) sqCmd;
				// Executes the server's returned query command on the device, which applies the
				// subscription data it carries.
				sqCmdBase.executeCommand();

				mState = SUB_STATE_AVAILABLE;
				informListener();
				return;
			}

		}

		mState = SUB_STATE_NETWORK_ERROR;
		informListener();

	}

	public void informListener() {
		if (mListener != null) {
			mListener.newState(mState);
		}
	}

	@Override
	public void timeoutThreadExit(int id) {
		// Sets NETWORK_ERROR even if a response has already set AVAILABLE.
		mState = SUB_STATE_NETWORK_ERROR;
		informListener();

	}

}
