package com.quavevex.dataStorage;

import android.content.Context;
import android.database.Cursor;

import com.quavevex.utils.DebugUtils;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The backup index: for each backed up item (its row id and data type) the hash of the data as
 * it was backed up. An item whose current hash differs is backed up again. The index is kept in
 * the DBAdapter store and loaded into memory by the first getInstance.
 */
public class Indexer {
	private static final String TAG = "Indexer";

	private static Indexer mInstance = null;

	private final Context mContext;
	// "type:rowId" -> hash
	private final HashMap<String, String> mIndex = new HashMap<String, String>();

	private Indexer(Context context) {
		mContext = context;
	}

	public static synchronized Indexer getInstance(Context context) {
		if (mInstance == null) {
			Indexer indexer = new Indexer(context.getApplicationContext() != null ? context.getApplicationContext() : context);
			indexer.load();
			mInstance = indexer;
		}
		return mInstance;
	}

	public static synchronized void setInstanceToNull() {
		mInstance = null;
	}

	private static String getIndexKey(int nRowId, int nType) {
		return nType + ":" + nRowId;
	}

	private void load() {
		synchronized (DBAdapter.syncObject) {
			DBAdapter db = new DBAdapter(mContext);
			db.open();
			Cursor c = db.getAllDataHashes();
			if (c != null) {
				if (c.moveToFirst()) {
					while (!c.isAfterLast()) {
						mIndex.put(getIndexKey(c.getInt(0), c.getInt(1)), c.getString(2));
						c.moveToNext();
					}
				}
				c.close();
			}
			db.close();
		}
		DebugUtils.DebugLog(TAG, "Loaded " + mIndex.size() + " index entries");
	}

	/**
	 * @return true if the item was backed up with this same hash
	 */
	public synchronized boolean isDataBackedUp(int nRowId, int nType, String strHash) {
		String strStored = mIndex.get(getIndexKey(nRowId, nType));
		return strStored != null && strStored.equals(strHash);
	}

	/**
	 * Records the item as backed up with this hash.
	 */
	public synchronized void addDataHash(int nRowId, int nType, String strHash) {
		synchronized (DBAdapter.syncObject) {
			DBAdapter db = new DBAdapter(mContext);
			db.open();
			db.addDataHash(nRowId, nType, strHash);
			db.close();
		}
		mIndex.put(getIndexKey(nRowId, nType), strHash);
	}

	/**
	 * Forgets every item of this data type, so all of them are backed up again.
	 */
	public synchronized void deleteDataIndex(int nType) {
		synchronized (DBAdapter.syncObject) {
			DBAdapter db = new DBAdapter(mContext);
			db.open();
			db.deleteDataIndex(nType);
			db.close();
		}
		String strPrefix = nType + ":";
		Iterator<String> it = mIndex.keySet().iterator();
		while (it.hasNext()) {
			if (it.next().startsWith(strPrefix)) {
				it.remove();
			}
		}
	}
}
