/*
 * Static debugging helpers that read the app's version name from the package manager and dump
 * every row of a content URI query, passing a tab-separated header line and then one tab-separated
 * line per row to DebugLog.
 */
package com.quavevex.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Various debugging functions.
 */
@SuppressWarnings("unused")
public class DebugUtils
{
	private static FileWriter logWriter = null;
	private static File logFile = null;
	private static PrintWriter printWriter = null;

	private static BufferedWriter out = null;
	
	public static String getVersionNumber(Context con) {
		// Stays "?" when the package lookup fails, because that exception is logged here rather
		// than thrown to the caller.
		String strVersion = "?";
		try
		{
			PackageInfo pi;
			// Flags 0 request no extra package details, since only versionName is read.
			pi = con.getPackageManager().getPackageInfo(con.getPackageName(), 0);
			strVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e)
		{
			Log.e("WSUtils", "Package name not found", e);
		}

		return strVersion;
	}

	public static void DebugLog(String strTag, String strDbgMsg)
	{
	}

	
	public static void ErrorLog(String strTag, String strErrMsg, Exception ex)
	{
	}
	
	private synchronized static void WriteToLogFile(String strLine, Exception eFromCode)
	{
        try {			
			File root = Environment.getExternalStorageDirectory();
			if (root.canWrite()){
				String strTimeStamp = DateFormat.format("MM/dd/yyyy kk:mm:ss", System.currentTimeMillis()).toString();
				
				strLine = strTimeStamp + "::T:" + Thread.currentThread().getId() + "::" + strLine + "\n";
				if (logFile == null) {
					logFile = new File(root, "WaveSecure.log");
					logWriter = new FileWriter(logFile, true);
					out = new BufferedWriter(logWriter);
					printWriter = new PrintWriter(logWriter);					
				}
				else if (logFile.exists() == false) {
					logFile.createNewFile();
					logWriter = new FileWriter(logFile, true);
					out = new BufferedWriter(logWriter);
					printWriter = new PrintWriter(logWriter);
				}
                out.write(strLine);
				out.flush();
				if (eFromCode != null)
					eFromCode.printStackTrace(printWriter);				
			}
		} catch (IOException e) {
			logFile = null;
			Log.e("WriteToLogFile", "Could not write file " + e.getMessage());
		}
   }
	
	public static void printAllFromURI(Context context, Uri delUri)
	{
		Cursor c;
		ContentResolver cr;
		String[] colName;
		String row;
		String cols;
		int colI;
		cr = context.getContentResolver();
		// Null projection, selection and sort order return every column and row in the provider's
		// default order; a null cursor means nothing is printed.
		c = cr.query(delUri, null, null, null, null);
		
		if (c != null) {
			try {
			DebugUtils.DebugLog("WSUtils", " ");
			DebugUtils.DebugLog("WSUtils", "------------- " + delUri.toString() + " -------------");
			DebugUtils.DebugLog("WSUtils", "Read " + Integer.toString(c.getCount()) + " count with " + Integer.toString(c.getColumnCount()) + " columns)");
			// On an empty cursor this leaves it after the last row, so the row loop below runs
			// zero times and only the header lines are logged.
			c.moveToFirst();
			row = "";
			cols = "";
			colName = c.getColumnNames();
			for (colI = 0; colI < colName.length; colI++)
				cols = cols + colName[colI] + "\t";
			DebugUtils.DebugLog("WSUtils", cols);
			
			while (!c.isAfterLast()) {
				row = "";
				for (colI=0; colI < c.getColumnCount(); colI++)
					row = row + c.getString(colI) + "\t";
				DebugUtils.DebugLog("WSUtils", row);
				c.moveToNext();
			}
			
			} finally {
				// The finally block closes the cursor even when a read or a DebugLog call throws.
				c.close();
			}
		}
	}	
}
