package com.quavevex.encryption;

import java.security.MessageDigest;

import com.quavevex.utils.DebugUtils;

/**
 * Hashing used for the PINs and the email hashes kept by PolicyManager.
 */
public class EncryptionManager {
	private static final String TAG = "EncryptionManager";

	private EncryptionManager() {
	}

	/**
	 * Returns the SHA-1 of the UTF-8 bytes of the text as 40 lower case hex digits.
	 * @param strText the text to hash
	 * @return the hex digest, or "" if the text is null or hashing fails
	 */
	public static String SHA1(String strText) {
		if (strText == null) {
			return "";
		}
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] digest = md.digest(strText.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0x0f, 16));
				sb.append(Character.forDigit(b & 0x0f, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			DebugUtils.ErrorLog(TAG, "Error in SHA1", e);
			return "";
		}
	}
}
