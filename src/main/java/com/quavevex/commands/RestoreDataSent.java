/*
 * Fetches restore data for one transaction id from the server. getDataFromServer stores the id
 * under key t, puts this command alone in a new WSServerInterface bound to the caller's CancelObj
 * and listener, sends it, and returns that interface to the caller. The server's reply goes to the
 * caller's listener, not to this class, which is why internalCommandExecution does nothing.
 */
package com.quavevex.commands;

import android.content.Context;

import com.zenrivio.network.ServerResponseListener;
import com.quavevex.core.CancelObj;
import com.quavevex.core.WSServerInterface;
import com.quavevex.utils.PhoneUtils;

public class RestoreDataSent extends WSBaseCommand {

    protected RestoreDataSent(String commandId, Context context) {
        super(commandId, context);
    }

    @Override
    protected String smsCommandAck() {
        return null;
    }

    public static enum Keys {
        t, ver
    }

    @Override
    public void populateKeysWithDefaultValues() {
        addKeyValue(Keys.ver.toString().toLowerCase(), PhoneUtils.getApplicationVersion(mContext));
    }

    @Override
    protected void internalCommandExecution() {
        // Do nothing
    }

    public WSServerInterface getDataFromServer(String strTId, CancelObj cancelObj, ServerResponseListener listener) {
        // t is set on every call, so calling again on the same instance replaces the transaction
        // id; ver comes from populateKeysWithDefaultValues.
        addKeyValue(Keys.t.toString(), strTId);
        WSServerInterface sendToServer = new WSServerInterface(mContext, false, cancelObj);
        sendToServer.addCommand(this);
        sendToServer.setServerResponseListener(listener);
        sendToServer.sendCommandsToServer(false, false, true);
        
        return sendToServer;
    }
}
