/*
 * Handles the push-messaging callbacks for the app. A new registration token is base64-encoded and
 * sent to the server as the pkt64 value of an outgoing UU command, then stored in C2DMManager.
 * Registration results and errors are passed to C2DMManager only while it reports state 1; in any
 * other state its shared instance is cleared. Each incoming message starts CommandService with a
 * forced heart beat, and the message contents are not read.
 */
package com.quavevex;

import android.content.Context;
import android.content.Intent;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.zenrivio.commands.BaseCommand;
import com.zenrivio.commands.Commands;
import com.quavevex.c2dm.C2DMManager;
import com.quavevex.commands.CommandFactory;
import com.quavevex.commands.CommandWrapper;
import com.quavevex.commands.UserUpdateCommand;
import com.quavevex.core.services.CommandService;
import com.quavevex.backup.Base64Coder;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.QuaveVexIntents;

/**
 * Receives C2DM callbacks. On registration the push token is sent to the
 * server with a UU command; each message forces a heart beat.
 */
public class C2DMReceiver extends C2DMBaseReceiver {
	public static final String C2DM_MESSAGE_EXTRA = "payload";
	public static final String C2DM_MESSAGE_SYNC = "sync";
	public static final String C2DM_ACCOUNT_EXTRA = "account_name";
	public static final String TAG = "C2DMReceiver";
    
    public C2DMReceiver() {
        super("tenCube-WaveSecure-3.0");
    }

    @Override
    public void onRegistrered(Context context, String registration) {
    	DebugUtils.DebugLog(TAG, "registration received");

        UserUpdateCommand userUpdateCommand = 
			(UserUpdateCommand)CommandFactory.createWSCommand(context,Commands.UU);
        userUpdateCommand.setDirection(BaseCommand.Direction.OUTGOING_SERVER_CMD);
        
        // The raw token is stored as is, while the server copy is base64-encoded.
        String base64registration = Base64Coder.encodeString(registration);
        userUpdateCommand.addKeyValue(UserUpdateCommand.Keys.pkt64.toString(), 
            base64registration);
        
        CommandWrapper.sendCommandToServer(context, userUpdateCommand, false);
        
        // Uses the application context rather than the callback's context to reach the shared
        // manager.
        C2DMManager c2dmManager = C2DMManager.getInstance(getApplicationContext());
        c2dmManager.storePushToken(registration);
        // Only state 1 receives the "SUCCESS" result; any other state discards the singleton, so
        // the next getInstance call builds a new one.
        if (c2dmManager.getCurrentState() == 1) {
        	c2dmManager.parseC2DMResult("SUCCESS");
        } else {
        	C2DMManager.setInstanceToNull();
        }
    }

    @Override    
    public void onUnregistered(Context context) {
    	DebugUtils.DebugLog(TAG, "C2DM unregistered!");
    }
    
    @Override    
    public void onError(Context context, String errorId) {
    	DebugUtils.DebugLog(TAG, "Error in C2DM registration: " + errorId);
    	C2DMManager c2dmManager = C2DMManager.getInstance(getApplicationContext());
    	// Same state gate as on registration, with the raw error id passed through as the result
    	// string instead of "SUCCESS".
    	if (c2dmManager.getCurrentState() == 1) {
        	c2dmManager.parseC2DMResult(errorId);
        } else {
        	C2DMManager.setInstanceToNull();
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
    	// The intent is made explicit by setting CommandService as its class, and the extra asks
    	// the service to send a heart beat now.
    	Intent hbIntent = QuaveVexIntents.START_HEART_BEAT.getIntentObj()
    			.setClass(getApplicationContext(), CommandService.class);
    	hbIntent.putExtra("Force Heart Beat", true);
    	startService(hbIntent);
    }
}
