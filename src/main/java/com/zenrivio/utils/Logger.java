/*
 * Static logging that writes to the Android system log and to a file through a background
 * LoggingThread. The level constants match android.util.Log priorities, and messages below WARN
 * are dropped from both outputs, while errorLog always writes to both. The file path appends one
 * entry in pieces to a lazily started LoggingThread. printAllFromURI dumps a content table through
 * log.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.Log;

public class Logger {
	private static final boolean DEBUG = false;

	static final String DEBUG_LOG_DIRECTORY = "MMS";
	static final String DEBUG_LOG_FILENAME = "MMS";

	public static final int LEVEL_VERBOSE = 2;
	public static final int LEVEL_DEBUG = 3;
	public static final int LEVEL_INFO = 4;
	public static final int LEVEL_WARN = 5;
	public static final int LEVEL_ERROR = 6;

	/**
	 * Minimum level for the system log; for example, INFO (4) is skipped and WARN (5) and ERROR
	 * (6) are printed.
	 */
	private static final int LEVEL_SYSTEM_LOG = LEVEL_WARN;

	/**
	 * Minimum level for the file log, set to the same value as the system threshold.
	 */
	private static final int LEVEL_PROD_LOG = LEVEL_WARN;

	private static LoggingThread loggingThread = null;

	public static void log(String TAG, String text) {
		// Uses DEBUG (3), which is below both thresholds, so with these settings this overload
		// writes nothing.
		log(LEVEL_DEBUG, TAG, text);
	}

	// logs to the system log and also to a file
	public static void log(int logLevel, String TAG, String text) {
		if (logLevel >= LEVEL_SYSTEM_LOG) {
			Log.println(logLevel, TAG, "Thread:"
					+ Thread.currentThread().getId() + "\t " + text);
		}

		if (logLevel >= LEVEL_PROD_LOG)
			WriteToLogFile(TAG, text, null);
	}

	public static void errorLog(String TAG, String text, final Exception e) {
		Log.e(TAG,
				"Thread:" + Thread.currentThread().getId() + "\t " + text, e);
		WriteToLogFile(TAG, text, e);
	}

	/**
	 * The static lock ensures that only one LoggingThread is created and started.
	 */
	private static synchronized void WriteToLogFile(String TAG, String log,
			final Exception eFromCode) {
		if(loggingThread==null)
		{
			loggingThread = new LoggingThread();
			loggingThread.start();
		}
		
		// All pieces of one entry are appended while syncObject is held, so concurrent entries do
		// not mix.
		synchronized (loggingThread.syncObject) {
			loggingThread.addLog(DateFormat.format("MM/dd/yyyy kk:mm:ss",
					System.currentTimeMillis()));
			loggingThread.addLog("\t");
			loggingThread.addLog("T:");
			loggingThread.addLog(Long.toString(Thread.currentThread().getId()));
			loggingThread.addLog("\t");
			loggingThread.addLog(TAG);
			loggingThread.addLog("\t");
			loggingThread.addLog(log);
			// Format: timestamp, a tab, "T:" and the thread id, a tab, the tag, a tab, the text,
			// then " | " and the exception with its own addError call when one is given, and a
			// newline.
			if (eFromCode != null) {
				loggingThread.addLog(" | ");
				loggingThread.addLog(eFromCode.toString());
				loggingThread.addError(eFromCode);
			}
			loggingThread.addLog("\n");
		}
	}

	// A method to print a entire table from URI.
	public static void printAllFromURI(Context icontext, String TAG,
			Uri uriToPrint) {
		Cursor c = icontext.getContentResolver().query(uriToPrint, null, null,
				null, null);
		// A null cursor logs nothing.
		if (c != null) {
			log(TAG, " ");
			log(TAG, "------------- " + uriToPrint.toString() + " -------------");
			log(TAG, "Read " + Integer.toString(c.getCount()) + " count with "
					+ Integer.toString(c.getColumnCount()) + " columns)");
			// On an empty cursor moveToFirst leaves it after the last row, so only the header
			// lines are logged.
			c.moveToFirst();
			String[] colName = c.getColumnNames();
			String cols = "";
			for (int colI = 0; colI < colName.length; colI++) {
				cols += colName[colI] + "\t";
			}
			log(TAG, cols);

			// Each row goes through log at DEBUG level, so these lines show only if the thresholds
			// are lowered below WARN.
			while (!c.isAfterLast()) {
				String row = "";
				for (int colI = 0; colI < c.getColumnCount(); colI++) {
					row += c.getString(colI) + "\t";
				}
				log(TAG, row);
				c.moveToNext();
			}

			c.close();
		}
	}
}
