package com.quavevex.activities;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.zenrivio.commands.BaseCommand;
import com.zenrivio.commands.Commands;
import com.zenrivio.network.NetworkError;
import com.zenrivio.network.ServerResponseListener;
import com.quavevex.commands.CommandFactory;
import com.quavevex.commands.CommandWrapper;
import com.quavevex.commands.DisconnectCommand;
import com.quavevex.commands.StateQueryCommand;
import com.quavevex.core.TimeoutThread;
import com.quavevex.core.WSServerInterface;
import com.quavevex.core.services.CommandService;
import com.quavevex.core.services.SMSAndConnectionService;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.PINUtils;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.QuaveVexIntents;

/**
 * Process-wide singleton holding the activation state in mActState. Only setForcedState also
 * writes it to PolicyManager.
 */
public final class ActivationStateManager implements ServerResponseListener, TimeoutThread.TimeoutThreadCallback
{
    private static final String TAG = "ActivationStateManager";

    //constants
    public static final int ACTIVATIONSTATE_UNKNOWN = 1;
    public static final int ACTIVATIONSTATE_NOT_ACTIVATED = 2;
    public static final int ACTIVATIONSTATE_ACTIVATED_DIFF_SIM = 3;
    public static final int ACTIVATIONSTATE_ACTIVATED_SAME_SIM = 4;
    public static final int ACTIVATIONSTATE_ACTIVATED_STOLEN_PHONE = 5;
    public static final int ACTIVATIONSTATE_NETWORK_ERROR = 6;
    public static final int ACTIVATIONSTATE_CONTACTING_SERVER = 7;
    public static final int ACTIVATIONSTATE_CONTACTING_SERVER_CHECK_STOLEN = 8;
    public static final int ACTIVATIONSTATE_CONTACTING_SERVER_DC = 9;
    public static final int ACTIVATIONSTATE_NETWORK_ERROR_RE_REG = 10;

	private static ActivationStateManager mInstance = null;

    StateListener mListener;
    
    Context mContext;
    
    PolicyManager mPolicyManager;
    ConfigManager mConfigManager;
    
    int mActState = ACTIVATIONSTATE_UNKNOWN;
    
    TimeoutThread mTimeoutThread;
    
    StateQueryCommand sq;
    WSServerInterface sendStateQuery = null;

    /**
     * The listener argument is not used here; getInstance sets it. The application context is kept
     * so the singleton does not hold an activity.
     */
    private ActivationStateManager(Context context, StateListener state) 
    {
        mContext = context.getApplicationContext();

        mPolicyManager = PolicyManager.getInstance(mContext);
        mConfigManager = ConfigManager.getInstance(mContext);
        //find the activation state of the phone
        mActState = mPolicyManager.getActivationState();
    }
    
    /**
     * Every call replaces the listener, so only the most recent caller receives state updates.
     */
    public static synchronized ActivationStateManager getInstance(Context context, StateListener state) 
    {
		if (ActivationStateManager.mInstance == null)
		{
			ActivationStateManager.mInstance = new ActivationStateManager(context, state);
		}
		ActivationStateManager.mInstance.setListener(state);
		return ActivationStateManager.mInstance;
		
	}
    
    /**
     * After clearing, the next getInstance builds a new instance that reloads the state from
     * PolicyManager.
     */
    public static void setInstanceToNull()
    {
        ActivationStateManager.mInstance = null;
    }
    
    private void setListener(StateListener state)
    {
        mListener = state;
    }
    
    public int getState()
    {
        return mActState; 
    }

