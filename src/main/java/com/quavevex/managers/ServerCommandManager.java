/*
 * Sends a single command to the server and reports progress to a StateListener as integer states.
 * The state becomes CONTACTING_SERVER when sending starts and ends as NETWORK_ERROR, EXECUTE_ERROR
 * or SUCCESS. A TimeoutThread races the server response: a response cancels the timer, and the
 * timer only acts while the state is still CONTACTING_SERVER, in which case it cancels the
 * request. The reply goes to the ExecuteAfterServerResponse unit, whose boolean result chooses
 * between success and execute error.
 */
package com.quavevex.managers;

import android.content.Context;

import com.zenrivio.commands.BaseCommand;
import com.zenrivio.network.NetworkError;
import com.zenrivio.network.ServerResponseListener;
import com.quavevex.commands.WSBaseCommand;
import com.quavevex.core.TimeoutThread;
import com.quavevex.core.WSServerInterface;
import com.quavevex.dataStorage.ConfigManager;

public class ServerCommandManager implements ServerResponseListener,
		TimeoutThread.TimeoutThreadCallback {

	WSServerInterface wsi;

	/**
	 * Listeners receive these codes, from 10 to 14, through newState.
	 */
	public static final int STATE_IDLE = 10;
	public static final int STATE_CONTACTING_SERVER = 11;
	public static final int STATE_NETWORK_ERROR = 12;
	public static final int STATE_SUCCESS = 13;
	public static final int STATE_EXECUTE_ERROR = 14;

	int mState = STATE_IDLE;
	Context mContext;
	ConfigManager mConfigManager;
	ExecuteAfterServerResponse mExecute = null;
	StateListener mListener;
	TimeoutThread mTimeoutThread;

	public ServerCommandManager(Context context, StateListener listener,
			ExecuteAfterServerResponse executionUnit) {
		mContext = context;
		mListener = listener;
		mConfigManager = ConfigManager.getInstance(mContext);
		mExecute = executionUnit;
	}

	public void setStateListener(StateListener listener) {
		mListener = listener;
	}

	/**
	 * bCanSendOverSMS is passed to the new WSServerInterface. The timeout is in seconds multiplied
	 * by 1000; for example, 30 gives 30000 ms.
	 */
	public void sendCommandToServer(WSBaseCommand cmd, boolean bCanSendOverSMS) {
		mState = STATE_CONTACTING_SERVER;
		informListener();
		wsi = new WSServerInterface(mContext, bCanSendOverSMS);
		wsi.addCommand(cmd);
		wsi.setServerResponseListener(this);
		mTimeoutThread = new TimeoutThread(
				mConfigManager
						.getIntegerConfig(ConfigManager.Configuration.SERVER_TIMEOUT_SECS) * 1000,
				0, this, null);
		// The timer is started before sending, so it already exists when the response arrives.
		mTimeoutThread.start();
		wsi.sendCommandsToServer(false, false, false);
	}

	@Override
	public void ServerResponded(BaseCommand[] cmds, String strReply,
			NetworkError networkError) {
		if (mTimeoutThread != null) {
			mTimeoutThread.cancelThread();
		}
		// Only NOT_AVAILABLE counts as a network error here; any other result is passed to the
		// execution unit.
		if (networkError == NetworkError.NOT_AVAILABLE) {
			mState = STATE_NETWORK_ERROR;
			informListener();
			return;
		}
		if (!mExecute.executeAfterServerResponds(mContext, strReply, cmds)) {
			mState = STATE_EXECUTE_ERROR;
		} else {
			mState = STATE_SUCCESS;
		}
		informListener();
	}

	public void informListener() {
		if (mListener != null) {
			mListener.newState(mState);
		}
	}

	@Override
	public void timeoutThreadExit(int id) {
		// The state check keeps a timeout that fires after a response from overwriting the final
		// state.
		if (mState == STATE_CONTACTING_SERVER) {
			mState = STATE_NETWORK_ERROR;
			if (wsi != null)
				wsi.cancel();
			informListener();
		}

	}

	public int getCurrentState() {
		return mState;
	}

}
