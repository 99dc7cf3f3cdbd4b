/*
 * Requests payment details by sending getp=1. When executed with the reply, it stores the returned
 * payment method and URL in ConfigManager.
 */
package com.quavevex.commands;

import android.content.Context;

import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.utils.DebugUtils;

/**
 * 
 * This is the command GetPaymentCommand
 * used for getting the payment method and payment URL
 * and storing them in the configuration
 * 
 */
public class GetPaymentCommand extends WSBaseCommand {

	public GetPaymentCommand(String strID, Context context) {
		super(strID, context);
	}

	private static final String TAG = "GetPaymentCommand";
	
	public enum Keys {getp, err, pm, url}
	
	@Override
	protected void internalCommandExecution() {
		DebugUtils.DebugLog(TAG, "internal Command Execution");
		
		String er = getValue(Keys.err.toString());
		if(er != null)
		{
			// Only err equal to 0 leads to storing anything. The URL is saved only when a method
			// is also present, so a reply with url but no pm changes nothing.
			if(Integer.valueOf(er) == 0)
			{
    			try {
    				String method = getValue(Keys.pm.toString());
    				if(method != null)
    				{
    					ConfigManager.getInstance(mContext).setConfig(ConfigManager.Configuration.ODT_PAYMENT_METHOD, method);
    					String url = getValue(Keys.url.toString());
    					if(url != null) {
    						ConfigManager.getInstance(mContext).setConfig(ConfigManager.Configuration.ODT_PAYMENT_URL, url);
    						
    					}
    				}			
    			} catch (Exception e) {
    				DebugUtils.ErrorLog(TAG, "internalCommandExecution", e);
    			}
			}
		}		
	}

	@Override
	public void populateKeysWithDefaultValues() {
		addKeyValue(Keys.getp, "1");	
	}

	@Override
	protected String smsCommandAck() {
		return null;
	}

}
