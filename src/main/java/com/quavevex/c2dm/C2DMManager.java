package com.quavevex.c2dm;

import android.content.Context;

import com.quavevex.C2DMRegister;
import com.quavevex.activities.StateListener;
import com.quavevex.core.TimeoutThread;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.utils.Constants;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.SDK5Utils;

/**
 * Singleton tracking one C2DM registration attempt: IDLE, then CONTACTING_C2DM_SERVER, then
 * COMPLETED. Whichever arrives first, the registration result or the timeout, completes the
 * attempt.
 */
public class C2DMManager implements TimeoutThread.TimeoutThreadCallback {

	private static final String TAG = "C2DMManager";

	public final String SUCCESS = "SUCCESS";
	public final String INVALID_SENDER_ERROR = "INVALID_SENDER";
	public final String SERVICE_NOT_AVAILABLE_ERROR = "SERVICE_NOT_AVAILABLE";
	public final String TOO_MANY_REGISTRATIONS_ERROR = "TOO_MANY_REGISTRATIONS";
	public final String AUTHENTICATION_FAILED_ERROR = "AUTHENTICATION_FAILED";
	public final String ACCOUNT_MISSING_ERROR = "ACCOUNT_MISSING";
	public final String PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";

	public static final int STATE_IDLE = 0;
	public static final int STATE_CONTACTING_C2DM_SERVER = 1;
	public static final int STATE_COMPLETED = 2;

	StateListener mListener = null;
	int mnCurrentState = STATE_IDLE;

	Constants.DialogID mCurrentDialog;

	private static C2DMManager mInstance = null;

	TimeoutThread mTimeoutThread;
	Context mContext;

