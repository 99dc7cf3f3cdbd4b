package com.quavevex.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.provider.ContactsContract;

/**
 * Calls that need SDK 5 (Eclair) or later: accounts set up on the device and the contacts
 * provider.
 */
public class SDK5Utils {
	private static final String TAG = "SDK5Utils";
	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	/**
	 * The first account whose name is an email address, or "" when there is none.
	 */
	public static String getSetupEmailAddress(Context context) {
		for (Account account : AccountManager.get(context).getAccounts()) {
			if (StringUtils.isValidEmailString(account.name)) {
				return account.name;
			}
		}
		return "";
	}

	/**
	 * The first Google account, the one C2DM registers with, or "" when there is none.
	 */
	public static String getSetupC2DMEmailAddress(Context context) {
		Account[] accounts = getGoogleAccounts(context);
		return accounts.length > 0 ? accounts[0].name : "";
	}

	public static int googleEmailSetupCount(Context context) {
		return getGoogleAccounts(context).length;
	}

	public static boolean doesEmailExist(Context context, String strEmail) {
		for (Account account : getGoogleAccounts(context)) {
			if (account.name.equalsIgnoreCase(strEmail)) {
				return true;
			}
		}
		return false;
	}

	public static void printConfiguredEmail(Context context) {
		for (Account account : getGoogleAccounts(context)) {
			DebugUtils.DebugLog(TAG, "Configured email: " + account.name);
		}
	}

	/**
	 * Highest raw contact id, or 0 when there is none.
	 */
	public static int getLatestContactID(Context context) {
		return SDK4Utils.getMaxId(context, ContactsContract.RawContacts.CONTENT_URI);
	}

	private static Account[] getGoogleAccounts(Context context) {
		return AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
	}
}
