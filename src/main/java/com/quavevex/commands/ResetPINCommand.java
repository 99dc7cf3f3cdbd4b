/*
 * Builds a PIN reset request. The default population adds only the locale key lo, execution only
 * logs the i, ae and lo values, and removeAllKeys removes all three keys from the command.
 */
package com.quavevex.commands;

import android.content.Context;

import com.quavevex.utils.DebugUtils;

import java.util.Locale;

public class ResetPINCommand extends WSBaseCommand 
{
	private static final String TAG = "ResetPINCommand";
	
	public enum Keys
	{
		i,
		ae,
		lo
	};	
	
	public ResetPINCommand(String mstredCommand, Context context) 
	{
		super(mstredCommand, context);
	}

	@Override
	protected void internalCommandExecution() 
	{
		DebugUtils.DebugLog(TAG, "Key i = " + getValue(Keys.i.toString()));
		DebugUtils.DebugLog(TAG, "Key ae = " + getValue(Keys.ae.toString()));
		DebugUtils.DebugLog(TAG, "Key lo = " + getValue(Keys.lo.toString()));
	}

	@Override
	public void populateKeysWithDefaultValues() 
	{
		String localeLanguage = Locale.getDefault().getLanguage();
        String localecountry = Locale.getDefault().getCountry();
        String locale = localeLanguage;
        if(localecountry.length() >0){
        	locale+= "-"+localecountry;
        }
		// The locale has the same form as in the activation request, for example "fr-CA", or just
		// "fr" when there is no country.
		addKeyValue(Keys.lo.toString().toLowerCase(), locale);
	}

	public void removeAllKeys()
	{
		Keys[] ackKeysArray = { Keys.i, Keys.ae, Keys.lo };
		
		for (Keys key : ackKeysArray)
			removeKey(key.toString());
	}
	
	@Override
	protected String smsCommandAck() 
	{
		// Returns null, not an empty string, because this command has no SMS acknowledgement text.
		return null;
	}	
}
