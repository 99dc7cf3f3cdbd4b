package com.quavevex.core;

import com.quavevex.utils.DebugUtils;

public class TimeoutThread extends Thread {
	private static final String TAG = "TimeoutThread";
	long mMilSec;
	int mId;
	TimeoutThreadCallback mCallback;
	TickCallback mTickCallback;
	boolean mCancel = false;
	
	public interface TimeoutThreadCallback {
		public void timeoutThreadExit(int id);
	}
	
	public interface TickCallback {
		public void nextTick(int seconds);
	}
	
	/**
	 * @param milSec - milliseconds for time-out 
	 * @param id - id for this thread that is used by interface call-back
	 * @param callback - interface to call-back
	 * @param tickCallback - called every second with the remaining seconds
	 */
	public TimeoutThread(long milSec, int id, TimeoutThreadCallback callback, TickCallback tickCallback) {
		mMilSec = milSec;
		mCallback = callback;
		mTickCallback = tickCallback;
		mId = id;
	}
	public void setTimeoutCallback(TimeoutThreadCallback callback) {
		mCallback = callback;
	}
	public void setTickCallBack(TickCallback tickCallback) {
		mTickCallback = tickCallback;
	}
	@Override 
	public void run() {
		long lCurWait = 0;
		// Counts whole seconds. E.g. 3000 ms gives ticks 2, 1, 0 and then the callback.
		while (lCurWait < mMilSec) {
			try {
				sleep(1 * 1000);
				lCurWait += 1 * 1000;
				if (mTickCallback != null)
					mTickCallback.nextTick((int) ((mMilSec - lCurWait) / 1000));
			} catch (InterruptedException e) {
				DebugUtils.ErrorLog(TAG, "", e);
			}
		}
		// cancelThread only suppresses this callback; the loop still waits out the full time.
		if (!mCancel) 
			mCallback.timeoutThreadExit(mId);
	}
	public void cancelThread() {
		mCancel = true;
	}
}
