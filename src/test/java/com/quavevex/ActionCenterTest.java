package com.quavevex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.vending.billing.IMarketBillingService;
import com.quavevex.activities.ActionCenterActivity;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.ConfigManager.Configuration;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.stub.StandInServer;

/** The action center's warning rows as the screen lays them out. */
@RunWith(RobolectricTestRunner.class)
public class ActionCenterTest {
	@Before
	public void setUp() {
		ConfigManager.setInstanceToNull();
		PolicyManager.setInstanceToNull();
	}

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

	@Test
	public void freeLicenceIsWarnedFirstAndItsFixGoesToThePurchase() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PolicyManager.getInstance(app).setActivated(true);
		ConfigManager config = ConfigManager.getInstance(app);
		config.setIntegerConfig(Configuration.LICENSE_TYPE, 2); // free, as the server leaves it
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), new IMarketBillingService.Stub());
		StandInServer server = StandInServer.start(18080);
		try {
			// a free licence with no paid subscription before it counts as a trial that ended
			ActionCenterActivity screen = Robolectric.setupActivity(ActionCenterActivity.class);
			assertEquals(app.getString(R.string.ws_acenter_warning_trial_main), ((TextView) screen.getListAdapter()
					.getView(0, null, screen.getListView()).findViewById(R.id.label)).getText().toString());
			PolicyManager.getInstance(app).setSubscriptionTrialAtExpiry(false);
			screen = Robolectric.setupActivity(ActionCenterActivity.class);
			View row = screen.getListAdapter().getView(0, null, screen.getListView());
			assertEquals(app.getString(R.string.ws_acenter_warning_free_main),
					((TextView) row.findViewById(R.id.label)).getText().toString());
			row.performClick();
			assertTrue("no word to the user", AppLoop.until(10000, () -> ShadowToast.getLatestToast() != null));
			assertEquals(app.getString(R.string.ws_purchase_error_gotopc), ShadowToast.getTextOfLatestToast());
			assertTrue(server.received().get(0), server.received().get(0).startsWith("gp "));
			assertTrue(config.isFree());
		} finally {
			server.stop();
		}
	}
}
