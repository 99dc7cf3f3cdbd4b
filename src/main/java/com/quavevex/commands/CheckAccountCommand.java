package com.quavevex.commands;

import android.content.Context;

import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.utils.Constants;

public class CheckAccountCommand extends WSBaseCommand {

    /**
     * Bits in the stored account credential flags: 1, 16 and 256. For example, mfe=1 and ws=1
     * store 1|256 = 257.
     */
    private final static int MCAFEE_ACCOUNT_FLAG = 1<<0;
    private final static int MCAFEE_ACCOUNT_FLAG_WITH_DUMMY_PASSWORD = 1<<4;
    private final static int WS_ACCOUNT_FLAG = 1<<8;

    public enum Keys {
        asp,
        dt,
        mcc,
        pn,
        email,
        // responses
        imei,
        mfe,
        mfed,
        ws,
        err
    }

    public CheckAccountCommand(String commandId, Context context) {
        super(commandId, context);
    }

    @Override
    protected String smsCommandAck() {
        return null;
    }

    /**
     * Builds the command keys with default values. The aff id / sku pair is taken from the config
     * manager and the device type from the policy manager.
     * 
     * @see com.quavevex.commands.WSBaseCommand#populateKeysWithDefaultValues()
     */
    @Override
    public void populateKeysWithDefaultValues() {
        addKeyValue(Keys.asp.toString(), ConfigManager.getInstance(mContext).getStringConfig(
                ConfigManager.Configuration.AFFID_SKU_PAIR));

        // Retrieve the device type
        PolicyManager policyManager = PolicyManager.getInstance(mContext);
        boolean isTablet = policyManager.isTablet();

        // Build the value to be added

        int type;
        if (isTablet) {
            // dt is sent as "2" for a tablet and "1" for a phone.
            type = 1 + 1; // Tablet is 2
        } else {
            type = 0 + 1; // Phone is 1
        }

        addKeyValue(Keys.dt.toString(), Integer.toString(type));
    }

    /**
     * Removes all the keys of the command.
     */
    public void removeAllKeys() {

        Keys[] ackKeysArray = {
                Keys.asp,
                Keys.dt,
                Keys.mcc,
                Keys.pn,
                Keys.email,
                Keys.imei,
                Keys.mfe,
                Keys.mfed,
                Keys.ws,
                Keys.err
        };

        for (Keys key : ackKeysArray) {
            removeKey(key.toString());
        }
    }

    /**
     * Removes the keys that belong to the ack.
     */
    public void removeAckKeys() {

        // Only response keys are removed; asp, dt, mcc, pn, email and imei stay.
        Keys[] ackKeysArray = {
                Keys.mfe,
                Keys.mfed,
                Keys.ws,
                Keys.err
        };

        for (Keys key : ackKeysArray) {
            removeKey(key.toString());
        }
    }

    public boolean hasMcAfeeAccount() {
        int value = PolicyManager.getInstance(mContext).getAccountCredentialFlags();
        return (value & MCAFEE_ACCOUNT_FLAG) != 0;
    }
    
    public boolean hasMcAfeeAccountWithDummyPassword() {
        int value = PolicyManager.getInstance(mContext).getAccountCredentialFlags();
        return (value & MCAFEE_ACCOUNT_FLAG_WITH_DUMMY_PASSWORD) != 0;
    }

    public boolean hasWSAccount() {
        int value = PolicyManager.getInstance(mContext).getAccountCredentialFlags();
        return (value & WS_ACCOUNT_FLAG) != 0;
    }

    /**
     * Overwrites the stored flags completely: value starts at 0, so any flag not "1" in this
     * response is cleared.
     */
    public void saveAccountCredentials (){
        int value = 0;
        if(getValue(Keys.mfe.toString()).equalsIgnoreCase("1")){
            value = value | MCAFEE_ACCOUNT_FLAG;
        }
        
        if(getValue(Keys.mfed.toString()).equalsIgnoreCase("1")){
            value = value | MCAFEE_ACCOUNT_FLAG_WITH_DUMMY_PASSWORD;
        }
        
        if(getValue(Keys.ws.toString()).equalsIgnoreCase("1")){
            value = value | WS_ACCOUNT_FLAG;
        }        

        PolicyManager.getInstance(mContext).setAccountCredentialFlags(value);
    }
    
    /**
     * A missing err counts as 0. A non-numeric err throws NumberFormatException.
     */
    public int getError() {
        return (
                getValue(Keys.err.toString()) == null?
                0
              : Integer.valueOf(getValue(Keys.err.toString()))
               );
    }
    
    /**
     * Unlike getError, a missing err counts as failure here.
     */
    public boolean isCommandSuccess() {
        String strVal = getValue(Keys.err.toString());
        return (strVal == null)?false:strVal.equals("0");
    }

    public String getEmail() {
        String strVal = getValue(Keys.email.toString());
        return strVal;
    }

    public Constants.DialogID getDialogToShowOnFailure() {
        
      String strVal = getValue(Keys.err.toString());
      
      // err 1 to 5 map to their own dialogs. A missing err, 0 or any other value gives
      // ACTIVATION_ERROR_UNKNOWN.
      return ( strVal == null?
              Constants.DialogID.ACTIVATION_ERROR_UNKNOWN:
               strVal.equals("1")?
               Constants.DialogID.ACTIVATION_ERROR_B_ISB_NO_RESP :
               strVal.equals("2")?
               Constants.DialogID.ACTIVATION_ERROR_4_DUPLICATE_IMEI :
               strVal.equals("3")?
               Constants.DialogID.ACTIVATION_ERROR_7_NOT_PROV_2 :
               strVal.equals("4")?
               Constants.DialogID.ACTIVATION_ERROR_9_MALFORMED_REQUEST :
               strVal.equals("5")?
               Constants.DialogID.ACTIVATION_ERROR_C_DUPLICATE_SERVICE :
                  // err=0 shall be a valid case
               Constants.DialogID.ACTIVATION_ERROR_UNKNOWN
            );
        
    }
    
    
    @Override
    protected void internalCommandExecution() {

    }
}
