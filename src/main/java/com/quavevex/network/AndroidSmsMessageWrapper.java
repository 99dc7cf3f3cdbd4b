package com.quavevex.network;

/**
 * An incoming SMS, read through SmsMessageWrapperNONGSM (android.telephony.SmsMessage).
 */
public final class AndroidSmsMessageWrapper {

	private final SmsMessageWrapperNONGSM mMessage;

	private AndroidSmsMessageWrapper(byte[] pdu) {
		mMessage = SmsMessageWrapperNONGSM.createFromPdu(pdu);
	}

	public static AndroidSmsMessageWrapper createFromPdu(byte[] pdu) {
		return new AndroidSmsMessageWrapper(pdu);
	}

	public String getMessageBody() {
		return mMessage.getMessageBody();
	}

	public String getOriginatingAddress() {
		return mMessage.getOriginatingAddress();
	}
}
