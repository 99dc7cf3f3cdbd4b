package com.quavevex.commands;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.quavevex.core.WSServerInterface;
import com.quavevex.core.services.BaseWSService;
import com.quavevex.utils.DebugUtils;

/**
 * Waits for a connectivity broadcast, sends the queued auth SIM commands once, then unregisters
 * and drops its references.
 */
class AuthSIMBroadcastReceiver extends BroadcastReceiver {

	WSServerInterface authSimWSI;
	BaseWSService baseService;

	private static final String TAG = "AuthSIMBroadcastReceiver";

	private static Object syncObject = new Object();

	public void setServerInterface(WSServerInterface wsInterface) {
		authSimWSI = wsInterface;
	}

	public void setBaseServer(BaseWSService wsInterface) {
		baseService = wsInterface;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The lock is static, so onReceive runs one at a time across all receiver instances.
		synchronized (syncObject) {
			boolean noConnectivity = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

			if (authSimWSI != null) {

				DebugUtils.DebugLog(TAG,
						"Connectivity change. Connection available - "
								+ !noConnectivity);

				if (!noConnectivity) {

					DebugUtils
							.DebugLog(TAG,
									"Connectivity established. Try to send auth sim now");

					if (authSimWSI != null)
						authSimWSI.sendCommandsToServer();

					// unregister so we dont get any more updates

					try {
						// This unregisters the instance held in CommandWrapper, not necessarily
						// this one. A failure is only logged.
						context.unregisterReceiver(CommandWrapper.authSimBroadcastReceiver);
					} catch (Exception e) {
						DebugUtils.ErrorLog(TAG,
								"Exception in unregistering auth sim", e);
					}

					if (baseService != null) {
						baseService.operationEnded(TAG, "Send AUTH SIM");
						baseService = null;
					}
					// Once the interface is null, later broadcasts do nothing, even if
					// unregistering failed.
					authSimWSI = null;
				}
			}
		}
	}
}
