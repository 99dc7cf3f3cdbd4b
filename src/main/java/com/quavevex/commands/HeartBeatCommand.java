package com.quavevex.commands;

import android.content.Context;

import com.zenrivio.commands.BaseCommand;
import com.zenrivio.network.NetworkError;
import com.zenrivio.network.ServerResponseListener;
import com.quavevex.core.HeartBeatScheduler;
import com.quavevex.core.WSServerInterface;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.exceptions.UseConfigSpecificMethod;
import com.quavevex.utils.DebugUtils;

/**
 * This is the request command for heart beat.
 *
 */

public class HeartBeatCommand extends WSBaseCommand implements ServerResponseListener
{
    private static String TAG = "HeartBeat";

    private HeartBeatScheduler hbSheduler;

    /**
     * Constructor
     *
     * @param strID logic id registered for this command
     * @param context application context
     */
	public HeartBeatCommand(String strID, Context context)
	{
		super(strID, context);
	}

	public void setScheduler(HeartBeatScheduler scheduler) {
		hbSheduler = scheduler;
	}

	@Override
	protected void internalCommandExecution() {
	    // The heartbeat sends itself directly, unencrypted and without SMS. The reply comes back
	    // to ServerResponded.
	    WSServerInterface wssi = new WSServerInterface(mContext, false);
	    wssi.mbEncryptCommands = false;
	    mDirection = Direction.OUTGOING_SERVER_CMD;
	    wssi.addCommand(this);
	    wssi.setServerResponseListener(this);	    
	    wssi.sendCommandsToServer(false, true, false);   
	}

	@Override
	public void populateKeysWithDefaultValues() {
		// key
		try {
			// If reading ENC_KEY this way throws UseConfigSpecificMethod, k is left out.
			addKeyValue(Keys.k.toString(), ConfigManager.getInstance(
			        mContext).getConfig(ConfigManager.Configuration.ENC_KEY)
			        .toString());
		} catch (UseConfigSpecificMethod e) {
			e.printStackTrace();
		} 
	}		

	@Override
	protected String smsCommandAck() {
		return null;
	}

	/**
     * Called when the server responds; passes the result to the heart beat scheduler.
     * 
     * @param commands - array of commands sent to and received from the server
     * @param serverResponseStr - raw server response string
     * @param netError - network error enum
     */
    @Override
    public void ServerResponded(BaseCommand[] commands,
    							String serverResponseStr,
    							NetworkError netError) {
		
		DebugUtils.DebugLog(TAG, "Direction = " + mDirection);

		// setScheduler must have been called before a response arrives, or hbSheduler is null
		// here.
		hbSheduler.onPollingFinished(mContext, commands, serverResponseStr, netError);
    }
    
	public enum Keys { k,}
}
