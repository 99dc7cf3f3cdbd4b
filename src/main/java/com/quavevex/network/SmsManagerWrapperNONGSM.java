package com.quavevex.network;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import com.quavevex.utils.DebugUtils;

import java.util.ArrayList;

/**
 * Wraps android.telephony.SmsManager. If that class cannot be loaded, the static block throws, so
 * loading this class fails with ExceptionInInitializerError.
 */
final class SmsManagerWrapperNONGSM 
{
	SmsManager mSmsManager;
	
		
	private static final String TAG = "SmsManagerWrapperNONGSM";
	
	
	static {
	        // Step 1 ... "Load" the class.
	               
	        try {
	                Class.forName("android.telephony.SmsManager");
	        } catch (Exception e) {
	        	DebugUtils.DebugLog(TAG, "Exception in loading android.telephony.SmsManager");
	                throw new RuntimeException(e);
	        }

	}

	/**
	 * Empty. Calling it forces the static check, to probe availability.
	 */
	public static void init() {
	// Step 2 ... "Stub" method of dummy class, which would be 
	//             called only if   loaded successfully


	}

	public ArrayList<String> divideMessage(String text) 
	{
		// Wrapper method, which calls
		//   android.telephony.SmsManager.divideMessage(String); 
		ArrayList<String> smsSplits =(mSmsManager.divideMessage( text));
			
		return smsSplits;
	}
	public void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> smsSplits, ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents)
	{
			mSmsManager.sendMultipartTextMessage(destinationAddress, scAddress, smsSplits, sentIntents, deliveryIntents);
	}
	public SmsManagerWrapperNONGSM() 
	{
		// Obtains the default SmsManager once per wrapper.
		mSmsManager = SmsManager.getDefault();
	}

	public void sendTextMessage(String destinationAddress, String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent) 
	{
		// Wrapper method, which calls
		//   android.telephony.SmsManager.sendTextMessage(String, String, String, PendingIntent, PendingIntent); 
			mSmsManager.sendTextMessage( destinationAddress,  scAddress,  text,  sentIntent,  deliveryIntent);
	}
}
