package com.quavevex.dataStorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavevex.encryption.AESEncryption;
import com.quavevex.utils.DebugUtils;

/**
 * The application's SQLite store: buddy numbers, SIM cards seen, queued commands, stored
 * location data, configuration values and the backup index. Callers synchronize on syncObject
 * around open() ... close().
 * Buddy names and numbers are kept encrypted with the PolicyManager key when there is one.
 */
public class DBAdapter {
	private static final String TAG = "DBAdapter";

	/** Lock held by every caller while the database is open */
	public static final Object syncObject = new Object();

	// The database name that PhoneUtils deletes on reset
	private static final String DATABASE_NAME = "QuaveVex";
	private static final int DATABASE_VERSION = 1;

	private static final String KEY_ROWID = "_id";

	private static final String TABLE_BUDDIES = "buddies";
	private static final String KEY_BUDDY_NUMBER = "number";
	private static final String KEY_BUDDY_NAME = "name";
	private static final String KEY_BUDDY_NOTIFIED = "notified";

	private static final String TABLE_SIMS = "sims";
	private static final String KEY_SIM_IMSI = "imsi";
	private static final String KEY_SIM_BOOT_COUNT = "bootcount";
	private static final String KEY_SIM_SAFE = "safe";

	private static final String TABLE_COMMANDS = "commands";
	private static final String KEY_COMMAND = "command";

	private static final String TABLE_LOCATION = "locationdata";
	private static final String KEY_LOC_CID = "cid";
	private static final String KEY_LOC_LAC = "lac";
	private static final String KEY_LOC_MCC = "mcc";
	private static final String KEY_LOC_MNC = "mnc";
	private static final String KEY_LOC_LAT = "lat";
	private static final String KEY_LOC_LON = "lon";

	private static final String TABLE_CONFIG = "config";
	private static final String KEY_CONFIG_NAME = "name";
	private static final String KEY_CONFIG_TYPE = "type";
	private static final String KEY_CONFIG_VALUE = "value";

	private static final String TABLE_DATA_INDEX = "dataindex";
	private static final String KEY_INDEX_ROWID = "datarowid";
	private static final String KEY_INDEX_TYPE = "datatype";
	private static final String KEY_INDEX_HASH = "hash";

	private static final String[] CREATE_TABLES = {
		"create table " + TABLE_BUDDIES + " (" + KEY_ROWID + " integer primary key autoincrement, "
			+ KEY_BUDDY_NUMBER + " text, " + KEY_BUDDY_NAME + " text, " + KEY_BUDDY_NOTIFIED + " integer);",
		"create table " + TABLE_SIMS + " (" + KEY_ROWID + " integer primary key autoincrement, "
			+ KEY_SIM_IMSI + " text unique, " + KEY_SIM_BOOT_COUNT + " integer, " + KEY_SIM_SAFE + " integer);",
		"create table " + TABLE_COMMANDS + " (" + KEY_ROWID + " integer primary key autoincrement, "
			+ KEY_COMMAND + " text);",
		"create table " + TABLE_LOCATION + " (" + KEY_ROWID + " integer primary key autoincrement, "
			+ KEY_LOC_CID + " text, " + KEY_LOC_LAC + " text, " + KEY_LOC_MCC + " text, "
			+ KEY_LOC_MNC + " text, " + KEY_LOC_LAT + " text, " + KEY_LOC_LON + " text);",
		"create table " + TABLE_CONFIG + " (" + KEY_CONFIG_NAME + " text primary key, "
			+ KEY_CONFIG_TYPE + " text, " + KEY_CONFIG_VALUE + " text);",
		"create table " + TABLE_DATA_INDEX + " (" + KEY_INDEX_ROWID + " integer, " + KEY_INDEX_TYPE + " integer, "
			+ KEY_INDEX_HASH + " text, primary key (" + KEY_INDEX_ROWID + ", " + KEY_INDEX_TYPE + "));"
	};

	private final Context mContext;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (String strSQL : CREATE_TABLES) {
				db.execSQL(strSQL);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			DebugUtils.DebugLog(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
		}
	}

	public DBAdapter(Context context) {
		mContext = context;
	}

	public DBAdapter open() {
		mDbHelper = new DatabaseHelper(mContext);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		if (mDbHelper != null) {
			mDbHelper.close();
		}
		mDbHelper = null;
		mDb = null;
	}

	/**
	 * Empties the policy tables: buddies, SIMs, queued commands and location data.
	 */
	public void resetDatabases() {
		mDb.delete(TABLE_BUDDIES, null, null);
		mDb.delete(TABLE_SIMS, null, null);
		mDb.delete(TABLE_COMMANDS, null, null);
		mDb.delete(TABLE_LOCATION, null, null);
	}

