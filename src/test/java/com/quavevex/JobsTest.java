package com.quavevex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.quavevex.activities.ActivationManager;
import com.quavevex.activities.Eula;
import com.quavevex.activities.ManageSpaceActivity;
import com.quavevex.activities.WipeActivity;
import com.quavevex.core.services.CommandService;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.stub.StandInServer;
import com.quavevex.utils.QuaveVexIntents;

/** The wipe and locate jobs, from the wipe screen and delivered as the phone receives them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLoop.TargetSdk8ContextImpl.class)
public class JobsTest {
	private static final String OWNER = "+15550001234";
	private static final Uri SMS = Uri.parse("content://sms");

	private Application mApp;
	private final List<ContentProvider> mProviders = new ArrayList<ContentProvider>();

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		ConfigManager.setInstanceToNull();
		PolicyManager.setInstanceToNull();
		ActivationManager.setInstanceToNull();
		shadowOf(mApp.getSystemService(TelephonyManager.class)).setNetworkOperator("310260");
		PolicyManager policy = PolicyManager.getInstance(mApp);
		policy.setActivated(true);
		policy.setUserPIN("2468");
	}

	@After
	public void tearDown() {
		for (ContentProvider provider : mProviders)
			provider.shutdown();
	}

	@Test
	public void wipeSmsClearsPhoneDataAndReplies() throws Exception {
		File photo = fillPhone();
		AppLoop.addSmsService();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		sms.clearLastSentTextMessageParams();

		// the SMS arrives as the phone broadcasts it; the app's receiver hands it on. It names
		// only the PIN, so every kind of data is wiped
		mApp.sendOrderedBroadcast(new Intent(QuaveVexIntents.SYS_SMS_RECEIVED.toString())
				.putExtra("pdus", new Object[] { AppLoop.deliverPdu(OWNER, "secure wipe 2468") }), null);
		assertTrue("no reply SMS", AppLoop.until(10000, () -> sms.getLastSentTextMessageParams() != null));

		assertEquals(mApp.getString(R.string.ws_wipe_ack), sms.getLastSentTextMessageParams().getText());
		assertTrue(sms.getLastSentTextMessageParams().getDestinationAddress().endsWith("5550001234"));
		assertEquals(0, count(SMS));
		assertEquals(0, count(CallLog.Calls.CONTENT_URI));
		assertEquals(0, count(ContactsContract.RawContacts.CONTENT_URI));
		assertFalse(photo.exists());
		assertFalse(photo.getParentFile().exists());
	}

	@Test
	public void wipeScreenWipesOnlyTheChosenRows() throws Exception {
		shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		File photo = fillPhone();
		WipeActivity screen = Robolectric.setupActivity(WipeActivity.class);
		// below the banner: contacts, call logs, SMS, memory card, photos, videos
		shadowOf(screen.getListView()).performItemClick(2);
		shadowOf(screen.getListView()).performItemClick(3);
		shadowOf(screen).clickMenuItem(2); // wipe
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		NotificationManager notifications = mApp.getSystemService(NotificationManager.class);
		assertTrue("no wipe done", AppLoop.until(10000, () -> shadowOf(notifications).getNotification(100) != null));

		assertEquals(0, count(SMS));
		assertEquals(0, count(CallLog.Calls.CONTENT_URI));
		assertEquals(1, count(ContactsContract.RawContacts.CONTENT_URI));
		assertTrue("the memory card is kept", photo.exists());
	}

	/** One SMS, call, contact and photo on the phone. */
	private File fillPhone() throws Exception {
		for (String authority : new String[] { "sms", CallLog.AUTHORITY, ContactsContract.AUTHORITY })
			mProviders.add(Robolectric.buildContentProvider(BackupRestoreTest.PhoneProvider.class).create(authority).get());
		ContentResolver resolver = mApp.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("address", OWNER);
		values.put("body", "hello");
		resolver.insert(SMS, values);
		values.clear();
		values.put("number", OWNER);
		resolver.insert(CallLog.Calls.CONTENT_URI, values);
		values.clear();
		values.putNull("account_name");
		resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values);
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg");
		photo.getParentFile().mkdirs();
		assertTrue(photo.createNewFile());
		return photo;
	}

	@Test
	public void clearDataScreenLetsAWrongPinBeTriedAgain() {
		Eula.forceAccept(mApp);
		ManageSpaceActivity screen = Robolectric.setupActivity(ManageSpaceActivity.class);
		((EditText) screen.findViewById(R.id.EditTextPIN)).setText("1357");
		screen.findViewById(R.id.ButtonOk).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(screen.isFinishing());
	}

	@Test
	public void locateFromServerAcksThePosition() throws Exception {
		StandInServer server = StandInServer.start(18080);
		try {
			LocationManager lm = mApp.getSystemService(LocationManager.class);
			shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(51.5007);
			fix.setLongitude(0.1246);
			fix.setAccuracy(12.5f);
			fix.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(fix);
			server.queueCommand("l");

			// the heart beat alarm; the locate command comes in its reply
			mApp.startService(QuaveVexIntents.START_HEART_BEAT.getIntentObj().setClass(mApp, CommandService.class));
			assertTrue("no ack", AppLoop.until(10000, () -> server.received().size() == 2));
			String ack = server.received().get(1);
			assertTrue(ack, ack.startsWith("l -y 1 -z 2"));
			assertTrue(ack, ack.contains(" -lat 51.5007") && ack.contains(" -lon 0.1246") && ack.contains(" -acc 12"));
		} finally {
			server.stop();
		}
	}

	private int count(Uri uri) {
		Cursor c = mApp.getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
