package com.quavevex.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.util.DisplayMetrics;

/**
 * Calls that need SDK 4 (Donut) or later, kept apart so older devices never load them.
 */
public class SDK4Utils {

	public static BitmapDrawable getBitmapDrawable(Resources res, Bitmap bitmap) {
		return new BitmapDrawable(res, bitmap);
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static int getMetricDensityDPI(DisplayMetrics dm) {
		return dm.densityDpi;
	}

	/**
	 * One of the Configuration.SCREENLAYOUT_SIZE_* values.
	 */
	public static int getScreenLayoutSize(Context context) {
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	/**
	 * Highest row id in the legacy contacts provider, or 0 when there is none.
	 */
	public static int getLatestContactID(Context context) {
		return getMaxId(context, Contacts.People.CONTENT_URI);
	}

	/**
	 * Highest _id of the given table, or 0 when it is empty or cannot be read.
	 */
	static int getMaxId(Context context, Uri uri) {
		int nId = 0;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { "_id" }, null, null, "_id DESC");
			if (cursor != null && cursor.moveToFirst()) {
				nId = cursor.getInt(0);
			}
		} catch (Exception e) {
			DebugUtils.ErrorLog("SDK4Utils", "Cannot read " + uri, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return nId;
	}
}
