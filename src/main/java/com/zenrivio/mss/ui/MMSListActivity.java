/*
 * A ListActivity base class that hands onCreate, onResume and onPause to ActivityTracker after the
 * framework call, so every list screen gets the PIN check.
 */
package com.zenrivio.mss.ui;

import android.app.ListActivity;
import android.os.Bundle;

public abstract class MMSListActivity extends ListActivity {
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
