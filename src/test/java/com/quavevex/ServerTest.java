package com.quavevex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.telephony.TelephonyManager;

import com.quavevex.activities.ActivationManager;
import com.quavevex.activities.FeaturesListActivity;
import com.quavevex.activities.LockPhone;
import com.quavevex.activities.MainMenuActivity;
import com.quavevex.commands.MActivateCommand;
import com.quavevex.core.services.CommandService;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.ConfigManager.Configuration;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.encryption.EncryptionManager;
import com.quavevex.stub.StandInServer;
import com.quavevex.utils.QuaveVexIntents;

/** The app against the stand-in server over HTTP on this machine (issue 9). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLoop.TargetSdk8ContextImpl.class)
public class ServerTest {
	private static final String NUMBER = "+15550001234";
	/** MainMenuActivity's Manage data row. */
	private static final int MANAGE_DATA = 11;
	private Application mApp;
	private StandInServer mServer;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		ConfigManager.setInstanceToNull();
		PolicyManager.setInstanceToNull();
		ActivationManager.setInstanceToNull();
		shadowOf(mApp.getSystemService(TelephonyManager.class)).setNetworkOperator("310260");
		mServer = StandInServer.start(18080);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void firstActivationStoresKeysAndFreeLicence() throws Exception {
		final ActivationManager activation = ActivationManager.getInstance(mApp);
		assertEquals(ActivationManager.ACTIVATIONPROGRESS_ENTER_PHONE_NO, activation.getCurrentState());
		activation.startLoopBack(NUMBER);
		// the verification SMS comes back, as SMSAndConnectionService hands it on
		activation.loopBackSMSReceived(NUMBER);
		assertTrue("no account check reply", AppLoop.until(10000,
				() -> activation.getState() == ActivationManager.ACTIVATIONPROGRESS_ENTER_MCAFEE_CREDENTIAL));

		// what the credential screens add for a new account, then send
		MActivateCommand cmd = activation.getMActivateCommand();
		cmd.addKeyValue("ae", "owner@example.com");
		cmd.addKeyValue("mcc", "310");
		cmd.addKeyValue("p", "2468");
		cmd.addKeyValue("asp", ConfigManager.getInstance(mApp).getStringConfig(Configuration.AFFID_SKU_PAIR));
		cmd.addKeyValue("dt", "1");
		cmd.addKeyValue("at", "3");
		cmd.addKeyValue("ws", "0");
		activation.sendActivationToServer();
		assertTrue("no activation reply", AppLoop.until(10000,
				() -> activation.getState() != ActivationManager.ACTIVATIONPROGRESS_SENDING_ACTIVATION));

		List<String> received = mServer.received();
		assertEquals(2, received.size());
		assertTrue(received.get(0), received.get(0).startsWith("checkaccount ") && received.get(0).contains(NUMBER));
		assertTrue(received.get(1), received.get(1).startsWith("mactivate "));
		assertEquals(ActivationManager.ACTIVATIONPROGRESS_ACTIVATED, activation.getState());
		PolicyManager policy = PolicyManager.getInstance(mApp);
		ConfigManager config = ConfigManager.getInstance(mApp);
		assertEquals(ActivationManager.ACTIVATIONPROGRESS_ACTIVATED, policy.getActivationState());
		assertEquals(NUMBER, policy.getActivationPhoneNumber());
		assertEquals(EncryptionManager.SHA1("2468"), policy.getUserPIN());
		// the key handed out replaces the shipped one
		assertEquals("0001", config.getStringConfig(Configuration.ENC_KEY_ID));
		assertEquals(32, config.getStringConfig(Configuration.ENC_KEY).length());
		assertNotEquals(config.getStringConfig(Configuration.ENC_BASE_KEY), config.getStringConfig(Configuration.ENC_KEY));
		// the licence server refuses the licence: free, so a paid row leads to the features list
		assertTrue(config.isFree());
		ListView rows = Robolectric.buildActivity(MainMenuActivity.class).setup().get().getListView();
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (row.getId() == MANAGE_DATA) {
				rows.performItemClick(row, i, rows.getItemIdAtPosition(i));
			}
		}
		Intent next = shadowOf(mApp).getNextStartedActivity();
		assertEquals(FeaturesListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(FeaturesListActivity.FeatureItems.EBackup.toString(), next.getStringExtra(FeaturesListActivity.EXTRA_FEATURE));
	}

	@Test
	public void lockQueuedOnServerArrivesWithHeartBeatAndLocks() throws Exception {
		PolicyManager policy = PolicyManager.getInstance(mApp);
		// as the activation screen stores it once the server has activated the phone
		policy.setActivated(true);
		policy.setUserPIN("2468");
		mServer.queueCommand("lk -m Lost");

		// the heart beat alarm
		mApp.startService(QuaveVexIntents.START_HEART_BEAT.getIntentObj().setClass(mApp, CommandService.class));
		final Intent[] lock = new Intent[1];
		assertTrue("the lock screen never started", AppLoop.until(10000, () -> {
			Intent started = shadowOf(mApp).getNextStartedActivity();
			if (started != null && LockPhone.class.getName().equals(started.getComponent().getClassName())) {
				lock[0] = started;
			}
			return lock[0] != null;
		}));
		assertEquals("Lost", lock[0].getStringExtra("m"));
		assertTrue(policy.isDeviceLocked());

		// the app acknowledges the lock to the server
		assertTrue("no ack", AppLoop.until(10000, () -> mServer.received().size() == 2));
		List<String> received = mServer.received();
		assertTrue(received.get(0), received.get(0).startsWith("hb "));
		assertTrue(received.get(1), received.get(1).startsWith("lk -y 1"));
	}
}
