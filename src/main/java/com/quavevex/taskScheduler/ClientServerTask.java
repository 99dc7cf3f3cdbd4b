package com.quavevex.taskScheduler;

import android.content.Context;

import com.quavevex.managers.ExecuteAfterServerResponse;
import com.quavevex.managers.ServerCommandManager;

/**
 * Base for tasks that talk to the server; the command manager gets this task as its callback, so
 * the reply arrives in executeAfterServerResponds.
 */
public abstract class ClientServerTask extends TaskBase  implements ExecuteAfterServerResponse 
{	
	protected ServerCommandManager mSCM;

	public ClientServerTask(Context context) 
	{
		super(context);
		/* Here, initialize the server command manager */
		mSCM = new ServerCommandManager(context, null, this);
	}
	
}
