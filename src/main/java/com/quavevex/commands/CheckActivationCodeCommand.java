package com.quavevex.commands;

import android.content.Context;

import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.utils.Constants;

public class CheckActivationCodeCommand extends WSBaseCommand {

    /**
     * These bits sit in the same PolicyManager flags as CheckAccountCommand's, but here bit 0 (1)
     * is the WS account, not bit 8.
     */
    private final static int WS_ACCOUNT_FLAG = 1<<0;
    private final static int DUMMY_MFE_ACCOUNT_FLAG = 1<<4;
    
    public enum Keys {
        ac,

      //responses
        err,
        emailhash,
        ws,
        mfed
    }

    public CheckActivationCodeCommand(String commandId, Context context) {
        super(commandId, context);
    }

    @Override
    protected String smsCommandAck() {
        return null;
    }

    /**
     * This command does not use default values.
     */
    @Override
    public void populateKeysWithDefaultValues() {
        return;
    }

    /**
     * Removes the keys that belong to the activation code ack.
     */
    public void removeAckKeys() {

        Keys[] ackKeysArray = {
                Keys.err,
                Keys.emailhash,
                Keys.ws,
                Keys.mfed
        };

        for (Keys key : ackKeysArray) {
            removeKey(key.toString());
        }
    }

    public boolean isValidActivationCode() {

        boolean validCode = false;
        // Only err "0" is valid. "3" and every other value are invalid.
        if (getValue(Keys.err.toString()).equalsIgnoreCase("0")) {
            validCode = true;
        } else if (getValue(Keys.err.toString()).equalsIgnoreCase("3")) {
            validCode = false;
        }

        return validCode;
    }

    public boolean hasWSAccount() {
        int value = PolicyManager.getInstance(mContext).getAccountCredentialFlags();

        return (value & WS_ACCOUNT_FLAG)!= 0;
    }
    
    public boolean isDummyMFEAccount() {
        int value = PolicyManager.getInstance(mContext).getAccountCredentialFlags();

        return (value & DUMMY_MFE_ACCOUNT_FLAG)!= 0;
    }

    /**
     * Replaces all stored flags, then stores the email hash, which is "" when the response has
     * none.
     */
    public void saveAccountCredentials () {
        int value = 0;
        if (getValue(Keys.ws.toString()).equalsIgnoreCase("1")) {
            value = value | WS_ACCOUNT_FLAG;
        }
        
        if (( getValue(Keys.mfed.toString()).equalsIgnoreCase("1") )) {
            value = value | DUMMY_MFE_ACCOUNT_FLAG;
        }

        PolicyManager.getInstance(mContext).setAccountCredentialFlags(value);
        PolicyManager.getInstance(mContext).setISPUserEmailHash(getEmailHash());
    }

    /**
     * A missing err counts as failure.
     */
    public boolean isCommandSuccess() {
        String strVal = getValue(Keys.err.toString());
        return (strVal == null) ? false : strVal.equals("0");
    }
    
    private String getEmailHash() {
        String strVal = getValue(Keys.emailhash.toString());
        return (strVal == null)? "" : strVal;
    }
    
    public Constants.DialogID getDialogToShowOnFailure() {
              
        String strVal = getValue(Keys.err.toString());
        
        // Same mapping as CheckAccountCommand but without "5", so err 5 gives
        // ACTIVATION_ERROR_UNKNOWN here.
        return (
        strVal == null?
                Constants.DialogID.ACTIVATION_ERROR_UNKNOWN:
                 strVal.equals("1")?Constants.DialogID.ACTIVATION_ERROR_B_ISB_NO_RESP :
                 strVal.equals("2")?Constants.DialogID.ACTIVATION_ERROR_4_DUPLICATE_IMEI :
                 strVal.equals("3")?Constants.DialogID.ACTIVATION_ERROR_7_NOT_PROV_2 :
                 strVal.equals("4")?Constants.DialogID.ACTIVATION_ERROR_9_MALFORMED_REQUEST :
                    // err=0 shall be a valid case
                 Constants.DialogID.ACTIVATION_ERROR_UNKNOWN);

    }
    
    @Override
    protected void internalCommandExecution() {

    }
}
