package com.quavevex.network;

import java.util.ArrayList;

import android.app.PendingIntent;

/**
 * Sends SMS through SmsManagerWrapperNONGSM (android.telephony.SmsManager); a text longer than one
 * SMS goes as a multipart message.
 */
public final class AndroidSmsManagerWrapper {

	private final SmsManagerWrapperNONGSM mManager = new SmsManagerWrapperNONGSM();

	public static AndroidSmsManagerWrapper getDefault() {
		return new AndroidSmsManagerWrapper();
	}

	public void sendTextMessage(String destinationAddress, String scAddress, String text,
			PendingIntent sentIntent, PendingIntent deliveryIntent) {
		ArrayList<String> parts = mManager.divideMessage(text);
		if (parts.size() > 1) {
			ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
			ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
			for (int i = 0; i < parts.size(); i++) {
				// Only the last part reports, so a failed send is retried once for the whole text.
				sentIntents.add(i == parts.size() - 1 ? sentIntent : null);
				deliveryIntents.add(i == parts.size() - 1 ? deliveryIntent : null);
			}
			mManager.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
		} else {
			mManager.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
		}
	}
}
