package com.quavevex.utils;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Keeps the system keyguard out of the way while the lock screen shows, and reports whether the
 * keyguard is restricting input.
 */
public class ManageKeyguard {
	private static final String TAG = "ManageKeyguard";

	private static KeyguardManager mKeyguardManager = null;
	private static KeyguardManager.KeyguardLock mKeyguardLock = null;

	public static synchronized void initialize(Context context) {
		if (mKeyguardManager == null) {
			mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		}
	}

	public static synchronized void disableKeyguard(Context context) {
		initialize(context);
		if (mKeyguardLock == null) {
			mKeyguardLock = mKeyguardManager.newKeyguardLock(TAG);
			mKeyguardLock.disableKeyguard();
		}
	}

	public static synchronized void reenableKeyguard() {
		if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}
	}

	/**
	 * False until initialize or disableKeyguard has been called.
	 */
	public static synchronized boolean inKeyguardRestrictedInputMode() {
		return mKeyguardManager != null && mKeyguardManager.inKeyguardRestrictedInputMode();
	}
}
