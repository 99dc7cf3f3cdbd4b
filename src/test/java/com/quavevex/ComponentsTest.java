package com.quavevex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quavevex.activities.MainMenuActivity;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.ConfigManager.Configuration;
import com.quavevex.dataStorage.PolicyManager;
import com.zenrivio.stub.StandInComponentActivity;

/** The main menu's component rows open the component's screen with the app's licence state. */
@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
	/** MainMenuActivity's Virus scan row. */
	private static final int SCAN = 7;

	@Test
	public void scanRowOpensVirusScanWithTheLicenceState() {
		Application app = RuntimeEnvironment.getApplication();
		PolicyManager.getInstance(app).setActivated(true);
		ConfigManager.getInstance(app).setIntegerConfig(Configuration.LICENSE_TYPE, 1);
		ListView rows = Robolectric.buildActivity(MainMenuActivity.class).setup().get().getListView();
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (rows.getChildAt(i).getId() == SCAN) {
				rows.performItemClick(rows.getChildAt(i), i, rows.getItemIdAtPosition(i));
			}
		}
		Intent started;
		do {
			started = shadowOf(app).getNextStartedActivity();
			assertNotNull("the component's screen never started", started);
		} while (!StandInComponentActivity.class.getName().equals(started.getComponent().getClassName()));

		Activity screen = Robolectric.buildActivity(StandInComponentActivity.class, started).setup().get();
		assertEquals("Virus scan", screen.getTitle());
		TextView text = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Activated: yes\nLicence type: trial\nEnabled: yes", text.getText().toString());
	}
}
