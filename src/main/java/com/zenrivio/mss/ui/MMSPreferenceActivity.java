/*
 * A PreferenceActivity that hands onCreate, onResume and onPause to ActivityTracker after the
 * framework call; it is not abstract, so it can be used directly.
 */
package com.zenrivio.mss.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class MMSPreferenceActivity extends PreferenceActivity {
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
