package com.quavevex.core.services;

import android.content.Intent;
import android.os.IBinder;

import com.zenrivio.commands.BaseCommand;
import com.quavevex.commands.CommandParser;
import com.quavevex.commands.LocationCommand;
import com.quavevex.commands.WSBaseCommand;
import com.quavevex.core.CheckSubscriptionThread;
import com.quavevex.core.HeartBeatScheduler;
import com.quavevex.activities.ActivationStateManager;
import com.quavevex.core.OperationManager;
import com.quavevex.core.SendCommandToServerThread;
import com.quavevex.core.WSServerInterface;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.utils.Constants;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.DisplayUtils;
import com.quavevex.utils.QuaveVexIntents;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The queues are static so other components can add work before the service is started; the
 * service drains them when the matching intent arrives.
 */
public class CommandService extends BaseWSService implements OperationManager {
	private static String TAG = "CommandService";
	private static ConcurrentLinkedQueue<BaseCommand> mExecuteCommandQueue = new ConcurrentLinkedQueue<BaseCommand>();
	private static ConcurrentLinkedQueue<WSServerInterface> mSendCommandToServerSIQueue = new ConcurrentLinkedQueue<WSServerInterface>();

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	public void operationStart(String strOperation) {
		operationStart(TAG, strOperation);
	}

	public void operationStart(String strOperation, int nNumOperations) {
		operationStart(TAG, strOperation, nNumOperations);
	}

	public void operationEnded(String strOperation) {
		operationEnded(TAG, strOperation);
	}

	@Override
	protected void handleRequest(Intent intentStart) {
		DebugUtils.DebugLog(TAG, "intent = " + QuaveVexIntents.getIntent(intentStart.getAction()));
		QuaveVexIntents recCommand = QuaveVexIntents.getIntent(intentStart.getAction());
		switch (recCommand) {
		case GET_LOCATION:
			operationStart(TAG, "get location");
			// get and start the location command
			BaseCommand cmdLocation = null;
			try {
				cmdLocation = CommandParser.parseOneCommandString(
						getApplicationContext(), mPolicyManager.getStoredLocationCommand(), "");
			} catch (Exception e) {
				DebugUtils.ErrorLog(TAG, "Error in parsing location command", e); 
			}
			
			if (cmdLocation != null)
				runIncomingCommands(new BaseCommand[] { cmdLocation });
			
			operationEnded(TAG, "Location");
			break;
			
		case HANDLE_NEW_REQ:
			operationStart(TAG, "handle new req");
			int nCom = intentStart.getIntExtra(
					QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1);
			// The array has the requested length; if the queue holds fewer commands, trailing
			// slots stay null. For example, nCom 3 with 1 queued gives [cmd, null, null].
			BaseCommand[] allCommands = new WSBaseCommand[nCom];
			int count = 0;
			// The loop runs exactly nCom times even when the queue runs dry, so it always ends.
			while (nCom != 0) {
				synchronized(mExecuteCommandQueue) {
					if (mExecuteCommandQueue.isEmpty() == false)
						allCommands[count++] = mExecuteCommandQueue.remove();
					nCom--;
				}
			}
			runIncomingCommands(allCommands);
			operationEnded(TAG, "HANDLE_NEW_REQ");
			break;
		case SEND_CMDS_TO_SERVER:
			while(mSendCommandToServerSIQueue.isEmpty() == false) {
				try {
					// Each interface object gets its own thread and operation.
					// NoSuchElementException from remove means the queue was emptied after the
					// isEmpty check, so the loop stops.
					operationStart(TAG, "send cmds to server");
					WSServerInterface mSI = mSendCommandToServerSIQueue.remove();
					SendCommandToServerThread sendCmdThread = new SendCommandToServerThread(mSI, 
							getApplicationContext(), this);
					sendCmdThread.start();
				} catch (Exception e) {
					DebugUtils.ErrorLog(TAG, "Exception thrown in creating SendCommandToServerThread", e);
					if (e instanceof NoSuchElementException) 
						break;
				}
			}
			break;
		case CHECK_SUBSCRIPTION:
			// The wake lock and operation taken here are not released in this method; the thread
			// receives this service as its operation manager.
			acquireWakeLock(getApplicationContext());
			operationStart(TAG, "check sub");
			CheckSubscriptionThread checkSubThread = new CheckSubscriptionThread(mPolicyManager,
					getApplicationContext(), this);
			
			checkSubThread.start();
			break;
		case START_HEART_BEAT:
			operationStart(TAG, "Heart beat");
			
			//Check if the device is activated or not
			if(mPolicyManager.isActivated()) {
				// The extra key must match the sender's exactly; if it is absent, the heartbeat is
				// not forced.
				boolean forceHeartBeat = intentStart.getBooleanExtra("Force Heart Beat", false);
				HeartBeatScheduler hbCommand = new HeartBeatScheduler(getApplicationContext());
				hbCommand.isForced = forceHeartBeat;
				hbCommand.start();
			}

			operationEnded(TAG, "Heart beat");
			break;
		case REG_FOR_CONNECTIVITY_CHANGE:
			ActivationStateManager.getInstance(getApplicationContext(), null).registerForConnectivityChange();
			break;
		default:
			break;
		}
	}

	private void runIncomingCommands(BaseCommand[] listCommands) {
		for (BaseCommand baseCommand : listCommands) {
			// instanceof is false for null, so the null slots left by HANDLE_NEW_REQ are skipped;
			// only WSBaseCommand instances are run.
			if (baseCommand instanceof WSBaseCommand) {
				final WSBaseCommand wsBaseCommand = (WSBaseCommand) baseCommand;
				if (wsBaseCommand != null) {
					// Each command is wrapped in its own operation pair so the service does not
					// stop while the command runs.
					if (wsBaseCommand.runThreaded() == false) {
						operationStart(TAG, "runIncomingCommands");
						wsBaseCommand.executeCommand();
						operationEnded(TAG, "Command Execution");
					} else { 
						new Thread() {
							@Override
							public void run() {
								operationStart(TAG,
										"runIncomingCommands");
								wsBaseCommand.executeCommand();
								operationEnded(TAG,
										"Command Execution");
							}
						}.start();
					}
					
					//We are working on behalf of web console user. If we are tracking the user's location, send a toast 
					//so that the AUT knows he is being tracked
					if (wsBaseCommand instanceof LocationCommand) {
						// For threaded commands the toast is shown when the thread starts, not
						// after the command finishes.
						if (ConfigManager.getInstance(this).isLegalRequirementOn()) {
							DebugUtils.DebugLog(TAG, "Showing tracking toast");
							DisplayUtils.displayToast(this, Constants.ToastID.USER_BEING_TRACKED, 15000);
						}
					}
				}
			} 
		}
	}

	/**
	 * Does not start the service; callers must send HANDLE_NEW_REQ with the number of commands
	 * they added.
	 */
	public static void addCommandToExecute(BaseCommand baseCommand) {
		mExecuteCommandQueue.add(baseCommand);
	}
	
	public static void addCommandsToExecute(BaseCommand[] baseCommands) {
		// A null array and null entries are ignored.
		if (baseCommands != null)
		for (BaseCommand baseCommand : baseCommands) {
			if (baseCommand != null)
				mExecuteCommandQueue.add(baseCommand);
		}
	}
	
	public static void registerServerInterfaceObject(WSServerInterface command){
		mSendCommandToServerSIQueue.add(command);
	}
}
