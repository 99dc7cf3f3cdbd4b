package com.quavevex.managers;

import android.content.Context;

import com.zenrivio.commands.BaseCommand;

/**
 * This class is to help perform routine sequence after the command return
 * 
 */

public interface ExecuteAfterServerResponse {
	
	/**
	 * This method is to be called after the server responds to the sent commands
	 * @param context
	 * @param strReplyFromServer
	 * @param arrayOfSentCommands
	 */
	boolean executeAfterServerResponds(Context context, String strReplyFromServer, 
			BaseCommand[] arrayOfSentCommands);
}
