package com.quavevex.encryption;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import com.quavevex.backup.Base64Coder;
import com.quavevex.utils.DebugUtils;

/**
 * Checks the RSA signatures of data sent by the server.
 */
public class RSAUtil {
	private static final String TAG = "RSAUtil";

	/**
	 * The server's RSA public key, Base64 of its X.509 (SubjectPublicKeyInfo) encoding. The build
	 * ships none, so no signature verifies.
	 */
	private static final String SERVER_PUBLIC_KEY = "";

	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	private RSAUtil() {
	}

	/**
	 * Verifies a SHA1withRSA signature of the UTF-8 bytes of the data against the server key.
	 * @param strData the signed text
	 * @param strSignature the signature in Base64
	 * @return true only if the signature is valid for the data
	 */
	public static boolean verifySignature(String strData, String strSignature) {
		if (SERVER_PUBLIC_KEY.length() == 0 || strData == null || strSignature == null) {
			DebugUtils.DebugLog(TAG, "No key or no data to verify");
			return false;
		}
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(decode(SERVER_PUBLIC_KEY)));
			Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
			signature.initVerify(publicKey);
			signature.update(strData.getBytes("UTF-8"));
			return signature.verify(decode(strSignature));
		} catch (Exception e) {
			DebugUtils.ErrorLog(TAG, "Error in verifying signature", e);
			return false;
		}
	}

	private static byte[] decode(String strBase64) {
		StringBuffer buffer = new StringBuffer(strBase64);
		int nLen = Base64Coder.decodeInPlace(buffer);
		byte[] bytes = new byte[nLen];
		for (int i = 0; i < nLen; i++) {
			bytes[i] = (byte) buffer.charAt(i);
		}
		return bytes;
	}
}
