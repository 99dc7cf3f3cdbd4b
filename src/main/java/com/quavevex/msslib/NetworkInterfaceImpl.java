/*
 * Sends commands from the shared library to the server. Each command gets the device id as a
 * footer value, then goes out through a new WSServerInterface that carries the caller's listener
 * and SMS flag.
 */
package com.quavevex.msslib;

import android.content.Context;

import com.zenrivio.commands.BaseCommand;
import com.zenrivio.network.ServerInterface;
import com.zenrivio.network.ServerResponseListener;
import com.quavevex.core.WSServerInterface;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.DeviceIdUtils;

public class NetworkInterfaceImpl implements ServerInterface {

	private static final String TAG = "NetworkInterfaceImpl";
	private Context mContext = null;
	
	public NetworkInterfaceImpl(Context context) {
		mContext = context;

	}
	
	public void sendCommandToServer(BaseCommand command, boolean sendOverSMSFlag,
			ServerResponseListener serverResponseListener) {
		command.addKeyValue(BaseCommand.FooterKeys.i, DeviceIdUtils.getDeviceId(mContext));
		// The two-argument form always passes true for executeAfterServerResponse.
		sendCommandToServer(command, sendOverSMSFlag, true,serverResponseListener);
	}
	
	public void sendCommandToServer(BaseCommand command,boolean sendOverSMSFlag,boolean executeAfterServerResponse,
			ServerResponseListener serverResponseListener){
		DebugUtils.DebugLog(TAG, "Command = " + command.toString());
		command.addKeyValue(BaseCommand.FooterKeys.i, DeviceIdUtils.getDeviceId(mContext));
		// A fresh WSServerInterface is built for every call, so the listener set here belongs to
		// this call's send alone.
		WSServerInterface sendAck = new WSServerInterface(mContext,sendOverSMSFlag);
		sendAck.setServerResponseListener(serverResponseListener);
		sendAck.addCommand(command);
		sendAck.sendCommandsToServer(false,executeAfterServerResponse,false);
	}
}
