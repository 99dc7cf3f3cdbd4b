package com.quavevex.managers;

import android.content.Context;

import com.zenrivio.commands.BaseCommand;
import com.zenrivio.commands.Commands;
import com.zenrivio.network.NetworkError;
import com.zenrivio.network.ServerResponseListener;
import com.quavevex.commands.CommandFactory;
import com.quavevex.commands.GetPaymentCommand;
import com.quavevex.core.CancelObj;
import com.quavevex.core.TimeoutThread;
import com.quavevex.core.WSServerInterface;
import com.quavevex.dataStorage.ConfigManager;

public class PaymentTypeManager implements ServerResponseListener, TimeoutThread.TimeoutThreadCallback {

	public static final int PT_STATE_IDLE = 1;
	public static final int PT_STATE_CHECKING_FOR_UPDATE = 2;
	public static final int PT_STATE_NETWORK_ERROR = 3;
	public static final int PT_STATE_AVAILABLE = 4;
	public static final int PT_STATE_CANCEL = 5;
	
	int mState = PT_STATE_IDLE;
	StateListener mListener;
	Context mContext;
	CancelObj mCancelObj;
	TimeoutThread mTimeoutThread;
	ConfigManager mConfigManager;
	
	public PaymentTypeManager(Context context ,StateListener listener,CancelObj cancelObj) {
		mListener = listener;
		mContext = context;
		mCancelObj = cancelObj;
		mConfigManager = ConfigManager.getInstance(mContext);
	}
	
	@Override
	public void timeoutThreadExit(int id) {
		// time out occur
		mState = PT_STATE_NETWORK_ERROR;
		informListener();		
	}

	@Override
	public void ServerResponded(BaseCommand[] cmd, String strReply,
			NetworkError networkError) {
		mTimeoutThread.cancelThread();
		boolean bErrorOccur = false;
		if(networkError != NetworkError.NO_ERROR || cmd == null || cmd.length < 1 ||  cmd[0] == null)
			bErrorOccur = true;
		else
		{
			BaseCommand gpCmd =  cmd[0];
			if( gpCmd instanceof GetPaymentCommand) 
			{
				((GetPaymentCommand)gpCmd).executeCommand();				
			}
			else
				bErrorOccur = true;
		}
		
		if(bErrorOccur)
		{
			mState = PT_STATE_NETWORK_ERROR;
		}
		else {
			// payment type is now available
			mState = PT_STATE_AVAILABLE;
		}
		
		informListener();
	}

	private void informListener()
	{
		if(mListener!= null)
		{
			//check for cancel first
			if(mCancelObj !=null && mCancelObj.isCancel())
				mState = PT_STATE_CANCEL;
			
			mListener.newState(mState);
		}
	}
	
	public void getPaymentType()
	{
		mState = PT_STATE_CHECKING_FOR_UPDATE;
		informListener();

		GetPaymentCommand gp = 
			(GetPaymentCommand)CommandFactory.createCommand(mContext,
					Commands.GP);
		

	
		gp.addKeyValue(GetPaymentCommand.Keys.getp,"1");

		WSServerInterface wsi = new WSServerInterface(mContext, false);	
		wsi.addCommand(gp);
		wsi.setServerResponseListener(this);
		wsi.sendCommandsToServer(false, false, false);

		// start a thread to monitor timeout
		mTimeoutThread = new TimeoutThread(
				mConfigManager.getIntegerConfig(ConfigManager.Configuration.SERVER_TIMEOUT_SECS) * 1000, 
				0, this, null);	
		mTimeoutThread.start();
	} 
	
	
	
}