    BroadcastReceiver mNetworkListener = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            //start our service
            context.startService(intent.setClass(context, SMSAndConnectionService.class));
        }
    };

    public void findStateFromServer()
    {
        DebugUtils.DebugLog(TAG, "stop listening to connectivity changes");
        // unregisterReceiver throws if the receiver is not registered, so a failure here is only
        // logged.
        try
        {
            mContext.unregisterReceiver(mNetworkListener);
        }
        catch (Exception e)
        {
            DebugUtils.DebugLog(TAG, "Exception in unregistering network listener");
        }
        // A query is sent only from the unknown or network-error states; any other state leaves
        // this call without effect.
        if (mActState == ACTIVATIONSTATE_UNKNOWN || mActState == ACTIVATIONSTATE_NETWORK_ERROR)
        {
            DebugUtils.DebugLog(TAG, "finding state from server");
            //check if sim is present
            if (PhoneUtils.isSIMReady(mContext) == false)
            {
                DebugUtils.DebugLog(TAG, "SIM Not ready!!");
                //send network error to the UI
                mActState = ACTIVATIONSTATE_NETWORK_ERROR;
                informListener();
            }
            else
            {
                mActState = ACTIVATIONSTATE_CONTACTING_SERVER;
                informListener();
                
                //reset the server sequence number and send SQ to server
                mConfigManager.setServerSeqNumber(0);
                sq = (StateQueryCommand) CommandFactory.createCommand(mContext, Commands.SQ);
                //add ga to find activation state
                sq.addKeyValue(StateQueryCommand.Keys.ga.toString(), "1");
                //add ge to find expiration date
                sq.addKeyValue(StateQueryCommand.Keys.ge.toString(), "1");
                //add gb to get bookmarks and white lists
                sq.addKeyValue(StateQueryCommand.Keys.gb.toString(), "1");
                
                //send master pin to server, this way in UI we can authenticate master pin immediately
                sq.addKeyValue(StateQueryCommand.Keys.mp.toString(), PINUtils.generateMasterPIN());
                
                //send this command to the server
                sendStateQuery = new WSServerInterface(mContext, false);
                sendStateQuery.addCommand(sq);
                sendStateQuery.setServerResponseListener(this);
                sendStateQuery.sendCommandsToServer(false, false, false);
                
                //start a timer thread and if the server does not send a response in time, we will send network error
                mTimeoutThread = new TimeoutThread(mConfigManager.getIntegerConfig(ConfigManager.Configuration.SERVER_TIMEOUT_SECS)
                        * 1000, 0, this, null);
                mTimeoutThread.start();
            }
        }
    }
    
    public void registerForConnectivityChange()
    {
        DebugUtils.DebugLog(TAG, "start listening to connectivity changes");
        //register for connectivity change
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mNetworkListener, filter);
    }

    /**
     * The reply is interpreted by the current state. Any network error schedules the connectivity
     * registration two minutes (120,000 ms) later. Request code 0 with FLAG_UPDATE_CURRENT reuses
     * one PendingIntent, so repeated errors replace the pending alarm rather than adding another.
     */
    @Override
    public void ServerResponded(BaseCommand[] cmd, String strReply, NetworkError networkError)
    {
        //check if there is any network error
        if (networkError != NetworkError.NO_ERROR)
        {
            //register for connectivity change
            PendingIntent connectivityPendingIntent = PendingIntent.getService(mContext, 0, 
                    QuaveVexIntents.REG_FOR_CONNECTIVITY_CHANGE.getIntentObj().setClass(mContext, CommandService.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            //we will wait for 2 mins before registering for connectivity changes
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + (2 * 60 * 1000), connectivityPendingIntent);
            
            //check if this was the first start
            if (mActState == ACTIVATIONSTATE_CONTACTING_SERVER || mActState == ACTIVATIONSTATE_NETWORK_ERROR)
            {
                mActState = ACTIVATIONSTATE_NETWORK_ERROR;
            }
            else //we tried to re-register, and possibly disconnect the device but the network may have failed
            {
                mActState = ACTIVATIONSTATE_NETWORK_ERROR_RE_REG;
            }
            informListener();
        }
        else if (mActState == ACTIVATIONSTATE_CONTACTING_SERVER)
        {
            if (cmd != null && cmd.length != 0 && cmd[0] != null && cmd[0] instanceof StateQueryCommand) 
            {
                //cancel the notification if it is displayed
                NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(13);
                
                //if payment support is enabled, start the subscription and send the mobile code to the server
                if (mConfigManager.getBooleanConfig(ConfigManager.Configuration.PAYMENT_ENABLED))
                {
                    mPolicyManager.startSubscription(mPolicyManager.getCurrentTimeFromServer());
                    CommandWrapper.sendMobileCodeUUtoServer(mContext);
                }
                
                // The command runs before the stored activation state is read back below, so the
                // new state reflects this reply.
                ((StateQueryCommand) cmd[0]).executeCommand();
                // The master PIN is read from the command that was sent, not from the reply.
                String strMasterPIN = sq.getValue(StateQueryCommand.Keys.mp.toString());
                if (strMasterPIN != null)
                {
                    mPolicyManager.setMasterPIN(strMasterPIN);
                }
                
                mActState = mPolicyManager.getActivationState();
                informListener();
            }
            else
            {
                DebugUtils.DebugLog(TAG, "unknown response from server - " + strReply);
                mActState = ACTIVATIONSTATE_NETWORK_ERROR;
                informListener();
            }
        }   
        else if (mActState == ACTIVATIONSTATE_CONTACTING_SERVER_CHECK_STOLEN)
        {
            if (cmd != null && cmd.length != 0 && cmd[0] != null && cmd[0] instanceof StateQueryCommand) 
            {
                String strStolen = cmd[0].getValue(StateQueryCommand.Keys.st.toString());
                // Only the exact value "1" means stolen; a missing or different value leads to
                // disconnecting.
                if (strStolen != null && strStolen.equals("1"))
                {
                    mActState = ACTIVATIONSTATE_ACTIVATED_STOLEN_PHONE;
                    informListener();
                }
                else
                {
                    //if device is not stolen, then we can disconnect the phone
                    disconnectThisDevice();
                }
            }
            else
            {
                DebugUtils.DebugLog(TAG, "unknown response from server - " + strReply);
                mActState = ACTIVATIONSTATE_NETWORK_ERROR_RE_REG;
                informListener();
            }
        }
        else if (mActState == ACTIVATIONSTATE_CONTACTING_SERVER_DC)
        {
            DisconnectCommand dc = (DisconnectCommand) CommandFactory.createCommand(mContext, Commands.DC);
            dc.executeCommand();
            setForcedState(ACTIVATIONSTATE_NOT_ACTIVATED);
        }
    }

    /**
     * The id is ignored. A timeout arriving after the state has moved on changes nothing.
     */
    @Override
    public void timeoutThreadExit(int id) 
    {
        if (mActState == ACTIVATIONSTATE_CONTACTING_SERVER)
        {
            if (sendStateQuery != null)
                sendStateQuery.cancel();
            //we did not receive a reply from the server
            mActState = ACTIVATIONSTATE_NETWORK_ERROR;
            informListener();
            
        }
    }
    
    public void informListener()
    {
        if (mListener != null)
        {
            mListener.newState(mActState);
        }
    }
    
    /**
     * Stores the state and notifies the listener.
     */
    public void setForcedState(int nState)
    {
        setForcedState(nState, true);
    }
    
    //the passed state will be propagated to the UI, and stored in DB
    public void setForcedState(int nState, boolean bInformListener)
    {
        mActState = nState;
        mPolicyManager.setActivationState(mActState);
        
        if (bInformListener)
        {
            informListener();
        }
    }
    
    public void freeMemoryUsed()
    {
        mInstance = null;
    }
    
    /**
     * Sends a disconnect command for the current device to the server.
     */
    public void disconnectThisDevice()
    {
        // The listener is not informed here, so the UI keeps its check-stolen progress dialog
        // until the reply arrives. No timeout thread is started for this request.
        mActState = ACTIVATIONSTATE_CONTACTING_SERVER_DC;
        
        DisconnectCommand dc = (DisconnectCommand) CommandFactory.createCommand(mContext, Commands.DC);
        sendStateQuery = new WSServerInterface(mContext, false);
        sendStateQuery.addCommand(dc);
        sendStateQuery.setServerResponseListener(this);
        sendStateQuery.sendCommandsToServer(false, false, false);
    }
    
    public void verifyInactivityAndDisconnect()
    {
        // Must be set before sending, because ServerResponded chooses its branch from this state.
        // Informing first shows the progress dialog.
        mActState = ACTIVATIONSTATE_CONTACTING_SERVER_CHECK_STOLEN ;
        informListener();
        
        //make sure that the device is not stolen
        StateQueryCommand sq = (StateQueryCommand) CommandFactory.createCommand(mContext, Commands.SQ);
        
        //add ga to find activation state
        sq.addKeyValue(StateQueryCommand.Keys.ga.toString(), "1");
        
        //reset the sequence number
        mConfigManager.setServerSeqNumber(0);
        
        //send this command to the server
        sendStateQuery = new WSServerInterface(mContext, false);
        sendStateQuery.addCommand(sq);
        sendStateQuery.setServerResponseListener(this);
        sendStateQuery.sendCommandsToServer(false, false, false);   
    }
}
