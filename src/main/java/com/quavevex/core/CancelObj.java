package com.quavevex.core;

/**
 * A cancel flag shared between a screen and the work it started; the work polls isCancel().
 */
public class CancelObj {
	private volatile boolean mbCancel = false;

	public boolean isCancel() {
		return mbCancel;
	}

	public void cancel() {
		mbCancel = true;
	}

	public void resume() {
		mbCancel = false;
	}
}
