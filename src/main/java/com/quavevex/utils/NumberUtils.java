package com.quavevex.utils;

import com.quavevex.exceptions.OverflowException;

/**
 * Sequence numbers travel as fixed-width base-36 strings (digits 0-9, A-Z), for example 100 with
 * 3 digits is "02S".
 */
public class NumberUtils {
	private static final int BASE = 36;

	/**
	 * Throws OverflowException for a negative number or one that needs more than nDigits digits.
	 */
	public static String GetBaseNumberStringfromLong(long lNumber, int nDigits) throws OverflowException {
		String strNumber = Long.toString(lNumber, BASE).toUpperCase();
		if (lNumber < 0 || strNumber.length() > nDigits) {
			throw new OverflowException(lNumber + " does not fit in " + nDigits + " digits");
		}
		StringBuilder sb = new StringBuilder(nDigits);
		for (int i = strNumber.length(); i < nDigits; i++) {
			sb.append('0');
		}
		return sb.append(strNumber).toString();
	}

	/**
	 * Throws OverflowException when the string is missing, is not a base-36 number or exceeds an
	 * int, so the caller keeps its current value.
	 */
	public static int GetIntFromBaseNumberString(String strNumber) throws OverflowException {
		if (strNumber == null) {
			throw new OverflowException("no number");
		}
		try {
			long lNumber = Long.parseLong(strNumber.trim(), BASE);
			if (lNumber < 0 || lNumber > Integer.MAX_VALUE) {
				throw new OverflowException(strNumber + " is out of range");
			}
			return (int) lNumber;
		} catch (NumberFormatException e) {
			throw new OverflowException(e);
		}
	}
}
