/*
 * Writes a subscription type and an expiry time as two newline-terminated decimal lines to sub.dat
 * in the app's files area.
 */
package com.quavevex.utils;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Collections of utilites used by the VSM projects
 * 
 * 
 */
public class VSMUtils {

	private static final String TAG = "VSMUtils";
	private static final String SUB_FILENAME = "sub.dat";

	public static void createSubscriptionFile(final Context context, int subType,
			long expiryTime) {
		FileOutputStream fos = null;
		try {
			// openFileOutput without an append mode replaces any earlier contents of the file.
			fos = context.openFileOutput(SUB_FILENAME, Context.MODE_WORLD_READABLE);
			fos.write(Integer.toString(subType).getBytes());
			fos.write("\n".getBytes());
			// For example, subType 2 and expiryTime 500 produce the bytes "2\n500\n".
			fos.write(Long.toString(expiryTime).getBytes());
			fos.write("\n".getBytes());
		} catch (FileNotFoundException fex) {
			DebugUtils.ErrorLog(TAG, "Error in creating VSM subscription file", fex);
		} catch (IOException ioe) {
			DebugUtils.ErrorLog(TAG, "Error in creating VSM subscription file", ioe);
		} finally {
			// Runs in finally, so the stream is flushed and closed even after a failed write;
			// errors on close are ignored.
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException ioe) {
					;
				}
			}
		}
	}
}
