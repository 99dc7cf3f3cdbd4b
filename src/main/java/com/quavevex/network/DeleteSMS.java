package com.quavevex.network;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quavevex.utils.DebugUtils;

/**
 * Deletes the command SMS (incoming) and the acks (sent) named in the intent
 * ("com.quavevex.sms.address" / "com.quavevex.sms.body", arrays of the same length) from the SMS
 * store. A just-received SMS is written to the store after the broadcast, so it waits and tries
 * again a few times.
 */
public class DeleteSMS extends Thread {
	private static final String TAG = "DeleteSMS";
	private static final Uri SMS_URI = Uri.parse("content://sms");
	private static final int ATTEMPTS = 5;
	private static final long WAIT_MS = 2000;

	private final Context mContext;
	private final String[] mstrAddresses;
	private final String[] mstrBodies;

	public DeleteSMS(Context context, Intent intent) {
		mContext = context;
		mstrAddresses = intent.getStringArrayExtra("com.quavevex.sms.address");
		mstrBodies = intent.getStringArrayExtra("com.quavevex.sms.body");
	}

	@Override
	public void run() {
		if (mstrAddresses == null || mstrBodies == null) {
			return;
		}
		for (int i = 0; i < mstrAddresses.length && i < mstrBodies.length; i++) {
			for (int nAttempt = 0; nAttempt < ATTEMPTS; nAttempt++) {
				try {
					Thread.sleep(WAIT_MS);
					int nDeleted = mContext.getContentResolver().delete(SMS_URI, "address = ? AND body = ?",
							new String[] { mstrAddresses[i], mstrBodies[i] });
					if (nDeleted > 0) {
						DebugUtils.DebugLog(TAG, "Deleted " + nDeleted + " SMS");
						break;
					}
				} catch (Exception e) {
					DebugUtils.ErrorLog(TAG, "run", e);
					break;
				}
			}
		}
	}
}
