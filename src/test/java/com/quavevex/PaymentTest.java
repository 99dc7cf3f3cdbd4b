package com.quavevex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.widget.EditText;

import com.android.vending.billing.IMarketBillingService;
import com.quavevex.activities.MainMenuActivity;
import com.quavevex.activities.SubscriptionKeyActivity;
import com.quavevex.core.services.CommandService;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.ConfigManager.Configuration;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.stub.StandInServer;
import com.quavevex.utils.Constants;
import com.quavevex.utils.QuaveVexIntents;
import com.zenrivio.purchase.PurchaseManager;

/** Purchase and subscription key: nothing makes the app paid. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	/** MainMenuActivity's Buy now option. */
	private static final int BUY_NOW = 5;
	private Application mApp;
	private StandInServer mServer;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		ConfigManager.setInstanceToNull();
		PolicyManager.setInstanceToNull();
		mServer = StandInServer.start(18080);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void buyNowFromMainMenuEndsInMessageAndLeavesAppUnpaid() throws Exception {
		PolicyManager.getInstance(mApp).setActivated(true);
		ConfigManager config = ConfigManager.getInstance(mApp);
		config.setIntegerConfig(Configuration.LICENSE_TYPE, 2); // free, as the server leaves it
		// the store's billing service is the stand-in, which answers billing unavailable
		final List<String> asked = new ArrayList<String>();
		shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), new IMarketBillingService.Stub() {
					public Bundle sendBillingRequest(Bundle request) throws RemoteException {
						asked.add(request.getString("BILLING_REQUEST"));
						return super.sendBillingRequest(request);
					}
				});
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		assertTrue(shadowOf(menu).clickMenuItem(BUY_NOW));
		assertTrue("no word to the user", AppLoop.until(10000, () -> ShadowToast.getLatestToast() != null));

		// the server named the store's in-app billing; billing support is checked first, and with
		// billing unavailable no purchase is asked for
		assertEquals(Constants.PAYMENT_GCO, config.getIntegerConfig(Configuration.ODT_PAYMENT_METHOD));
		assertEquals(Arrays.asList("CHECK_BILLING_SUPPORTED"), asked);
		assertEquals(mApp.getString(R.string.ws_purchase_error_gotopc), ShadowToast.getTextOfLatestToast());
		assertFalse(PurchaseManager.getInstance().hasRunningRequest());
		assertTrue(config.isFree());
		// only the payment method was asked for: no purchase was reported to the server
		List<String> received = mServer.received();
		assertEquals(received.toString(), 1, received.size());
		assertTrue(received.get(0), received.get(0).startsWith("gp "));
	}

	@Test
	public void shortSubscriptionKeyIsRefusedBeforeAnythingIsSent() throws Exception {
		SubscriptionKeyActivity activity = Robolectric.buildActivity(SubscriptionKeyActivity.class).setup().get();
		EditText key = activity.findViewById(R.id.EditTextSubKey);
		// 10 characters once trimmed; 11 is the least the screen sends
		key.setText("  ABCD-12345 ");
		activity.findViewById(R.id.ButtonOk).performClick();
		// a command to the server would go out through CommandService
		assertNull(shadowOf(mApp).peekNextStartedService());
		AppLoop.until(300, () -> false);
		assertEquals(activity.getString(R.string.ws_sub_key_error_too_long),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(new ArrayList<String>(), mServer.received());

		// one more character and the key goes to the server, which refuses it
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		key.setText("ABCDE-12345");
		activity.findViewById(R.id.ButtonOk).performClick();
		assertTrue("the key never reached the server", AppLoop.until(5000,
				() -> mServer.received().size() == 1 && mServer.received().get(0).startsWith("tup")));
		assertTrue(mServer.received().get(0), mServer.received().get(0).startsWith("tup -suk ABCDE~12345 "));
		assertTrue("the refusal was not shown", AppLoop.until(5000, () -> activity.getString(R.string.ws_sub_key_error_invalid)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
		assertFalse(ConfigManager.getInstance(mApp).isPaidUnlimited());
		assertEquals(0, ConfigManager.getInstance(mApp).getIntegerConfig(Configuration.LICENSE_TYPE));
	}

	@Test
	public void trialEndNoticeNamesTheTrialThatEnded() throws Exception {
		PolicyManager.getInstance(mApp).setActivated(true);
		Settings.System.putInt(mApp.getContentResolver(), Settings.System.AUTO_TIME, 1); // no SNTP
		ConfigManager config = ConfigManager.getInstance(mApp);
		config.setSubscriptionInformation(1, 24, System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
		// the subscription alarm's intent
		Intent check = QuaveVexIntents.CHECK_SUBSCRIPTION.getIntentObj().setClass(mApp, CommandService.class);
		Robolectric.buildService(CommandService.class, check).create().startCommand(0, 1);

		NotificationManager notifications = mApp.getSystemService(NotificationManager.class);
		assertTrue("no notice", AppLoop.until(10000, () -> shadowOf(notifications).getNotification(14) != null));
		assertEquals("The trial of " + mApp.getString(R.string.ws_app_name) + " has ended. Your trial license no longer applies.",
				shadowOf(notifications).getNotification(14).tickerText.toString());
		assertTrue(mServer.received().get(0), mServer.received().get(0).startsWith("sq "));
		assertTrue(config.isFree());
	}
}
