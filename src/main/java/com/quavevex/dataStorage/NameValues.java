package com.quavevex.dataStorage;

/**
 * A key with several values, read by index (for example a buddy: its row id with the name,
 * number and notified flag at PolicyManager.NAMEVALUE_INDEX_*).
 */
public class NameValues {
	private String mstrKey;
	private String[] mstrValues;

	public NameValues(String strKey, String[] strValues) {
		mstrKey = strKey;
		mstrValues = strValues;
	}

	public String getKey() {
		return mstrKey;
	}

	public String getValue(int nIndex) {
		return mstrValues[nIndex];
	}
}
