package com.zenrivio.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Appends Logger's entries to MMS/MMS.log on external storage, away from the callers' threads.
 * Writers add the pieces of one entry while holding syncObject, and the thread takes whatever is
 * buffered and writes it out.
 */
class LoggingThread extends Thread {
	private static final String TAG = "LoggingThread";

	final Object syncObject = new Object();
	private final StringBuilder mBuffer = new StringBuilder();

	LoggingThread() {
		super(TAG);
		setDaemon(true);
	}

	void addLog(CharSequence text) {
		synchronized (syncObject) {
			mBuffer.append(text);
			syncObject.notify();
		}
	}

	void addError(Exception e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		addLog("\n");
		addLog(trace.toString());
	}

	@Override
	public void run() {
		while (true) {
			String text;
			synchronized (syncObject) {
				while (mBuffer.length() == 0) {
					try {
						syncObject.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				text = mBuffer.toString();
				mBuffer.setLength(0);
			}
			write(text);
		}
	}

	private void write(String text) {
		FileWriter writer = null;
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), Logger.DEBUG_LOG_DIRECTORY);
			dir.mkdirs();
			writer = new FileWriter(new File(dir, Logger.DEBUG_LOG_FILENAME + ".log"), true);
			writer.write(text);
		} catch (IOException e) {
			// Logged to the system log only, since Logger would hand it back to this thread.
			Log.e(TAG, "write", e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
