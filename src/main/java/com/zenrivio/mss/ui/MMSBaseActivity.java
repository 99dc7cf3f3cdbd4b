/*
 * An Activity base class that hands onCreate, onResume and onPause to ActivityTracker after the
 * framework call, so every subclass screen gets the PIN check.
 */
package com.zenrivio.mss.ui;

import android.app.Activity;
import android.os.Bundle;

public  abstract class MMSBaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityTracker.onCreate(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ActivityTracker.onResume(this);

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		ActivityTracker.onPause(this);
	}
}
