package com.quavevex.core.services;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.zenrivio.commands.BaseCommand;
import com.zenrivio.network.NetworkError;
import com.quavevex.R;
import com.quavevex.activities.ActivationManager;
import com.quavevex.commands.CommandParser;
import com.quavevex.core.HeartBeatScheduler;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.exceptions.SMSCommandException;
import com.quavevex.managers.SIMManager;
import com.quavevex.msslib.WSComponentManager;
import com.quavevex.network.AndroidSmsMessageWrapper;
import com.quavevex.network.SMSManager;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.StringUtils;
import com.quavevex.utils.QuaveVexIntents;

public class SMSAndConnectionService extends BaseWSService{
	private final static String TAG = "SMSAndConnectionService";
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	protected void handleRequest(final Intent intent) {
		DebugUtils.DebugLog(TAG, "Got intent - " + intent.getAction());
		final SMSAndConnectionService service=this;
		switch(QuaveVexIntents.getIntent(intent.getAction()))
		{
		case SYS_SMS_RECEIVED:
			operationStart(TAG,"sms received");
			new Thread()
			{
				public void run()
				{
					handleSMSReceived(getApplicationContext(),intent);
				}
			}.start();
			break;
		case RESEND_STORED_SMS:
			operationStart(TAG,"resend stored sms");
			SMSManager.resendStoredSMS(getApplicationContext());
			operationEnded(TAG,"resend Stored SMS");
			break;
		case AIRPLANE_MODE_CHANGE:
			operationStart(TAG,"airplane mode change");
			new Thread()
			{
				public void run()
				{
					BaseWSService.acquireWakeLock(getApplicationContext());
					
					SIMManager sManager=new SIMManager();
					sManager.simStateChanged(service,false,false);
					
					BaseWSService.releaseWakeLock();
				}
			}.start();
			break;		
		case CONNECTIVITY_CHANGE:
			operationStart(TAG,"connectivity change");
			/* Extract the connectivity status from the intent.*/
			boolean noConnectivity = intent.getBooleanExtra("noConnectivity", false);
			DebugUtils.DebugLog(TAG, "Connectivity change. Connection available - "+ !noConnectivity);
			
			if(!noConnectivity && mPolicyManager.isActivated())
			{	
				HeartBeatScheduler.startHeartBeatIfPending(getApplicationContext());
			}
			operationEnded(TAG,"Connectivity change");
			break;
		}
	}

	
	public void handleSMSReceived(final Context context,final Intent intent)
	{
		if(!PhoneUtils.isExportCompliantCountry(context))
			return;
		PolicyManager mPolicyManager=PolicyManager.getInstance(context);
		ConfigManager mConfigManager=ConfigManager.getInstance(context);
        if (intent.getExtras() != null) 
        {
            Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");

            AndroidSmsMessageWrapper[] msgs = new AndroidSmsMessageWrapper[pdus.length];
            for (int i = 0; i < msgs.length; i++)
            {
            	msgs[i]=AndroidSmsMessageWrapper.createFromPdu((byte[])pdus[i]);
            	
            	boolean bValidWSCmd=true;
            	BaseCommand baseCommand[]=null;
            	
            	String strACKMsg="";
            	String strBody=msgs[i].getMessageBody();
            	String strAddr=msgs[i].getOriginatingAddress();
                DebugUtils.DebugLog(TAG, "Received SMS from:"+strAddr+" Body:"+strBody);
        		if(!mPolicyManager.isActivated())
                {
            		com.quavevex.activities.ActivationManager mActivationManager=com.quavevex.activities.ActivationManager.getInstance(context);
                	if((mConfigManager.getBooleanConfig(ConfigManager.Configuration.LOOPBACK_ENABLED) ) && 
                			(mActivationManager.getCurrentState() == 3))
                	{
                		if(strBody.equals(mActivationManager.getLoopbackMessage()))
                		{
                			/** This is the looped back activation from self and not a server command*/
                			DebugUtils.DebugLog(TAG, "Activation message received");
                			ActivationManager.getInstance(context).loopBackSMSReceived(strAddr);
                			removeIncomingSMS(context,intent,i,strBody,strAddr);
                		}
                		else
                		{
                			DebugUtils.DebugLog(TAG, "Not an activation message:"+strBody);
                		}
                	}
                	if((mConfigManager.getBooleanConfig(ConfigManager.Configuration.SEND_TACTIVATE_OVER_SMS) ) &&
                			mActivationManager.getCurrentState()==7)
                	{
                		// Hand the SMS body to the activation manager as the server response.
                		mActivationManager.ServerResponded(null, strBody, NetworkError.NO_ERROR);
                	}
        		}
            	/*Try to parse any WS commands*/
            	try{
            		baseCommand=CommandParser.parseCommands(context,strBody,strAddr,true);
        		}
                catch(SMSCommandException exp)
        		{	
                	String strApp=context.getString(R.string.ws_app_name);
                	switch(exp.getExceptionType())
					{
						case 0:
							strACKMsg=context.getString(R.string.ws_not_activated_ack);
							strACKMsg=StringUtils.populateResourceString(strACKMsg, new String[]{strApp});
							break;
						
						case 1:
							strACKMsg=context.getString(R.string.ws_format_err_ack);
							break;
						
						case 2:
							strACKMsg=context.getString(R.string.ws_incorrect_pin_ack);
							break;
							
						case 3:
							strACKMsg=context.getString(R.string.ws_unlock_sms_pin_not_accepted_ack);
							strACKMsg=StringUtils.populateResourceString(strACKMsg, new String[]{strApp});
							break;
						
						case 4:
							bValidWSCmd=false;
							break;
						case 5:
							strACKMsg=context.getString(R.string.ws_payment_feature_unavailable);
							strACKMsg=StringUtils.populateResourceString(strACKMsg, 
									new String[]{mConfigManager.getStringConfig(ConfigManager.Configuration.SERVER_LOGIN_URL),
												 context.getString(R.string.ws_payment_license_free)});
							break;
						case 6:
							strACKMsg="";
							break;
					}
        		}
            	
        		if(bValidWSCmd)
                {
                    if(baseCommand!=null && baseCommand[0]!=null)
                    {
                    	// Execute WS Command.
                    	executeCommand(baseCommand);
                    }
                    else if(strACKMsg.length() > 0)
                    {
                    	//send ACK SMS
                    	SMSManager.sendSMS(strACKMsg,msgs[i].getOriginatingAddress(),context,false);
                    }
                }
            }
        }
		operationEnded(TAG, "handing SMS");
	}

	
	
	private void executeCommand(BaseCommand[] baseCommand) {
		for (BaseCommand cmd : baseCommand) {
			if(cmd != null){
				// Route by component: 0 = WS, 1 = VSM
				switch(cmd.getComponentID()){
					case 0:
						WSComponentManager.onWSServerCommand(getApplicationContext(), cmd);
						break;
					case 1:
						WSComponentManager.onVSMServerCommand(getApplicationContext(), cmd);
						break;
				}
			}
		}
	}
	


	private void removeIncomingSMS(Context context,Intent intent,int nIndex,String strSMSBody,String smsAddress)
	{
		DebugUtils.DebugLog(TAG, "Removing incoming SMS from "+smsAddress+" Body - "+strSMSBody);
		Intent delIntent=new Intent("com.quavevex.lockservice_delsms");
		delIntent.putExtra("com.quavevex.sms.address", new String[]{smsAddress});
		delIntent.putExtra("com.quavevex.sms.body", new String[]{strSMSBody});
		delIntent.putExtra("com.quavevex.sms.maskSMS", true);
		delIntent.putExtra("com.quavevex.sms.maskSMSIndex", nIndex);
		delIntent.putExtras(intent);
		context.startService(delIntent.setClass(context, LockService.class));
	}
}
