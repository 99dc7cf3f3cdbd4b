package com.quavevex.network;

import android.telephony.SmsMessage;

import com.quavevex.utils.DebugUtils;

/**
 * Wraps android.telephony.SmsMessage with the same static load check as SmsManagerWrapperNONGSM.
 */
final class SmsMessageWrapperNONGSM {

	 SmsMessage mSmsMessage;
		
	private static final String TAG = "SmsMessageWrapperNONGSM";
	static {
	        // Step 1 ... "Load" the class.
	               
	        try {
	                Class.forName("android.telephony.SmsMessage");
	        } catch (Exception e) {
	        	DebugUtils.DebugLog(TAG, "Exception in loading android.telephony.SmsMessage");
	                throw new RuntimeException(e);
	        }

	}

	public static void init() {
	// Step 2 ... "Stub" method of dummy class, which would be 
	//             called only if   loaded successfully


	}

	public String getMessageBody()
	{
		String msgBody = ""; 
		{
			//return sms message body
			try
			{
				// Gives "" when no message was parsed or a NullPointerException occurs.
				msgBody = (mSmsMessage == null)?"":mSmsMessage.getMessageBody();
			}
			catch(NullPointerException e)
			{
				DebugUtils.ErrorLog(TAG, "Exception in trying to get message body", e);
			}
		}
		return msgBody;
	}
	
	public String getOriginatingAddress()
	{
		String origAddr = "";
		{
			try
			{
				// Same fallback to "" as getMessageBody.
				origAddr = (mSmsMessage == null)?"" :mSmsMessage.getOriginatingAddress();
			}
			catch(NullPointerException e)
			{
				DebugUtils.ErrorLog(TAG, "Exception in trying to get originating address ", e);
			}
		}
		return origAddr;
	}
	
	public static SmsMessageWrapperNONGSM createFromPdu(byte[] pdu) {
		return new SmsMessageWrapperNONGSM(pdu);
		
	}
	
	public SmsMessageWrapperNONGSM(byte[] pdu)
	{
				mSmsMessage = android.telephony.SmsMessage.createFromPdu(pdu);
	}
}
