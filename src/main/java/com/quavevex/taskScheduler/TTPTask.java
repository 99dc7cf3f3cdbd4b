package com.quavevex.taskScheduler;

import android.content.Context;

import com.quavevex.R;
import com.quavevex.core.OperationManager;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.DisplayUtils;
import com.quavevex.utils.StringUtils;

/**
 * Shows a trial or subscription expiry reminder as a notification with id 14; it never schedules
 * itself again.
 */
public class TTPTask extends TaskBase {
	private static final String TAG = "TTPTask";
	
    /**
     * Both arrays keep the same order (days left, one day, today, expired) because
     * populateExpiryString is given either one with the same arguments.
     */
    private static final int[] PAYMENT_TRAIL_NOTIFICATION_MESSAGES = new int[] {
        R.string.ws_payment_trial_notificaton_days,
        R.string.ws_payment_trial_notificaton_1day,
        R.string.ws_payment_trial_notificaton_today,
        R.string.ws_payment_trial_notificaton_expired
    };
    
    private static final int[] PAYMENT_SUBSCRIPTION_NOTIFICATION_MESSAGES = new int[] {
        R.string.ws_payment_subscription_notificaton_days,
        R.string.ws_payment_subscription_notificaton_1day,
        R.string.ws_payment_subscription_notificaton_today,
        R.string.ws_payment_subscription_notificaton_expired
    };
	
	private PolicyManager policyManager = null;
	private ConfigManager configManager = null;

	private Context context;
	private OperationManager operationManager;
	
	public TTPTask(Context context, OperationManager operationManager) {
		super(context);
		this.context = context;
		this.operationManager = operationManager;
		policyManager = PolicyManager.getInstance(context.getApplicationContext());
		configManager = ConfigManager.getInstance(context.getApplicationContext());
	}

	@Override
	public void execute() 
	{
		/* Check if we need to display a trial reminder / subscription reminder */
        if(!configManager.isBeta() && 
           (policyManager.showTrialReminder() || policyManager.showSubscriptionExpiryReminder())) 
        {
            // A free configuration always counts as expired; the trial flag then comes from the
            // state recorded at expiry rather than the current trial setting.
            boolean isExpired =  configManager.isFree() || policyManager.isSubscriptionExpired();
            boolean isTrial = configManager.isFree() ? policyManager.wasSubscriptionTrialAtExpiry() : configManager.isTrial();
            int nNumDays = policyManager.getSubscriptionDaysLeft();
            
            String strText = StringUtils.populateExpiryString(context, isTrial ? PAYMENT_TRAIL_NOTIFICATION_MESSAGES : 
                PAYMENT_SUBSCRIPTION_NOTIFICATION_MESSAGES, isExpired, nNumDays);
           
           DebugUtils.DebugLog(TAG, "Showing expiry reminder - " + strText);
           DisplayUtils.displayNotification(context, strText, 14);
               
         }
	}

	@Override
	public void scheduleNextTask() {
	}

}
