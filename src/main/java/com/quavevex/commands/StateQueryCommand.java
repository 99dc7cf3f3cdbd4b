/*
 * Applies the device state that the server returns for a state query to local policy and
 * configuration. When sent, the command carries the app version, the IMSI if it is longer than 11
 * characters, and the device type id. On the reply, internalCommandExecution stops at once if an
 * err key is present. Otherwise it records the current SIM, then applies each key that is present
 * to PolicyManager or ConfigManager, skipping absent keys, and may lock the phone and send an
 * auth-SIM command. It ends by passing the remaining subscription time to WSComponentManager, so
 * that call sees every update made above.
 */
package com.quavevex.commands;

import android.content.Context;

import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.exceptions.UseConfigSpecificMethod;
import com.quavevex.msslib.WSComponentManager;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.PhoneUtils;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class StateQueryCommand extends WSBaseCommand {
    private static final String TAG = "StateQuery";

    public static enum Keys {
        s, ver, mp, m, ga, ge, gb, gs, e, b, f, d, k, ki, p, al, lt, sl, st, il, pn, payt, ucs, err
    }

    protected StateQueryCommand(String commandId, Context context) {
        super(commandId, context);
    }

    @Override
    protected String smsCommandAck() {
        return null;
    }

    @Override
    protected void internalCommandExecution() {
        // Any value for err, even an empty one, aborts before any state is changed.
        String tempValue = getValue(StateQueryCommand.Keys.err.toString());
        // if error has been reported then abort the process
        if (tempValue != null) return;

        // Looks like error has not been reported
        String strCurrentIMSI = PhoneUtils.getCurrentIMSI(mContext);
        // The current SIM is recorded first, and the same IMSI is then used for the safe-SIM step
        // below.
        mPolicyManager.setCurrentSIM(strCurrentIMSI);

        // A d value other than "1" marks the current SIM as safe; d equal to "1", or no d at all,
        // leaves the safe SIMs unchanged.
        tempValue = getValue(Keys.d.toString());
        if (tempValue != null) {
            if (!tempValue.equals("1")) {
                // Add the safe IMSI
                mPolicyManager.addSafeSIM(strCurrentIMSI);
            }
        }

        tempValue = getValue(Keys.mp.toString());
        if (tempValue != null) mPolicyManager.setMasterPIN(tempValue);

        tempValue = getValue(Keys.e.toString());
        if (tempValue != null) {
            if (!tempValue.toLowerCase().trim().endsWith("notset.wavesecure.com")) mPolicyManager.setUserEmail(tempValue);
        }

        tempValue = getValue(Keys.b.toString());
        if (tempValue != null) mPolicyManager.addBuddyNumbers(tempValue);

        ConfigManager configMan = ConfigManager.getInstance(mContext);

        // k and ki are stored through the generic setConfig; if ConfigManager throws
        // UseConfigSpecificMethod for a setting, the error is logged, that key is skipped and the
        // rest of the method still runs.
        tempValue = getValue(Keys.k.toString());
        if (tempValue != null) {
            try {
                configMan.setConfig(ConfigManager.Configuration.ENC_KEY, tempValue);
            }
            catch (UseConfigSpecificMethod ucsm) {
                DebugUtils.ErrorLog(TAG, "", ucsm);
            }
        }

        tempValue = getValue(Keys.ki.toString());
        if (tempValue != null) {
            try {
                configMan.setConfig(ConfigManager.Configuration.ENC_KEY_ID, tempValue);
            }
            catch (UseConfigSpecificMethod ucsm) {
                DebugUtils.ErrorLog(TAG, "", ucsm);
            }
        }

        tempValue = getValue(Keys.p.toString());
        if (tempValue != null) mPolicyManager.setUserPIN(tempValue);

        tempValue = getValue(Keys.al.toString());
        if (tempValue != null) mPolicyManager.setAutoLockOnSIMChangePolicy(tempValue.equals("1"));

        // Defaults to unlocked when il is absent; this value is passed to the auth-SIM command
        // below, so il must be handled before f.
        boolean bIsPhoneLocked = false;

        tempValue = getValue(Keys.il.toString());
        if (tempValue != null) {
            bIsPhoneLocked = tempValue.equals("1");
            // Only il equal to "1" locks the phone; other values leave the lock state as it is.
            if (bIsPhoneLocked) CommandWrapper.lockPhone(mContext, false);
        }

        tempValue = getValue(Keys.f.toString());
        if (tempValue != null) {
            if (tempValue.equals("1")) {
                // Send the auth SIM command
                CommandWrapper.sendAuthSIM(mContext, true, bIsPhoneLocked, false, null);
            }
        }

        tempValue = getValue(Keys.st.toString());
        // The mere presence of st marks the phone stolen, whatever its value; leaving st out does
        // not clear the stolen state here.
        if (tempValue != null) mPolicyManager.setPhoneStolen(true);

        tempValue = getValue(Keys.pn.toString());
        if (tempValue != null) mPolicyManager.setActivationNumber(tempValue);

        // Update subscription information from license type and subscription length
        if (configMan.getBooleanConfig(ConfigManager.Configuration.PAYMENT_ENABLED)) {
              // Subscription data is applied only when payment is enabled and both lt and sl are
              // present; if either is missing nothing changes. The time passed along is the policy
              // manager's server time.
              String strLicenseType,strSubLength;

              tempValue = getValue(Keys.lt.toString());
                     
                      if(tempValue!=null){
                             strLicenseType=tempValue;
                             tempValue = getValue(Keys.sl.toString());
                     
                             if(tempValue!=null){
                             long nowTime=mPolicyManager.getCurrentTimeFromServer();
                             strSubLength=tempValue;
                            configMan.handleServerSubscriptionInformation(strLicenseType, strSubLength, nowTime);
                             }
                      }
                                
             }

        // Update last payment type
        tempValue = getValue(Keys.payt.toString());
        // payt uses a broad catch, so any exception from storing it is logged and ignored.
        if (tempValue != null) {
            try {
                configMan.setConfig(ConfigManager.Configuration.LAST_PAYMENT_TYPE, tempValue);
            }
            catch (Exception e) {
                DebugUtils.ErrorLog(TAG, "", e);
            }
        }
        
        //Update MSS enums
        tempValue = getValue(Keys.ucs.toString());
        if(tempValue != null){
            // ucs holds four comma-separated integers in the order free, trial, paid, display;
            // "1,2,3,4" stores 1, 2, 3 and 4. Each value is stored as soon as it parses, so
            // "1,2,x" keeps the first two and logs the NumberFormatException. With fewer than four
            // tokens, the ones present are stored and the NoSuchElementException that follows is
            // logged. Extra tokens are ignored.
            StringTokenizer st = new StringTokenizer(tempValue, ",");
            try{
                configMan.setIntegerConfig(ConfigManager.Configuration.MSS_FREE_ENUM,        Integer.parseInt(st.nextToken()));
                configMan.setIntegerConfig(ConfigManager.Configuration.MSS_TRIAL_ENUM,     Integer.parseInt(st.nextToken()));
                configMan.setIntegerConfig(ConfigManager.Configuration.MSS_PAID_ENUM,         Integer.parseInt(st.nextToken()));
                configMan.setIntegerConfig(ConfigManager.Configuration.MSS_DISPLAY_ENUM,Integer.parseInt(st.nextToken()));
            }catch(NumberFormatException e){
                DebugUtils.ErrorLog(TAG, "Error in parsing mss enums",e);
            }catch(NoSuchElementException e){
                DebugUtils.ErrorLog(TAG, "Error in parsing mss enums",e);
            }
        }
        
        // Runs on every reply without err, even when ucs and the subscription keys were absent, so
        // components always get the current remaining time.
        WSComponentManager.update_SubscriptionChange(mContext, mPolicyManager.subscriptionRemainingTime(false));
    }

    @Override
    public void populateKeysWithDefaultValues() {
        String strIMSI = PhoneUtils.getCurrentIMSI(mContext);
        addKeyValue(Keys.ver.toString().toLowerCase(), PhoneUtils.getApplicationVersion(mContext));
        // The IMSI is sent only when it is non-null and longer than 11 characters; otherwise the s
        // key is left out rather than sent empty.
        if (strIMSI != null && strIMSI.length() > 11) addKeyValue(Keys.s.toString().toLowerCase(), strIMSI);
        
        try {
            // If the device type cannot be read through getConfig, the m key is left out and the
            // error logged.
            addKeyValue(Keys.m.toString().toLowerCase(), ConfigManager.getInstance(mContext).getConfig(ConfigManager.Configuration.DEVICE_TYPE_ID).getValue());
        }
        catch (UseConfigSpecificMethod ucsm) {
            DebugUtils.ErrorLog(TAG, "populateKeysWithDefaultValues()", ucsm);
        }
    }
}
