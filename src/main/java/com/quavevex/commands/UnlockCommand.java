/*
 * Clears the device lock, updates an open lock screen, then reports the unlock according to where
 * the command came from. A server command is acknowledged back through WSServerInterface. A
 * plain-text command gets an SMS acknowledgement to its sender and is then resent as an outgoing
 * unlock, and a local command is only resent. Whether the lock was local is read before the lock
 * is cleared, and it picks the boolean passed to WSServerInterface for the resend.
 */
package com.quavevex.commands;

import android.content.Context;

import com.zenrivio.commands.BaseCommand;
import com.quavevex.R;
import com.quavevex.activities.LockPhone;
import com.quavevex.core.WSServerInterface;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.network.SMSManager;

public class UnlockCommand extends WSBaseCommand {
    protected UnlockCommand(String commandId, Context context) {
        super(commandId, context);
    }
    
    @Override
    protected String smsCommandAck() {
        return mContext.getString(R.string.ws_unlock_ack);
    }

    @Override
    protected void internalCommandExecution() {
        // Set lock to off and update UI
        PolicyManager policyManager = PolicyManager.getInstance(mContext);
        // Read before the lock is cleared so the routing below reflects how the lock was set.
        boolean bIsLocalLock = policyManager.isLocalLock();
        policyManager.setDeviceLocked(false, false);
        // Always true here, so the server acknowledgement always reports success.
        boolean cmdSuccess=true;
        // The lock screen is told to unlock only when LockPhone holds a reference to an activity.
        if (LockPhone.lockPhoneActivityForUnlock.get() != null) {
            // Update the lock UI
            LockPhone.lockPhoneActivityForUnlock.get().unlockDevice();
        }
        
        // Directions without a case here get no acknowledgement or resend, though the lock has
        // already been cleared.
        switch (this.mDirection){
        case INCOMING_FROM_SERVER:                  
            setupAck(cmdSuccess);
            this.mDirection=Direction.OUTGOING_SERVER_ACK; 
            WSServerInterface sendAck= new WSServerInterface(mContext,true);
            sendAck.setServerResponseListener(this);
            sendAck.addCommand(this);
            sendAck.sendCommandsToServer();
            break;
        case INCOMING_PLAIN_TEXT:        
            // The SMS acknowledgement uses the unlock acknowledgement string and goes to the
            // sender of the plain-text command.
            SMSManager.sendSMS(smsCommandAck(), mstrSenderAddress, mContext, false);
            
            // Both branches switch the direction and resend this same command; they differ only in
            // the second WSServerInterface argument, true for a server-set lock and false for a
            // local one.
            if(!bIsLocalLock){
            //Plain text lock from server, initiate Unlock to server too
            this.mDirection=Direction.OUTGOING_SERVER_CMD;
            WSServerInterface sendCmd= new WSServerInterface(mContext,true);
            sendCmd.addCommand(this);
            sendCmd.sendCommandsToServer();
            }else{
                //Plain text (local) lock on device, initiate Unlock (local) to device
                this.mDirection=Direction.OUTGOING_SERVER_CMD;
                WSServerInterface sendLocalCmd= new WSServerInterface(mContext,false);
                sendLocalCmd.addCommand(this);
                sendLocalCmd.sendCommandsToServer();
            }
            break;
            
        // Same routing as the plain-text case, but without the SMS reply.
        case LOCAL:
            if(!bIsLocalLock){
                this.mDirection=Direction.OUTGOING_SERVER_CMD;
                WSServerInterface sendLocalCmd= new WSServerInterface(mContext,true);
                sendLocalCmd.addCommand(this);
                sendLocalCmd.sendCommandsToServer();
                }else{
                    //Local lock on device, initiate Unlock to device
                    this.mDirection=Direction.OUTGOING_SERVER_CMD;
                    WSServerInterface sendLocalCmd= new WSServerInterface(mContext,false);
                    sendLocalCmd.addCommand(this);
                    sendLocalCmd.sendCommandsToServer();
                }
           }
    }

    @Override
    public void populateKeysWithDefaultValues() {
        // No Keys to set
    }
}
