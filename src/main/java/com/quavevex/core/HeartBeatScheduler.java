package com.quavevex.core;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

import com.zenrivio.commands.BaseCommand;
import com.zenrivio.commands.Commands;
import com.zenrivio.network.NetworkError;
import com.quavevex.commands.CommandFactory;
import com.quavevex.commands.HeartBeatCommand;
import com.quavevex.commands.WSBaseCommand;
import com.quavevex.core.services.CommandService;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.network.NetworkManager;
import com.quavevex.taskScheduler.TaskScheduler;
import com.quavevex.utils.BatteryUtils;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.QuaveVexIntents;

import java.util.Calendar;

/**
 * Runs one heart beat: schedules the next alarm, makes sure there is a connection, clears the
 * command queue and starts a HeartBeatCommand. A partial wake lock is held until the poll ends.
 */
public class HeartBeatScheduler extends Thread {

	private static final String TAG = "HeartBeatScheduler";

	public static final String FORCE_HEART_BEAT = "Force Heart Beat";

	private int ONE_MINUTE = 60 * 1000;
	private int[] durationArray = { ONE_MINUTE, ONE_MINUTE * 2,
			ONE_MINUTE * 4, ONE_MINUTE * 7, ONE_MINUTE * 10, ONE_MINUTE * 15 };
	private final int ONE_HOUR = 60 * 60 * 1000;

	private long lastStartTime = 0;
	private int indexCounter = -1;
	private final int MAX_FAIL = 5;

	private Object syncObject = new Object();
	/**
	 * Static so isRunning sees a lock held by any instance. A held lock means a heart beat is
	 * still in progress.
	 */
	private static PowerManager.WakeLock wakeLock = null;

	/**
	 * Shared with the static checkDisablingWifi. False means wifi was turned on only for this poll
	 * and will be turned off again.
	 */
	private static boolean isWifiOnPreviously = true;

	// Device states
	public final static int BATTERY_GOOD_STATE = 75;
	private static int BATTERY_HIGH_LEVEL = 80;
	private static int BATTERY_MEDIUM_LEVEL = 40;
	private static int BATTERY_LOW_LEVEL = 20;
	
	private PolicyManager policyManager;
	private ConfigManager configManager;

	private int minInterval;
	private int maxInterval;
	private int longInteral;
	private Context context;
	public boolean isForced = false;

	public HeartBeatScheduler(Context context) {
		super();
		this.context = context;
		policyManager = PolicyManager.getInstance(context);
		configManager = ConfigManager.getInstance(context);
	}

	@Override
	public void run() {
		// Just to prevent multiple same heart beat running at the same time 
		synchronized (syncObject) {
			// A still-held lock from an earlier run makes this run exit before it schedules
			// anything.
			if (isRunning()) {
				DebugUtils.DebugLog(TAG, "Polling already run");
				return;
			}
			
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"Starting heart beat");
			wakeLock.acquire();
		}
		
		// Set polling was running
		policyManager.setPollingPending(true);
		
		if (isForced) {
			DebugUtils.DebugLog(TAG, "The heart beat is forced to run");
		}

		int pollingFailCounter = (int) policyManager.getPollingFailCounter();
		DebugUtils.DebugLog(TAG, "Fail counter = " + pollingFailCounter);

		// Stored values 0 to 5 schedule as usual. Once onPollingFail has raised the counter past 5
		// and set the long-interval alarm, regular scheduling stops until a successful poll resets
		// the counter to 0.
		if (pollingFailCounter <= 5) {
			// Schedule as usual
			scheduleNextHB(context);
		}

