package com.quavevex.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.zenrivio.commands.BaseCommand;
import com.zenrivio.commands.Commands;
import com.quavevex.commands.CommandFactory;
import com.quavevex.commands.StateQueryCommand;
import com.quavevex.core.services.CommandService;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.managers.ExecuteAfterServerResponse;
import com.quavevex.managers.ServerCommandManager;
import com.quavevex.R;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.DisplayUtils;
import com.quavevex.utils.StringUtils;
import com.quavevex.utils.QuaveVexIntents;

/**
 * Runs one subscription check. It shows at most one reminder, or, once the subscription has
 * expired, asks the server for state before notifying. Every branch releases the service wake
 * lock. In the expired branch this happens inside the server callback.
 */
public class CheckSubscriptionThread extends Thread {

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
			String strText = context.getString(R.string.ws_payment_trial_notification);

			String strAppName = context.getString(R.string.ws_app_name);
			strText = StringUtils.populateResourceString(strText, new String[]{strAppName});
			DebugUtils.DebugLog(TAG, "Showing trial reminder - " + strText);
			DisplayUtils.displayNotification(context, strText, 14);
			CommandService.releaseWakeLock();
		}else if(policyManager.showSubscriptionExpiryReminder() && !configManager.isBeta())
		{
			ConfigManager configManager = ConfigManager.getInstance(context);
			int nNumDays = policyManager.getSubscriptionDaysLeft();
			String strText = context.getString((configManager.isTrial())?R.string.ws_payment_trial_expiry_reminder:R.string.ws_payment_sub_expiry_reminder);
			String strAppName = context.getString(R.string.ws_app_name);
			strText = StringUtils.populateResourceString(strText, new String[]{strAppName,nNumDays + ""});
			DebugUtils.DebugLog(TAG, "Showing expiry reminder - " + strText);
			DisplayUtils.displayNotification(context, strText, 14);
			CommandService.releaseWakeLock();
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
							((StateQueryCommand) sqCmd).executeCommand();
						}
					}
					// Checked again after the state query, so a renewal reported by the server
					// suppresses the expiry notification.
					if (policyManager.isSubscriptionExpired() || configManager.isFree()) {
						String strText = context.getString((wasTrial)?R.string.ws_payment_trial_expired_notificaton:R.string.ws_payment_sub_expired_notificaton);
						String strAppName = context.getString(R.string.ws_app_name);
						strText = StringUtils.populateResourceString(strText, new String[]{strAppName,strLicenseString});
						if (configManager.isBeta())
						{		
							strText = StringUtils.populateResourceString(
											context
												.getString(R.string.ws_beta_expired), 
												new String[]{context.getString(R.string.ws_app_name)});
						}
						configManager.setSubscriptionInformation(2, 999999, System.currentTimeMillis());
			
						DisplayUtils.displayNotification(context, strText, 14);

						PendingIntent checkSubPendingIntent = PendingIntent.getService(context, 0, 
								QuaveVexIntents.CHECK_SUBSCRIPTION.getIntentObj().setClass(context, CommandService.class), 
								PendingIntent.FLAG_UPDATE_CURRENT);		
						
						AlarmManager alarmManager = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
						
						// Cancelling with a matching PendingIntent (request code 0, same intent)
						// stops further scheduled subscription checks.
						alarmManager.cancel(checkSubPendingIntent);
					}
					CommandService.releaseWakeLock();
					return true;
				}
				
			});
			StateQueryCommand sq = (StateQueryCommand) CommandFactory.createCommand(context, Commands.SQ);
			sq.addKeyValue(StateQueryCommand.Keys.gs.toString(), "1");
			scm.sendCommandToServer(sq, false);			
		} else {
			CommandService.releaseWakeLock();
		}
		// Reported as ended as soon as the request is sent. The expired branch's callback may
		// still be pending.
		mOpsManager.operationEnded("Check sub expiry");
	}

	/**
	 * Sets the repeating CHECK_SUBSCRIPTION alarm, one SUB_CHECKING_INTERVAL apart, unless the
	 * licence is free or paid unlimited. With bUpdateExisting false an alarm already set is kept.
	 */
	public static void scheduleRepeatingCheck(Context context, boolean bUpdateExisting) {
		ConfigManager configMngr = ConfigManager.getInstance(context);
		if (configMngr.isFree() || configMngr.isPaidUnlimited())
			return;
		Intent intent = QuaveVexIntents.CHECK_SUBSCRIPTION.getIntentObj().setClass(context, CommandService.class);
		if (!bUpdateExisting && PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE) != null)
			return;
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		long lInterval = configMngr.getLongConfig(ConfigManager.Configuration.SUB_CHECKING_INTERVAL);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + lInterval, lInterval, pendingIntent);
	}

}
