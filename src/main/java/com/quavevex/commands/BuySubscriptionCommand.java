package com.quavevex.commands;

import android.content.Context;

import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.utils.ODTUtils;

public class BuySubscriptionCommand extends WSBaseCommand {


    public enum Keys {
        asp,
        order,
        time,
        type,
        er,
        lt,
        sl
    };

    protected BuySubscriptionCommand(String commandId, Context context) {
        super(commandId, context);
    }

    @Override
    public void populateKeysWithDefaultValues() {
    }

    /**
     * Fills the command keys established according with the information provided by the parameters
     * 
     * @param asp The aff id and the sku in couple
     * @param purchaseOrderId The id of the purchase order
     * @param purchaseTime The time when the purchase has been ordered
     * @param purchaseType The purchase command type identifying the type of purchase.
     */
    public void fill(String asp, String purchaseOrderId, long purchaseTime, int purchaseType) {

        addKeyValue(Keys.asp, asp);
        addKeyValue(Keys.order, purchaseOrderId);
        // Time and type are sent as decimal strings.
        addKeyValue(Keys.time, String.valueOf(purchaseTime));
        addKeyValue(Keys.type, String.valueOf(purchaseType));

    }

    @Override
    protected void internalCommandExecution() {


        // 1. on receive, get the error code
        // 2. if there is no error, then we save the subscription information in config manager
        // 3. for license types 3 and 4 the purchase is reported as succeeded

        Context appContext = mContext;
        String er = getValue(Keys.er.toString());
        // er must be a decimal integer and "0" means no error. A non-numeric er throws
        // NumberFormatException.
        if (er != null && Integer.valueOf(er) == 0) { // No error

            String licenseType = getValue(Keys.lt.toString());
            // The subscription is saved only when both lt and sl are present.
            if (licenseType != null) {
                String subscriptionLength = getValue(Keys.sl.toString());
                if (subscriptionLength != null) {

                    // Get the current time from the server
                    PolicyManager policyManager = PolicyManager.getInstance(mContext);
                    // Expiry is worked out against the server time, not the device clock.
                    long nowTime = policyManager.getCurrentTimeFromServer();
                    
                    ConfigManager.getInstance(appContext).handleServerSubscriptionInformation(
                            licenseType, subscriptionLength, nowTime);

                    // The license type is read back after the update, so the switch sees the value
                    // just stored. Only types 3 and 4 report a purchase success.
                    int license = ConfigManager.getInstance(appContext).getIntegerConfig(
                            ConfigManager.Configuration.LICENSE_TYPE);

                    switch (license) {

                        case 3:
                        case 4:
                            ODTUtils.purchaseSucceeded(appContext);
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
    
    @Override
    protected String smsCommandAck() {
    	return null;
    }
}