	// ---------------------------------------------------------------- buddies

	private String getKey() {
		PolicyManager policyManager = PolicyManager.getInstanceOnly(mContext);
		return (policyManager == null) ? null : policyManager.getKey();
	}

	private String encrypt(String strVal, String strKey) {
		if (strKey == null || strKey.length() == 0 || strVal == null || strVal.length() == 0) {
			return strVal;
		}
		try {
			return AESEncryption.CBCEncryptAndBase64Encode(strVal, strKey);
		} catch (Exception e) {
			DebugUtils.ErrorLog(TAG, "Error in encrypting", e);
			return strVal;
		}
	}

	/**
	 * Encrypts the buddy names and numbers stored in plain text (by a build without the key).
	 */
	public void encryptAll() {
		String strKey = getKey();
		if (strKey == null || strKey.length() == 0) {
			return;
		}
		Cursor c = mDb.query(TABLE_BUDDIES, new String[] { KEY_ROWID, KEY_BUDDY_NUMBER, KEY_BUDDY_NAME },
				null, null, null, null, null);
		if (c == null) {
			return;
		}
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				ContentValues values = new ContentValues();
				values.put(KEY_BUDDY_NUMBER, encrypt(c.getString(1), strKey));
				values.put(KEY_BUDDY_NAME, encrypt(c.getString(2), strKey));
				mDb.update(TABLE_BUDDIES, values, KEY_ROWID + "=?", new String[] { c.getString(0) });
				c.moveToNext();
			}
		}
		c.close();
	}

	/**
	 * @return cursor over id, number, name and notified ("0" or "1") of every buddy
	 */
	public Cursor getAllBuddyNumbers() {
		return mDb.query(TABLE_BUDDIES, new String[] { KEY_ROWID, KEY_BUDDY_NUMBER, KEY_BUDDY_NAME, KEY_BUDDY_NOTIFIED },
				null, null, null, null, KEY_ROWID);
	}

	public long insertBuddyNum(String strNum, String strName, boolean bNotified) {
		String strKey = getKey();
		ContentValues values = new ContentValues();
		values.put(KEY_BUDDY_NUMBER, encrypt(strNum, strKey));
		values.put(KEY_BUDDY_NAME, encrypt(strName, strKey));
		values.put(KEY_BUDDY_NOTIFIED, bNotified ? 1 : 0);
		return mDb.insert(TABLE_BUDDIES, null, values);
	}

	public boolean deleteBuddyNum(long lRowId) {
		return mDb.delete(TABLE_BUDDIES, KEY_ROWID + "=?", new String[] { String.valueOf(lRowId) }) > 0;
	}

	public boolean updateBuddyNum(long lRowId, String strNum, String strName, boolean bNotified) {
		String strKey = getKey();
		ContentValues values = new ContentValues();
		values.put(KEY_BUDDY_NUMBER, encrypt(strNum, strKey));
		values.put(KEY_BUDDY_NAME, encrypt(strName, strKey));
		values.put(KEY_BUDDY_NOTIFIED, bNotified ? 1 : 0);
		return mDb.update(TABLE_BUDDIES, values, KEY_ROWID + "=?", new String[] { String.valueOf(lRowId) }) > 0;
	}

	public boolean updateBuddyNotified(long lRowId, boolean bNotified) {
		ContentValues values = new ContentValues();
		values.put(KEY_BUDDY_NOTIFIED, bNotified ? 1 : 0);
		return mDb.update(TABLE_BUDDIES, values, KEY_ROWID + "=?", new String[] { String.valueOf(lRowId) }) > 0;
	}

	// ---------------------------------------------------------------- SIMs

	public boolean isSafeSimIMSI(String strIMSI) {
		boolean bRet = false;
		Cursor c = mDb.query(TABLE_SIMS, new String[] { KEY_SIM_SAFE }, KEY_SIM_IMSI + "=?",
				new String[] { strIMSI }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				bRet = (c.getInt(0) != 0);
			}
			c.close();
		}
		return bRet;
	}

	/**
	 * @return the number of boots seen with this SIM, 0 for a SIM not seen before
	 */
	public int getSimBootCount(String strIMSI) {
		int nRet = 0;
		Cursor c = mDb.query(TABLE_SIMS, new String[] { KEY_SIM_BOOT_COUNT }, KEY_SIM_IMSI + "=?",
				new String[] { strIMSI }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				nRet = c.getInt(0);
			}
			c.close();
		}
		return nRet;
	}

	/**
	 * Stores the boot count and safe state of a SIM, adding the SIM if it is new.
	 */
	public void updateSimIMSI(String strIMSI, int nBootCount, boolean bSafe) {
		ContentValues values = new ContentValues();
		values.put(KEY_SIM_BOOT_COUNT, nBootCount);
		values.put(KEY_SIM_SAFE, bSafe ? 1 : 0);
		int nRows = mDb.update(TABLE_SIMS, values, KEY_SIM_IMSI + "=?", new String[] { strIMSI });
		if (nRows == 0) {
			values.put(KEY_SIM_IMSI, strIMSI);
			mDb.insert(TABLE_SIMS, null, values);
		}
	}

	// ---------------------------------------------------------------- commands

	public long insertCommand(String strCommand) {
		ContentValues values = new ContentValues();
		values.put(KEY_COMMAND, strCommand);
		return mDb.insert(TABLE_COMMANDS, null, values);
	}

	public boolean deleteCommand(String strCommand) {
		return mDb.delete(TABLE_COMMANDS, KEY_COMMAND + "=?", new String[] { strCommand }) > 0;
	}

	public void deleteAllCommand() {
		mDb.delete(TABLE_COMMANDS, null, null);
	}

	/**
	 * @return cursor over id and command, oldest first
	 */
	public Cursor getAllCommands() {
		return mDb.query(TABLE_COMMANDS, new String[] { KEY_ROWID, KEY_COMMAND }, null, null, null, null, KEY_ROWID);
	}

	// ---------------------------------------------------------------- location data

	public void removeAllLocationData() {
		mDb.delete(TABLE_LOCATION, null, null);
	}

	public long addLocationData(String strMcc, String strMnc, String strLac, String strCid, String strLat, String strLon) {
		ContentValues values = new ContentValues();
		values.put(KEY_LOC_MCC, strMcc);
		values.put(KEY_LOC_MNC, strMnc);
		values.put(KEY_LOC_LAC, strLac);
		values.put(KEY_LOC_CID, strCid);
		values.put(KEY_LOC_LAT, strLat);
		values.put(KEY_LOC_LON, strLon);
		return mDb.insert(TABLE_LOCATION, null, values);
	}

	/**
	 * @return cursor over cid, lac, mcc, mnc, lat and lon, oldest first
	 */
	public Cursor getLocationData() {
		return mDb.query(TABLE_LOCATION, new String[] { KEY_LOC_CID, KEY_LOC_LAC, KEY_LOC_MCC, KEY_LOC_MNC,
				KEY_LOC_LAT, KEY_LOC_LON }, null, null, null, null, KEY_ROWID);
	}

	// ---------------------------------------------------------------- configuration

	/**
	 * Stores a configuration value, replacing the one stored under the same name.
	 */
	public void insertConfig(String strName, String strType, String strValue) {
		ContentValues values = new ContentValues();
		values.put(KEY_CONFIG_NAME, strName);
		values.put(KEY_CONFIG_TYPE, strType);
		values.put(KEY_CONFIG_VALUE, strValue);
		mDb.replace(TABLE_CONFIG, null, values);
	}

	/**
	 * @return the stored configuration value, or null if none is stored under the name
	 */
	public ConfigValue getConfig(String strName) {
		ConfigValue ret = null;
		Cursor c = mDb.query(TABLE_CONFIG, new String[] { KEY_CONFIG_NAME, KEY_CONFIG_VALUE, KEY_CONFIG_TYPE },
				KEY_CONFIG_NAME + "=?", new String[] { strName }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				ret = new ConfigValue(c.getString(0), c.getString(1), c.getString(2));
			}
			c.close();
		}
		return ret;
	}

	// ---------------------------------------------------------------- backup index

	/**
	 * @return cursor over row id, data type and hash of every backed up item
	 */
	public Cursor getAllDataHashes() {
		return mDb.query(TABLE_DATA_INDEX, new String[] { KEY_INDEX_ROWID, KEY_INDEX_TYPE, KEY_INDEX_HASH },
				null, null, null, null, null);
	}

	public void addDataHash(int nRowId, int nType, String strHash) {
		ContentValues values = new ContentValues();
		values.put(KEY_INDEX_ROWID, nRowId);
		values.put(KEY_INDEX_TYPE, nType);
		values.put(KEY_INDEX_HASH, strHash);
		mDb.replace(TABLE_DATA_INDEX, null, values);
	}

	public void deleteDataIndex(int nType) {
		mDb.delete(TABLE_DATA_INDEX, KEY_INDEX_TYPE + "=?", new String[] { String.valueOf(nType) });
	}
}
