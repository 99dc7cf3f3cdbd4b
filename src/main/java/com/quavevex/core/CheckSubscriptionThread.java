package com.quavevex.Core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.quavevex.Commands.BaseCommand;
import com.quavevex.Commands.CommandFactory;
import com.quavevex.Commands.StateQueryCommand;
import com.quavevex.DataStorage.ConfigManager;
import com.quavevex.DataStorage.PolicyManager;
import com.quavevex.Managers.ExecuteAfterServerResponse;
import com.quavevex.Managers.ServerCommandManager;
import com.quavevex.R;
import com.quavevex.Utils.DebugUtils;
import com.quavevex.Utils.DisplayUtils;
import com.quavevex.Utils.StringUtils;
import com.quavevex.Utils.QuaveVexIntents;

/**
 * Runs one subscription check. It shows at most one reminder, or, once the subscription has
 * expired, asks the server for state before notifying. Every branch releases the service wake
 * lock. In the expired branch this happens inside the server callback.
 */
class CheckSubscriptionThread extends Thread {

	private static final String TAG = "CheckSubscriptionThread";
	private PolicyManager policyManager = null;
	private ConfigManager configManager = null;
	private Context context;
	private OperationManager mOpsManager;
	
	public CheckSubscriptionThread(PolicyManager policyManager, Context context, OperationManager opsManager) {
		super();
		this.policyManager = policyManager;
		this.configManager = ConfigManager.getInstance(context.getApplicationContext());
		this.context = context;
		mOpsManager = opsManager;
	}

	@Override
	public void run() {		
		// Beta builds get no reminders. The trial reminder is checked first, so only one reminder
		// is shown per run.
		if(policyManager.showTrialReminder() && !configManager.isBeta())
		{
			String strText = context.getString(R.string.payment_trial_notification);

			String strAppName = context.getString(R.string.app_name);
			strText = StringUtils.populateResourceString(strText, new String[]{strAppName});
			DebugUtils.DebugLog(TAG, "Showing trial reminder - " + strText);
			DisplayUtils.displayNotification(context, strText, 14);
			BaseService.releaseWakeLock();
		}else if(policyManager.showSubscriptionExpiryReminder() && !configManager.isBeta())
		{
			ConfigManager configManager = ConfigManager.getInstance(context);
			int nNumDays = policyManager.getSubscriptionDaysLeft();
			String strText = context.getString((configManager.isTrial())?R.string.payment_trial_expiry_reminder:R.string.payment_sub_expiry_reminder);
			String strAppName = context.getString(R.string.app_name);
			strText = StringUtils.populateResourceString(strText, new String[]{strAppName,nNumDays + ""});
			DebugUtils.DebugLog(TAG, "Showing expiry reminder - " + strText);
			DisplayUtils.displayNotification(context, strText, 14);
			BaseService.releaseWakeLock();
		}else if(policyManager.isSubscriptionExpired())
		{
			//Send server command for getting status data
			ServerCommandManager scm = new ServerCommandManager(context, null, new ExecuteAfterServerResponse()
			{

				@Override
				public boolean executeAfterServerResponds(Context context,
						String strServerResponse,BaseCommand[] cmds) {
					
					ConfigManager configManager = ConfigManager.getInstance(context);
					String strLicenseString = configManager.getLicenseString();
					// The license string and trial flag are read before the state query executes.
					// The notification text therefore reflects the state from before any refresh.
					boolean wasTrial = configManager.isTrial();
					if (cmds!=null && cmds.length>0 && cmds[0]!=null) {
						BaseCommand sqCmd = cmds[0];
						if (sqCmd instanceof StateQueryCommand) {
							sqCmd.executeCommand();
						}
					}
					// Checked again after the state query, so a renewal reported by the server
					// suppresses the expiry notification.
					if (policyManager.isSubscriptionExpired() || configManager.isFree()) {
						String strText = context.getString((wasTrial)?R.string.payment_trial_expired_notificaton:R.string.payment_sub_expired_notificaton);
						String strAppName = context.getString(R.string.app_name);
						strText = StringUtils.populateResourceString(strText, new String[]{strAppName,strLicenseString});
						if (configManager.isBeta())
						{		
							strText = StringUtils.populateResourceString(
											context
												.getString(R.string.beta_expired), 
												new String[]{context.getString(R.string.app_name)});
						}
						configManager.setSubscriptionInformation(2, 999999, System.currentTimeMillis());
			
						DisplayUtils.displayNotification(context, strText, 14);

						PendingIntent checkSubPendingIntent = PendingIntent.getService(context, 0, 
								QuaveVexIntents.CHECK_SUBSCRIPTION.getIntentObj().setClass(context, BaseService.class), 
								PendingIntent.FLAG_UPDATE_CURRENT);		
						
						AlarmManager alarmManager = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
						
						// Cancelling with a matching PendingIntent (request code 0, same intent)
						// stops further scheduled subscription checks.
						alarmManager.cancel(checkSubPendingIntent);
					}
					BaseService.releaseWakeLock();
					return true;
				}
				
			});
			StateQueryCommand sq = (StateQueryCommand) CommandFactory.createCommand(context, CommandFactory.Commands.SQ);
			sq.addKeyValue(StateQueryCommand.Keys.gs.toString(), "1");
			scm.sendCommandToServer(sq, false);			
		} else {
			BaseService.releaseWakeLock();
		}
		// Reported as ended as soon as the request is sent. The expired branch's callback may
		// still be pending.
		mOpsManager.operationEnded("Check sub expiry");
	}

}