	/**
	 * A non-null context replaces the stored one on every call. A null context keeps the previous
	 * one, which is still null on the first call.
	 */
	public static synchronized C2DMManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new C2DMManager();
		}

		if (context != null)
			mInstance.mContext = context;

		return mInstance;
	}

	/**
	 * The next getInstance call builds a fresh instance in STATE_IDLE with no listener and no
	 * dialog.
	 */
	public static void setInstanceToNull() {
		mInstance = null;
	}

	public void setActivationListener(StateListener listener) {
		mListener = listener;
	}

	private void setNewState(int nNewState) {
		DebugUtils.DebugLog(TAG, "Setting C2DM state to " + nNewState);
		mnCurrentState = nNewState;

		if (mListener != null)
			mListener.newState(nNewState);
	}

	public int getCurrentState() {
		return mnCurrentState;
	}

	public void registerC2DM() {
		DebugUtils.DebugLog(TAG, "Start registering C2DM ... ");
		setNewState(STATE_CONTACTING_C2DM_SERVER);
		C2DMRegister.register(mContext);

		// The timeout is started only after the register request is sent. If it fires before
		// parseC2DMResult, timeoutThreadExit reports C2DM_TIMEOUT_ERROR.
		mTimeoutThread = new TimeoutThread(1000 * 60, 3, this, null);
		mTimeoutThread.start();
	}

	public void parseC2DMResult(String result) {
		mTimeoutThread.cancelThread();

		// A result arriving after the timeout has completed the attempt is ignored, so the timeout
		// dialog stays.
		if (mnCurrentState == STATE_CONTACTING_C2DM_SERVER) {
			if (result.equalsIgnoreCase(SUCCESS)) {
				mCurrentDialog = Constants.DialogID.C2DM_SUCCESS;
			} else if (result.equalsIgnoreCase(SERVICE_NOT_AVAILABLE_ERROR)) {
				mCurrentDialog = Constants.DialogID.C2DM_SERVICE_NOT_AVAILABLE_ERROR;
			} else if (result.equalsIgnoreCase(ACCOUNT_MISSING_ERROR)) {
				mCurrentDialog = Constants.DialogID.C2DM_ACCOUNT_MISSING_ERROR;
			} else if (result.equalsIgnoreCase(AUTHENTICATION_FAILED_ERROR)) {
				mCurrentDialog = Constants.DialogID.C2DM_AUTHENTICATION_FAILED_ERROR;
			} else if (result.equalsIgnoreCase(TOO_MANY_REGISTRATIONS_ERROR)) {
				mCurrentDialog = Constants.DialogID.C2DM_TOO_MANY_REGISTRATIONS_ERROR;
			} else if (result.equalsIgnoreCase(INVALID_SENDER_ERROR)) {
				mCurrentDialog = Constants.DialogID.C2DM_INVALID_SENDER_ERROR;
			} else if (result.equalsIgnoreCase(PHONE_REGISTRATION_ERROR)) {
				mCurrentDialog = Constants.DialogID.C2DM_PHONE_REGISTRATION_ERROR;
			}

			// An unrecognised result string leaves mCurrentDialog at its previous value, but the
			// state still becomes COMPLETED.
			setNewState(STATE_COMPLETED);
		}
	}

	public Constants.DialogID getDialogToShow() {
		return mCurrentDialog;
	}

	@Override
	public void timeoutThreadExit(int id) {

		// Does nothing if a result already completed the attempt.
		if (mnCurrentState == STATE_CONTACTING_C2DM_SERVER) {
			mCurrentDialog = Constants.DialogID.C2DM_TIMEOUT_ERROR;
			setNewState(STATE_COMPLETED);
		}
	}

	/**
	 * Only the state goes back to IDLE; mCurrentDialog keeps the last dialog.
	 */
	public void reset() {
		mnCurrentState = STATE_IDLE;
	}

	public static boolean isMarketInstalled(Context context) {
		return PhoneUtils.isAppInstalled(context, "com.android.vending");

	}

	/**
	 * Allowed only when the SDK version is at least 8, C2DM_ENABLED is true and the Market package
	 * is installed. The Market check runs only if the first two pass.
	 */
	public static boolean isC2DMAllowed(Context context) {
		boolean allowed = true;

		// Requires API level 8 or higher
		allowed = (PhoneUtils.getSDKVersion(context) >= 8);
		allowed = allowed
				&& ConfigManager.getInstance(context).getBooleanConfig(
						ConfigManager.Configuration.C2DM_ENABLED);

		if (allowed)
			allowed = isMarketInstalled(context);

		return allowed;
	}

	public void storePushToken(String registration) {
		/*
		 * Token Management: the token is always stored in the policy manager
		 * storage. The Google email is stored only when exactly one Google
		 * account is configured.
		 */
		// Get the storage
		PolicyManager policyManager = PolicyManager.getInstance(mContext);

		// Update the token
		policyManager.updateC2DMToken(registration);

		// Determine the best approach for the email storage
		if (SDK5Utils.googleEmailSetupCount(mContext) == 1) {
			// 1 Google account - Stored email should be set to configured email
			// address.
			String strEmail = SDK5Utils.getSetupC2DMEmailAddress(mContext);
			policyManager.updateC2DMEmail(strEmail);
			DebugUtils.DebugLog(TAG,
					"Found 1 google email and saving it " + strEmail);
		} else {
			// 0 or 2 or more Google accounts - the email is not stored.
			DebugUtils
					.DebugLog(TAG,
							"Found more than 1 google email (or none). Not saving email");
		}
	}
	
	/**
	 * The token is valid when the device has at least one Google account and the stored email is
	 * either empty or still among the device accounts.
	 */
	public static boolean checkC2DMValidity(Context context) {

		boolean valid = false;

		// Get the storage
		PolicyManager policyManager = PolicyManager.getInstance(context);

		// See if the Google accounts have changed
		if (SDK5Utils.googleEmailSetupCount(context) == 0) {
			// No Google accounts on device - token is not valid
			DebugUtils.DebugLog(TAG, "No email setup on the device");
			valid = false;
		} else {
			// See what is stored
			String strEmail = policyManager.getC2DMEmail();
			DebugUtils.DebugLog(TAG, "Stored C2DM email is " + strEmail);
			// storePushToken saves an email only when exactly one account exists, so an empty
			// email accepts any account set.
			if (strEmail.length() > 0) {
				// see if that email is in the setup list
				if (SDK5Utils.doesEmailExist(context, strEmail)) {
					DebugUtils
							.DebugLog(TAG, "Stored C2DM email found in the device");
					valid = true;
				} else {
					DebugUtils.DebugLog(TAG,
							"Stored C2DM email NOT found in the device");
					SDK5Utils.printConfiguredEmail(context);
					valid = false;
				}
			} else {
				// No email has been registered
				valid = true;
			}
		}

		return valid;
	}

	public static void resetC2DM(Context context) {
		// Get the storage
		PolicyManager policyManager = PolicyManager.getInstance(context);

		// Clear the token
		policyManager.clearToken();
	}
}
