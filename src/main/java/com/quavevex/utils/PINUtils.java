package com.quavevex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.quavevex.R;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.encryption.EncryptionManager;

import java.security.SecureRandom;
import java.util.regex.Pattern;

/**
 * PIN checks against the PINs PolicyManager stores (SHA1 of the user, master and temporary PIN),
 * and generation of the master and temporary PINs.
 */
public class PINUtils {
	private static final String TAG = "PINUtils";

	// A PIN is 4 to 8 digits.
	private static final Pattern PIN_FORMAT = Pattern.compile("\\d{4,8}");
	private static final int MASTER_PIN_LENGTH = 8;
	private static final int TEMP_PIN_LENGTH = 6;

	// Values of these keys are hidden when a command string is logged.
	private static final Pattern SECRET_VALUES = Pattern.compile("(-(?:p|mp|pw|pin) )\\S+");

	/**
	 * The master PIN is accepted only for SMS commands (CORRECT_SMS_PIN), and never for unlock.
	 */
	public enum PIN_CHECK {
		CORRECT_PIN,
		TEMP_PIN_CORRECT,
		CORRECT_SMS_PIN,
		INCORRECT_PIN,
		TEMP_PIN_EXPIRED,
		FORMAT_OK,
		FORMAT_ERROR
	}

	public static PIN_CHECK verifyPINFormat(String strPIN) {
		return (strPIN != null && PIN_FORMAT.matcher(strPIN).matches()) ?
				PIN_CHECK.FORMAT_OK : PIN_CHECK.FORMAT_ERROR;
	}

	/**
	 * The user PIN is checked first, then the temporary PIN (which holds until its valid-till
	 * time), then the master PIN.
	 */
	public static PIN_CHECK verifyPIN(String strPIN) {
		PolicyManager policyManager = PolicyManager.getInstanceOnly(null);
		if (strPIN == null || policyManager == null) {
			return PIN_CHECK.INCORRECT_PIN;
		}
		String strHash = EncryptionManager.SHA1(strPIN);

		if (strHash.equals(policyManager.getUserPIN())) {
			return PIN_CHECK.CORRECT_PIN;
		}
		if (strHash.equals(policyManager.getTempPIN())) {
			return (System.currentTimeMillis() <= policyManager.getTempPINValidTill()) ?
					PIN_CHECK.TEMP_PIN_CORRECT : PIN_CHECK.TEMP_PIN_EXPIRED;
		}
		if (strHash.equals(policyManager.getMasterPIN())) {
			return PIN_CHECK.CORRECT_SMS_PIN;
		}
		return PIN_CHECK.INCORRECT_PIN;
	}

	public static Constants.DialogID convertPIN_CHECKToDialogID(PIN_CHECK pinCheck) {
		switch (pinCheck) {
		case CORRECT_PIN:
		case TEMP_PIN_CORRECT:
			return Constants.DialogID.PIN_CORRECT;
		case CORRECT_SMS_PIN:
			return Constants.DialogID.PIN_SMS_NOT_ACCEPTED;
		case TEMP_PIN_EXPIRED:
			return Constants.DialogID.PIN_TEMP_EXPIRED;
		case FORMAT_OK:
			return Constants.DialogID.PIN_FORMAT_OK;
		case FORMAT_ERROR:
			return Constants.DialogID.PIN_FORMAT_ERROR;
		default:
			return Constants.DialogID.PIN_INCORRECT;
		}
	}

	public static String generateMasterPIN() {
		return generateDigits(MASTER_PIN_LENGTH);
	}

	/**
	 * Stores a new temporary PIN valid for TEMP_PIN_VALIDITY_PERIOD ms, sends it by SMS to every
	 * buddy number ({0} = PIN, {1} = minutes valid) and shows PIN_TEMP_SENT with okListener.
	 */
	public static void generateAndSendTempPIN(Activity activity, DialogInterface.OnClickListener okListener) {
		Context context = activity.getApplicationContext();
		long lValidity = ConfigManager.getInstance(context).getLongConfig(
				ConfigManager.Configuration.TEMP_PIN_VALIDITY_PERIOD);
		String strTempPIN = generateDigits(TEMP_PIN_LENGTH);

		PolicyManager.getInstance(context).setTempPIN(strTempPIN, System.currentTimeMillis() + lValidity);

		String strBody = StringUtils.populateResourceString(
				context.getString(R.string.ws_pin_temp_send_sms_body),
				new String[] { strTempPIN, String.valueOf(lValidity / Constants.ONE_MINUTE) });
		PhoneUtils.sendMessageToAllBuddies(context, strBody);
		DebugUtils.DebugLog(TAG, "Temporary PIN sent to buddies");

		DisplayUtils.displayMessage(activity, Constants.DialogID.PIN_TEMP_SENT, okListener);
	}

	/**
	 * Hides the PIN and password values of a command string for logging.
	 */
	public static String maskInformation(String strCommand) {
		if (strCommand == null) {
			return null;
		}
		return SECRET_VALUES.matcher(strCommand).replaceAll("$1****");
	}

	private static String generateDigits(int nLength) {
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder(nLength);
		for (int i = 0; i < nLength; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}
}
