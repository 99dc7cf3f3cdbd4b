package com.quavevex.utils;

/**
 * Format checks for what the user types for the online account.
 */
public class MyAccountUtils {
	private static final int PASSWORD_MIN_LENGTH = 6;

	public enum PASSWORD_CHECK {
		FORMAT_OK,
		FORMAT_ERROR
	}

	public static PASSWORD_CHECK verifyPasswordFormat(String strPassword) {
		return (strPassword != null && strPassword.length() >= PASSWORD_MIN_LENGTH) ?
				PASSWORD_CHECK.FORMAT_OK : PASSWORD_CHECK.FORMAT_ERROR;
	}

	/**
	 * Data sent in a command must be plain ASCII.
	 */
	public static PASSWORD_CHECK verifyDataFormat(String strData) {
		return StringUtils.isASCII(strData) ? PASSWORD_CHECK.FORMAT_OK : PASSWORD_CHECK.FORMAT_ERROR;
	}
}