		// A forced run goes ahead even while another command is running.
		if (isForced || !WSBaseCommand.hasCommandRunning()) {
			// Reset first so wifi is only switched off later when this run switched it on.
			isWifiOnPreviously = true;
			if (!NetworkManager.isConnected(context)) {
				isWifiOnPreviously = NetworkManager.enableWifi(context);
				if (!NetworkManager.isConnected(context)) {
					DebugUtils.DebugLog(TAG, "Cannot connect even after trying turning on wifi");
					onPollingFail(context);
					// Every early return must release the lock. Otherwise isRunning stays true and
					// all later runs exit at once.
					wakeLock.release();
					return;
				}
			}

			CommandQueue commandQueue = CommandQueue.getInstance(context);
			// All dedicated commands at this point have failed, remove all commands since they will all be sent out anyway
			if (!commandQueue.clearQueue()) {
				DebugUtils.DebugLog(TAG, "Command queue cannot be cleared");
				onPollingFail(context);
				wakeLock.release();
				return;
			}

			DebugUtils.DebugLog(TAG, "Starting heart beat");
			HeartBeatCommand hbCommand = (HeartBeatCommand) CommandFactory.createCommand(context,Commands.HB);
			// The lock stays held after run returns and is released in onPollingFinished when the
			// command reports back.
			hbCommand.setScheduler(this);
			hbCommand.executeCommand();
		} else {
			DebugUtils.DebugLog(TAG, "Some command is running");
			wakeLock.release();
		}

	}

	/**
	 * This will be called by the heart beat command after finishing
	 * 
	 * @param context
	 * @param command
	 * @param response
	 * @param networkError
	 */
	public void onPollingFinished(Context context, BaseCommand[] command, String response, NetworkError networkError) {
		DebugUtils.DebugLog(TAG, "Reply from server = " + response);
		
		try {
			// On error the pending flag stays set, so startHeartBeatIfPending will start another
			// poll.
			if (networkError != NetworkError.NO_ERROR) {
				policyManager.setPollingPending(true);
				DebugUtils.DebugLog(TAG, "Polling failed");
				onPollingFail(context);
				// Turn wifi off again if it was only enabled for polling
				checkDisablingWifi(context);
			} else {
				DebugUtils.DebugLog(TAG, "Polling is successful");
				policyManager.setPollingPending(false);
				// Clear all counters
				policyManager.setPollingFailCounter(0);
				
				// Wifi is turned back off only when the reply carried no commands.
				if (command == null || command.length == 0) {
					DebugUtils.DebugLog(TAG, "isWifiOnPreviously = " + isWifiOnPreviously);
					checkDisablingWifi(context);
				}
			}
		} finally {
			// Released in finally so an exception here cannot leave isRunning true.
			wakeLock.release();
		}
	}

	/**
	 * The counter is checked before it is incremented. The long-interval alarm is therefore set
	 * only when it moves from MAX_FAIL to MAX_FAIL + 1, the sixth failure in a row.
	 */
	private void onPollingFail(Context context) {
		int pollingFailCounter = (int) policyManager.getPollingFailCounter();
		DebugUtils.DebugLog(TAG, "Fail counter = " + pollingFailCounter);
		policyManager.setPollingFailCounter(pollingFailCounter + 1);
		if (pollingFailCounter == MAX_FAIL) {
			DebugUtils.DebugLog(TAG, "Failing has reached maximum. Waiting for connectivity change");
			waitTillConnectivityChanged(context);
		}

		checkDisablingWifi(context);
	}

	public static void rescheduleHB(Context context) {
		if (ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.POLLING_ENABLED)) {
			long polling_next_time = PolicyManager.getInstance(context).getPollingNextTime();
			long elapsedRealtime = SystemClock.elapsedRealtime();
			DebugUtils.DebugLog(TAG, "Rescheduling - Next polling time = " + polling_next_time);
			// A stored 0 means no time was saved and is treated as already due.
			if (polling_next_time == 0) {
				polling_next_time = elapsedRealtime - 1;
			}

			if (elapsedRealtime > polling_next_time) {
				TaskScheduler.setInexactServiceAlarm(context,
						QuaveVexIntents.START_HEART_BEAT, CommandService.class,
						3,
						polling_next_time, true);
			} else {
				TaskScheduler.setInexactServiceAlarm(context,
						QuaveVexIntents.START_HEART_BEAT, CommandService.class,
						3,
						polling_next_time, false);
			}
		}
	}

	/**
	 * Sets a single alarm POLLING_LONG_INTERVAL ms from now on the elapsed-realtime clock.
	 */
	public void waitTillConnectivityChanged(Context context) {
		longInteral = ConfigManager.getInstance(context).getIntegerConfig(ConfigManager.Configuration.POLLING_LONG_INTERVAL);
		TaskScheduler.setInexactServiceAlarm(context, QuaveVexIntents.START_HEART_BEAT,
				CommandService.class,
				3,
				SystemClock.elapsedRealtime() + longInteral, true);
	}

	public boolean isRunning() {
		if (wakeLock == null || !wakeLock.isHeld()) {
			return false;
		}
		return true;
	}

	public static void checkDisablingWifi(Context context) {
		// Disable wifi if it was 'off' previously
		if (!isWifiOnPreviously) {
			NetworkManager.disableWifi(context);
		}
	}

	/**
	 * Interval is minInterval times the product of weights, clamped to [min, max]. E.g. min 5 min,
	 * battery 45% (1.0), subscribed 3.5 days (0.75), night (3.0), safe SIM (1.0), C2DM (5): weight
	 * 11.25, giving 56.25 min before the max clamp.
	 */
	private void scheduleNextHB(Context context) {
		if (configManager.getBooleanConfig(ConfigManager.Configuration.POLLING_ENABLED)) {
			// In Millisecond
			minInterval = configManager
					.getIntegerConfig(ConfigManager.Configuration.POLLING_MIN_INTERVAL);
			maxInterval = configManager
					.getIntegerConfig(ConfigManager.Configuration.POLLING_MAX_INTERVAL);

			DebugUtils.DebugLog(TAG, "Min time = " + minInterval + " maxTime = " + maxInterval);

			long HBInterval = 0;

			try {
				HBInterval = checkExtremeConditions(context);
				if (HBInterval == 0) {
					double batWeight = 1;
					double activationWeight = 1;
					double timeInDayWeight = 1;
					double safeSIMWeight = 1;
					double c2dm = 1;

					batWeight = getBatteryWeight(context);
					activationWeight = getTimeFromActivationWeight(context,
							policyManager);
					timeInDayWeight = getTimeWithinDayWeight(context);
					safeSIMWeight = getSafeSIMStateWeight(context,
							policyManager);

					if (policyManager.isC2DMRegistered()) {
						c2dm = 5;
					}

					DebugUtils.DebugLog(TAG,
									"Batweight = " + batWeight
											+ " activationWeight = "
											+ activationWeight
											+ " timeInDayWeight = "
											+ timeInDayWeight
											+ " safeSimWeight = "
											+ safeSIMWeight
											+ " c2dmWeight = " + c2dm);

					double weight = 1;

					weight = batWeight * activationWeight * timeInDayWeight
							* safeSIMWeight * c2dm;

					DebugUtils.DebugLog(TAG, "Weight = " + weight);

					// Calculate
					HBInterval = (long) (minInterval * weight);
					// The cast truncates. Clamping keeps weights below 1, such as 0.1, from going
					// under minInterval.
					HBInterval = Math.max(HBInterval, minInterval);
					HBInterval = Math.min(HBInterval, maxInterval);
				}
			} finally {
				// Runs even if a weight lookup throws, so an alarm is always set. If that happens
				// before an interval is computed, HBInterval is still 0 and the alarm is due now.
				long elapsedTimeNow = SystemClock.elapsedRealtime();
				long triggerTime = elapsedTimeNow + HBInterval;
				policyManager.setPollingNextTime(triggerTime);

				DebugUtils.DebugLog(TAG, "HB Interval = " + HBInterval
						/ 1000.0);
				TaskScheduler.setInexactServiceAlarm(context,
						QuaveVexIntents.START_HEART_BEAT,
						CommandService.class,
						3,
						triggerTime, true);
			}
		}
	}

	/**
	 * Wall-clock age of the subscription. Returns minInterval in the first hour, maxInterval for
	 * free accounts, and otherwise 0 to ask for the weighted interval.
	 */
	private long checkExtremeConditions(Context context) {
		long currentTime = System.currentTimeMillis();
		long subscribedTime = policyManager.getSubscriptionStartTime();
		long diffTime = currentTime - subscribedTime;
		
		if (diffTime < ONE_HOUR) {
			return minInterval;
		} else if (configManager.isFree()) {
			return maxInterval;
		}

		return 0;
	}

	/**
	 * More battery means a smaller weight and more frequent polls: 80 and up gives 0.5, 40 to 79
	 * gives 1, 20 to 39 gives 2, and below 20 gives 6.
	 */
	private double getBatteryWeight(Context context) {
		BatteryUtils.updateBatteryStatus(context);
		double BatWeight;
		if (BatteryUtils.batteryLevel >= BATTERY_HIGH_LEVEL) {
			BatWeight = 0.5;
		} else if (BatteryUtils.batteryLevel >= BATTERY_MEDIUM_LEVEL) {
			BatWeight = 1.0;
		} else if (BatteryUtils.batteryLevel >= BATTERY_LOW_LEVEL) {
			BatWeight = 2.0;
		} else {
			BatWeight = 6.0;
		}
		return BatWeight;
	}

	/**
	 * 0.1 in the first hour, then linear from 0.5 up to 1.0 over the first week. E.g. 3.5 days
	 * gives 0.5 + 0.5 × 0.5 = 0.75.
	 */
	public double getTimeFromActivationWeight(Context context,
			PolicyManager policyManager) {
		long currentTime = System.currentTimeMillis();
		long subscribedTime = (long) policyManager.getSubscriptionStartTime();
		long subscribedInterval = currentTime - subscribedTime;
		double timeActivationWeight = 1.0;
		// Computed in int arithmetic; 604,800,000 still fits.
		long oneWeek = 7 * 24 * ONE_HOUR;
		if (subscribedInterval < ONE_HOUR) {
			timeActivationWeight = 0.1;
		} else if (subscribedInterval >= oneWeek) {
			timeActivationWeight = 1.0;
		} else {
			timeActivationWeight = 0.5 + ((double) subscribedInterval / (double) oneWeek) * 0.5;
		}
		return timeActivationWeight;
	}

	public double getTimeWithinDayWeight(Context context) {
		double timeWithinDayWeight = 1.0;
		Calendar cal = Calendar.getInstance();
		int cur_hour = cal.get(Calendar.HOUR_OF_DAY);
		// Local hours 7 through 22 weigh 1. From 23:00 to 06:59 the weight is 3, so nights poll
		// less often.
		if (cur_hour >= 7 && cur_hour <= 22) {
			timeWithinDayWeight = 1.0;
		} else {
			timeWithinDayWeight = 3.0;
		}
		return timeWithinDayWeight;
	}

	/**
	 * Tablets always get 1. On phones, an IMSI not recorded as safe gives 0.1, pulling the
	 * interval down to minInterval.
	 */
	public double getSafeSIMStateWeight(Context context,
			PolicyManager policyManager) {
		double safeSIMWeight = 1.0;
		if (policyManager.isTablet()) {
			return safeSIMWeight;
		} else {
			String currentIMSI = PhoneUtils.getCurrentIMSI(context);
			boolean isSafe = policyManager.isSafeSimIMSI(currentIMSI);
			if (isSafe) {
				safeSIMWeight = 1.0;
			} else {
				safeSIMWeight = 0.1;
			}
		}
		return safeSIMWeight;
	}

	public static boolean isPending(Context context) {
		return PolicyManager.getInstance(context).isPollingPending();
	}

	/**
	 * The pending flag is set when a run starts and cleared only on a successful poll.
	 */
	public static void startHeartBeatIfPending(Context context) {
		if (ConfigManager.getInstance(context)
				.getBooleanConfig(ConfigManager.Configuration.POLLING_ENABLED)) {
			if (isPending(context)) {
				context.startService(QuaveVexIntents.START_HEART_BEAT.getIntentObj().setClass(context, CommandService.class));
			}
		}
	}
}
