/*
 * Stand-in screen for the suite's components, which are separate products and not part of this
 * project: it names the component and shows what the app's ComponentInfo reports for it.
 */
package com.zenrivio.stub;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zenrivio.lib.ComponentInfo;
import com.zenrivio.mss.MSSComponentManager;

public class StandInComponentActivity extends Activity {
	static final String EXTRA_TITLE = "title";
	static final String EXTRA_COMPONENT_ID = "component_id";

	// Indexed by ComponentInfo's PAYMENT_* values, the range getLicenseType reports.
	private static final String[] LICENSE_NAMES =
			{ "none", "trial", "free", "paid periodic", "paid unlimited" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra(EXTRA_TITLE));
		ComponentInfo info = MSSComponentManager.getComponentInfo(getApplicationContext());
		int componentId = getIntent().getIntExtra(EXTRA_COMPONENT_ID, ComponentInfo.COMPONENT_WS);
		TextView text = new TextView(this);
		text.setPadding(10, 10, 10, 10);
		text.setText("Activated: " + yesNo(info.isActivated())
				+ "\nLicence type: " + LICENSE_NAMES[info.getLicenseType()]
				+ "\nEnabled: " + yesNo(info.isComponentEnabled(componentId)));
		setContentView(text);
	}

	private static String yesNo(boolean value) {
		return value ? "yes" : "no";
	}
}
