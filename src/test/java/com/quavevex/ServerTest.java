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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.telephony.TelephonyManager;

import com.quavevex.activities.ActivationActivity;
import com.quavevex.activities.ActivationManager;
import com.quavevex.activities.EditBuddyListActivity;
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

/** The app against the stand-in server over HTTP on this machine. */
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
	public void activationScreenOpensOnAPhoneWithANetworkCode() {
		ShadowTelephonyManager phone = shadowOf(mApp.getSystemService(TelephonyManager.class));
		phone.setSimState(TelephonyManager.SIM_STATE_READY);
		phone.setSubscriberId("310260000000001");
		Robolectric.buildActivity(ActivationActivity.class).setup();
		// the licence agreement, not the refusal of the network
		assertEquals(mApp.getString(R.string.ws_eula_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void firstActivationStoresKeysAndFreeLicence() throws Exception {
		ActivationManager activation = activate();
		List<String> received = mServer.received();
		assertTrue(received.get(0), received.get(0).startsWith("checkaccount ") && received.get(0).contains(NUMBER));
		assertTrue(received.get(1), received.get(1).startsWith("mactivate "));
		assertEquals(ActivationManager.ACTIVATIONPROGRESS_ACTIVATED, activation.getState());
		PolicyManager policy = PolicyManager.getInstance(mApp);
		ConfigManager config = ConfigManager.getInstance(mApp);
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
	public void lockQueuedOnServerArrivesByPollingAfterActivation() throws Exception {
		activate();
		// what activation itself sends goes first
		AppLoop.until(2000, () -> false);
		mServer.queueCommand("lk -m Lost");

		// the heart-beat alarm that activation set goes off
		ShadowAlarmManager alarms = shadowOf(mApp.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm beat = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (QuaveVexIntents.START_HEART_BEAT.getIntentObj().getAction()
					.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				beat = alarm;
			}
		}
		assertNotNull("no heart-beat alarm", beat);
		alarms.fireAlarm(beat);
		final Intent[] lock = new Intent[1];
		assertTrue("the lock screen never started", AppLoop.until(10000, () -> {
			Intent started = shadowOf(mApp).getNextStartedActivity();
			if (started != null && LockPhone.class.getName().equals(started.getComponent().getClassName())) {
				lock[0] = started;
			}
			return lock[0] != null;
		}));
		assertEquals("Lost", lock[0].getStringExtra("m"));
		assertTrue(PolicyManager.getInstance(mApp).isDeviceLocked());

		// the lock came with the heart beat, and the app acknowledges it to the server
		assertTrue("no ack", AppLoop.until(10000, () -> mServer.received().stream().anyMatch(c -> c.startsWith("lk -y 1"))));
		assertTrue(mServer.received().toString(), mServer.received().stream().anyMatch(c -> c.startsWith("hb ")));
	}

	@Test
	public void buddyAddedOnTheBuddyScreenReachesTheServer() throws Exception {
		PolicyManager.getInstance(mApp).setActivated(true);
		AppLoop.addSmsService();
		EditBuddyListActivity screen = Robolectric.buildActivity(EditBuddyListActivity.class,
				new Intent().putExtra("com.quavevex.edit_buddy_notify", true)).setup().get();
		// picked from the contacts and told by SMS, so no buddy is left to notify
		screen.onActivityResult(screen.PICK_CONTACT, 0, new Intent().putExtra("com.quavevex.contact_name", "Ann")
				.putExtra("com.quavevex.contact_number", "+15550009"));
		screen.findViewById(R.id.Button03).performClick();
		assertTrue(screen.isFinishing());
		assertTrue("the list never reached the server", AppLoop.until(10000,
				() -> mServer.received().stream().anyMatch(c -> c.startsWith("uu ") && c.contains("15550009"))));
	}

	/** A real activation of a new account through the loop-back SMS and the stand-in server. */
	private ActivationManager activate() throws Exception {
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
		// as the activation screen stores it once the server has activated the phone
		PolicyManager.getInstance(mApp).setActivated(true);
		return activation;
	}
}
