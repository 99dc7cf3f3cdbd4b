/*
 * Outgoing command that reports the locally stored vendor id, release id and license type, plus
 * the days of subscription left; executing it does nothing locally. All four keys are added inside
 * one try block, so if reading one config value throws UseConfigSpecificMethod, only the keys
 * added before it are sent.
 */
package com.quavevex.commands;

import android.content.Context;

import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.exceptions.UseConfigSpecificMethod;
import com.quavevex.utils.DebugUtils;

public class SubscriptionCommand extends WSBaseCommand {
    private static final String TAG = "SubscriptionCommand";
    
    /**
     * Key names are shared with other code and are lower-cased when added as keys.
     */
    public static String KEYS_LT = "lt";
    public static String KEYS_SL = "sl";
    public static String KEYS_VID = "vid";
    public static String KEYS_RID = "rid";
    
    protected SubscriptionCommand(String commandId, Context context) {
        super(commandId, context);
    }

    @Override
    protected String smsCommandAck() {
        return null;
    }

    @Override
    protected void internalCommandExecution() {
        // Do nothing
    }

    @Override
    public void populateKeysWithDefaultValues() {
        try {
            ConfigManager configMan = ConfigManager.getInstance(mContext);
            addKeyValue(KEYS_VID.toLowerCase(),configMan.getConfig(ConfigManager.Configuration.VENDOR_ID).getValue());
            addKeyValue(KEYS_RID.toLowerCase(),configMan.getConfig(ConfigManager.Configuration.RELEASE_ID).getValue());
            addKeyValue(KEYS_LT.toLowerCase(),configMan.getConfig(ConfigManager.Configuration.LICENSE_TYPE).getValue());
            // sl is the integer day count from PolicyManager written as decimal text, so 30
            // becomes "30".
            addKeyValue(KEYS_SL.toLowerCase(), Integer.toString(mPolicyManager.getSubscriptionDaysLeft()));
        }
        catch (UseConfigSpecificMethod ucsm) {
            DebugUtils.ErrorLog(TAG, "populateKeysWithDefaultValues()", ucsm);
        }
    }
}
