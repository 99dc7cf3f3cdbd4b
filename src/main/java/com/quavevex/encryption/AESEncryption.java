package com.quavevex.encryption;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.quavevex.backup.Base64Coder;

/**
 * AES/CBC/PKCS5Padding with the result carried as Base64 text.
 *
 * Key and IV: the key is the UTF-8 bytes of the key string, cut or padded with zero bytes to
 * 16 bytes (AES-128). The IV is fixed to 16 zero bytes, so the same text under the same key
 * always gives the same cipher text; nothing is prepended to the output. Both the app and the
 * server side that talks to it use this class, so the two ends agree.
 */
public class AESEncryption {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int KEY_LENGTH = 16;

	private AESEncryption() {
	}

	/**
	 * Encrypts the text with the key and returns the cipher text as Base64.
	 */
	public static String CBCEncryptAndBase64Encode(String strPlain, String strKey) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(strKey), getIV());
		byte[] encrypted = cipher.doFinal(strPlain.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder((encrypted.length + 2) / 3 * 4);
		Base64Coder.mimeEncode(sb, encrypted, Integer.MAX_VALUE, "");
		return sb.toString();
	}

	/**
	 * Decodes the Base64 cipher text and decrypts it with the key.
	 * @throws Exception if the text is not a cipher text of this key
	 */
	public static String CBCBase64DecodeAndDecrypt(String strBase64, String strKey) throws Exception {
		StringBuffer buffer = new StringBuffer(strBase64);
		int nLen = Base64Coder.decodeInPlace(buffer);
		byte[] encrypted = new byte[nLen];
		for (int i = 0; i < nLen; i++) {
			encrypted[i] = (byte) buffer.charAt(i);
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, getKey(strKey), getIV());
		return new String(cipher.doFinal(encrypted), "UTF-8");
	}

	private static SecretKeySpec getKey(String strKey) throws Exception {
		byte[] keyBytes = new byte[KEY_LENGTH];
		byte[] strBytes = strKey.getBytes("UTF-8");
		System.arraycopy(strBytes, 0, keyBytes, 0, Math.min(strBytes.length, KEY_LENGTH));
		return new SecretKeySpec(keyBytes, "AES");
	}

	private static IvParameterSpec getIV() {
		return new IvParameterSpec(new byte[KEY_LENGTH]);
	}
}
