package com.quavevex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quavevex.activities.ActionCenterActivity;

/** The action center's warning rows as the screen lays them out. */
@RunWith(RobolectricTestRunner.class)
public class ActionCenterTest {
	@Test
	public void warningRowsAlternateWithTheirTextOnWhite() {
		// a phone with GPS turned off and device administration off: two warnings
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ActionCenterActivity screen = Robolectric.setupActivity(ActionCenterActivity.class);
		ListAdapter rows = screen.getListAdapter();
		assertEquals(2, rows.getCount());
		for (int position = 0; position < 2; position++) {
			View row = rows.getView(position, null, screen.getListView());
			TextView label = row.findViewById(R.id.label);
			assertEquals(position == 0 ? 0x30FFFFFF : Color.BLACK, ((ColorDrawable) row.getBackground()).getColor());
			assertEquals(Color.WHITE, ((ColorDrawable) ((View) label.getParent()).getBackground()).getColor());
			assertEquals(Color.BLACK, label.getCurrentTextColor());
		}
	}
}
