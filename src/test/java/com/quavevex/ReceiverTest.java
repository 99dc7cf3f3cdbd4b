package com.quavevex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowTelephonyManager;

import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.quavevex.activities.LockPhone;
import com.quavevex.core.TimeoutThread;
import com.quavevex.core.services.BootService;
import com.quavevex.core.services.SMSAndConnectionService;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.ConfigManager.Configuration;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.utils.StringUtils;

/**
 * Broadcasts delivered the way Android delivers them, to the receivers the manifest registers,
 * then followed through the services they start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLoop.TargetSdk8ContextImpl.class)
public class ReceiverTest {
	private static final String SENDER = "+15550001";
	private static final String HANDLE_NEW_REQ = "com.quavevex.handle_new_req";
	private static final String SUBSCRIPTION_TASK = "com.quavevex.repeated_task_sub";

	private Application mApp;
	private PolicyManager mPolicy;
	private ShadowTelephonyManager mPhone;

	@Before
	public void setUp() throws InterruptedException {
		endAppThreads(); // left by other test classes too
		mApp = RuntimeEnvironment.getApplication();
		ConfigManager.setInstanceToNull();
		PolicyManager.setInstanceToNull();
		mPolicy = PolicyManager.getInstance(mApp);
		mPhone = shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE));
		// a phone on a US network (MCC 310), where SMS commands are allowed, with an SMS service
		// (Robolectric has none; SmsManager.divideMessage asks it for the SMS subscription)
		mPhone.setNetworkOperator("310260");
		AppLoop.addSmsService();
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		// network time on, as phones have it; otherwise the subscription check asks an NTP server
		// (Android reads this System key from Global; Robolectric keeps them apart)
		Settings.System.putInt(mApp.getContentResolver(), Settings.System.AUTO_TIME, 1);
	}

	/**
	 * The app's SMS threads sleep 6 s after each send, holding the send lock; end them here. A
	 * TimeoutThread only waits out its time and holds nothing.
	 */
	@After
	public void endAppThreads() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread != Thread.currentThread() && runsAppCode(thread) && !(thread instanceof TimeoutThread)) {
				thread.interrupt();
				thread.join(5000);
			}
		}
		LockPhone.lockPhoneActivity.clear(); // a lock screen left open would take the next lock
	}

	// --- command SMS ---

	@Test
	public void commandSmsWithRightPinLocksThePhoneAndIsHidden() throws Exception {
		activate();
		final boolean[] seenLater = { false };
		IntentFilter later = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		later.setPriority(-1);
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				seenLater[0] = true;
			}
		}, later);

		deliverSms("secure lock 2468 Call 555-0100 now");
		assertFalse("a command SMS is hidden from the SMS apps", seenLater[0]);

		startService(awaitService(HANDLE_NEW_REQ));
		Intent lock = shadowOf(mApp).getNextStartedActivity();
		assertEquals(LockPhone.class.getName(), lock.getComponent().getClassName());
		assertEquals("com.quavevex.lk_command", lock.getAction());
		assertTrue(mPolicy.isDeviceLocked());
		LockPhone screen = Robolectric.buildActivity(LockPhone.class, lock).setup().get();
		assertEquals("Call 555-0100 now", ((TextView) screen.findViewById(R.id.lock_msg)).getText().toString());
		TextSmsParams ack = awaitSms();
		assertEquals(mApp.getString(R.string.ws_lock_sms_plain_text_ack), ack.getText());
		assertEquals("back to the sender, dialled as a local number", "5550001", ack.getDestinationAddress());
	}

	@Test
	public void commandSmsWithWrongPinOnlyAnswersThatThePinIsWrong() throws Exception {
		activate();
		deliverSms("secure lock 1111");

		assertEquals(mApp.getString(R.string.ws_incorrect_pin_ack), awaitSms().getText());
		assertFalse(mPolicy.isDeviceLocked());
		assertNull(nextService(HANDLE_NEW_REQ, 0));
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	// --- boot and SIM change ---

	@Test
	public void bootStartsBootServiceWhichAsksToActivate() throws Exception {
		Intent boot = receive(new Intent(Intent.ACTION_BOOT_COMPLETED), "com.quavevex.boot_completed");
		assertEquals(BootService.class.getName(), boot.getComponent().getClassName());
		Service service = startService(boot);
		awaitStopped(service);

		NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		String protect = StringUtils.populateResourceString(mApp.getString(R.string.ws_protect_using_ws),
				new String[] { mApp.getString(R.string.ws_app_name) });
		assertEquals(protect, shadowOf(notifications).getNotification(8).tickerText.toString());
		assertEquals(2, ConfigManager.getInstance(mApp).getIntegerConfig(Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_COUNT));
		assertNotNull(nextService("com.quavevex.MonitoringService", 5000));
	}

	@Test
	public void simChangeAfterActivationAlertsBuddiesAndLocks() throws Exception {
		activate();
		mPolicy.setAutoLockOnSIMChangePolicy(true);
		mPolicy.setUserName("Sam");
		mPolicy.addBuddyNumber("Ann", "5550002", false);
		mPolicy.addSafeSIM("310260000000001");
		mPolicy.setCurrentSIM("310260000000001");
		shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		mPhone.setSimState(TelephonyManager.SIM_STATE_READY);
		mPhone.setSubscriberId("310260000000002");

		Intent boot = receive(new Intent(Intent.ACTION_BOOT_COMPLETED), "com.quavevex.boot_completed");
		// the scheduled state query, whose reply stores the SIM as the current one, waits for
		// the SIM check
		assertNull(nextService(SUBSCRIPTION_TASK, 0));
		startService(boot);

		TextSmsParams alert = awaitSms();
		assertEquals("5550002", alert.getDestinationAddress());
		assertEquals(StringUtils.populateResourceString(mApp.getString(R.string.ws_unsafe_sim_sms_body),
				new String[] { "Sam" }), alert.getText());
		startService(awaitService(HANDLE_NEW_REQ));
		Intent lock = shadowOf(mApp).getNextStartedActivity();
		assertEquals(LockPhone.class.getName(), lock.getComponent().getClassName());
		assertEquals("4", lock.getStringExtra("lr"));
		assertTrue(mPolicy.isDeviceLocked());
		assertEquals("310260000000002", mPolicy.getCurrentSIM());
		assertTrue(mPolicy.getUnsafeSimInsertedTime() > 0);
		// then the request for the location SMS to the buddies, run so that nothing stays queued
		startService(awaitService(HANDLE_NEW_REQ));
		assertNotNull(nextService(SUBSCRIPTION_TASK, 5000));
	}

	// --- device administration ---

	@Test
	public void deviceAdministrationOffLocksTheActivatedPhone() throws Exception {
		activate();
		startService(receive(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED), HANDLE_NEW_REQ));
		Intent lock = shadowOf(mApp).getNextStartedActivity();
		assertEquals(LockPhone.class.getName(), lock.getComponent().getClassName());
		assertEquals("7", lock.getStringExtra("lr"));
		assertTrue(mPolicy.isDeviceLocked());
	}

	// --- helpers ---

	/** Activated with a PIN; the trial licence is set here, as the server grants none. */
	private void activate() {
		mPolicy.setActivated(true);
		mPolicy.setUserPIN("2468");
		ConfigManager.getInstance(mApp).setIntegerConfig(ConfigManager.Configuration.LICENSE_TYPE, 1);
	}

	/** SMS_RECEIVED as the radio sends it: ordered, with the PDUs; then runs the service it starts. */
	private void deliverSms(String text) throws Exception {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { AppLoop.deliverPdu(SENDER, text) });
		sms.putExtra("format", "3gpp");
		mApp.sendOrderedBroadcast(sms, null);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = nextService(sms.getAction(), 0);
		assertEquals(SMSAndConnectionService.class.getName(), started.getComponent().getClassName());
		startService(started);
	}

	private Intent receive(Intent broadcast, String startedAction) throws Exception {
		mApp.sendBroadcast(broadcast);
		shadowOf(Looper.getMainLooper()).idle();
		return nextService(startedAction, 0);
	}

	/** Starts the service the intent names, or the one the manifest resolves it to, as Android does. */
	@SuppressWarnings("unchecked")
	private Service startService(Intent intent) throws Exception {
		String name = (intent.getComponent() != null) ? intent.getComponent().getClassName()
				: mApp.getPackageManager().resolveService(intent, 0).serviceInfo.name;
		Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
		return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
	}

	private Intent awaitService(String action) throws Exception {
		Intent intent = nextService(action, 5000);
		assertNotNull("no service started for " + action, intent);
		return intent;
	}

	/** Takes started services off the list until one has the action; waits for the app's threads. */
	private Intent nextService(String action, long waitMs) throws Exception {
		long deadline = System.currentTimeMillis() + waitMs;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
				if (action.equals(intent.getAction())) {
					return intent;
				}
			}
			Thread.sleep(10);
		} while (System.currentTimeMillis() < deadline);
		return null;
	}

	private TextSmsParams awaitSms() throws Exception {
		long deadline = System.currentTimeMillis() + 5000;
		TextSmsParams sms;
		while ((sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams()) == null
				&& System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		assertNotNull("no SMS sent", sms);
		return sms;
	}

	private void awaitStopped(Service service) throws Exception {
		long deadline = System.currentTimeMillis() + 5000;
		while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		assertTrue("service still running", shadowOf(service).isStoppedBySelf());
	}

	private static boolean runsAppCode(Thread thread) {
		for (StackTraceElement frame : thread.getStackTrace()) {
			if (frame.getClassName().startsWith("com.quavevex.") || frame.getClassName().startsWith("com.zenrivio.")) {
				return true;
			}
		}
		return false;
	}
}
