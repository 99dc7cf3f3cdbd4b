/*
 * Handles a server-issued restore request by reading which data types to restore from the c and m
 * flags, starting a remote restore for each through RestoreManager, and acknowledging the server
 * when the command came from it. This command registers itself as the listener for both the
 * restore requests and the acknowledgement, so server replies come back to ServerResponded.
 * ServerResponded then passes the raw reply to a new ContactsRestore, a new SmsRestore, or both,
 * using the same flags. A partial wake lock is held while internalCommandExecution runs.
 */
package com.quavevex.commands;

import android.content.Context;
import android.os.PowerManager;

import com.zenrivio.commands.BaseCommand;
import com.zenrivio.network.NetworkError;
import com.zenrivio.network.ServerResponseListener;
import com.quavevex.backup.DataTypes;
import com.quavevex.core.WSServerInterface;
import com.quavevex.restore.ContactsRestore;
import com.quavevex.restore.RestoreManager;
import com.quavevex.restore.SmsRestore;

public class RestoreCommand extends WSBaseCommand implements ServerResponseListener {
    @Override
    protected String smsCommandAck() {
        return null;
    }

    protected RestoreCommand(String commandId, Context context) {
        super(commandId, context);
    }

    @Override
    protected void internalCommandExecution() {
        // The partial wake lock keeps the CPU running while the restores are started and the
        // acknowledgement is sent; it is released at the end of this method only if it is still
        // held.
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE); //$NON-NLS-1$
        PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BaseService"); //$NON-NLS-1$
        mWakeLock.acquire();

        // A type is restored only when its flag is exactly "1"; any other value, such as "0",
        // skips that type.
        boolean bRestoreContacts = getValue(RestoreCommand.Keys.c.toString()).equals("1");
        boolean bRestoreSMSs = getValue(RestoreCommand.Keys.m.toString()).equals("1");

        RestoreManager restoreManager = RestoreManager.getInstance(mContext, null);
        // SMS restore is started before contacts, and when both flags are set both restores report
        // back to this same listener.
        if (bRestoreSMSs) {
            restoreManager.startRemoteRestore(DataTypes.SMS, this);
        }

        if (bRestoreContacts) {
            restoreManager.startRemoteRestore(DataTypes.CONTACTS, this);
        }

        // Only commands that arrived from the server are acknowledged, and no acknowledgement is
        // sent for any other direction; the direction is switched to OUTGOING_SERVER_ACK before
        // the command is added to the outgoing interface.
        switch (this.mDirection) {
            case INCOMING_FROM_SERVER:
                setupAck(true);
                this.mDirection = Direction.OUTGOING_SERVER_ACK;
                WSServerInterface sendAck = new WSServerInterface(mContext, true);
                sendAck.setServerResponseListener(this);
                sendAck.addCommand(this);
                sendAck.sendCommandsToServer();
                break;
        }

        if (null != mWakeLock && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    public static enum Keys {
        t, sz, cc, mc, ac, pc, c, a, m, p, v
    }

    @Override
    public void populateKeysWithDefaultValues() {
    }

    @Override
    public void ServerResponded(BaseCommand[] cmd, String strReply, NetworkError networkError) {
        // The flags are read again from this command's keys so the reply reaches the same data
        // types that were started; when both are set, both restorers get the identical reply
        // string and error.
        boolean bRestoreContacts = getValue(RestoreCommand.Keys.c.toString()).equals("1");
        boolean bRestoreMessages = getValue(RestoreCommand.Keys.m.toString()).equals("1");

        if (bRestoreContacts) {
            ContactsRestore contactsRestore = new ContactsRestore(mContext, null);
            contactsRestore.ServerResponded(null, strReply, networkError);
        }
        
        if (bRestoreMessages) {
            SmsRestore smsRestore = new SmsRestore(mContext, null);
            smsRestore.ServerResponded(null, strReply, networkError);
        }
    }
}
