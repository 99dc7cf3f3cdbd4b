package com.quavevex.core;

import android.content.Context;
import android.os.PowerManager;

import com.zenrivio.commands.BaseCommand;
import com.zenrivio.network.NetworkError;
import com.quavevex.commands.CommandParser;
import com.quavevex.commands.DatapostCommand;
import com.quavevex.commands.WSBaseCommand;
import com.quavevex.network.NetworkManager;
import com.quavevex.utils.DebugUtils;

/**
 * Sends the commands of a WSServerInterface under a partial wake lock and hands the reply to
 * handleServerResponse.
 */
public class SendCommandToServerThread extends Thread {
	private static final String TAG = "SendCommandToServerThread";
	WSServerInterface mServerInterface;
	Context mContext;
	NetworkManager mNetManager = null;
	OperationManager mOpsManager;

	public SendCommandToServerThread(WSServerInterface servInterface,
			Context appContext,OperationManager mOpsManager) {
		mServerInterface = servInterface;
		mContext = appContext;
		mNetManager = new NetworkManager(mContext,
				mServerInterface.getCancelObj());
		this.mOpsManager = mOpsManager;
	}

	@Override
	public void run() {
		PowerManager pm = (PowerManager) mContext
				.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"BaseService");
		DebugUtils.DebugLog(TAG, "Acquire SendCommandToServerThread wakelock");
		mWakeLock.acquire();

		mServerInterface.setConnectionThread(this);
		if (!mServerInterface.isFileBeingSent()) {
			sendNonFileCmds();
		} else {
			sendFileCmds();
		}
		
		mOpsManager.operationEnded("sending cmd to server");
		
		if (null != mWakeLock) {
			if (mWakeLock.isHeld()) {
				mWakeLock.release();
				DebugUtils.DebugLog(TAG, "Release SendCommandToServerThread wakelock");
			}
		}

	}

	/**
	 * Sends all non-file commands to server
	 */
	private void sendNonFileCmds() {
		String ret = null;
		String strCmds = "";
		NetworkError error = NetworkError.NO_ERROR;

		// All commands are joined into one request string.
		for (BaseCommand aCommand : mServerInterface.mCommandArray) {

			strCmds = CommandParser.appendCommandToCommandString(strCmds,
					aCommand.toString());

		}

		DebugUtils.DebugLog(TAG, "Sending non-file command to server");
		try {
			// If there are no connection
			if (!NetworkManager.isConnected(mContext)) {
				// Thrown so the no-network case takes the same SMS fallback and queuing path as a
				// failed post.
				throw new Exception("Network not detected");
			}
			String commandURL = WSServerInterface.getCommandURL(mContext,
					strCmds, mServerInterface.mbEncryptCommands);
			if (!mServerInterface.mbSaveResponseInFile)
				ret = mNetManager.sendHttpPost(commandURL);
			else
				ret = mNetManager.sendHttpPostAndSaveResponseInFile(commandURL);

		} catch (Exception netE) {
			DebugUtils.ErrorLog(TAG, "Exception", netE);
			error = NetworkError.NOT_AVAILABLE;
			try {
				// An SMS failure is only logged, and error stays NOT_AVAILABLE.
				if (mServerInterface.mCanSendOverSMS) {
					for (BaseCommand aCommand : mServerInterface.mCommandArray) {
						String[] cmdsList = aCommand.toStringOverSMS();

						for (String strSMSCmd : cmdsList) {
							mServerInterface.sendCommandToServerOverSMS(WSServerInterface
									.formatCmdsForServer(mContext, strSMSCmd,
											mServerInterface.mbEncryptCommands));
						}
					}
				}
			} catch (Exception smsE) {
				DebugUtils.ErrorLog(TAG, "Exception in sending SMS", smsE);
			}

		} // end catch(Exception netE)

		// Commands are queued on any network failure, even when the SMS fallback succeeded.
		if (error != NetworkError.NO_ERROR) {
			/*
			 * Dedicated commands will not be added to the queue
			 */
			for (BaseCommand aCommand : mServerInterface.mCommandArray) {
				if (!(aCommand instanceof WSBaseCommand) || ((WSBaseCommand) aCommand).addToCommandQueue()) {
					DebugUtils.DebugLog(TAG,
							"Adding command to queue, cmd = " + aCommand.toString());
					CommandQueue.getInstance(mContext).push(aCommand.toString());
				}
			}
		}

		// Use an empty reply if none was received
		if (null == ret)
			ret = "";
		// Called exactly once per send, with a non-null reply.
		mServerInterface.handleServerResponse(ret, error);
	}

	/**
	 * Sends file(s) to server
	 */
	private void sendFileCmds() {
		String ret = null;
		String strCmds = "";
		NetworkError error = NetworkError.NO_ERROR;
		DatapostCommand fileCmd = null;
		// No SMS fallback when sending files

		for (BaseCommand aCommand : mServerInterface.mCommandArray) {
			// Append upload datapost command to strcmds
			if (aCommand instanceof DatapostCommand) {
				strCmds = CommandParser.appendCommandToCommandString(strCmds,
						aCommand.toString());
				fileCmd = (DatapostCommand) aCommand;
				// Only the first DatapostCommand is sent; other commands in the array are not sent
				// here.
				break;
			}
		}

		DebugUtils.DebugLog(TAG, "Sending file(s) to server");
		// With no DatapostCommand nothing is sent, and the response is empty with NO_ERROR.
		if (null != fileCmd) {
			try {
				// If there are no connection
				if (!NetworkManager.isConnected(mContext)) {
					throw new Exception("Network not detected");
				}

				ret = mNetManager.sendHttpFile(WSServerInterface
						.getCommandURL(mContext, strCmds,
								mServerInterface.mbEncryptCommands), fileCmd
						.getBytesArrayBuffer());

			} catch (Exception netE) {
				DebugUtils.ErrorLog(TAG, "Exception", netE);
				// File sends get neither queuing nor an SMS fallback.
				error = NetworkError.NOT_AVAILABLE;
			}

		}

		// Use an empty reply if none was received
		if (null == ret)
			ret = "";
		mServerInterface.handleServerResponse(ret, error);
	}

	public void cancel() {
		if (null != mNetManager) {
			mNetManager.cancel();
		}

	}
}
