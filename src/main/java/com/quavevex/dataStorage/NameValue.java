package com.quavevex.dataStorage;

/**
 * A key with one value.
 */
public class NameValue {
	private String mstrKey;
	private String mstrValue;

	public NameValue(String strKey, String strValue) {
		mstrKey = strKey;
		mstrValue = strValue;
	}

	public String getKey() {
		return mstrKey;
	}

	public String getValue() {
		return mstrValue;
	}
}
