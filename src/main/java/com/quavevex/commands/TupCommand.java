/*
 * Handles the server reply that can carry a license type and a subscription length. When err is
 * "0" and payment is enabled, and both lt and sl are present, the subscription information goes to
 * ConfigManager together with the policy manager's server time. Any other err value changes
 * nothing, and sending the command adds no keys.
 */
package com.quavevex.commands;

import android.content.Context;

import com.quavevex.dataStorage.ConfigManager;

public class TupCommand extends WSBaseCommand {
    
    private static final String TAG = "TupCommand";
    
    /**
     * Named result codes for the err key; ERR_SUCCESS matches the "0" that
     * internalCommandExecution checks for as text.
     */
    public static final int ERR_SUCCESS = 0;
    public static final int ERR_INVALID = 1;
    public static final int ERR_USED = 2;
    public static final int ERR_LOWERORDER = 3;
    public static final int ERR_EBIZEXISTS = 4;
    
    
    public static String KEYS_LT = "lt";
    public static String KEYS_SL = "sl";
    public static String KEYS_SUK = "suk";
    public static String KEYS_ERR = "err";
    
    protected TupCommand(String commandId, Context context) {
        super(commandId, context);
    }

    @Override
    protected String smsCommandAck() {
        return null;
    }

    @Override
    protected void internalCommandExecution() {
        ConfigManager configMan = ConfigManager.getInstance(mContext);
        String err=null;
 
         // The reply is expected to contain err. It is compared with "0" as text rather than
         // parsed as a number, so "00" does not count as success.
         err=getValue(KEYS_ERR);
         if(err.equals("0") && configMan.getBooleanConfig(ConfigManager.Configuration.PAYMENT_ENABLED)){
             String strLicenseType,strSubLength;

                 String tempValue = getValue(KEYS_LT);
         
                     if(tempValue!=null){
                             strLicenseType=tempValue;
                             tempValue = getValue(KEYS_SL);
                     
                             if(tempValue!=null){
                                     long nowTime=mPolicyManager.getCurrentTimeFromServer();
                                     strSubLength=tempValue;
                                     configMan.handleServerSubscriptionInformation(strLicenseType, strSubLength, nowTime);
                             }
                     }
                             
             }
    }
    

    @Override
    public void populateKeysWithDefaultValues() {
        return; //Do nothing
    }
}
