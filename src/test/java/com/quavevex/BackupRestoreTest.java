package com.quavevex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.quavevex.backup.BackupManager;
import com.quavevex.backup.BaseBackup;
import com.quavevex.backup.BaseBackup.BackupState;
import com.quavevex.backup.DataTypes;
import com.quavevex.commands.CommandParser;
import com.quavevex.core.services.CommandService;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.ConfigManager.Configuration;
import com.quavevex.dataStorage.Indexer;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.restore.RestoreManager;
import com.quavevex.stub.StandInServer;
import com.quavevex.utils.QuaveVexIntents;

/** Backup of contacts, SMS and call logs to the server and restore from it. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
	private static final Uri SMS = Uri.parse("content://sms");
	private static final long TIME = 1310040000000L; // whole seconds: the records keep no millis

	private Application mApp;
	private ContentResolver mResolver;
	private StandInServer mServer;
	private final List<ContentProvider> mProviders = new ArrayList<ContentProvider>();

	/**
	 * The phone's SMS, call log and contacts providers, which Robolectric lacks: one SQLite table
	 * per first path segment (the authority for content://sms), contacts and phone lookup as views,
	 * and the vCard of a contact built from its name and phones.
	 */
	public static class PhoneProvider extends ContentProvider {
		private SQLiteDatabase mDb;

		@Override
		public boolean onCreate() {
			mDb = SQLiteDatabase.create(null);
			mDb.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, type INTEGER, read INTEGER)");
			mDb.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER, type INTEGER)");
			mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, version INTEGER DEFAULT 1, account_type TEXT, account_name TEXT)");
			mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT)");
			mDb.execSQL("CREATE VIEW contacts AS SELECT DISTINCT contact_id AS _id, 'L' || contact_id AS lookup FROM raw_contacts");
			mDb.execSQL("CREATE VIEW phone_lookup AS SELECT p.data1 AS number, n.data1 AS display_name FROM data p JOIN data n"
					+ " ON n.raw_contact_id = p.raw_contact_id AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE
					+ "' WHERE p.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
			return true;
		}

		private static String table(Uri uri) {
			List<String> s = uri.getPathSegments();
			return (s.isEmpty() || s.get(0).matches("\\d+")) ? uri.getAuthority() : s.get(0);
		}

		/** The row id that ends the uri, or null. */
		private static String id(Uri uri) {
			String last = uri.getLastPathSegment();
			return (last == null || !last.matches("\\d+")) ? null : last;
		}

		private static String where(Uri uri, String selection) {
			return id(uri) == null ? selection : "_id = ?";
		}

		private static String[] args(Uri uri, String[] args) {
			return id(uri) == null ? args : new String[] { id(uri) };
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (uri.getPathSegments().size() == 2 && uri.getPathSegments().get(0).equals("phone_lookup"))
				return mDb.query("phone_lookup", projection, "number = ?", new String[] { uri.getLastPathSegment() }, null, null, null);
			return mDb.query(table(uri), projection, where(uri, selection), args(uri, args), null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			long id = mDb.insertOrThrow(table(uri), null, values);
			if (table(uri).equals("raw_contacts"))
				mDb.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] { id });
			return ContentUris.withAppendedId(uri, id);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return mDb.update(table(uri), values, where(uri, selection), args(uri, args));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return mDb.delete(table(uri), where(uri, selection), args(uri, args));
		}

		@Override
		public void shutdown() {
			mDb.close();
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/** contacts/as_vcard/L{contact id} */
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			StringBuilder vcard = new StringBuilder("BEGIN:VCARD\r\nVERSION:2.1\r\n");
			Cursor c = mDb.rawQuery("SELECT mimetype, data1 FROM data WHERE raw_contact_id IN"
					+ " (SELECT _id FROM raw_contacts WHERE contact_id = ?) ORDER BY mimetype",
					new String[] { uri.getLastPathSegment().substring(1) });
			while (c.moveToNext())
				vcard.append(c.getString(0).equals(Phone.CONTENT_ITEM_TYPE) ? "TEL;CELL:" : "FN:").append(c.getString(1)).append("\r\n");
			c.close();
			try {
				File file = File.createTempFile("vcard", ".vcf");
				FileOutputStream out = new FileOutputStream(file);
				out.write(vcard.append("END:VCARD\r\n").toString().getBytes("UTF-8"));
				out.close();
				ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
				file.delete();
				return fd;
			} catch (java.io.IOException e) {
				throw new FileNotFoundException(e.toString());
			}
		}
	}

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		mResolver = mApp.getContentResolver();
		ConfigManager.setInstanceToNull();
		PolicyManager.setInstanceToNull();
		Indexer.setInstanceToNull();
		BackupManager.setInstanceToNull();
		RestoreManager.setInstanceToNull();
		for (String authority : new String[] { "sms", CallLog.AUTHORITY, ContactsContract.AUTHORITY })
			mProviders.add(Robolectric.buildContentProvider(PhoneProvider.class).create(authority).get());
		// activated, with a trial licence set here (the server grants none), so paid backup runs
		PolicyManager.getInstance(mApp).setActivated(true);
		ConfigManager.getInstance(mApp).setIntegerConfig(Configuration.LICENSE_TYPE, 1);
		mServer = StandInServer.start(18080);
	}

	@After
	public void tearDown() {
		if (mServer != null)
			mServer.stop();
		for (ContentProvider provider : mProviders)
			provider.shutdown();
	}

	@Test
	public void backupCommandSendsContactsSmsAndCallLogs() throws Exception {
		addContact("Ann Lee", "+15550001");
		addSms("+15550001", "Meet at 5 & bring <cake>", 2);
		ContentValues call = new ContentValues();
		call.put("number", "+15550001");
		call.put("date", TIME);
		call.put("duration", 42);
		call.put("type", 3);
		mResolver.insert(CallLog.Calls.CONTENT_URI, call);

		serverCommand("backup -c 1 -m 1 -cl 1");

		assertEquals(3, count("datapost"));
		String records = String.join("", mServer.records());
		assertTrue(records, records.matches("(?s).*<Contact>\\s*<Id>1</Id>\\s*<Format>vcard</Format>"
				+ "\\s*<Text>BEGIN:VCARD.*FN:Ann Lee.*TEL;CELL:\\+15550001.*END:VCARD.*</Text>\\s*</Contact>.*"));
		assertTrue(records, records.contains("<Text>Meet at 5 &amp; bring &lt;cake&gt;</Text>"));
		assertTrue(records, records.matches("(?s).*<SMS>.*<Number>\\+15550001</Number>.*<Folder>2</Folder>.*"));
		// the caller's name comes from the contacts
		assertTrue(records, records.matches("(?s).*<Call>\\s*<Id>1</Id>.*<Number>\\+15550001</Number>\\s*<Name>Ann Lee</Name>"
				+ "\\s*<Duration>42</Duration>\\s*<Folder>3</Folder>\\s*</Call>.*"));
	}

	@Test
	public void restoreCommandWritesSmsAndContactsBack() throws Exception {
		addContact("Ann Lee", "+15550001");
		addSms("+15550001", "Meet at 5 & bring <cake>", 2);
		serverCommand("backup -c 1 -m 1");
		mResolver.delete(SMS, null, null);
		mResolver.delete(ContactsContract.RawContacts.CONTENT_URI, null, null);
		mResolver.delete(ContactsContract.Data.CONTENT_URI, null, null);

		// one at a time: replies handled out of order would be dropped as replays
		assertEquals("Restored 1 SMS", restore("restore -c 0 -m 1", DataTypes.SMS));
		assertEquals("Restored 1 contacts", restore("restore -c 1 -m 0", DataTypes.CONTACTS));
		assertEquals("+15550001|Meet at 5 & bring <cake>|" + TIME + "|2", rows(SMS, "address", "body", "date", "type"));
		assertEquals(1, rows(ContactsContract.RawContacts.CONTENT_URI, "_id").split("\n").length);
		assertEquals(StructuredName.CONTENT_ITEM_TYPE + "|Ann Lee|null\n" + Phone.CONTENT_ITEM_TYPE + "|+15550001|2",
				rows(ContactsContract.Data.CONTENT_URI, "mimetype", "data1", "data2"));

		// what came back is indexed, so it is not sent back
		BackupManager backups = BackupManager.getInstance(mApp, null);
		backups.getBackup(DataTypes.SMS).getRequiredToUploadCount();
		backups.getBackup(DataTypes.CONTACTS).getRequiredToUploadCount();
		assertEquals("Found 0 SMS", backups.getBackupStatus(DataTypes.SMS));
		assertEquals("Found 0 contacts", backups.getBackupStatus(DataTypes.CONTACTS));
	}

	@Test
	public void indexedItemIsNotSentAgainUnlessChanged() throws Exception {
		Uri first = addSms("+15550001", "one", 1);
		addSms("+15550002", "two", 1);
		assertEquals("Backed up 2 SMS", backupSms());
		assertEquals(1, count("datapost"));

		// the index is kept on the phone, not only in memory
		Indexer.setInstanceToNull();
		BackupManager.setInstanceToNull();
		assertEquals("No new SMS to back up", backupSms());
		assertEquals(1, count("datapost"));

		ContentValues changed = new ContentValues();
		changed.put("date", TIME + 60000);
		mResolver.update(first, changed, null, null);
		assertEquals("Backed up 1 SMS", backupSms());
		assertEquals(2, count("datapost"));
	}

	@Test
	public void cancelStopsARunningBackup() throws Exception {
		// one SMS a post
		ConfigManager.getInstance(mApp).setIntegerConfig(Configuration.FILE_CHUNK_SIZE_KB, 1);
		String body = new String(new char[700]).replace('\0', 'x');
		for (int i = 0; i < 3; i++)
			addSms("+1555000" + i, body, 1);
		BackupManager backups = BackupManager.getInstance(mApp, null);
		BaseBackup sms = backups.getBackup(DataTypes.SMS);

		backups.getCountAndBackupDataInUI(DataTypes.SMS);
		// the first post answered, the second about to go out
		pumpUntil(() -> count("datapost") == 1 && shadowOf(mApp).peekNextStartedService() != null);
		backups.cancel(DataTypes.SMS);
		pumpUntil(() -> sms.getBackupState() == BackupState.CANCELLED);

		assertEquals("Backup cancelled after 1 of 3 SMS", sms.getBackupStatus());
		assertEquals(1, count("datapost"));
		assertEquals(1, mServer.records().size());
	}

	private Uri addSms(String address, String body, int type) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("date", TIME);
		values.put("type", type);
		return mResolver.insert(SMS, values);
	}

	private void addContact(String name, String number) {
		ContentValues values = new ContentValues();
		values.putNull("account_name");
		long id = ContentUris.parseId(mResolver.insert(ContactsContract.RawContacts.CONTENT_URI, values));
		values.clear();
		values.put("raw_contact_id", id);
		values.put("mimetype", StructuredName.CONTENT_ITEM_TYPE);
		values.put("data1", name);
		mResolver.insert(ContactsContract.Data.CONTENT_URI, values);
		values.put("mimetype", Phone.CONTENT_ITEM_TYPE);
		values.put("data1", number);
		values.put("data2", Phone.TYPE_MOBILE);
		mResolver.insert(ContactsContract.Data.CONTENT_URI, values);
	}

	/** The rows, columns joined by '|', ordered by the first column. */
	private String rows(Uri uri, String... columns) {
		Cursor c = mResolver.query(uri, columns, null, null, columns[0]);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			String[] row = new String[columns.length];
			for (int i = 0; i < columns.length; i++)
				row[i] = c.getString(i);
			rows.add(String.join("|", row));
		}
		c.close();
		return String.join("\n", rows);
	}

	/** Runs a command as from the server's reply and waits for its ack to reach the server. */
	private void serverCommand(String command) throws Exception {
		String ack = command.substring(0, command.indexOf(' ')) + " -y 1";
		int acks = count(ack);
		// queued as CommandWrapper.executeCommand does; the service is started by class, since
		// Robolectric refuses the implicit intent that a target SDK 8 app may use
		CommandService.addCommandToExecute(CommandParser.parseCommands(mApp, command, "", false)[0]);
		mApp.startService(new Intent(mApp, CommandService.class).setAction(QuaveVexIntents.HANDLE_NEW_REQ.toString())
				.putExtra(QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1));
		pumpUntil(() -> count(ack) > acks);
	}

	/** Runs a server's restore command and returns the status the restore screen shows when done. */
	private String restore(String command, DataTypes type) throws Exception {
		serverCommand(command);
		RestoreManager restore = RestoreManager.getInstance(mApp, null);
		pumpUntil(() -> restore.getRestoreStatus(type).startsWith("Restored"));
		return restore.getRestoreStatus(type);
	}

	/** Backs up SMS as the backup screen does and returns the status it shows. */
	private String backupSms() throws Exception {
		BackupManager backups = BackupManager.getInstance(mApp, null);
		backups.resetIfPossible(DataTypes.SMS);
		backups.getCountAndBackupDataInUI(DataTypes.SMS);
		pumpUntil(() -> backups.getBackup(DataTypes.SMS).getBackupState() == BackupState.FINISHED);
		return backups.getBackupStatus(DataTypes.SMS);
	}

	/** How many commands the server received that start so. */
	private int count(String start) {
		int n = 0;
		for (String c : mServer.received())
			n += c.startsWith(start + " ") ? 1 : 0;
		return n;
	}

	/** Runs the main looper and the services the app starts until done, for at most 15 s. */
	@SuppressWarnings("unchecked")
	private void pumpUntil(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out; the server received " + mServer.received(), System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(mApp).getNextStartedService()) != null)
				Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent)
						.create().startCommand(0, 1);
			Thread.sleep(50);
		}
	}
}
