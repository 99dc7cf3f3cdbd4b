package com.quavevex.commands;

/**
 * One stored location: cell id, location area code, country and network codes, latitude and
 * longitude, as text.
 */
public class LocationData {
	public final String mstrCid;
	public final String mstrLac;
	public final String mstrMcc;
	public final String mstrMnc;
	public final String mstrLat;
	public final String mstrLon;

	public LocationData(String strCid, String strLac, String strMcc, String strMnc, String strLat, String strLon) {
		mstrCid = strCid;
		mstrLac = strLac;
		mstrMcc = strMcc;
		mstrMnc = strMnc;
		mstrLat = strLat;
		mstrLon = strLon;
	}
}
