package com.quavevex.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.LinkedList;

/**
 * Reads the mount points of the vold-managed (external) storages from /proc/mounts.
 */
public class MountsHelper {
	private static final String TAG = "MountsHelper";
	private static final String VOLD_DEVICE_PREFIX = "/dev/block/vold/";

	/**
	 * With bRemovableOnly the primary external storage is left out when it is not removable.
	 */
	public static String[] getExtStorages(boolean bRemovableOnly) {
		LinkedList<String> mounts = new LinkedList<String>();
		String strPrimary = Environment.getExternalStorageDirectory().getAbsolutePath();
		boolean bSkipPrimary = bRemovableOnly && !Environment.isExternalStorageRemovable();
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = reader.readLine()) != null) {
				// device mount-point type options ...
				String[] fields = line.split(" ");
				if (fields.length >= 2 && fields[0].startsWith(VOLD_DEVICE_PREFIX)
						&& !(bSkipPrimary && fields[1].equals(strPrimary))) {
					mounts.add(fields[1]);
				}
			}
			reader.close();
		} catch (Exception e) {
			DebugUtils.ErrorLog(TAG, "Cannot read mounts", e);
		}
		return mounts.toArray(new String[mounts.size()]);
	}
}
