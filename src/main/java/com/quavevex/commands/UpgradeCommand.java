/*
 * populateKeysWithDefaultValues fills the on key for the outgoing request. On the reply,
 * internalCommandExecution stores the four values from ucs and refreshes components, then checks
 * the static mActivatePointProduct flag. That flag is reset after one activation, so a later
 * execution does not activate again unless it is set once more.
 */
package com.quavevex.commands;

import android.content.Context;

import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.msslib.WSComponentManager;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.PhoneUtils;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Command that reports the operator name and updates the MSS enums
 * @see WSBaseCommand
 */
public class UpgradeCommand extends WSBaseCommand{
      
      /**
       * Enumeration for all keys 
       */
      public static enum Keys {
              on, ucs 
      }
      
      public static final String TAG = "Upgrade";
      
      /**
       * Sent as the on value when no usable operator name is available.
       */
      public static final String NO_SIM = "invalid_operator";
      
      /**
       * Shared by all instances as a one-shot request: the next execution consumes it and sets it
       * back to false, whether or not ucs was present.
       */
      public static boolean mActivatePointProduct = false;
      /**
     * Constructor
     * @param commandId  - the command identifier
     * @param context - application context
     */
      protected UpgradeCommand(String commandId, Context context) {
        super(commandId, context);
    }

    @Override
    protected String smsCommandAck() {
        // No SMS is sent for this command
        return null;
    }

    @Override
    protected void internalCommandExecution() {
        String temp;
        ConfigManager configMan = ConfigManager.getInstance(mContext);
        DebugUtils.DebugLog(TAG, "In Upgrade Command ");
 
        //Update MSS enums
        temp = getValue(Keys.ucs.toString());
        if (temp != null) {
            // Same four-value layout as in StateQueryCommand: free, trial, paid, display.
            // Components are refreshed only when all four parse; a bad or missing token leaves
            // earlier values stored, skips the refresh and is logged.
            StringTokenizer st = new StringTokenizer(temp, ",");
            DebugUtils.DebugLog(TAG, "Updating UCS value on Upgrade command");
            try {
                configMan.setIntegerConfig(ConfigManager.Configuration.MSS_FREE_ENUM,       Integer.parseInt(st.nextToken()));
                configMan.setIntegerConfig(ConfigManager.Configuration.MSS_TRIAL_ENUM,      Integer.parseInt(st.nextToken()));
                configMan.setIntegerConfig(ConfigManager.Configuration.MSS_PAID_ENUM,       Integer.parseInt(st.nextToken()));
                configMan.setIntegerConfig(ConfigManager.Configuration.MSS_DISPLAY_ENUM,    Integer.parseInt(st.nextToken()));
                
                WSComponentManager.update_SubscriptionChange(mContext, mPolicyManager.subscriptionRemainingTime(false));
            }catch (NumberFormatException e) {
                DebugUtils.ErrorLog(TAG, "Error in parsing mss enums", e);
            } catch (NoSuchElementException e) {
                DebugUtils.ErrorLog(TAG, "Error in parsing mss enums", e);
            }
        }
        // Activate the point product if requested
        if(mActivatePointProduct){
              WSComponentManager.userActivated(mContext);
              mActivatePointProduct = false;
        }
    }
    
    
    /**
    * @see WSBaseCommand#populateKeysWithDefaultValues()
    */
    @Override
    public void populateKeysWithDefaultValues() {
        String operatorName = PhoneUtils.getOperatorName(mContext);
        // Operator names of two characters or fewer, including an empty one, are replaced by
        // NO_SIM; "AB" sends "invalid_operator" while "ABC" is sent as is.
        if(operatorName.length() > 2) {
            addKeyValue(Keys.on.toString().toLowerCase(), operatorName);
        } else {
            addKeyValue(Keys.on.toString().toLowerCase(), NO_SIM);
        }
        DebugUtils.DebugLog(TAG, "operatorName " + operatorName);
        
    }
}
